// Stand-in for the VRTC media engine (a device and server connection that can't run here): its
// audio routing, done through the Android AudioManager.
package com.pelvador.vhallrtc.common;

import android.content.Context;
import android.media.AudioManager;

public class AppRTCAudioManager {

    public enum AudioDevice {
        SPEAKER_PHONE,
        EARPIECE
    }

    private final AudioManager mAudioManager;

    public AppRTCAudioManager(Context context) {
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }

    /** Routes call audio to the loudspeaker or to the earpiece. */
    public void setDefaultAudioDevice(AudioDevice device) {
        mAudioManager.setSpeakerphoneOn(device == AudioDevice.SPEAKER_PHONE);
    }
}
