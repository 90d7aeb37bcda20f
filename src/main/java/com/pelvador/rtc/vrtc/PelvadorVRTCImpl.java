/*
 * Adapts the PelvadorRTC engine and its Room to the IVHRTC interface: enterRoom installs a
 * VRTCRoomDelegate, and that delegate's onDidConnect is the only place mRoom is set. Until that
 * callback runs, every room-dependent call does nothing or only logs: remote views, subscribe,
 * remote mute, data report, cloud render, main screen, background color and border. Mix state
 * lives in mMixConfig, which exists only between a successful start and a successful stop; layout,
 * color and border calls edit it in place and resend it whole. Color and border set without a
 * running mix wait in _bgColorJSON and _borderJSON until the next start. After release nulls
 * mPelvadorRTC, methods guarded on it become no-ops.
 */
package com.pelvador.rtc.vrtc;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.text.TextUtils;

import com.pelvador.framework.common.ICallback;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.logmanager.VLog;
import com.pelvador.rtc.Utils;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.rtc.absrtc.ISwitchFocusModeListener;
import com.pelvador.rtc.absrtc.IVHRTC;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.IFocusModeChangeListener;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.vhwebrtc.SurfaceViewRenderer;

/**
 * This is an IVHRTC adapter over PelvadorRTC and Room. It translates SDK callbacks into
 * VHRoomListener events and keeps the mix (broadcast) config. Color and border settings made
 * before a mix starts are held until it starts.
 */
public class PelvadorVRTCImpl implements IVHRTC {
    /**
     * Log tag for every VLog call in this class and its inner delegate.
     */
    private final String TAG = "PelvadorVRTC";

    /**
     * Used only by initRenderView, to construct each new VHRenderView.
     */
    private Context mContext = null;
    /**
     * Created in the constructor and set to null by release; every method that checks it does
     * nothing after release.
     */
    private PelvadorRTC mPelvadorRTC = null;
    private VHRoomListener mRoomListener = null;
    /**
     * Assigned only in VRTCRoomDelegate.onDidConnect. Neither leaveRoom nor release resets it.
     */
    private Room mRoom = null;
    /**
     * Holds whichever of the camera stream (startLocalPreview) or the screen stream
     * (createScreenShareStream) was created last. Mute calls with an empty id and
     * setMixLayoutMainScreen with an empty id act on it.
     */
    private Stream mLocalStream = null;
    private VHRenderView mLocalRenderView = null;
    /**
     * Tracked here rather than read from the camera, so it is only as accurate as the calls that
     * flip it.
     */
    private boolean mCameraFacingFront = true;
    /**
     * Read by the delegate on connect and whenever a remote stream is added.
     */
    private boolean mAutoPublish = false, mAutoSubscribe = false;
    /**
     * Non-null only after configRoomBroadCast reports 200 in startBroadcastRoom, and set back to
     * null by a successful stop. The same object is edited later by layout, color and border
     * calls.
     */
    private JSONObject mMixConfig = null;
    /**
     * Holds a background color chosen while no mix is running, under the key "backgroundColor";
     * boundPreConfigColor reads it and clears it.
     */
    private JSONObject _bgColorJSON = null;
    /**
     * Holds a pending border wrapped under the key "border", the key boundPreConfigColor reads it
     * back by; set to null when a border is turned off before a mix exists.
     */
    private JSONObject _borderJSON = null;

    /**
     * 构造方法
     *
     * @param context 上下文
     */
    public PelvadorVRTCImpl(Context context, VRTCParams.VRTCRoomParamsInner params) {
        this.mContext = context;
        // Of params, only softEchoCanceller is read here; the token is taken later in enterRoom.
        this.mPelvadorRTC = new PelvadorRTC(context, params.softEchoCanceller, true);
    }

    /**
     * 进入房间
     *
     * @param autoPublish   是否自动上传
     * @param autoSubscribe 是否自动拉流
     * @param attribute     流属性
     */
    @Override
    public void enterRoom(VRTCParams.VRTCRoomParamsInner params, boolean autoPublish, boolean autoSubscribe, String attribute, VHRoomListener listener) {
        // After release mPelvadorRTC is null, so this branch is skipped and only the log below
        // runs.
        if (null != mPelvadorRTC) {
            // The flags and listener are stored before the engine enters the room, so that
            // callbacks caused by entering, such as onDidConnect, read the values of this call
            // rather than older ones.
            mAutoPublish = autoPublish;
            mAutoSubscribe = autoSubscribe;
            mRoomListener = listener;
            // A new delegate is installed on each enterRoom; it is what later fills mRoom.
            mPelvadorRTC.setListener(new VRTCRoomDelegate());
            mPelvadorRTC.setCameraListener(new PelvadorRTC.IOnCameraListener() {
                @Override
                public void onCameraError(String errMsg) {
                    if (null != mRoomListener) {
                        // Camera errors always reach the listener with code 0 and the engine's
                        // message.
                        mRoomListener.onCameraError(0, errMsg);
                    }
                }

                @Override
                public void onFirstFrame() {
                    if (null != mRoomListener) {
                        // Each first camera frame is reported as available, with null, 0, 0 for
                        // the remaining arguments.
                        mRoomListener.onFirstFrameAvailable(true, null, 0, 0);
                    }
                }
            });
            // Success is reported through the delegate's onDidConnect, not by this call.
            mPelvadorRTC.enterRoom(params.inavToken, attribute);
        } else {
            VLog.e(TAG, "please init first");
        }
    }

