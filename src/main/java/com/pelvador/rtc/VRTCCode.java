/*
 * Constants shared by the RTC code: string keys for co-host ("inav") actions, room modes and user
 * roles, video orientation, mixed-stream layout ids, broadcast and capture video profiles, local
 * stream event names, background-setting results and modes, and error codes. Nested static classes
 * group related values; none of them holds state or behavior. VRTCParams reads several of these as
 * defaults: ROLE_HOST, MODE_RTC and MODE_LIVE, RTCDegradationMode.BALANCED,
 * BROADCAST_VIDEO_PROFILE_720P_1 and CANVAS_LAYOUT_PATTERN_TILED_5_1T4D.
 */
package com.pelvador.rtc;

public class VRTCCode {

    /**
     * Each action key's value is the same text as its field name, so a received type string can be
     * compared directly against these fields.
     */
    public static final String kick_inav = "kick_inav";
    public static final String force_leave_inav = "force_leave_inav";  //强制下台

    /**
     * The deprecated keys keep their string values; using them only adds a compiler warning.
     */
    @Deprecated
    public static final String kick_inav_stream = "kick_inav_stream";  //踢出上麦
    @Deprecated
    public static final String publish_inav_another = "publish_inav_another";
    @Deprecated
    public static final String apply_inav_publish = "apply_inav_publish";
    @Deprecated
    public static final String askfor_inav_publish = "askfor_inav_publish";
    @Deprecated
    public static final String audit_inav_publish = "audit_inav_publish";
    @Deprecated
    public static final String user_publish_callback = "user_publish_callback";
    public static final String publish_inav_stream = "publish_inav_stream";
    public static final String inav_close = "inav_close";

    /**
     * Degradation strategies are plain ints from 0 to 3; VRTCVideoEncodeParam.resolutionStrategy
     * starts at BALANCED (3).
     */
    public static class RTCDegradationMode {
        /**
         * 弱网时的降级策略为不关注视觉体验
         */
        public static final int MAINTAIN_NONE = 0;
        /**
         * 弱网时的降级策略为保流畅，理论上帧率优先，内部会逐步降低画质以保障帧率。
         * 例如：当请求的分辨率是 1280 × 720，15fps，降级后可能变成 640 × 360，15fps。
         */
        public static final int MAINTAIN_FLUENCY = 1;
        /**
         * 弱网时的降级策略为保清晰，理论上画质优先，内部会逐步降低帧率以保障画质。
         * 例如：当请求的分辨率是 1280 × 720，15fps，降级后可能变成 1280 × 720，10fps。
         */
        public static final int MAINTAIN_RESOLUTION = 2;
        /**
         * 弱网的降级策略取折衷
         */
        public static final int BALANCED = 3;
    }

    /*
     * 房间模式
     */
    public static final String MODE_RTC = "rtc";
    /**
     * VRTCRoomParamsInner's copy constructor picks this mode when roomParams.broadcastRoomId is
     * non-empty and otherwise keeps MODE_RTC.
     */
    public static final String MODE_LIVE = "live";

    /*
     * 需要vrtc频道的用户角色为 'administrator'
     */
    public static final String ROLE_HOST = "administrator";
    /**
     * VRTCRoomParams.role starts as ROLE_HOST, so a caller using the no-argument constructor must
     * set ROLE_AUDIENCE explicitly to join as a viewer.
     */
    public static final String ROLE_AUDIENCE = "viewer";

    /*
     * 视频分辨率方向
     */
    public static final int RTC_VIDEO_PROFILE_MODE_LANDSCAPE = 0;
    /**
     * Landscape is 0, the default of an int field, so an orientation field that is never set reads
     * as landscape.
     */
    public static final int RTC_VIDEO_PROFILE_MODE_PORTRAIT = 1;

    /** 文档布局 */
    public static final String MIX_INTERNALSTREAM_TYPE_DOC_CLOUD_RENDER = "doc-cloud-render";

    /*
     * 混流布局
     */
    public static class BroadcastLayout{

        /**定制布局
         */
        public static final int CANVAS_LAYOUT_PATTERN_CUSTOM = 27;

        /**网格
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_1 = 0;

        /**网格（2人）
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_2_H = 1;

        /**网格（一行三等分）
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_3_E = 2;

        /**
         * 网格（一行三比例）
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_3_D = 3;

        /**
         * 网格（田字型）
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_4_M = 4;

        /** 网格（三行三比例）
         * */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_5_D = 5;

        /**网格（6人等分）
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_6_E = 6;

        /**网格（三行三等分）
         */
        public static final int CANVAS_LAYOUT_PATTERN_GRID_9_E = 7;

