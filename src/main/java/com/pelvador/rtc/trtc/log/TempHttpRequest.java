/*
 * Sends report URLs as fire-and-forget GET requests on one OkHttpClient shared by every call, so
 * all reports reuse its connection pool and dispatcher. A null or unparsable URL is logged and
 * dropped before any request is made, and a transport failure is only logged.
 */
package com.pelvador.rtc.trtc.log;

import com.pelvador.logmanager.VLog;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends LogReport's report URLs: one asynchronous GET each, the answer ignored.
 */
public class TempHttpRequest {
    private static final String TAG = "TempHttpRequest";
    private static final OkHttpClient mClient = new OkHttpClient();

    public static void httpGetAsyncRequest(String url) {
        HttpUrl httpUrl = null == url ? null : HttpUrl.parse(url);
        if (null == httpUrl) {
            VLog.e(TAG, "invalid report url:" + url);
            return;
        }
        mClient.newCall(new Request.Builder().url(httpUrl).get().build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                VLog.e(TAG, "report failed:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) {
                // The body is never read, so closing the response is what hands its connection
                // back to the shared client.
                response.close();
            }
        });
    }
}
