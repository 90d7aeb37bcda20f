// Stand-in for the VRTC media engine (a device and server connection that can't run here): the
// answer to a camera focus mode change.
package com.pelvador.vhallrtc.client;

public interface IFocusModeChangeListener {
    void onComplete(boolean success, String message);
}
