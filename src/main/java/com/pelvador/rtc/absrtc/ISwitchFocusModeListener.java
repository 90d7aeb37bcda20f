/*
 * Callback that receives whether a focus mode switch succeeded, plus an error string.
 */
package com.pelvador.rtc.absrtc;

public interface ISwitchFocusModeListener {
    void onComplete(boolean success,String err);
}
