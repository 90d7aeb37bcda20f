/*
 * Fills in video encode settings that the caller left unset, working on the passed parameter
 * object in place. When no width or height is given, compat maps the resolution code to a preset
 * size and, through tryFitWithRecommendValue, to a default frame rate and minimum, target and
 * maximum bitrates. Each fit helper writes its field only when that field is zero or negative.
 * After the sizes are set, portrait mode swaps width and height.
 */
package com.pelvador.rtc.vrtc;

import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;

class VRTCVideoEncodeCompat {

    /**
     * Changes encodeParam directly and returns nothing, so the caller reads the resolved values
     * from the same object it passed in.
     */
    public static void compat(VRTCParams.VRTCVideoEncodeParam encodeParam) {
        // Explicit dimensions take precedence; presets are only applied when none are given.
        if (encodeParam.videoWidth > 0 || encodeParam.videoHeight > 0) {
            return;
        }

        // Codes that share a preset are folded onto one code, so 240x180 is stored as 192x144 and
        // 256x144 as 160x90. Any code not listed, 1280x720 among them, falls to the 1280x720
        // default.
        switch (encodeParam.videoResolution) {
            // Example: PROFILE_160_120_4x3 with all other fields at zero ends as
            // PROFILE_192_144_4x3, 192x144, 15 fps, min 150, bitrate 170, max 200.
            case VRTCCode.RTCVideoProfile.PROFILE_160_120_4x3:
            case VRTCCode.RTCVideoProfile.PROFILE_192_144_4x3:
            case VRTCCode.RTCVideoProfile.PROFILE_240_180_4x3:
            case VRTCCode.RTCVideoProfile.PROFILE_280_210_4x3:
                encodeParam.videoResolution = VRTCCode.RTCVideoProfile.PROFILE_192_144_4x3;
                encodeParam.videoWidth = 192;
                encodeParam.videoHeight = 144;
                tryFitWithRecommendValue(encodeParam, 15, 150, 170, 200);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_320_240_4x3:
            case VRTCCode.RTCVideoProfile.PROFILE_400_300_4x3:
                encodeParam.videoResolution = VRTCCode.RTCVideoProfile.PROFILE_320_240_4x3;
                encodeParam.videoWidth = 320;
                encodeParam.videoHeight = 240;
                tryFitWithRecommendValue(encodeParam, 15, 200, 250, 300);
                break;
            // Codes with their own preset keep their resolution code, and only width, height, fps
            // and bitrates are filled in.
            case VRTCCode.RTCVideoProfile.PROFILE_480_360_4x3:
                encodeParam.videoWidth = 480;
                encodeParam.videoHeight = 360;
                tryFitWithRecommendValue(encodeParam, 15, 200, 280, 350);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_640_480_4x3:
                encodeParam.videoWidth = 640;
                encodeParam.videoHeight = 480;
                tryFitWithRecommendValue(encodeParam, 15, 360, 500, 600);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_960_720_4x3:
                encodeParam.videoWidth = 960;
                encodeParam.videoHeight = 720;
                tryFitWithRecommendValue(encodeParam, 15, 450, 750, 1050);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_160_90_16x9:
            case VRTCCode.RTCVideoProfile.PROFILE_256_144_16x9:
                encodeParam.videoResolution = VRTCCode.RTCVideoProfile.PROFILE_160_90_16x9;
                encodeParam.videoWidth = 160;
                encodeParam.videoHeight = 90;
                tryFitWithRecommendValue(encodeParam, 15, 120, 150, 180);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_320_180_16x9:
            case VRTCCode.RTCVideoProfile.PROFILE_480_270_16x9:
                encodeParam.videoWidth = 320;
                encodeParam.videoHeight = 180;
                encodeParam.videoResolution = VRTCCode.RTCVideoProfile.PROFILE_320_180_16x9;
                tryFitWithRecommendValue(encodeParam, 15, 190, 230, 290);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9:
                encodeParam.videoWidth = 640;
                encodeParam.videoHeight = 360;
                tryFitWithRecommendValue(encodeParam, 15, 240, 350, 450);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_960_540_16x9:
                encodeParam.videoWidth = 960;
                encodeParam.videoHeight = 540;
                tryFitWithRecommendValue(encodeParam, 15, 500, 700, 800);
                break;
            case VRTCCode.RTCVideoProfile.PROFILE_1920_1080_16x9:
                encodeParam.videoWidth = 1920;
                encodeParam.videoHeight = 1080;
                tryFitWithRecommendValue(encodeParam, 15, 700, 1300, 1700);
                break;
            // The fallback size gets 15 fps and bitrates of 500 min, 800 target and 1200 max.
            default:
                encodeParam.videoWidth = 1280;
                encodeParam.videoHeight = 720;
                tryFitWithRecommendValue(encodeParam, 15, 500, 800, 1200);
                break;
        }

        // The swap runs after the preset is applied, so every preset above stays written in
        // landscape order. For example, PROFILE_640_360_16x9 in portrait mode becomes 360x640.
        // Explicit dimensions return early and are never swapped here.
        if (encodeParam.videoResolutionMode == VRTCCode.RTC_VIDEO_PROFILE_MODE_PORTRAIT) {
            int tempWidth = encodeParam.videoWidth;
            encodeParam.videoWidth = encodeParam.videoHeight;
            encodeParam.videoHeight = tempWidth;
        }
    }

    /**
     * Zero and negative both count as unset, so a caller cannot ask for a non-positive frame rate
     * through this path.
     */
    private static void fitVideoFps(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        if (encodeParam.videoFps <= 0) {
            encodeParam.videoFps = defaultValue;
        }
    }

    /**
     * Same rule as the frame rate: a positive caller value is kept as it is, even if it lies
     * outside the preset's minimum and maximum.
     */
    private static void fitVideoBitrate(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        if (encodeParam.videoBitrate <= 0) {
            encodeParam.videoBitrate = defaultValue;
        }
    }

    private static void fitVideoMaxBitrate(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        if (encodeParam.maxVideoBitrate <= 0) {
            encodeParam.maxVideoBitrate = defaultValue;
        }
    }

    private static void fitVideoMinBitrate(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        if (encodeParam.minVideoBitrate <= 0) {
            encodeParam.minVideoBitrate = defaultValue;
        }
    }

    // Fills in only the values the caller left unset.
    private static void tryFitWithRecommendValue(VRTCParams.VRTCVideoEncodeParam encodeParam,
                                              int videoFps, int minBitrate, int bitrate, int maxBitrate) {
        // The four fills touch separate fields, so their order does not change the result.
        fitVideoFps(encodeParam, videoFps);
        fitVideoMinBitrate(encodeParam, minBitrate);
        fitVideoBitrate(encodeParam, bitrate);
        fitVideoMaxBitrate(encodeParam, maxBitrate);
    }
}
