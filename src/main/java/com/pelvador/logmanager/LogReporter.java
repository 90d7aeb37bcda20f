/*
 * Sends one GET per event, with the event name and a Base64 token of a JSON report as query
 * parameters. The report starts from LogInfo's merged fields, drops the host, and adds the SDK's
 * user id and app id, the caller's data under a given key, and a success flag. On failure it also
 * carries the error text stored by setErr, which only one report uses.
 */
package com.pelvador.logmanager;

import android.util.Base64;

import com.pelvador.framework.PelvadorBaseSDK;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends the SDK's events to the report host of LogInfo, in the form LogReport uses:
 * {@code <host>?k=<event>&token=<Base64 of the JSON report>}, asynchronously. Without a host
 * nothing is sent.
 */
public class LogReporter {

    private static final String TAG = "LogReporter";
    private static final LogReporter sInstance = new LogReporter();
    private final OkHttpClient mClient = new OkHttpClient();
    private String mErr = "";

    private LogReporter() {
    }

    public static LogReporter getInstance() {
        return sInstance;
    }

    /** The error text the next failure report carries. */
    public synchronized void setErr(String err) {
        mErr = err;
    }

    public void onCollection(String event, JSONObject data) {
        send(event, "data", data, null);
    }

    /**
     * Synchronized together with setErr, so the stored error is read and cleared in one step. For
     * example, setErr("timeout") followed by two failures sends err "timeout" once, and an empty
     * err the second time.
     */
    public synchronized void onCollection(String event, boolean success, JSONObject data) {
        String err = null;
        if (!success) {
            err = mErr;
            mErr = "";
        }
        send(event, "data", data, err);
    }

    /** Business data of the room (connect, broadcast): sent under "bdata". */
    public void onCollectionWithBData(String event, JSONObject data) {
        send(event, "bdata", data, null);
    }

    private void send(String event, String dataKey, JSONObject data, String err) {
        LogInfo info = LogInfo.getInstance();
        String host = info.getHost();
        // A host that HttpUrl cannot parse is treated the same as no host, and nothing is sent.
        HttpUrl base = host == null ? null : HttpUrl.parse(host);
        if (base == null) {
            return;
        }
        String token;
        try {
            JSONObject report = new JSONObject(info.toString());
            // The host is where the request goes, so it is removed from the report body.
            report.remove("host");
            report.put("uid", PelvadorBaseSDK.getInstance().getmUserId());
            report.put("app_id", PelvadorBaseSDK.getInstance().getAPP_ID());
            report.put(dataKey, data);
            report.put("success", err == null);
            if (err != null) {
                report.put("err", err);
            }
            token = report.toString();
        } catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
            return;
        }
        HttpUrl url = base.newBuilder()
                .addQueryParameter("k", event)
                .addQueryParameter("token", Base64.encodeToString(token.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP))
                .build();
        mClient.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A failed report is only logged and is not retried.
                VLog.e(TAG, "report " + event + " failed: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }
}
