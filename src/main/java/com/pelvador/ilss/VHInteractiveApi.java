/*
 * Builds a form body for each room service endpoint and posts it through one shared OkHttp client.
 * Each public method starts from form, which adds the app id and user id read from the SDK
 * singleton, plus the room id and the access token. The method then adds its own fields and hands
 * the builder to post. post resolves the path against the service address and enqueues the
 * request; when no callback is given it uses one that discards the answer. Null string fields are
 * sent as empty strings, not dropped.
 */
package com.pelvador.ilss;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.rtc.Utils;
import com.pelvador.rtc.VRTCParams;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's client of the room service, at the address given to PelvadorBaseSDK#init. Every call
 * is an asynchronous form POST that also carries the SDK's app id and user id; the callback (may
 * be null) is called on an OkHttp thread. Without an address the callback fails at once.
 */
public class VHInteractiveApi {

    /**
     * One client for all calls, so connections and dispatcher threads are pooled across requests.
     */
    private static final OkHttpClient sClient = new OkHttpClient();

    /** Takes the place of a null callback: the answer is read and dropped. */
    private static final Callback IGNORE = new Callback() {
        @Override
        public void onFailure(Call call, IOException e) {
        }

        @Override
        public void onResponse(Call call, Response response) {
            // The response must be closed, or its connection is not returned to OkHttp's pool.
            response.close();
        }
    };

    private VHInteractiveApi() {
    }

    public static void getRoomInfo(String roomId, String accessToken, String broadcastId, String mode, String role, Callback cb) {
        post("/api/room/info", form(roomId, accessToken).add("broadcast_id", text(broadcastId))
                .add("mode", text(mode)).add("role", text(role)), cb);
    }

    public static void onStateChanged(String roomId, String accessToken, String streamId, int status, Callback cb) {
        // status is an int written with String.valueOf, so unlike the text fields it never goes
        // through the null check.
        post("/api/room/state", form(roomId, accessToken).add("stream_id", text(streamId))
                .add("status", String.valueOf(status)), cb);
    }

    public static void onLeave(String roomId, String accessToken) {
        // Passes no callback: IGNORE reads and drops the answer, and a failure is not reported to
        // anyone.
        post("/api/room/leave", form(roomId, accessToken), null);
    }

    public static void reqPush(String roomId, String accessToken, Callback cb) {
        post("/api/room/apply", form(roomId, accessToken), cb);
    }

    public static void checkPushReq(String roomId, String accessToken, String userId, int status, Callback cb) {
        post("/api/room/audit", form(roomId, accessToken).add("target_id", text(userId))
                .add("status", String.valueOf(status)), cb);
    }

    public static void invitePush(String roomId, String accessToken, String userId, Callback cb) {
        post("/api/room/invite", form(roomId, accessToken).add("target_id", text(userId)), cb);
    }

    public static void kickoutPush(String roomId, String accessToken, String userId, int type, Callback cb) {
        post("/api/room/kick-stream", form(roomId, accessToken).add("target_id", text(userId))
                .add("type", String.valueOf(type)), cb);
    }

    public static void kickoutRoom(String roomId, String accessToken, String userId, int type, Callback cb) {
        post("/api/room/kick", form(roomId, accessToken).add("target_id", text(userId))
                .add("type", String.valueOf(type)), cb);
    }

    public static void forceLeaveRoom(String roomId, String accessToken, String userId, Callback cb) {
        post("/api/room/force-leave", form(roomId, accessToken).add("target_id", text(userId)), cb);
    }

    public static void getRoomMember(String roomId, String accessToken, Callback cb) {
        post("/api/room/members", form(roomId, accessToken), cb);
    }

    public static void stream_update_attributes(String roomId, String accessToken, String streamId, String attributes, Callback cb) {
        post("/api/stream/attributes/update", form(roomId, accessToken).add("stream_id", text(streamId))
                .add("attributes", text(attributes)), cb);
    }

    /**
     * The only call that returns its Call, which lets a caller cancel it. It is null when there is
     * no address, and by then the callback has already failed.
     */
    public static Call stream_get_attributes(String roomId, String accessToken, String streamId, Callback cb) {
        return post("/api/stream/attributes/get", form(roomId, accessToken).add("stream_id", text(streamId)), cb);
    }

