/*
 * Static helpers that share no state, so each can be called alone and in any order. Bad input is
 * never thrown back from the token and colour checks: it comes out as false or an empty string.
 * The mix profile helper turns an unknown profile into a JSONException. The answer parser reports
 * every outcome through the callback, including a body it cannot read.
 */
package com.pelvador.rtc;

import android.text.TextUtils;
import android.util.Base64;

import com.pelvador.framework.common.ICallback;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Helpers of the RTC layer: token check, colour and layout forms of the mix, mix profiles and the
 * reading of the room service's answers.
 */
public class Utils {

    /**
     * 校验VRTC token：房间服务为VRTC引擎签发的token是 Base64 编码的 JSON，带非空的 room_id 与 user_id。
     *
     * @return true 合法
     */
    public static boolean verifyToken(String token) {
        // A null or empty token is rejected before Base64 sees it.
        if (TextUtils.isEmpty(token)) {
            return false;
        }
        try {
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException, and text that
            // is not JSON makes the JSONObject constructor throw JSONException. Both end in false
            // below.
            String json = new String(Base64.decode(token, Base64.NO_WRAP), StandardCharsets.UTF_8);
            JSONObject identity = new JSONObject(json);
            // optString gives an empty string for a missing key, so a token without room_id or
            // user_id fails the same way as one where they are empty.
            return !TextUtils.isEmpty(identity.optString("room_id")) && !TextUtils.isEmpty(identity.optString("user_id"));
        } catch (IllegalArgumentException | JSONException e) {
            return false;
        }
    }

    /**
     * 颜色转为 0xRRGGBB 形式："#RRGGBB"、"RRGGBB" 与 "0xRRGGBB" 都得到 "0xRRGGBB"；null 或空得到空串。
     */
    public static String compatColor2HexStyle(String color) {
        if (TextUtils.isEmpty(color)) {
            return "";
        }
        // Only a leading "#" or "0x" is recognised, and anything else is prefixed. For example,
        // "#FF8800" and "FF8800" both give "0xFF8800". The digits themselves are not checked.
        if (color.startsWith("#")) {
            return "0x" + color.substring(1);
        }
        if (color.startsWith("0x")) {
            return color;
        }
        return "0x" + color;
    }

    /**
     * 自适应布局（从 CANVAS_ADAPTIVE_LAYOUT_UNDEFINED 起）转为其相对 1000 的偏移值，其他布局不变。
     */
    public static int compatAdaptiveLayoutMode(int layoutMode) {
        // At or above CANVAS_ADAPTIVE_LAYOUT_UNDEFINED the result is the distance from it, so that
        // constant itself maps to 0.
        if (layoutMode >= VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_UNDEFINED) {
            return layoutMode - VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_UNDEFINED;
        }
        return layoutMode;
    }

    /**
     * 旁路合流的画面参数（宽、高、帧率、码率）。_0 为 4:3，_1 为 16:9，10 至 13 为 _1 的竖屏。
     *
     * @param profile VRTCCode.BroadcastVideoProfile 中的值
     * @throws JSONException 未知的 profile
     */
    public static JSONObject compatBroadcastProfile(int profile) throws JSONException {
        int width;
        int height;
        // Each case sets the landscape pair, and a vertical case shares the pair of its landscape
        // twin until the swap at the end.
        switch (profile) {
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_480P_0:
                width = 640;
                height = 480;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_480P_1:
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_480P_1_VERTICAL:
                width = 854;
                height = 480;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_540P_0:
                width = 720;
                height = 540;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_540P_1:
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_540P_1_VERTICAL:
                width = 960;
                height = 540;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_720P_0:
                width = 960;
                height = 720;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_720P_1:
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_720P_1_VERTICAL:
                width = 1280;
                height = 720;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_960P_0:
                width = 1280;
                height = 960;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_960P_1:
                width = 1712;
                height = 960;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_1080P_0:
                width = 1440;
                height = 1080;
                break;
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_1080P_1:
            case VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_1080P_1_VERTICAL:
                width = 1920;
                height = 1080;
                break;
            default:
                throw new JSONException("unknown broadcast profile: " + profile);
        }
        // The bitrate follows the height: 480 800, 540 1000, 720 1200, 960 1600, 1080 2000 kbps.
        int bitrate;
        // The bitrate is chosen from the height before any swap, so a vertical profile gets the
        // same bitrate as its landscape twin.
        if (height <= 480) {
            bitrate = 800;
        } else if (height <= 540) {
            bitrate = 1000;
        } else if (height <= 720) {
            bitrate = 1200;
        } else if (height <= 960) {
            bitrate = 1600;
        } else {
            bitrate = 2000;
        }
        // A vertical profile has its pair swapped. For example, 720P_1_VERTICAL's 1280x720 at 1200
        // kbps comes out as width 720, height 1280, bitrate 1200.
        boolean vertical = profile >= VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_480P_1_VERTICAL;
        JSONObject json = new JSONObject();
        json.put("width", vertical ? height : width);
        json.put("height", vertical ? width : height);
        json.put("framerate", 25);
        json.put("bitrate", bitrate);
        return json;
    }

    /**
     * 解析房间服务的应答：{"code":200,...} 为成功，其他 code 以 code 与 msg 失败，无法读取的应答以
     * ERR_BROADCAST_RESPONSE_UNKNOW 失败。
     */
    public static void parseOkHttpCallback(ICallback callback, Response response) {
        // Without a callback nothing is read from the response.
        if (null == callback) {
            return;
        }
        String body = null;
        try {
            body = response.body().string();
            JSONObject result = new JSONObject(body);
            // getInt throws JSONException when code is absent or not numeric, which is handled
            // like an unreadable body.
            int code = result.getInt("code");
            if (code == 200) {
                callback.onSuccess();
            } else {
                // optString gives an empty message when msg is absent, so {"code":404} fails with
                // 404 and "".
                callback.onFailure(code, result.optString("msg"));
            }
        } catch (IOException | JSONException e) {
            // body is still null when reading it threw, so the message then ends in null. For a
            // JSON error it carries the raw text.
            callback.onFailure(VRTCCode.ERR_BROADCAST_RESPONSE_UNKNOW, "unreadable response: " + body);
        }
    }
}
