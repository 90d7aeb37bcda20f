// Stand-in for the VRTC media engine (a device and server connection that can't run here): the
// answer to one engine request, 200 for success, another code with a message for failure.
package com.pelvador.vhallrtc.client;

public interface FinishCallback {
    void onFinish(int code, String message);
}
