// Stand-in for the TRTC engine's video view (TXCloudVideoView): the engine is native Android code
// that can't load on the JVM. A plain FrameLayout the engine would draw a stream into.
package com.tencent.rtmp.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class TXCloudVideoView extends FrameLayout {

    public TXCloudVideoView(Context context) {
        super(context);
    }
}
