// Stand-in for the TRTC engine (TRTCCloud): the engine is native Android code that can't load on the
// JVM. It keeps the client's state in memory (room, role, camera, microphone, encoder, views),
// answers each call the way the engine does, on the main looper, and keeps the listener it is given
// so that a test can play the cloud side (remote users entering and leaving, their streams,
// statistics).
package com.tencent.trtc;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.HashMap;

public class TRTCCloud {
    /**
     * The stand-in's code for an enterRoom without sdkAppId, userId, userSig or room id.
     */
    private static final int ERR_ENTER_ROOM_PARAM = -1;

    private static TRTCCloud sInstance;

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final TXDeviceManager mDeviceManager = new TXDeviceManager();
    private TRTCCloudListener mListener;

    private TRTCCloudDef.TRTCParams mRoom;  // the room entered, null outside one
    private int mRole = TRTCCloudDef.TRTCRoleAudience;
    private boolean mRecvAudio = true, mRecvVideo = true;

    private TRTCCloudDef.TRTCVideoEncParam mEncParam = new TRTCCloudDef.TRTCVideoEncParam();
    private TRTCCloudDef.TRTCRenderParams mLocalRenderParams = new TRTCCloudDef.TRTCRenderParams();
    private TXCloudVideoView mLocalView;
    private int mAudioQuality;  // 0: microphone off
    private boolean mLocalAudioMuted;
    private final HashMap<Integer, Boolean> mLocalVideoMuted = new HashMap<>();
    private TRTCCloudDef.TRTCVideoEncParam mScreenEncParam;  // null: no screen capture
    private int mScreenStreamType;

    // remote state, keyed by "userId:streamType" (audio by userId)
    private final HashMap<String, TXCloudVideoView> mRemoteViews = new HashMap<>();
    private final HashMap<String, TRTCCloudDef.TRTCRenderParams> mRemoteRenderParams = new HashMap<>();
    private final HashMap<String, Boolean> mRemoteVideoMuted = new HashMap<>();
    private final HashMap<String, Boolean> mRemoteAudioMuted = new HashMap<>();

    private TRTCCloud() {
    }

    /**
     * One engine per process until destroySharedInstance.
     */
    public static synchronized TRTCCloud sharedInstance(Context context) {
        // The context is ignored here, whereas the real engine uses it to reach the device; a call
        // after destroySharedInstance gives a fresh object with all state reset.
        if (null == sInstance) {
            sInstance = new TRTCCloud();
        }
        return sInstance;
    }

    public static synchronized void destroySharedInstance() {
        sInstance = null;
    }

    public void setListener(TRTCCloudListener listener) {
        mListener = listener;
    }

    /**
     * The listener last given to setListener: a test calls it to play the cloud side.
     */
    public TRTCCloudListener getListener() {
        return mListener;
    }

    public TXDeviceManager getDeviceManager() {
        return mDeviceManager;
    }

    /**
     * Calls the listener set at the time the callback runs, on the main looper.
     */
    private void post(final ListenerCall call) {
        mMainHandler.post(new Runnable() {
            @Override
            public void run() {
                TRTCCloudListener listener = mListener;
                if (null != listener) {
                    call.on(listener);
                }
            }
        });
    }

    private interface ListenerCall {
        void on(TRTCCloudListener listener);
    }

    public void enterRoom(TRTCCloudDef.TRTCParams params, int scene) {
        if (null == params || params.sdkAppId <= 0 || TextUtils.isEmpty(params.userId)
                || TextUtils.isEmpty(params.userSig) || TextUtils.isEmpty(params.strRoomId)) {
            final String msg = "enterRoom needs sdkAppId, userId, userSig and room id";
            post(l -> l.onError(ERR_ENTER_ROOM_PARAM, msg, null));
            post(l -> l.onEnterRoom(ERR_ENTER_ROOM_PARAM));
            return;
        }
        final long start = System.currentTimeMillis();
        mRoom = params;
        mRole = params.role;
        post(l -> l.onEnterRoom(Math.max(1, System.currentTimeMillis() - start)));
    }

    public void exitRoom() {
        if (null == mRoom) {
            return;
        }
        mRoom = null;
        mRole = TRTCCloudDef.TRTCRoleAudience;
        mRemoteViews.clear();
        mRemoteRenderParams.clear();
        mRemoteVideoMuted.clear();
        mRemoteAudioMuted.clear();
        post(l -> l.onExitRoom(0));
    }