    /**
     * 开启本地预览
     *
     * @param renderView   预览渲染控件
     * @param videoParam   视频编码参数
     * @param streamParam  流参数
     * @param isFrontCamera 是否是前置摄像头
     */
    @Override
    public void startLocalPreview(IVHRTCRenderView renderView, VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam streamParam, boolean isFrontCamera) {
        // Requires mPelvadorRTC, videoParam and streamParam to be non-null, because
        // initLocalStream dereferences all three; it must run before release.
        mLocalStream = initLocalStream(videoParam, streamParam);
        // A new stream opens the front camera; the back camera is one switch away.
        mCameraFacingFront = true;
        // Example: isFrontCamera false sets the flag to true, then switchCamera flips it to false
        // and switches the new stream.
        if (!isFrontCamera) switchCamera();
        // A null renderView yields a null view, and the stream is then left without any render
        // view from this call.
        mLocalRenderView = initRenderView(renderView);
        if (null != mLocalRenderView) {
            // Earlier views are removed so that the stream draws only into the new one. The
            // previous mLocalRenderView is replaced here without release being called on it.
            mLocalStream.removeAllRenderView();
            mLocalStream.addRenderView(mLocalRenderView);
        }
    }

    /**
     * 开启远端预览
     *
     * @param renderView 远端预览渲染控件
     * @param streamId   流ID
     */
    @Override
    public void startRemoteView(IVHRTCRenderView renderView, String streamId) {
        // A new VHRenderView is created and bound to renderView before the room is checked. The
        // else branch, and its log, is also reached when renderView is null.
        VHRenderView surface = initRenderView(renderView);
        if (null != surface && null != mRoom) {
            // An unknown streamId returns null, and the method then ends with no view attached and
            // no log.
            Stream remoteStream = mRoom.getRemoteStreamById(streamId);
            if (null != remoteStream) {
                remoteStream.removeAllRenderView();
                remoteStream.addRenderView(surface);
            }
        } else {
            VLog.e(TAG, "Room#startRemoteView Room is null");
        }
    }

    /**
     * 创建屏幕共享
     *
     * @param mediaProjection 授权mediaProjection
     * @param videoParam      视频编码参数对象
     * @param streamParam     流参数
     */
    @Override
    public void createScreenShareStream(MediaProjection mediaProjection, VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam streamParam) {
        // Returning here leaves mLocalStream unchanged.
        if(null == mediaProjection){
            VLog.e(TAG, "createScreenShareStream erroor, mediaProjection is null!");
            return;
        }
        // With no encode params, screen share defaults to 1280x720 at 5 fps, with an 800 to
        // 1000 kbps bitrate range and the balanced strategy.
        if(null == videoParam ){
            videoParam = new VRTCParams.VRTCVideoEncodeParam();
            videoParam.videoResolution = VRTCCode.RTCVideoProfile.PROFILE_1280_720_16x9;
            videoParam.videoFps = 5;
            videoParam.minVideoBitrate = 800;
            videoParam.videoBitrate = 900;
            videoParam.maxVideoBitrate = 1000;
            videoParam.resolutionStrategy = VRTCCode.RTCDegradationMode.BALANCED;
        }
        // Replaces mLocalStream, so later mute calls with an empty id and the main-screen default
        // now target the screen stream. initScreenShareStream fixes the frame rate at 5 whatever
        // videoFps holds.
        mLocalStream = initScreenShareStream(mediaProjection, videoParam, streamParam);
    }

    /**
     * 停止屏幕共享
     */
    @Override
    public void stopScreenShare() {
        // Stopping screen share leaves the whole room through leaveRoom. mLocalStream still refers
        // to the screen stream afterwards.
        leaveRoom();
    }

    /**
     * 根据流ID获取用户ID
     *
     * @param streamId 流ID
     */
    @Override
    public String getUserIdByStreamId(String streamId) {
        // Returns null both before connection and for an unknown stream id.
        if (null == mRoom) {
            return null;
        }
        Stream remoteStream = mRoom.getRemoteStreamById(streamId);
        return null != remoteStream ? remoteStream.userId : null;
    }

    /**
     * 上传本地流
     */
    @Override
    public void publish() {
        // Goes through the engine rather than mRoom, so unlike subscribe there is no connection
        // check here.
        if (null != mPelvadorRTC) {
            mPelvadorRTC.publish();
        }
    }

