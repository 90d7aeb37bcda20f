// Stand-in for the VRTC media engine (a device and server connection that can't run here): a media
// stream. A local stream owns a stand-in camera (for the stream types with camera video), which
// opens at the size and frame rate of its option and gives its first frame, or fails and says so
// for a non-positive size or frame rate. A remote stream is a client's view of a stream that
// another client of the room published; it shows that stream's frames while subscribed. Mute
// state belongs to the published stream and is told to the room's other clients. Every callback
// is posted to the main looper.
package com.pelvador.vhallrtc.client;

import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

public class Stream {

    public enum PelvadorStreamType {
        PelvadorStreamTypeOnlyAudio(0),
        PelvadorStreamTypeOnlyVideo(1),
        PelvadorStreamTypeAudioAndVideo(2),
        PelvadorStreamTypeScreen(3),
        PelvadorStreamTypeFile(4),
        PelvadorStreamTypeVideoPatrol(5),
        PelvadorStreamTypeCustom(6);

        private final int value;

        PelvadorStreamType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    private static final AtomicInteger NEXT_ID = new AtomicInteger();
    private static final int DEFAULT_WIDTH = 640;
    private static final int DEFAULT_HEIGHT = 480;
    private static final int DEFAULT_FPS = 15;

    public String streamId;
    public String userId;
    public boolean isPublish = false;
    public JSONObject streamOption;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final String mAttributes;
    /** For a remote stream: the publisher's local stream. Null for a local stream. */
    private final Stream mSource;
    private final boolean mHasCamera;
    private final FinishCallback mCameraCallback;
    private final List<VHRenderView> mRenderViews = new ArrayList<>();
    /** The room client this stream object belongs to: a local stream's while it is published. */
    Room mRoom;
    boolean subscribed = false;
    private boolean mVideoMuted = false;
    private boolean mAudioMuted = false;
    private int mFrameWidth = 0;
    private int mFrameHeight = 0;
    /** Counts camera starts, so that the result of a start that was overtaken is dropped. */
    private int mCameraStarts = 0;