    /**
     * Starts or updates the room's mix; the config carries the keys of the VRTC mix config.
     */
    public static void startBroadcastTRTC(VRTCParams.VRTCBroadcastParamInner params, String accessToken, Callback cb) {
        // broadcastParam is used without a null check, so the caller must set it.
        VRTCParams.VRTCBroadcastParam param = params.broadcastParam;
        JSONObject config = new JSONObject();
        try {
            config.put("broadcast_id", params.broadcastRoomId);
            config.put("publishUrl", params.pushUrl);
            config.put("profile", params.compat_profile_json);
            // The layout goes under one of two keys chosen by isAdaptiveLayoutMode. For example,
            // true sends compat_layout_mode as adaptiveLayoutMode and sends no layoutMode key at
            // all.
            config.put(params.isAdaptiveLayoutMode ? "adaptiveLayoutMode" : "layoutMode", params.compat_layout_mode);
            // The color passes through Utils.compatColor2HexStyle; it is not sent in the form the
            // caller gave.
            config.put("backgroundColor", Utils.compatColor2HexStyle(param.backgroundColor));
            // JSONObject.put with a null value removes the key, so a null image URL leaves
            // backgroundImage out of the config.
            config.put("backgroundImage", param.backgroundImageUrl);
            config.put("cropType", param.cropType);
            config.put("precast_pic_exist", param.precast_pic_exist);
            // The nick name is nested as {"display": nickName}; a null nickName leaves that inner
            // object empty.
            config.put("nickName", new JSONObject().put("display", param.nickName));
            if (param.border != null) {
                VRTCParams.VRTCBroadcastParam.Border border = param.border.copy();
                // The color is rewritten to the VRTC style before the border is turned into JSON.
                border.color = border.convertColor2VRTCStyle();
                config.put("border", border.convertToJson());
            }
        } catch (JSONException e) {
            // This failure is reported at once on the caller's thread with a null Call, not from
            // an OkHttp thread like the queued requests.
            if (cb != null) {
                cb.onFailure(null, new IOException(e.getMessage()));
            }
            return;
        }
        // The request addresses the interactive room id; broadcastRoomId travels only inside
        // config.
        post("/api/mix/start", form(params.inavRoomId, accessToken).add("config", config.toString()), cb);
    }

    public static void stopBroadcastTRTC(String roomId, String accessToken, Callback cb) {
        post("/api/mix/stop", form(roomId, accessToken), cb);
    }

    public static void setMixMainScreenTRTC(String roomId, String userId, String accessToken, Callback cb) {
        post("/api/mix/main-screen", form(roomId, accessToken).add("main_screen", text(userId)), cb);
    }

    public static void docCloudRender(String roomId, String accessToken, String channelId, boolean start, Callback cb) {
        post("/api/mix/doc-render", form(roomId, accessToken).add("channel_id", text(channelId))
                .add("start", String.valueOf(start)), cb);
    }

    /**
     * Tells the room's other members of a stream event (PUBLISH, UN_PUBLISH, MUTE_AUDIO, ...).
     */
    public static void eventNotifyTRTC(String roomId, String streamId, String event, String accessToken, Callback cb) {
        post("/api/stream/event", form(roomId, accessToken).add("stream_id", text(streamId))
                .add("event", text(event)), cb);
    }

    /**
     * The app id and user id are read each time a request is built, so calling init again changes
     * them for every later request.
     */
    private static FormBody.Builder form(String roomId, String accessToken) {
        PelvadorBaseSDK sdk = PelvadorBaseSDK.getInstance();
        return new FormBody.Builder()
                .add("app_id", text(sdk.getAPP_ID()))
                .add("third_party_user_id", text(sdk.getmUserId()))
                .add("room_id", text(roomId))
                .add("access_token", text(accessToken));
    }

    /**
     * Null becomes an empty string, so every field is present in the form and none is skipped.
     */
    private static String text(String value) {
        return value == null ? "" : value;
    }

    private static Call post(String path, FormBody.Builder body, Callback cb) {
        Callback callback = cb != null ? cb : IGNORE;
        // With no address set, the URL is only the path. For example, "" + "/api/room/leave" has
        // no scheme, so HttpUrl.parse returns null.
        HttpUrl url = HttpUrl.parse(PelvadorBaseSDK.getInstance().getServiceUrl() + path);
        if (url == null) {
            // No address: PelvadorBaseSDK#init was not called.
            callback.onFailure(null, new IOException("no room service address, call PelvadorBaseSDK#init first"));
            // Any caller that uses the returned Call has to handle null here.
            return null;
        }
        Call call = sClient.newCall(new Request.Builder().url(url).post(body.build()).build());
        // enqueue returns at once; the callback later runs on an OkHttp dispatcher thread.
        call.enqueue(callback);
        return call;
    }
}
