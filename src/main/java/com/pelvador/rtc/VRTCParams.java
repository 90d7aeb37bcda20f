/*
 * Parameter holders for joining a room, encoding video, describing a stream and configuring a
 * mixed broadcast. A caller fills the public VRTCRoomParams or VRTCBroadcastParam, and each one is
 * wrapped in an Inner class that adds internal fields such as tokens, mode, push URL and
 * compatibility layout data. The Inner copy constructors share the wrapped objects by reference,
 * and VRTCRoomParamsInner derives its mode from whether a broadcast room id is present. Border is
 * the one class that converts itself, to a JSONObject or to a color string.
 */
package com.pelvador.rtc;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VRTCParams {

    //VRTCRoomParamsInner type field
    public static final String RTCTYPE_VRTC = "1";
    /**
     * These strings are stored in VRTCRoomParamsInner.type, which starts as RTCTYPE_VRTC, "1".
     */
    public static final String RTCTYPE_TRTC = "2";

    //流属性参数
    public static class VRTCStreamType{
        public static final int PelvadorStreamTypeOnlyAudio = 0;
        public static final int PelvadorStreamTypeOnlyVideo = 1;
        public static final int PelvadorStreamTypeAudioAndVideo = 2;
        public static final int PelvadorStreamTypeScreen = 3;
        public static final int PelvadorStreamTypeFile = 4; // 文件云端发起
        public static final int PelvadorStreamTypeVideoPatrol = 5;  // 云端发起视频巡查
        public static final int PelvadorStreamTypeCustom = 6; // 用户自定义
    }

    //视频推流后填充模式
    public static class VRTCVideoFillMode {
        public static final  int RENDER_MODE_NONE = 0;
        public static final  int RENDER_MODE_FIT = 1;
        public static final  int RENDER_MODE_ASPECT_FILL = 2;
    }

    public static class VRTCRoomParams{
        public VRTCRoomParams() {
        }

        public VRTCRoomParams(String inavRoomId, String accessToken, String broadcastRoomId, String role) {
            this.inavRoomId = inavRoomId;
            this.accessToken = accessToken;
            this.broadcastRoomId = broadcastRoomId;
            this.role = role;
        }

        /**
         * This constructor leaves broadcastRoomId as "", so a VRTCRoomParamsInner copied from it
         * stays in MODE_RTC.
         */
        public VRTCRoomParams(String inavRoomId, String accessToken, String role) {
            this.inavRoomId = inavRoomId;
            this.accessToken = accessToken;
            this.role = role;
        }

        public String inavRoomId = ""; // 连麦房间id
        public String broadcastRoomId = ""; // 直播房间id
        public String accessToken = "";//上麦房间请求token
        public String role = VRTCCode.ROLE_HOST;
    }

    public static class VRTCRoomParamsInner{
        public String mode = VRTCCode.MODE_RTC;
        /**
         * The app id starts at 0 and is copied field by field in the copy constructor.
         */
        public int trtcSdkAppId = 0;
        public String inavToken = "";
        public VRTCRoomParams roomParams;
        public String type = RTCTYPE_VRTC; // 1: pelvador default; 2: trtc default

        public String userId = ""; // 实际上麦uid
        public boolean softEchoCanceller = false; // 软件回声消除
        public boolean cpuoverusedetection = true; //默认true

        public VRTCRoomParamsInner(){

        }

        public VRTCRoomParamsInner(VRTCRoomParams params){
            this.roomParams = params;
        }

        /**
         * origin.roomParams must be non-null because its broadcastRoomId is read below. roomParams
         * is shared, not cloned. mode is derived rather than copied, and userId is not carried
         * over, so it starts as "".
         */
        public VRTCRoomParamsInner(VRTCRoomParamsInner origin){
            this.roomParams = origin.roomParams;
            this.trtcSdkAppId = origin.trtcSdkAppId;
            this.inavToken = origin.inavToken;
            this.type = origin.type;
            this.softEchoCanceller = origin.softEchoCanceller;
            this.cpuoverusedetection = origin.cpuoverusedetection;

            // 存在直播房间id时切换为直播模式
            if(!TextUtils.isEmpty(origin.roomParams.broadcastRoomId)){
                // Example: broadcastRoomId "123" gives MODE_LIVE, while "" or null
                // (TextUtils.isEmpty accepts both) keeps MODE_RTC.
                this.mode = VRTCCode.MODE_LIVE;
            }
        }
    }

    //可配置编码参数,同trtc参数
    public static class VRTCVideoEncodeParam {

        public VRTCVideoEncodeParam(){}

        /**
         * Only the resolution and orientation are set; fps, bitrates and sizes stay 0, and the
         * strategy stays BALANCED.
         */
        public VRTCVideoEncodeParam(int videoResolution,int videoResolutionMode){
            this.videoResolution = videoResolution;
            this.videoResolutionMode = videoResolutionMode;
        }

        public int videoResolution; //分辨率
        public int videoResolutionMode; //横屏/竖屏

        /**
         * Defaults to RTCDegradationMode.BALANCED.
         */
        public int resolutionStrategy = VRTCCode.RTCDegradationMode.BALANCED;

        public int videoFps;
        public int videoBitrate;
        public int maxVideoBitrate;
        public int minVideoBitrate;
        public int videoWidth;   //宽
        public int videoHeight;   //高
        public int videoResolution2TRTC;  //对应trtc的enum
    }
    public static class VRTCStreamParam{
        /*
         * 流类型
         */
        public int streamType;   //流类型
        public String nickName; //主播名字
        public String attributes; //自定义属性（json）
    }

    /**
     * Defaults are profile 5 (720P_1) and layout 13 (TILED_5_1T4D). border stays null until a
     * caller assigns one.
     */
    public static class VRTCBroadcastParam {

        @Deprecated
        public String backgroundImageUrl;
        public String backgroundColor;

        public int profile = VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_720P_1;
        public int layoutMode = VRTCCode.BroadcastLayout.CANVAS_LAYOUT_PATTERN_TILED_5_1T4D;
        public boolean precast_pic_exist = false;
        public boolean nickName = true;

        public int cropType = 0; // 纯头像等

        //边框
        public static class Border {
            public boolean exist = false;
            public int width = 4;
            public String color="";
            public boolean transparent = false;

            public JSONObject convertToJson(){
                JSONObject json = new JSONObject();
                try {
                    json.put("exist", exist);
                    json.put("width", width);
                    json.put("color", color);
                    // The boolean is written under the key "transparency" as 100 when true and 0
                    // when false.
                    json.put("transparency", transparent ? 100 : 0);
                }catch (JSONException e){
                    // On a JSONException the trace is printed and the partly filled object is
                    // still returned, never null.
                    e.printStackTrace();
                }
                return json;
            }

            public String convertColor2VRTCStyle() {
                return Utils.compatColor2HexStyle(color);
            }

            /**
             * Builds a new Border field by field; the strings are immutable, so changing either
             * copy's fields leaves the other unchanged.
             */
            public Border copy(){
                Border ret = new Border();
                ret.color = this.color;
                ret.width = this.width;
                ret.exist = this.exist;
                ret.transparent = this.transparent;
                return ret;
            }
        }
        public Border border;
    }

    public static class VRTCBroadcastParamInner{

        public VRTCBroadcastParamInner(){

        }

        public VRTCBroadcastParamInner(VRTCBroadcastParam params){
            this.broadcastParam = params;
        }

        /**
         * isAdaptiveLayoutMode, inavRoomId and broadcastRoomId are not copied and start at false,
         * null and null.
         */
        public VRTCBroadcastParamInner(VRTCBroadcastParamInner origin){
            this.broadcastParam = origin.broadcastParam;
            this.compat_layout_mode = origin.compat_layout_mode;
            // The same JSONObject instance is shared, so a put on either copy is visible through
            // both.
            this.compat_profile_json = origin.compat_profile_json;
            this.pushUrl = origin.pushUrl;
        }
        public VRTCBroadcastParam broadcastParam;

        public int compat_layout_mode;
        public boolean isAdaptiveLayoutMode = false; //是否自适应布局
        public JSONObject compat_profile_json;

        public String pushUrl;
        public String inavRoomId;
        public String broadcastRoomId;
    }
}
