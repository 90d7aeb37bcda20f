// Stand-in for the TRTC engine's callback interface (TRTCCloudListener): the engine is native
// Android code that can't load on the JVM. Holds the callbacks PelvadorTRTCImpl overrides, each
// doing nothing by default.
package com.tencent.trtc;

import android.os.Bundle;

public abstract class TRTCCloudListener {

    /**
     * result > 0: the time entering took, in ms; result < 0: the error that stopped it.
     */
    public void onEnterRoom(long result) {
    }

    public void onExitRoom(int reason) {
    }

    public void onError(int errCode, String errMsg, Bundle extraInfo) {
    }

    public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
    }

    public void onSwitchRole(int errCode, String errMsg) {
    }

    /**
     * userId "" means the local stream.
     */
    public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
    }

    public void onRemoteUserEnterRoom(String userId) {
    }

    public void onRemoteUserLeaveRoom(String userId, int reason) {
    }

    public void onTryToReconnect() {
    }

    public void onUserVideoAvailable(String userId, boolean available) {
    }

    public void onUserSubStreamAvailable(String userId, boolean available) {
    }

    public void onUserAudioAvailable(String userId, boolean available) {
    }

    public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {
    }

    public void onStatistics(TRTCStatistics statistics) {
    }
}