        /**文档+画中画（右）
         */
        public static final int CANVAS_LAYOUT_PATTERN_FLOAT_2_1DR = 8;

        /**文档+画中画（左）
         */
        public static final int CANVAS_LAYOUT_PATTERN_FLOAT_2_1DL = 9;

        /**文档（左）+画中画（右+网格右2）
         */
        public static final int CANVAS_LAYOUT_PATTERN_FLOAT_3_2DL = 10;

        /** 文档+画中画（上+网格下）
         * */
        public static final int CANVAS_LAYOUT_PATTERN_FLOAT_6_5D = 11;

        /** 文档+画中画(上+网格底）
         * */
        public static final int CANVAS_LAYOUT_PATTERN_FLOAT_6_5T = 12;

        /**文档（上）+网格（底4）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1T4D = 13;

        /**文档（底）+网格（上4）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1D4T = 14;

        /**文档（左）+网格（右4）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1L4R = 15;

        /**文档（右）+网格（左4）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1R4L = 16;

        /**文档（上）+网格（底5）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_6_1T5D = 17;

        /**文档（底）+网格（上5）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_6_1D5T = 18;

        /**文档（左）+网格（右8）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_9_1L8R = 19;

        /**文档（右）+网格（左8）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_9_1R8L = 20;

        /**文档（左）+网格（右12）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_13_1L12R = 21;

        /**文档（左上）+网格（右16）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_17_1TL16GRID = 22;

        /**文档（下）+网格（上8）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_9_1D8T = 23;

        /**文档（左上）+网格（12）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_13_1TL12GRID = 24;

        /**文档（左上）+网格（等分16）
         */
        public static final int CANVAS_LAYOUT_PATTERN_TILED_17_1TL16GRID_E = 25;

        /**
         * 网格等分（12）
         */
        public static final int CANVAS_LAYOUT_EX_PATTERN_GRID_12_E = 28;
        /**
         * 网格等分（16）
         */
        public static final int CANVAS_LAYOUT_EX_PATTERN_GRID_16_E = 29;

        /**
         * 画中画（右上）
         */
        public static final int CANVAS_LAYOUT_EX_PATTERN_FLOAT_2_1TR = 30;
        /**
         * 画中画（左上）
         */
        public static final int CANVAS_LAYOUT_EX_PATTERN_FLOAT_2_1TL = 31;


        /** 自适应布局 */
        public static final int CANVAS_ADAPTIVE_LAYOUT_UNDEFINED       = 1000;//未定义
        /**
         * Adaptive layouts sit in their own block starting at 1000, separate from the fixed
         * patterns 0 to 25 and 27 to 31; no pattern here uses 26.
         */
        public static final int CANVAS_ADAPTIVE_LAYOUT_GRID_MODE       = 1001;//自适应网格
        public static final int CANVAS_ADAPTIVE_LAYOUT_TILED_MODE      = 1002;//自适应平铺
        public static final int CANVAS_ADAPTIVE_LAYOUT_FLOAT_MODE      = 1003;//自适应画中画
        public static final int CANVAS_ADAPTIVE_LAYOUT_TILED_TOP_MAX16 = 1004;//自适应平铺，最多16个人

        /**
         * MAX is one past the last adaptive value, 1004, so it bounds the 1000 to 1004 block and
         * is not a layout itself.
         */
        public static final int CANVAS_ADAPTIVE_LAYOUT_MAX             = 1005;//仅用于判断
    }

    /**
     * Ids 0 to 9 give each resolution a _0 and a _1 variant in consecutive pairs;
     * VRTCBroadcastParam.profile defaults to 720P_1, which is 5.
     */
    public static class BroadcastVideoProfile{

        public static final int BROADCAST_VIDEO_PROFILE_480P_0 = 0;

        public static final int BROADCAST_VIDEO_PROFILE_480P_1 = 1;

        public static final int BROADCAST_VIDEO_PROFILE_540P_0 = 2;

        public static final int BROADCAST_VIDEO_PROFILE_540P_1 = 3;

        public static final int BROADCAST_VIDEO_PROFILE_720P_0 = 4;

        public static final int BROADCAST_VIDEO_PROFILE_720P_1 = 5;

        public static final int BROADCAST_VIDEO_PROFILE_960P_0 = 6;

        public static final int BROADCAST_VIDEO_PROFILE_960P_1 = 7;

        public static final int BROADCAST_VIDEO_PROFILE_1080P_0 = 8;

        public static final int BROADCAST_VIDEO_PROFILE_1080P_1 = 9;