    /**
     * 取消上传本地流
     */
    @Override
    public void unPublish() {
        if (null != mPelvadorRTC) {
            mPelvadorRTC.unpublish();
        }
    }

    /**
     * 拉流
     */
    @Override
    public void subscribe(String streamId) {
        // Does nothing, without logging, before connection or for an id the room does not know.
        if(null != mRoom){
            Stream targetStream = mRoom.getRemoteStreamById(streamId);
            if (null != targetStream) {
                mRoom.subscribe(targetStream);
            }
        }
    }

    /**
     * 取消拉流
     */
    @Override
    public void unSubscribe(String streamId) {
        if(null != mRoom){
            Stream targetStream = mRoom.getRemoteStreamById(streamId);
            if (null != targetStream) {
                mRoom.unsubscribe(targetStream);
            }
        }
    }

    /**
     * 离开房间
     */
    @Override
    public void leaveRoom() {
        // Only the engine is told to leave. mRoom, mLocalStream and the listener are kept, and the
        // exit reaches the listener through onDidChangeStatus.
        if (null != mPelvadorRTC) {
            mPelvadorRTC.leaveRoom();
        }
    }

    /**
     * 关闭/打开视频
     *
     * @param mute true: 暂停上传视频; false:恢复视频上传
     */
    @Override
    public void muteVideo(String streamId, boolean mute) {
        // A null or empty streamId targets the local stream. Any other id is looked up among
        // remote streams, which needs a connected room.
        Stream targetStream = null;
        if (TextUtils.isEmpty(streamId)) {
            targetStream = mLocalStream;
        } else if(null != mRoom) {
            targetStream = mRoom.getRemoteStreamById(streamId);
        }
        if (null != targetStream) {
            if (mute) {
                // The result is only logged, so the caller learns nothing of success or failure.
                targetStream.muteVideo(new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        VLog.d(TAG, "muteVideo, code:" + code + ", message:" + message);
                    }
                });
            } else {
                targetStream.unmuteVideo(new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        VLog.d(TAG, "unmuteVideo, code:" + code + ", message:" + message);
                    }
                });
            }
        } else {
            VLog.e(TAG, "target stream does not exists");
        }
    }

    /**
     * 关闭/打开音频
     *
     * @param mute true：关闭音频上传； false：打开音频上传
     */
    @Override
    public void muteAudio(String streamId, boolean mute) {
        // Chooses the target the same way as muteVideo. The result is likewise only logged.
        Stream targetStream = null;
        if (TextUtils.isEmpty(streamId)) {
            targetStream = mLocalStream;
        } else if(null != mRoom) {
            targetStream = mRoom.getRemoteStreamById(streamId);
        }
        if (null != targetStream) {
            if (mute) {
                targetStream.muteAudio(new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        VLog.d(TAG, "muteAudio(, code:" + code + ", message:" + message);
                    }
                });
            } else {
                targetStream.unmuteAudio(new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        VLog.d(TAG, "unmuteAudio(, code:" + code + ", message:" + message);
                    }
                });
            }
        } else {
            VLog.e(TAG, "target stream does not exists");
        }
    }

    /**
     * 切换摄像头
     */
    @Override
    public void switchCamera() {
        // The flag flips before the null check, so with no stream it still records the requested
        // facing. startLocalPreview later resets it to true.
        mCameraFacingFront = !mCameraFacingFront;
        if (null != mLocalStream) {
            mLocalStream.switchCamera();
        }
    }

    /**
     * 当前摄像头是否是前置摄像头
     *
     * @return 是否是前置摄像头
     */
    @Override
    public boolean isFrontCamera() {
        return mCameraFacingFront;
    }

    /**
     * 镜像预览
     */
    @Override
    public void setMirror(boolean isMirror) {
        // Affects only the local preview view; remote views are untouched.
        if(null != mLocalRenderView){
            mLocalRenderView.setMirror(isMirror);
        }
    }

    /**
     * 开启/关闭自动对焦模式
     *
     * @param enableAuto 是/否
     */
    @Override
    public void switchAutoFocusMode(boolean enableAuto, final ISwitchFocusModeListener switchFocusModeListener) {
        // With no local stream the listener is never called.
        if (null != mLocalStream) {
            mLocalStream.switchAutoFocusMode(enableAuto, new IFocusModeChangeListener() {
                @Override
                public void onComplete(boolean success, String message) {
                    if (null != switchFocusModeListener) {
                        switchFocusModeListener.onComplete(success, message);
                    }
                }
            });
        }
    }

    @Override
    public void release() {
        // The delegate is detached before the engine is released. mRoom, mMixConfig and the
        // pending color and border are not cleared here.
        if (null != mPelvadorRTC) {
            mPelvadorRTC.setListener(null);
            mPelvadorRTC.release();
            mPelvadorRTC = null;
        }
        // The stream is only dereferenced, with no stop call; the render view, in contrast, is
        // released.
        mLocalStream = null;
        if (null != mLocalRenderView) {
            mLocalRenderView.release();
            mLocalRenderView = null;
        }
    }

    @Override
    public void setDataReport(JSONObject data) {
        // Ignored before connection.
        if(null != mRoom) {
            mRoom.setReportLogData(data);
        }
    }

    @Override
    public void setMixBackgroundImage(VRTCParams.VRTCBroadcastParamInner broadcastParam, String urlImage, int cropType, final ICallback callback) {
        // Throughout this class, code 200 is treated as success and any other code goes to
        // onFailure with the SDK message. After release the callback is never called.
        // broadcastParam is not read.
        if (null != mPelvadorRTC) {
            FinishCallback finishCallback = new FinishCallback() {
                @Override
                public void onFinish(int code, String message) {
                    if (null != callback) {
                        if (200 == code) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(code, message);
                        }
                    }
                }
            };
            // A null or empty URL resets the mix background instead of setting it.
            if (!TextUtils.isEmpty(urlImage)) {
                mPelvadorRTC.setRoomBroadCastBackgroundImage(urlImage, cropType, finishCallback);
            } else {
                mPelvadorRTC.resetRoomBroadCastBackgroundImage(finishCallback);
            }
        }
    }

    @Override
    public void setMixPlaceholderImage(String urlImage, final ICallback callback) {
        if (null != mPelvadorRTC) {
            FinishCallback finishCallback = new FinishCallback() {
                @Override
                public void onFinish(int code, String message) {
                    if (null != callback) {
                        if (200 == code) {
                            callback.onSuccess();
                        } else {
                            callback.onFailure(code, message);
                        }
                    }
                }
            };
            // A null or empty URL resets the placeholder image instead of setting it.
            if (!TextUtils.isEmpty(urlImage)) {
                mPelvadorRTC.setRoomBroadCastPlaceholderImage(urlImage, finishCallback);
            } else {
                mPelvadorRTC.resetRoomBroadCastPlaceholderImage(finishCallback);
            }
        }
    }

    @Override
    public void docCloudRender(String appId, String channelId, boolean start, final ICallback callback) {
        // Without a room the callback is never called.
        if (null != mRoom) {
            // The request body carries only appId and channelId. If building it throws, the
            // exception is printed and the callback is never called.
            JSONObject render = new JSONObject();
            try {
                render.put("appId", appId);
                render.put("channelId", channelId);
                FinishCallback finishCallback = new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        if (null != callback) {
                            if (200 == code) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure(code, message);
                            }
                        }
                    }
                };
                if (start) {
                    mRoom.startDocCloudRender(render, finishCallback);
                } else {
                    mRoom.stopDocCloudRender(render, finishCallback);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置视图填充模式
     *
     * @param mode 1: AspectFit; 2: AspectFill; 其他: None
     */
    @Override
    public void setScaleType(int mode) {
        // RENDER_MODE_FIT maps to AspectFit and RENDER_MODE_ASPECT_FILL maps to AspectFill; every
        // other value maps to None.
        SurfaceViewRenderer.VHRenderViewScalingMode sm;
        switch (mode) {
            case VRTCParams.VRTCVideoFillMode.RENDER_MODE_FIT:
                sm = SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFit;
                break;
            case VRTCParams.VRTCVideoFillMode.RENDER_MODE_ASPECT_FILL:
                sm = SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeAspectFill;
                break;
            default:
                sm = SurfaceViewRenderer.VHRenderViewScalingMode.kVHRenderViewScalingModeNone;
                break;
        }
        // Only the local preview is scaled; remote views keep their own mode.
        if (null != mLocalRenderView) {
            mLocalRenderView.setScalingMode(sm);
        }
    }

    /**
     * 设置视频分辨率
     *
     * @param resolution 分辨率
     */
    @Override
    public void setVideoResolution(int resolution) {
        if (null != mLocalStream) {
            // Only videoResolution is set; the width, height and fps passed on are whatever compat
            // leaves in this new param. Bitrates are not changed.
            VRTCParams.VRTCVideoEncodeParam videoParam = new VRTCParams.VRTCVideoEncodeParam();
            videoParam.videoResolution = resolution;
            VRTCVideoEncodeCompat.compat(videoParam);
            mLocalStream.ChangeCarameFormat(videoParam.videoWidth, videoParam.videoHeight, videoParam.videoFps);
        }
    }

    /**
     * 设置默认音频输出设备
     */
    @Override
    public void setDefaultAudioDevice(Object audioDevice) {
        // Any other type, null included, is ignored without a log.
        if (null != mPelvadorRTC && audioDevice instanceof AppRTCAudioManager.AudioDevice) {
            mPelvadorRTC.setDefaultAudioDevice((AppRTCAudioManager.AudioDevice) audioDevice);
        }
    }

    /**
     * 合流组播
     *
     * @param broadcastParam 合流参数
     * @param callback       state的回调
     */
    @Override
    public void broadcastRoom(VRTCParams.VRTCBroadcastParamInner broadcastParam, String accessToken, ICallback callback) {
        // A missing inner broadcastParam is treated as a request to stop the mix. The access
        // token is not used.
        if (null != broadcastParam && null != broadcastParam.broadcastParam) {
            startBroadcastRoom(broadcastParam, callback);
        }else{
            stopBroadcastRoom(callback);
        }
    }

    /**
     * 设置合流主屏流
     */
    @Override
    public void setMixLayoutMainScreen(String streamId, final ICallback callback) {
        // Needs both a room and a local stream, even when an explicit streamId is given. Otherwise
        // the callback is never called.
        if(null != mRoom && null != mLocalStream) {
            FinishCallback finishCallback = new FinishCallback() {
                @Override
                public void onFinish(int code, String message) {
                    if (null != callback) {
                        if(code != 200) {
                            callback.onFailure(code, message);
                        }else{
                            callback.onSuccess();
                        }
                    }
                }
            };
            // An empty id falls back to the local stream's id.
            mRoom.setMixLayoutMainScreen(TextUtils.isEmpty(streamId) ? mLocalStream.streamId : streamId, finishCallback);
        }
    }

    /**
     * 设置合流的布局模式。
     * @param broadcastParam 合流配置信息
     * @param layout   布局模式，大于等于1000时为自适应布局
     */
    @Override
    public void setMixLayoutMode(VRTCParams.VRTCBroadcastParamInner broadcastParam, int layout, final ICallback callback) {
        // The layout request is sent first, and mMixConfig is updated right after without waiting
        // for the result, so the stored layout changes even if the request fails.
        if(null != mPelvadorRTC) {
            mPelvadorRTC.setMixLayoutMode(layout, null, new FinishCallback() {
                @Override
                public void onFinish(int code, String message) {
                    if(null != callback){
                        if(code != 200){
                            callback.onFailure(code, message);
                        }else{
                            callback.onSuccess();
                        }
                    }
                }
            });
            // With no running mix the layout is not kept for later, unlike color and border, which
            // are held for the next start.
            if(null != mMixConfig){
                // Layouts of 1000 and above are adaptive and are stored minus 1000, for example
                // 1003 becomes adaptiveLayoutMode 3. Smaller values are put as layoutMode.
                if(layout >= VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_UNDEFINED){
                    try {
                        // The other key is removed so that the config carries exactly one of
                        // layoutMode and adaptiveLayoutMode.
                        mMixConfig.remove("layoutMode");
                        mMixConfig.put("adaptiveLayoutMode", layout - VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_UNDEFINED);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }else{
                    try {
                        mMixConfig.remove("adaptiveLayoutMode");
                        mMixConfig.put("layoutMode", layout);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * 设置背景颜色
     *
     * @param broadcastParam 合流配置信息
     * @param colorHex       十六进制颜色 0xRRGGBB
     * @param callback       state的回调
     */
    @Override
    public void setMixBackgroundColor(VRTCParams.VRTCBroadcastParamInner broadcastParam, String colorHex, final ICallback callback) {
        // A room is required even when the color is only held for later; without one the call only
        // logs and the callback is never called.
        if (null != mRoom) {
            if (TextUtils.isEmpty(colorHex)) {
                // An empty color falls back to this fixed default.
                colorHex = "0x333338";
            }
            try {
                if(null != mMixConfig){
                    // The whole mMixConfig is resent, so any earlier layout and border edits go
                    // out again with the new color.
                    mMixConfig.put("backgroundColor", Utils.compatColor2HexStyle(colorHex));
                    mRoom.configRoomBroadCast(mMixConfig, null, new FinishCallback() {
                        @Override
                        public void onFinish(int code, String message) {
                            if (null != callback) {
                                if (200 == code) {
                                    callback.onSuccess();
                                } else {
                                    callback.onFailure(code, message);
                                }
                            }
                        }
                    });
                }else {
                    // With no running mix the color replaces any earlier pending one and the
                    // callback is never called; startBroadcastRoom merges it in.
                    _bgColorJSON = new JSONObject();
                    _bgColorJSON.put("backgroundColor", Utils.compatColor2HexStyle(colorHex));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else{
            VLog.d(TAG, "Room is null");
        }
    }

    /**
     * 设置边框
     *
     * @param border   边框配置信息
     * @param callback state的回调
     */
    @Override
    public void setMixBorderColor(VRTCParams.VRTCBroadcastParam.Border border, ICallback callback) {
        // A null border means "no border" in setRoomBroadCastBorderColor.
        setRoomBroadCastBorderColor(border, callback);
    }

    /**
     * 设置合流边框，合流未开始时先暂存边框配置。
     *
     * @param callback state的回调
     */
    private void setRoomBroadCastBorderColor(VRTCParams.VRTCBroadcastParam.Border config, final ICallback callback) {
        // A null config reads as exist false, width 0, no color and not transparent, so it takes
        // the border-off branch.
        boolean isExist = null != config && config.exist;
        int width = null == config ? 0 : config.width;
        String colorHex = null == config ? null : config.color;
        boolean transparent = null != config && config.transparent;
        if (null != mRoom) {
            // A null config or exist == false turns the border off. Without a mix config it drops
            // the border held for the next start.
            if (!isExist) {
                try {
                    if(null != mMixConfig){
                        JSONObject borderJSON = new JSONObject();
                        borderJSON.put("exist", false);
                        mMixConfig.put("border", borderJSON);
                    } else {
                        _borderJSON = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Width is clamped to at most 8 and raised values below 1 become 0: 12 becomes 8,
                // -3 becomes 0, and 5 stays 5. A width of 0 is still sent with exist true.
                if (width > 8) width = 8;
                else if (width < 1) width = 0;
                try {
                    JSONObject borderJSON = new JSONObject();
                    borderJSON.put("exist", true);
                    borderJSON.put("width", width);
                    borderJSON.put("color", Utils.compatColor2HexStyle(colorHex));
                    // Transparency is 100 when transparent and 0 otherwise; no other value is
                    // produced.
                    borderJSON.put("transparency", transparent ? 100 : 0);
                    if (null != mMixConfig) {
                        mMixConfig.put("border", borderJSON);
                    } else {
                        // The border is wrapped under "border" because boundPreConfigColor reads
                        // it back with opt("border").
                        _borderJSON = new JSONObject();
                        _borderJSON.put("border", borderJSON);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            // The config is sent only while a mix is running. Otherwise the change is just stored
            // or dropped, and the callback is never called.
            if(null != mMixConfig) {
                mRoom.configRoomBroadCast(mMixConfig, null, new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        if (null != callback) {
                            if (200 == code) {
                                callback.onSuccess();
                            } else {
                                callback.onFailure(code, message);
                            }
                        }
                    }
                });
            }
        }else{
            VLog.d(TAG, "Room is null");
        }
    }

    /**
     * 开始合流
     *
     * @param broadcastParam 合流完整参数
     * @param callback       state的回调
     */
    private void startBroadcastRoom(VRTCParams.VRTCBroadcastParamInner broadcastParam, final ICallback callback) {
        if (null != mPelvadorRTC) {
            // A fresh config is built on every start, so layout edits made to an earlier
            // mMixConfig do not carry over; only pending color and border do.
            final JSONObject tempConfig = new JSONObject();
            try {
                tempConfig.put("profile", broadcastParam.compat_profile_json);
                // The adaptive flag chooses the key, keeping the one-layout-key rule used by
                // setMixLayoutMode.
                if(broadcastParam.isAdaptiveLayoutMode) {
                    tempConfig.remove("layoutMode");
                    tempConfig.put("adaptiveLayoutMode", broadcastParam.compat_layout_mode);
                }else {
                    tempConfig.remove("adaptiveLayoutMode");
                    tempConfig.put("layoutMode", broadcastParam.compat_layout_mode);
                }
                tempConfig.put("precast_pic_exist", broadcastParam.broadcastParam.precast_pic_exist);
                // The background color is added only when the converted color is non-empty.
                String color = Utils.compatColor2HexStyle(broadcastParam.broadcastParam.backgroundColor);
                if (!TextUtils.isEmpty(color)) {
                    tempConfig.put("backgroundColor", color);
                }
                if (null != broadcastParam.broadcastParam.border) {
                    VRTCParams.VRTCBroadcastParam.Border border = broadcastParam.broadcastParam.border.copy();
                    // 兼容颜色格式
                    border.color = border.convertColor2VRTCStyle();
                    tempConfig.put("border", border.convertToJson());
                }
                tempConfig.put("publishUrl", broadcastParam.pushUrl);
                if (broadcastParam.broadcastParam.nickName) {
                    JSONObject nickName = new JSONObject();
                    nickName.put("display", true);
                    tempConfig.put("nickName",nickName);
                }
                tempConfig.put("crop_type", broadcastParam.broadcastParam.cropType);
                // 合并预先设置的背景色与边框
                boundPreConfigColor(tempConfig);
                // Sent through the engine, not mRoom, so starting a mix does not check for a
                // connected room here.
                mPelvadorRTC.configRoomBroadCast(tempConfig, null, new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        // mMixConfig is assigned only on success, so after a failed start later
                        // layout, color and border calls are held for the next start.
                        if (code != 200) {
                            if (null != callback) callback.onFailure(code, message);
                        } else {
                            // mMixConfig becomes this same object, so later layout, color and
                            // border calls edit exactly what was sent.
                            mMixConfig = tempConfig;
                            if (null != callback) callback.onSuccess();
                        }
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
                // A JSON failure while building the config is reported with
                // ERR_BROADCAST_CONFIG_JSONEX, and configRoomBroadCast is not called.
                if (null != callback) callback.onFailure(VRTCCode.ERR_BROADCAST_CONFIG_JSONEX, e.getMessage());
            }
        } else {
            // After release the callback is never called.
            VLog.d(TAG, "please init VHInteractiveV2 first");
        }
    }

    /**
     * 绑定预设置的颜色属性。
     */
    private void boundPreConfigColor(JSONObject jsonConfig) {
        // Each pending value is merged once and then cleared, so a second start does not apply it
        // again.
        if(null != _bgColorJSON) {
            try {
                jsonConfig.put("backgroundColor", _bgColorJSON.opt("backgroundColor"));
                _bgColorJSON = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(null != _borderJSON) {
            try {
                jsonConfig.put("border",_borderJSON.opt("border"));
                _borderJSON = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 停止合流
     */
    private void stopBroadcastRoom(final ICallback callback) {
        if (null != mPelvadorRTC) {
            // mMixConfig is cleared only on a 200 result. After a failed stop, layout, color and
            // border calls keep editing and resending the old config.
            mPelvadorRTC.stopRoomBroadCast(null, new FinishCallback() {
                @Override
                public void onFinish(int code, String message) {
                    if (code != 200) {
                        if (null != callback) callback.onFailure(code, message);
                    } else {
                        mMixConfig = null;
                        if (null != callback) callback.onSuccess();
                    }
                }
            });
        }
    }

    /**
     * Returns null for a null wrapper; otherwise it builds a new VHRenderView on mContext and
     * binds it into the caller's wrapper. Each call creates a new view.
     */
    private VHRenderView initRenderView(IVHRTCRenderView vhVrtcVideoRenderView) {
        if (null == vhVrtcVideoRenderView) return null;
        VHRenderView view = new VHRenderView(mContext);
        view.init(null, null);
        vhVrtcVideoRenderView.bindSurfaceView(view);
        return view;
    }


    /**
     * 根据配置参数创建Stream对象
     *
     * @param videoParam  视频编码参数对象
     * @param streamParam 流参数对象
     */
    private Stream initLocalStream(VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam streamParam) {
        // compat changes videoParam in place before its fields are read below, so the caller's
        // param object also ends up holding the derived values.
        VRTCVideoEncodeCompat.compat(videoParam);
        JSONObject option = new JSONObject();
        try {
            // compat has already swapped a preset's width and height for a non-zero
            // videoResolutionMode, for example 1280x720 becomes 720x1280.
            option.put("videoWidth", videoParam.videoWidth);
            option.put("videoHeight", videoParam.videoHeight);
            option.put("videoFps", videoParam.videoFps);
            option.put("minBitrateKbps", videoParam.minVideoBitrate);
            option.put("currentBitrateKbps", videoParam.videoBitrate);
            option.put("maxBitrateKbps", videoParam.maxVideoBitrate);
            // The camera stream takes its type from streamParam, whereas the screen stream always
            // uses the screen type.
            option.put("streamType", streamParam.streamType);
            if(!TextUtils.isEmpty(streamParam.nickName)){
                option.put("nickName", streamParam.nickName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mPelvadorRTC.createLocalStream(option, streamParam.attributes);
    }

    /**
     * 根据配置参数创建屏幕共享 Stream 对象
     */
    private Stream initScreenShareStream(MediaProjection mediaProjection, VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam streamParam) {
        // Same option layout as initLocalStream, except for the fixed frame rate and stream type.
        VRTCVideoEncodeCompat.compat(videoParam);
        JSONObject option = new JSONObject();
        try {
            option.put("videoWidth", videoParam.videoWidth);
            option.put("videoHeight", videoParam.videoHeight);
            option.put("videoFps", 5);//屏幕共享帧率固定为5
            option.put("minBitrateKbps", videoParam.minVideoBitrate);
            option.put("currentBitrateKbps", videoParam.videoBitrate);
            option.put("maxBitrateKbps", videoParam.maxVideoBitrate);
            option.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeScreen.getValue());
            if(!TextUtils.isEmpty(streamParam.nickName)){
                option.put("nickName", streamParam.nickName);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return mPelvadorRTC.createScreenLocalStream(mediaProjection, option, streamParam.attributes);
    }

    /**
     * Each instance updates the outer class's mRoom and forwards room events to mRoomListener,
     * which may be null, so every forward is guarded.
     */
    private class VRTCRoomDelegate implements Room.RoomDelegate {
        @Override
        public void onDidConnect(Room room, JSONObject roomInfo) {
            // mRoom is set before the listener is notified, so code run from onDidConnect can
            // already subscribe, attach remote views or mute remote streams.
            mRoom = room;
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidConnect");
            if (null != mRoomListener) {
                mRoomListener.onDidConnect(roomInfo);
            }

            // Auto-publish happens after the listener has been told of the connection.
            if (mAutoPublish) {
                if (null != mPelvadorRTC) {
                    mPelvadorRTC.publish();
                }
            }
            if (mAutoSubscribe) {
                // Subscribes to the streams already in the room at connect time; streams that
                // arrive later are handled by onDidAddStream.
                subscribeStreams(room, room.getRemoteStreams());
            }
            // Internal streams present at connect time are reported one by one through the same
            // listener call used for ones added later.
            List<Stream> internalStreams = room.getRemoteInternalStreams();
            if (null != mRoomListener && internalStreams != null && !internalStreams.isEmpty()) {
                for (Stream stream : internalStreams) {
                    mRoomListener.onDidInternalStreamAdded(stream.userId, stream.streamId);
                }
            }
        }

        private void subscribeStreams(Room room, List<Stream> streams) {
            // A null or empty list subscribes nothing.
            if (null == streams || streams.isEmpty()) return;
            for (int i = 0; i < streams.size(); i++) {
                Stream targetStream = streams.get(i);
                room.subscribe(targetStream);
            }
        }

        @Override
        public void onDidError(Room room, Room.VHRoomErrorStatus status, String description) {
            // The room status appears only in the log; the listener receives code 0, the
            // description and null.
            VLog.e(TAG, "---> VRTCRoomDelegate#onDidError, Room.VHRoomErrorStatus=" + status.getValue());
            if (null != mRoomListener) {
                mRoomListener.onDidError(0, description, null);
            }
        }

        @Override
        public void onDidPublishStream(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidPublishStream");
            if (null != mRoomListener) {
                mRoomListener.onDidPublishStream(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidInternalStreamAdded(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidInternalStreamAdded");
            if (null != mRoomListener) {
                mRoomListener.onDidInternalStreamAdded(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidInternalStreamRemoved(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidInternalStreamRemoved");
            if (null != mRoomListener) {
                mRoomListener.onDidInternalStreamRemoved(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidInternalStreamFailed(Room room, Stream stream, JSONObject info) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidInternalStreamFailed");
            if (null != mRoomListener) {
                mRoomListener.onDidInternalStreamFailed(stream.userId, stream.streamId, info);
            }
        }

        @Override
        public void onDidUnPublishStream(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidUnPublishStream");
            if (null != mRoomListener) {
                mRoomListener.onDidUnPublishStream(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidSubscribeStream(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidSubscribeStream");
            if (null != mRoomListener) {
                mRoomListener.onDidSubscribeStream(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidUnSubscribeStream(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidUnSubscribeStream");
            if (null != mRoomListener) {
                mRoomListener.onDidUnSubscribeStream(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidChangeStatus(Room room, Room.VHRoomStatus status) {
            // Only the disconnected status is forwarded, as an exit; every other status is
            // ignored.
            if (status == Room.VHRoomStatus.VHRoomStatusDisconnected) {
                if (null != mRoomListener) {
                    mRoomListener.onDidExitRoom();
                }
            }
        }

        @Override
        public void onDidAddStream(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidAddStream");
            // With auto-subscribe on, the new stream is subscribed before the listener hears of
            // it.
            if (mAutoSubscribe) {
                room.subscribe(stream);
            }
            if (null != mRoomListener) {
                mRoomListener.onDidAddStream(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidRemoveStream(Room room, Stream stream) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidRemoveStream");
            if (null != mRoomListener) {
                mRoomListener.onDidRemoveStream(stream.userId, stream.streamId);
            }
        }

        @Override
        public void onDidUpdateOfStream(Stream stream, JSONObject msg) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onDidUpdateOfStream");
            if (null != mRoomListener) {
                // The raw message is always forwarded; the second form is sent only when the
                // message has a muteStream entry.
                mRoomListener.onDidUpdateOfStream(stream.streamId, msg);
                if(null != msg && msg.has("muteStream")){
                    JSONObject obj = msg.optJSONObject("muteStream");
                    JSONObject msgV2 = new JSONObject();
                    try {
                        // Only the keys that are present are copied:
                        // {"muteStream":{"video":false}} gives {"video":false} with no audio key.
                        if(obj.has("video")) {
                            msgV2.put("video", obj.optBoolean("video", true));
                        }
                        if(obj.has("audio")) {
                            msgV2.put("audio", obj.optBoolean("audio", true));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mRoomListener.onDidUpdateOfStreamV2(stream.streamId, msgV2);
                }
            }
        }

        @Override
        public void onReconnect(int total, int current) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onReconnect: total = " + total + " current " + current);
            if (null != mRoomListener) {
                // The total and current counts from the engine are passed through unchanged.
                mRoomListener.onReconnect(total, current);
            }
        }

        @Override
        public void onStreamMixed(JSONObject jsonObject) {
            VLog.d(TAG, "---> VRTCRoomDelegate#onStreamMixed");
            if (null != mRoomListener) {
                // The mix notification is forwarded as received.
                mRoomListener.onStreamMixed(jsonObject);
            }
        }
    }
}
