package com.pelvador.rtc.absrtc;

import android.content.Context;

import com.pelvador.logmanager.VLog;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.trtc.PelvadorTRTCImpl;
import com.pelvador.rtc.vrtc.PelvadorVRTCImpl;

/**
 * Makes the engine adapter for a room's engine type.
 */
public class VHInteractiveFactory {
    private static final String TAG = "VHInteractiveFactory";

    /**
     * @return PelvadorVRTCImpl for RTCTYPE_VRTC, PelvadorTRTCImpl for RTCTYPE_TRTC; null for any
     * other type, or when the engine's SDK classes are not on the classpath
     */
    public static IVHRTC newRTC(Context context, VRTCParams.VRTCRoomParamsInner params) {
        // The constant is compared first, so a null type falls through to the else branch and is
        // logged.
        if (VRTCParams.RTCTYPE_VRTC.equals(params.type)) {
            if (hasClass("com.pelvador.vhallrtc.client.Room")) {
                return new PelvadorVRTCImpl(context, params);
            }
        } else if (VRTCParams.RTCTYPE_TRTC.equals(params.type)) {
            if (hasClass("com.tencent.trtc.TRTCCloud")) {
                // The TRTC adapter takes only the context, not the room params.
                return new PelvadorTRTCImpl(context);
            }
        } else {
            VLog.e(TAG, "unknown rtc type: " + params.type);
        }
        return null;
    }

    private static boolean hasClass(String name) {
        try {
            // The false argument checks that the class is present without running its static
            // initialisers. The adapter that needs the SDK is built only when the class is found.
            Class.forName(name, false, VHInteractiveFactory.class.getClassLoader());
            return true;
        } catch (ClassNotFoundException e) {
            VLog.e(TAG, "rtc sdk not found: " + name);
            return false;
        }
    }
}
