// Stand-in for the VRTC media engine's stream view (a device and server connection that can't run
// here): a renderer that shows the frames of the stream it is added to.
package com.pelvador.vhallrtc.client;

import android.content.Context;

import org.vhwebrtc.SurfaceViewRenderer;

public class VHRenderView extends SurfaceViewRenderer {

    /** The stream drawing into this view, set by Stream.addRenderView. */
    Stream mStream;

    public VHRenderView(Context context) {
        super(context);
    }

    @Override
    public void release() {
        if (null != mStream) {
            mStream.removeRenderView(this);
        }
        super.release();
    }

    @Override
    protected int getFrameWidth() {
        return null == mStream ? 0 : mStream.frameWidth();
    }

    @Override
    protected int getFrameHeight() {
        return null == mStream ? 0 : mStream.frameHeight();
    }
}