    /**
     * A local stream. For the types with camera video (only video, audio and video; the default)
     * the camera opens at once, at videoWidth x videoHeight and videoFps of the option (640x480 at
     * 15 when not given), and cameraCallback hears onFinish(200, ...) at its first frame or an
     * error code with the reason.
     */
    public Stream(JSONObject option, String attributes, FinishCallback cameraCallback) {
        streamId = String.valueOf(NEXT_ID.incrementAndGet());
        streamOption = null == option ? new JSONObject() : option;
        mAttributes = attributes;
        mSource = null;
        mCameraCallback = cameraCallback;
        int type = streamOption.optInt("streamType", PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
        mHasCamera = type == PelvadorStreamType.PelvadorStreamTypeOnlyVideo.getValue()
                || type == PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue();
        startCamera();
    }

    /** A local screen stream: it captures the screen the projection gives, at the option's size. */
    public Stream(MediaProjection projection, JSONObject option, String attributes) {
        streamId = String.valueOf(NEXT_ID.incrementAndGet());
        streamOption = null == option ? new JSONObject() : option;
        mAttributes = attributes;
        mSource = null;
        mCameraCallback = null;
        mHasCamera = false;
        if (null != projection) {
            mFrameWidth = Math.max(0, streamOption.optInt("videoWidth"));
            mFrameHeight = Math.max(0, streamOption.optInt("videoHeight"));
        }
    }

    /** A stream of the room itself (no media of a client), such as a document render. */
    Stream(String userId, JSONObject option) {
        this.streamId = String.valueOf(NEXT_ID.incrementAndGet());
        this.userId = userId;
        this.streamOption = option;
        this.isPublish = true;
        mAttributes = null;
        mSource = null;
        mCameraCallback = null;
        mHasCamera = false;
    }

    /** The stream source as the room client room sees it. */
    Stream(Stream source, Room room) {
        streamId = source.streamId;
        userId = source.userId;
        isPublish = true;
        try {
            streamOption = new JSONObject(source.streamOption.toString());
        } catch (JSONException e) {
            streamOption = new JSONObject();
        }
        mAttributes = source.mAttributes;
        mSource = source;
        mCameraCallback = null;
        mHasCamera = false;
        mRoom = room;
    }

    public String getAttributes() {
        return mAttributes;
    }

    public void muteVideo(FinishCallback callback) {
        setMute(true, true, callback);
    }

    public void unmuteVideo(FinishCallback callback) {
        setMute(true, false, callback);
    }

    public void muteAudio(FinishCallback callback) {
        setMute(false, true, callback);
    }

    public void unmuteAudio(FinishCallback callback) {
        setMute(false, false, callback);
    }

    private void setMute(boolean video, boolean mute, final FinishCallback callback) {
        Stream source = null == mSource ? this : mSource;
        if (video) {
            source.mVideoMuted = mute;
        } else {
            source.mAudioMuted = mute;
        }
        if (null != callback) {
            mHandler.post(() -> callback.onFinish(200, "success"));
        }
        if (null != mRoom) {
            JSONObject state = new JSONObject();
            JSONObject msg = new JSONObject();
            try {
                state.put("video", source.mVideoMuted);
                state.put("audio", source.mAudioMuted);
                msg.put("muteStream", state);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            mRoom.notifyStreamUpdate(source, msg);
        }
    }

    public void addRenderView(VHRenderView view) {
        if (null == view || mRenderViews.contains(view)) {
            return;
        }
        if (null != view.mStream) {
            view.mStream.removeRenderView(view);
        }
        mRenderViews.add(view);
        view.mStream = this;
        view.requestLayout();
    }

    public void removeAllRenderView() {
        for (VHRenderView view : new ArrayList<>(mRenderViews)) {
            removeRenderView(view);
        }
    }

    void removeRenderView(VHRenderView view) {
        if (mRenderViews.remove(view)) {
            view.mStream = null;
            view.requestLayout();
        }
    }

    /** Opens the other camera; a new first frame follows. */
    public void switchCamera() {
        if (mHasCamera) {
            startCamera();
        }
    }

    public void switchAutoFocusMode(final boolean enableAuto, final IFocusModeChangeListener listener) {
        if (null == listener) {
            return;
        }
        final boolean cameraOpen = mHasCamera && mFrameWidth > 0;
        mHandler.post(() -> listener.onComplete(cameraOpen,
                cameraOpen ? (enableAuto ? "continuous auto focus" : "tap to focus") : "camera is not open"));
    }

    /** Opens the camera again at another size and frame rate. */
    public void ChangeCarameFormat(int width, int height, int fps) {
        if (!mHasCamera) {
            return;
        }
        try {
            streamOption.put("videoWidth", width);
            streamOption.put("videoHeight", height);
            streamOption.put("videoFps", fps);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        startCamera();
    }

    /** Closes the camera and the views: the stream gives no more frames. */
    public void close() {
        mCameraStarts++;
        mFrameWidth = 0;
        mFrameHeight = 0;
        removeAllRenderView();
    }

    private void startCamera() {
        if (!mHasCamera) {
            return;
        }
        final int start = ++mCameraStarts;
        final int width = streamOption.optInt("videoWidth", DEFAULT_WIDTH);
        final int height = streamOption.optInt("videoHeight", DEFAULT_HEIGHT);
        final int fps = streamOption.optInt("videoFps", DEFAULT_FPS);
        mHandler.post(() -> {
            if (start != mCameraStarts) {
                return;
            }
            boolean valid = width > 0 && height > 0 && fps > 0;
            mFrameWidth = valid ? width : 0;
            mFrameHeight = valid ? height : 0;
            refreshRenderViews();
            if (null != mCameraCallback) {
                if (valid) {
                    mCameraCallback.onFinish(200, "first frame " + width + "x" + height);
                } else {
                    mCameraCallback.onFinish(400, "camera can't open " + width + "x" + height + " at " + fps + " fps");
                }
            }
        });
    }

    /** Width of the frames this stream gives now: a remote one gives its source's while subscribed. */
    int frameWidth() {
        if (null != mSource) {
            return subscribed ? mSource.frameWidth() : 0;
        }
        return mFrameWidth;
    }

    int frameHeight() {
        if (null != mSource) {
            return subscribed ? mSource.frameHeight() : 0;
        }
        return mFrameHeight;
    }

    /** Tells the views that the frames they get changed. */
    void refreshRenderViews() {
        for (VHRenderView view : mRenderViews) {
            view.requestLayout();
        }
    }
}
