package com.pelvador.framework;

import android.content.Context;

import com.pelvador.framework.connect.IVHService;
import com.pelvador.message.ConnectServer;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's state: who the user is, which app it belongs to, where the room service is, and the
 * message channel connections of the rooms joined. One instance, also seen as PelvadorSDK.
 */
public class PelvadorBaseSDK {

    /**
     * Always holds a PelvadorSDK, so the cast in PelvadorSDK.getInstance always succeeds.
     */
    private static PelvadorSDK sInstance;

    public String mUserId = "";
    private String mAppId = "";
    private String mServiceUrl = "";
    private Context mContext;

    /** One connection per channel, shared by every service joined on that channel. */
    private final Map<String, ConnectServer> mServers = new HashMap<>();
    /**
     * The connection each service is on. A service is on at most one channel at a time.
     */
    private final Map<IVHService, ConnectServer> mJoined = new HashMap<>();

    protected PelvadorBaseSDK() {
    }

    /**
     * Synchronized, so two first callers cannot create two instances.
     */
    public static synchronized PelvadorBaseSDK getInstance() {
        if (sInstance == null) {
            sInstance = new PelvadorSDK();
        }
        return sInstance;
    }

    /**
     * The first call an app makes. Calling it again replaces the settings.
     *
     * @param serviceUrl the room service's address, e.g. "http://127.0.0.1:8080"
     */
    public synchronized void init(Context context, String appId, String userId, String serviceUrl) {
        mContext = context;
        mAppId = appId;
        mUserId = userId;
        mServiceUrl = serviceUrl;
    }

    /**
     * Routes the messages and connect states of the service's channel to it, opening the channel's
     * connection if no other service holds it.
     */
    public synchronized void join(IVHService service) {
        String channelId = service.getChannelId();
        ConnectServer current = mJoined.get(service);
        // Joining the same channel again does nothing. Joining another channel leaves the old one
        // first, which may close it.
        if (current != null) {
            if (current.getChannelId().equals(channelId)) {
                return;
            }
            leave(service);
        }
        ConnectServer server = mServers.get(channelId);
        if (server == null) {
            // The first service's token opens the connection. Later services on the channel share
            // it, and their tokens go unused.
            server = new ConnectServer(channelId, service.getAccessToken());
            mServers.put(channelId, server);
            // Added before connect, so the service is in the set when the first CONNECTING state
            // is posted.
            server.addService(service);
            server.connect();
        } else {
            server.addService(service);
        }
        mJoined.put(service, server);
    }

    /**
     * Stops routing to the service; the channel's connection is closed when no service is left on it.
     */
    public synchronized void leave(IVHService service) {
        ConnectServer server = mJoined.remove(service);
        if (server == null) {
            return;
        }
        // True only when this was the last service on the channel.
        if (server.removeService(service)) {
            mServers.remove(server.getChannelId());
            server.close();
        }
    }

    public String getmUserId() {
        return mUserId;
    }

    public String getAPP_ID() {
        return mAppId;
    }

    public String getServiceUrl() {
        return mServiceUrl;
    }

    public Context getContext() {
        return mContext;
    }
}