    public void switchRole(int role) {
        mRole = role;
        post(l -> l.onSwitchRole(0, ""));
    }

    public void setDefaultStreamRecvMode(boolean autoRecvAudio, boolean autoRecvVideo) {
        mRecvAudio = autoRecvAudio;
        mRecvVideo = autoRecvVideo;
    }

    public void setVideoEncoderParam(TRTCCloudDef.TRTCVideoEncParam param) {
        mEncParam = param;
    }

    public void setLocalRenderParams(TRTCCloudDef.TRTCRenderParams params) {
        mLocalRenderParams = params;
    }

    /**
     * Starts the camera; its first frame has the size of the encoder setting.
     */
    public void startLocalPreview(boolean frontCamera, TXCloudVideoView view) {
        mDeviceManager.switchCamera(frontCamera);
        mLocalView = view;
        final int[] size = sizeOf(mEncParam);
        post(l -> l.onFirstVideoFrame("", TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, size[0], size[1]));
    }

    public void stopLocalPreview() {
        mLocalView = null;
    }

    public void startLocalAudio(int quality) {
        mAudioQuality = quality;
    }

    public void stopLocalAudio() {
        mAudioQuality = 0;
    }

    public void muteLocalVideo(int streamType, boolean mute) {
        mLocalVideoMuted.put(streamType, mute);
    }

    public void muteLocalAudio(boolean mute) {
        mLocalAudioMuted = mute;
    }

    /**
     * Starts capturing the screen into the given stream; its first frame has the size of encParam.
     */
    public void startScreenCapture(int streamType, TRTCCloudDef.TRTCVideoEncParam encParam,
                                   TRTCCloudDef.TRTCScreenShareParams shareParams) {
        mScreenStreamType = streamType;
        mScreenEncParam = encParam;
        final int[] size = sizeOf(encParam);
        post(l -> l.onFirstVideoFrame("", streamType, size[0], size[1]));
    }

    public void stopScreenCapture() {
        mScreenEncParam = null;
    }

    public void startRemoteView(String userId, int streamType, TXCloudVideoView view) {
        // Only records the view for this user and stream type: nothing is drawn, and unlike the
        // real engine no onFirstVideoFrame for the user follows, so a test has to call the
        // listener itself.
        mRemoteViews.put(userId + ":" + streamType, view);
    }

    public void setRemoteRenderParams(String userId, int streamType, TRTCCloudDef.TRTCRenderParams params) {
        mRemoteRenderParams.put(userId + ":" + streamType, params);
    }

    public void stopAllRemoteView() {
        mRemoteViews.clear();
    }

    public void muteRemoteVideoStream(String userId, int streamType, boolean mute) {
        mRemoteVideoMuted.put(userId + ":" + streamType, mute);
    }

    public void muteRemoteAudio(String userId, boolean mute) {
        mRemoteAudioMuted.put(userId, mute);
    }

    /**
     * Frame size of an encoder setting: each resolution code has the size of the VRTC profile that
     * TRTCVideoEncodeCompat maps to it, turned upright in portrait mode.
     */
    private static int[] sizeOf(TRTCCloudDef.TRTCVideoEncParam param) {
        int w, h;
        switch (param.videoResolution) {
            case 50: w = 160; h = 120; break;
            case 52: w = 240; h = 180; break;
            case 54: w = 280; h = 210; break;
            case 56: w = 320; h = 240; break;
            case 58: w = 400; h = 300; break;
            case 60: w = 480; h = 360; break;
            case 62: w = 640; h = 480; break;
            case 64: w = 960; h = 720; break;
            case 100: w = 160; h = 90; break;
            case 102: w = 256; h = 144; break;
            case 104: w = 320; h = 180; break;
            case 106: w = 480; h = 270; break;
            case 108: w = 640; h = 360; break;
            case 110: w = 960; h = 540; break;
            case 112: w = 1280; h = 720; break;
            case 114: w = 1920; h = 1080; break;
            default: w = 0; h = 0; break;
        }
        return TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT == param.videoResolutionMode
                ? new int[]{h, w} : new int[]{w, h};
    }
}
