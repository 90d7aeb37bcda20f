/*
 * Fetches one stream's attributes string over HTTP and blocks the calling thread until the
 * asynchronous callback answers. getStreamAttributes starts the request and waits on a one-count
 * latch that both the failure and the response callbacks release. It then returns the field the
 * callback wrote, so any failure yields an empty string. close cancels the call stored in
 * httpCall, if a request was started.
 */
package com.pelvador.rtc.trtc;

import android.annotation.SuppressLint;

import com.pelvador.ilss.VHInteractiveApi;
import com.pelvador.logmanager.VLog;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class getStreamAttributes implements AutoCloseable{
    private final String TAG = "PelvadorTRTC getStreamAttributes";
    /**
     * Starts empty and is replaced only after a successful response parse. A second request on the
     * same instance that fails therefore still returns the earlier value.
     */
    private String attributes = "";

    private Call httpCall;
    @Override
    public void close() throws IOException {
        if(httpCall != null) {
            httpCall.cancel();
        }
    }

    /**
     * Waits with no timeout until one of the callbacks counts the latch down. If the thread is
     * interrupted while waiting, InterruptedException is thrown instead of a value being returned.
     */
    public String getStreamAttributes(String accessToken,String roomId,final String streamId) throws IOException, InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);

        httpCall = VHInteractiveApi.stream_get_attributes(roomId, accessToken, streamId, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                VLog.e(TAG,"stream_update_attributes failed streamId:"+streamId);
                e.printStackTrace();
                latch.countDown();
            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response leaves attributes as "" but still releases the latch, as does a
                // body that fails to read.
                try {
                    if (response.isSuccessful()) {
                        String result = response.body().string();
                        attributes = parseStreamAttributes(result);
                        VLog.i(TAG,"stream_update_attributes succeeded streamId:"+streamId+" attributes:"+attributes);
                    }
                } finally {
                    response.close();
                    latch.countDown();
                }
            }
        });
        latch.await();
        return  attributes;
    }


    // 解析响应中的 data.attributes，解析失败时返回空串
    private String parseStreamAttributes(String jsonString) {
        // Returns a value only when code is 200, msg is exactly "success" and data.attributes is a
        // non-empty string. For example, {"code":200,"msg":"success","data":{"attributes":"x"}}
        // gives "x". A missing code or msg, or a wrong type, makes getInt or getString throw
        // JSONException, which is caught and also gives an empty string.
        try {
            JSONObject jsonObject = new JSONObject(jsonString);
            int code = jsonObject.getInt("code");
            String msg = jsonObject.getString("msg");

            if (code == 200 && "success".equals(msg)) {
                if (jsonObject.has("data")) {
                    JSONObject data = jsonObject.getJSONObject("data");
                    if (data.has("attributes")) {
                        String attributes = data.getString("attributes");
                        if (attributes != null && !attributes.isEmpty()) {
                            System.out.println("Attributes: " + attributes);
                            return attributes;
                        } else {
                            System.out.println("Invalid attributes in JSON");
                        }
                    } else {
                        System.out.println("JSON does not contain the 'attributes' field");
                    }
                } else {
                    System.out.println("JSON does not contain the 'data' field");
                }
            } else {
                System.out.println("Invalid data in JSON");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            System.out.println("Error parsing JSON");
        }
        return "";
    }
}