        //竖屏
        public static final int BROADCAST_VIDEO_PROFILE_480P_1_VERTICAL = 10;

        /**
         * Vertical ids 10 to 13 exist only for the _1 variants of 480p, 540p, 720p and 1080p;
         * there is no vertical 960p.
         */
        public static final int BROADCAST_VIDEO_PROFILE_540P_1_VERTICAL = 11;

        public static final int BROADCAST_VIDEO_PROFILE_720P_1_VERTICAL = 12;

        public static final int BROADCAST_VIDEO_PROFILE_1080P_1_VERTICAL = 13;
    }

    //trtc 本地流事件
    public static class TRTCStreamEvent {
        /**
         * Each event string equals its field name, and the events form publish, video mute and
         * audio mute pairs, each with an UN_ counterpart.
         */
        public static final String PUBLISH         = "PUBLISH"; //发布
        public static final String UN_PUBLISH      = "UN_PUBLISH"; //取消发布
        public static final String MUTE_VIDEO      = "MUTE_VIDEO"; //禁用视频
        public static final String UN_MUTE_VIDEO   = "UN_MUTE_VIDEO"; //解除禁用视频
        public static final String MUTE_AUDIO      = "MUTE_AUDIO"; //禁用音频
        public static final String UN_MUTE_AUDIO   = "UN_MUTE_AUDIO"; //解除禁用音频
    }

    /**
     * Result codes and the mode values below are separate sets; 200 and 20031 never overlap the
     * modes 0 to 2.
     */
    public static final int MCU_BG_RESULT = 200; //设置背景成功
    public static final int MCU_BG_ERROR = 20031; //设置背景失败

    /**
     * Background fit modes run from 0 to 2.
     */
    public static final int MCU_BG_MODE_SCALE = 0; //铺满
    public static final int MCU_BG_MODE_ASPECTFIT = 1; //适应
    public static final int MCU_BG_MODE_FILL = 2; //填充

    /**
     * SDK and room errors use the 11000 range, while the broadcast errors below use 10000 to 10007
     * without gaps.
     */
    public static final int ERR_SDK_DEPNONE = 11001;
    public static final int ERR_ROOM_PUBLISH = 11002; //房间上麦错误

    public static final int ERR_BROADCAST_ID_NULL = 10000;
    public static final int ERR_BROADCAST_URL_NULL = 10001;
    public static final int ERR_BROADCAST_PERMISSION_FAILED = 10002;
    public static final int ERR_BROADCAST_CONFIG_JSONEX = 10003;
    public static final int ERR_BROADCAST_RESPONSE_UNKNOW = 10004;
    public static final int ERR_BROADCAST_NONSUPPORT_GRIDIMAGE = 10005;
    public static final int ERR_BROADCAST_NONSUPPORT_DOCCLOUD = 10006;
    public static final int ERR_BROADCAST_DOCCLOUD_REQUEST_FAIL = 10007;

    //采集分辨率配置
    public static class RTCVideoProfile {
        /*
         * 宽_高_宽高比
         */

        public static final int PROFILE_120_120_1x1 = 1;
        /**
         * Capture profile ids start at 1, so an int left at its default 0 matches no profile.
         */
        public static final int PROFILE_160_160_1x1 = 2;
        public static final int PROFILE_270_270_1x1 = 3;
        public static final int PROFILE_480_480_1x1 = 4;

        public static final int PROFILE_160_120_4x3 = 5;
        public static final int PROFILE_192_144_4x3 = 6;
        public static final int PROFILE_240_180_4x3 = 7;
        public static final int PROFILE_280_210_4x3 = 8;
        public static final int PROFILE_320_240_4x3 = 9;
        public static final int PROFILE_400_300_4x3 = 10;
        public static final int PROFILE_480_360_4x3 = 11;
        public static final int PROFILE_640_480_4x3 = 12;
        public static final int PROFILE_960_720_4x3 = 13;

        /**
         * Names give width, height and aspect ratio; for example PROFILE_1920_1080_16x9 = 21 is
         * 1920 by 1080, and 1920/1080 reduces to 16/9. The 16:9 group runs from 14 to 21.
         */
        public static final int PROFILE_160_90_16x9 = 14;
        public static final int PROFILE_256_144_16x9 = 15;
        public static final int PROFILE_320_180_16x9 = 16;
        public static final int PROFILE_480_270_16x9 = 17;
        public static final int PROFILE_640_360_16x9 = 18;
        public static final int PROFILE_960_540_16x9 = 19;
        public static final int PROFILE_1280_720_16x9 = 20;
        public static final int PROFILE_1920_1080_16x9 = 21;
    }
}
