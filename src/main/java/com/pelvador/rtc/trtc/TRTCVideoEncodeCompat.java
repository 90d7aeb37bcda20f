/*
 * Adjusts a video encode parameter object in place for TRTC. compat logs that a custom width or
 * height is ignored, then maps the VRTC resolution profile to a TRTC resolution code stored in
 * videoResolution2TRTC. It then fills fps and bitrate with per-profile recommended values. A
 * recommended value is used only where the caller left the field at zero or below. Nothing is
 * returned: the caller's own object carries every change.
 */
package com.pelvador.rtc.trtc;

import com.pelvador.logmanager.VLog;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;

class TRTCVideoEncodeCompat {
    private static final String TAG = "TRTCVideoEncodeCompat";

    /**
     * encodeParam must be non-null, since it is dereferenced at once. videoWidth and videoHeight
     * are only read for the log message and are never cleared or copied anywhere.
     */
    public static void compat(VRTCParams.VRTCVideoEncodeParam encodeParam) {
        if (encodeParam.videoWidth > 0 || encodeParam.videoHeight > 0) {
            VLog.d(TAG, "TRTC 模式下自定义宽高无效，请使用videoResolution字段，值参考VRTCCode#RTCVideoProfile");
        }

        // 将 VRTC 分辨率档位映射为 TRTC 分辨率，并补齐推荐帧率与码率
        switch (encodeParam.videoResolution) {
            // VRTC 160x120 and 192x144 share one TRTC resolution.
            case VRTCCode.RTCVideoProfile.PROFILE_160_120_4x3:
            case VRTCCode.RTCVideoProfile.PROFILE_192_144_4x3:
                encodeParam.videoResolution2TRTC = 50;
                tryFitWithRecommendValue(encodeParam, 20, 150);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_240_180_4x3:
                encodeParam.videoResolution2TRTC = 52;
                tryFitWithRecommendValue(encodeParam, 20, 225);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_280_210_4x3:
                encodeParam.videoResolution2TRTC = 54;
                tryFitWithRecommendValue(encodeParam, 20, 300);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_400_300_4x3:
                encodeParam.videoResolution2TRTC = 58;
                tryFitWithRecommendValue(encodeParam, 20, 450);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_320_240_4x3:
                encodeParam.videoResolution2TRTC = 56;
                tryFitWithRecommendValue(encodeParam, 20, 375);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_480_360_4x3:
                encodeParam.videoResolution2TRTC = 60;
                tryFitWithRecommendValue(encodeParam, 20, 600);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_640_480_4x3:
                encodeParam.videoResolution2TRTC = 62;
                tryFitWithRecommendValue(encodeParam, 20, 900);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_960_720_4x3:
                encodeParam.videoResolution2TRTC = 64;
                tryFitWithRecommendValue(encodeParam, 20, 1500);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_256_144_16x9:
                encodeParam.videoResolution2TRTC = 102;
                tryFitWithRecommendValue(encodeParam, 20, 300);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_160_90_16x9:
                encodeParam.videoResolution2TRTC = 100;
                tryFitWithRecommendValue(encodeParam, 20, 250);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_480_270_16x9:
                encodeParam.videoResolution2TRTC = 106;
                tryFitWithRecommendValue(encodeParam, 20, 550);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_320_180_16x9:
                encodeParam.videoResolution2TRTC = 104;
                tryFitWithRecommendValue(encodeParam, 20, 400);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9:
                encodeParam.videoResolution2TRTC = 108;
                tryFitWithRecommendValue(encodeParam, 20, 900);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_960_540_16x9:
                encodeParam.videoResolution2TRTC = 110;
                tryFitWithRecommendValue(encodeParam, 20, 1300);
                break;

            case VRTCCode.RTCVideoProfile.PROFILE_1920_1080_16x9:
                encodeParam.videoResolution2TRTC = 114;
                tryFitWithRecommendValue(encodeParam, 20, 3000);
                break;

            // Any unlisted code, including 1280x720 and negatives, falls back to 112 at 20 fps and
            // 1800 kbps.
            default:
                encodeParam.videoResolution2TRTC = 112;
                tryFitWithRecommendValue(encodeParam, 20, 1800);
                break;
        }
    }

    /**
     * Zero and negative fps both count as unset and are replaced. Any positive value is kept, even
     * one above the recommended 20.
     */
    private static void fitVideoFps(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        if (encodeParam.videoFps <= 0) {
            encodeParam.videoFps = defaultValue;
        }
    }

    private static void fitVideoBitrate(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        // Same rule as fps: the recommended bitrate only fills an unset value, so a caller's 500
        // stays 500 for 480x360 rather than 600.
        if (encodeParam.videoBitrate <= 0) {
            encodeParam.videoBitrate = defaultValue;
        }
    }

    /**
     * The fps step runs before the bitrate step, but the two are independent. For example,
     * PROFILE_640_480 with videoFps 0 and videoBitrate 0 ends at 20 fps and 900 kbps. With
     * videoFps 30 and videoBitrate 0 it keeps 30 fps and still gets 900.
     */
    private static void tryFitWithRecommendValue(VRTCParams.VRTCVideoEncodeParam encodeParam, int videoFps, int bitrate) {
        fitVideoFps(encodeParam, videoFps);
        fitVideoBitrate(encodeParam, bitrate);
    }

}
