package com.pelvador.rtc.absrtc;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import com.pelvador.vhallrtc.client.VHRenderView;
import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * The view an app puts in its layout to show a stream. The engine in use binds its own video view
 * into it as the one child, filling it.
 */
public class IVHRTCRenderView extends FrameLayout {

    public IVHRTCRenderView(Context context) {
        super(context);
    }

    /**
     * 绑定VRTC渲染控件
     */
    public void bindSurfaceView(VHRenderView view) {
        bindChild(view);
    }

    /**
     * 绑定TRTC渲染控件
     */
    public void bindFramelayout(TXCloudVideoView view) {
        bindChild(view);
    }

    private void bindChild(View view) {
        // Clearing first makes a rebind replace the previous engine's view instead of stacking on
        // it. A null view just leaves this view empty.
        removeAllViews();
        if (null != view) {
            // MATCH_PARENT makes the engine's view fill this one.
            addView(view, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }
    }
}
