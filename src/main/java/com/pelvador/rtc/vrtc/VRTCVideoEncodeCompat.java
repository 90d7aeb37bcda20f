package com.pelvador.rtc.vrtc;

import com.pelvador.rtc.VRTCParams;

class VRTCVideoEncodeCompat {

    /**
     * Changes the given object in place and returns nothing.
     */
    public static void compat(VRTCParams.VRTCVideoEncodeParam encodeParam) {
        // Explicit dimensions take precedence; presets are only applied when none are given.
        if (encodeParam.videoWidth > 0 || encodeParam.videoHeight > 0) {
            return;
        }

        // Codes that share a preset are folded onto one code, so 7 is stored as 6 and 15 as 14.
        // Any code not listed, including 20, falls to the 1280x720 default.
        switch (encodeParam.videoResolution) {
            case 5:
            case 6:
            case 7:
            case 8:
                encodeParam.videoResolution = 6;
                encodeParam.videoWidth = 192;
                encodeParam.videoHeight = 144;
                // Preset values are applied only when the dimensions were not given, so an unset
                // fps or bitrate stays unset if the caller chose a width or height.
                tryFitWithRecommendValue(encodeParam, 15, 150, 170, 200);
                break;
            case 9:
            case 10:
                encodeParam.videoResolution = 9;
                encodeParam.videoWidth = 320;
                encodeParam.videoHeight = 240;
                tryFitWithRecommendValue(encodeParam, 15, 200, 250, 300);
                break;
            case 11:
                encodeParam.videoWidth = 480;
                encodeParam.videoHeight = 360;
                tryFitWithRecommendValue(encodeParam, 15, 200, 280, 350);
                break;
            case 12:
                encodeParam.videoWidth = 640;
                encodeParam.videoHeight = 480;
                tryFitWithRecommendValue(encodeParam, 15, 360, 500, 600);
                break;
            case 13:
                encodeParam.videoWidth = 960;
                encodeParam.videoHeight = 720;
                tryFitWithRecommendValue(encodeParam, 15, 450, 750, 1050);
                break;
            case 14:
            case 15:
                encodeParam.videoResolution = 14;
                encodeParam.videoWidth = 160;
                encodeParam.videoHeight = 90;
                tryFitWithRecommendValue(encodeParam, 15, 120, 150, 180);
                break;
            case 16:
            case 17:
                encodeParam.videoWidth = 320;
                encodeParam.videoHeight = 180;
                encodeParam.videoResolution = 16;
                tryFitWithRecommendValue(encodeParam, 15, 190, 230, 290);
                break;
            case 18:
                encodeParam.videoWidth = 640;
                encodeParam.videoHeight = 360;
                tryFitWithRecommendValue(encodeParam, 15, 240, 350, 450);
                break;
            case 19:
                encodeParam.videoWidth = 960;
                encodeParam.videoHeight = 540;
                tryFitWithRecommendValue(encodeParam, 15, 500, 700, 800);
                break;
            case 21:
                encodeParam.videoWidth = 1920;
                encodeParam.videoHeight = 1080;
                tryFitWithRecommendValue(encodeParam, 15, 700, 1300, 1700);
                break;
            default:
                encodeParam.videoWidth = 1280;
                encodeParam.videoHeight = 720;
                tryFitWithRecommendValue(encodeParam, 15, 500, 800, 1200);
                break;
        }

        // Runs after the preset switch, so the swap applies only to preset dimensions; explicit
        // ones returned early and are never swapped. For example, the default 1280x720 becomes
        // 720x1280.
        if (encodeParam.videoResolutionMode == 1) {
            int tempWidth = encodeParam.videoWidth;
            encodeParam.videoWidth = encodeParam.videoHeight;
            encodeParam.videoHeight = tempWidth;
        }
    }

    /**
     * Zero and negative values both count as unset. Any positive value, however small, is kept as
     * it is.
     */
    private static void fitVideoFps(VRTCParams.VRTCVideoEncodeParam encodeParam, int defaultValue) {
        if (encodeParam.videoFps <= 0) {
            encodeParam.videoFps = defaultValue;
        }
    }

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
        fitVideoFps(encodeParam, videoFps);
        fitVideoMinBitrate(encodeParam, minBitrate);
        fitVideoBitrate(encodeParam, bitrate);
        fitVideoMaxBitrate(encodeParam, maxBitrate);
    }
}
