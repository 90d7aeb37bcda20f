// Stand-in for the VRTC media engine's video renderer (a device and server connection that can't
// run here): a View that takes the shape of the frames it is given. In aspect-fit mode it measures
// to the frame's aspect ratio within the space offered; otherwise it fills that space. Mirroring
// flips the view horizontally.
package org.vhwebrtc;

import android.content.Context;
import android.view.View;

public class SurfaceViewRenderer extends View {

    public enum VHRenderViewScalingMode {
        kVHRenderViewScalingModeAspectFit,
        kVHRenderViewScalingModeAspectFill,
        kVHRenderViewScalingModeNone
    }

    private VHRenderViewScalingMode mScalingMode = VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFit;
    private boolean mInitialized = false;

    public SurfaceViewRenderer(Context context) {
        super(context);
    }

    /**
     * Starts rendering. Both arguments are passed null by every caller and are not read: the
     * stand-in has no GL context and no renderer events.
     */
    public void init(Object sharedContext, Object rendererEvents) {
        mInitialized = true;
        requestLayout();
    }

    /** Stops rendering: the view shows no frames any more. */
    public void release() {
        mInitialized = false;
        requestLayout();
    }

    public void setMirror(boolean mirror) {
        setScaleX(mirror ? -1f : 1f);
    }

    public void setScalingMode(VHRenderViewScalingMode scalingMode) {
        mScalingMode = scalingMode;
        requestLayout();
    }

    /** Width of the frames shown, 0 while none are. */
    protected int getFrameWidth() {
        return 0;
    }

    /** Height of the frames shown, 0 while none are. */
    protected int getFrameHeight() {
        return 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        int frameWidth = mInitialized ? getFrameWidth() : 0;
        int frameHeight = mInitialized ? getFrameHeight() : 0;
        if (frameWidth > 0 && frameHeight > 0
                && mScalingMode == VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFit) {
            if ((long) width * frameHeight > (long) height * frameWidth) {
                width = (int) ((long) height * frameWidth / frameHeight);
            } else {
                height = (int) ((long) width * frameHeight / frameWidth);
            }
        }
        setMeasuredDimension(width, height);
    }
}
