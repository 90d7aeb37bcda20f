package com.pelvador.message;

import android.os.Handler;
import android.os.Looper;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.logmanager.VLog;

import java.io.IOException;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSource;

/**
 * The connection to the room service's message channel of one channel (room id): one long GET
 * whose body is one JSON message a line (empty lines keep the connection alive). Each state change
 * and each message reaches every service joined on the channel, on the main thread.
 */
public class ConnectServer {

    private static final String TAG = "ConnectServer";

    /** The message channel; VHOTOInteractive acts only on this server type. */
    private static final int SERVER_TYPE = 1;

    public enum State {
        STATE_CONNECTIONG, STATE_CONNECTED, STATE_DISCONNECT
    }

    /**
     * A read timeout of 0 turns it off, so the long GET can sit idle between lines without
     * failing.
     */
    private static final OkHttpClient sClient = new OkHttpClient.Builder()
            .readTimeout(0, TimeUnit.MILLISECONDS)
            .build();

    private final String mChannelId;
    private final String mAccessToken;
    /**
     * join and leave change the set from any thread while the main thread iterates it.
     * Copy-on-write allows both.
     */
    private final Set<IVHService> mServices = new CopyOnWriteArraySet<>();
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private volatile Call mCall;
    /**
     * Volatile: close sets it from any thread, and the reader thread checks it.
     */
    private volatile boolean mClosed = false;
    /** The last state the services heard; set on the main thread. */
    private volatile State mState;

    public ConnectServer(String channelId, String accessToken) {
        mChannelId = channelId;
        mAccessToken = accessToken;
    }

    public String getChannelId() {
        return mChannelId;
    }

    /** A service joining an open channel is told its current state, as the others heard it. */
    public void addService(IVHService service) {
        mServices.add(service);
        // Posted, so it runs after any state changes already queued, and only if the service is
        // still joined. With no state yet, the service hears the first postState instead.
        mMainHandler.post(() -> {
            if (mState != null && mServices.contains(service)) {
                service.onConnectStateChanged(mState, SERVER_TYPE);
            }
        });
    }

    /**
     * @return true when no service is left on this channel
     */
    public boolean removeService(IVHService service) {
        mServices.remove(service);
        return mServices.isEmpty();
    }

    /**
     * Opens the channel on a background thread.
     */
    public void connect() {
        Thread thread = new Thread(this::read, "ConnectServer-" + mChannelId);
        // A daemon thread, so an open channel does not keep the process alive.
        thread.setDaemon(true);
        thread.start();
    }

    public void close() {
        mClosed = true;
        // Read once into a local, since the reader thread may set mCall at the same time.
        Call call = mCall;
        if (call != null) {
            call.cancel();
        }
    }

    private void read() {
        postState(State.STATE_CONNECTIONG);
        PelvadorBaseSDK sdk = PelvadorBaseSDK.getInstance();
        HttpUrl base = HttpUrl.parse(sdk.getServiceUrl() + "/channel");
        if (base == null) {
            VLog.e(TAG, "no room service address, call PelvadorBaseSDK#init first");
            postState(State.STATE_DISCONNECT);
            return;
        }
        HttpUrl url = base.newBuilder()
                .addQueryParameter("room_id", mChannelId)
                .addQueryParameter("access_token", mAccessToken)
                .addQueryParameter("app_id", sdk.getAPP_ID())
                .addQueryParameter("third_party_user_id", sdk.getmUserId())
                .build();
        mCall = sClient.newCall(new Request.Builder().url(url).build());
        // A close that came before this point ends the thread without a request, and no DISCONNECT
        // is posted.
        if (mClosed) {
            return;
        }
        // try-with-resources closes the response and its connection on every path.
        try (Response response = mCall.execute()) {
            if (!response.isSuccessful()) {
                VLog.e(TAG, "channel " + mChannelId + " refused: " + response.code());
            } else {
                postState(State.STATE_CONNECTED);
                BufferedSource source = response.body().source();
                String line;
                // readUtf8Line returns null when the service ends the stream.
                while ((line = source.readUtf8Line()) != null) {
                    if (!line.isEmpty()) {
                        postMessage(line);
                    }
                }
            }
        } catch (IOException e) {
            // close cancels the call, which shows up here as an IOException. It is not logged
            // then.
            if (!mClosed) {
                VLog.e(TAG, "channel " + mChannelId + " lost: " + e.getMessage());
            }
        }
        // Posted after a refusal, the end of the stream or a lost connection.
        postState(State.STATE_DISCONNECT);
    }

    private void postState(final State state) {
        mMainHandler.post(() -> {
            // Set before the fan-out, on the main thread, so addService's post sees the state the
            // others heard.
            mState = state;
            for (IVHService service : mServices) {
                service.onConnectStateChanged(state, SERVER_TYPE);
            }
        });
    }

    private void postMessage(final String msg) {
        mMainHandler.post(() -> {
            for (IVHService service : mServices) {
                service.onMessage(msg);
            }
        });
    }
}
