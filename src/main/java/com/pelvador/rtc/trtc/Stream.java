/*
 * Plain record of one stream's ids, type codes, locality and attributes, with a screen-share test
 * over either type code.
 */
package com.pelvador.rtc.trtc;

public class Stream {
    public String streamId;
    public String userId;
    public int streamTypeVrtc;
    public int streamTypeTrtc;
    public boolean isLocal;
    public String attributes;
    // VRTC 类型 3 或 TRTC 类型 2（辅流）视为屏幕共享
    public boolean isScreenShare() {
        return 3 == streamTypeVrtc ||
                2 == streamTypeTrtc;
    }
}
