// Stand-in for the TRTC engine's device manager (TXDeviceManager): the engine is native Android
// code that can't load on the JVM. Keeps which camera is in use and its focus mode.
package com.tencent.liteav.device;

public class TXDeviceManager {
    private boolean mFrontCamera = true;
    private boolean mAutoFocus = true;

    public void switchCamera(boolean frontCamera) {
        mFrontCamera = frontCamera;
    }

    public boolean isFrontCamera() {
        return mFrontCamera;
    }

    public void enableCameraAutoFocus(boolean enable) {
        mAutoFocus = enable;
    }
}
