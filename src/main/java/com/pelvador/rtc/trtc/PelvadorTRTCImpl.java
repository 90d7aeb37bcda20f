/*
 * Adapts the IVHRTC interface to the TRTC SDK, driving one shared TRTCCloud for room entry and
 * exit, camera or screen capture, publishing by role switch, and remote viewing and muting, while
 * mixing, main-screen, attribute and event requests go to VHInteractiveApi through OkHttp
 * callbacks. A cache keyed by stream id holds the local stream and remote streams built from TRTC
 * user ids, and userIdList maps each remote stream id back to the TRTC user id that TRTCCloud
 * calls need. A TRTC user id with no colon becomes a composed id such as u2:main:<vrtc type>,
 * while an id that already contains a colon is used unchanged as the stream id. The inner listener
 * turns SDK callbacks into VHRoomListener events, cache changes and LogReport entries. enterRoom
 * must run before publish, notifyEvent and the mixing calls, since they read mRoomParams directly.
 */
package com.pelvador.rtc.trtc;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import com.tencent.liteav.device.TXDeviceManager;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;
import com.pelvador.framework.common.ICallback;
import com.pelvador.ilss.VHInteractiveApi;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.logmanager.VLog;
import com.pelvador.rtc.Utils;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.ISwitchFocusModeListener;
import com.pelvador.rtc.absrtc.IVHRTC;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;
import com.pelvador.rtc.trtc.log.LogReport;

import java.io.IOException;
import java.util.HashMap;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 描述：pelvador trtc 具体实现
 */
public class PelvadorTRTCImpl implements IVHRTC {
    private final String TAG = "PelvadorTRTC";
    /**
     * Shared SDK instance fetched in the constructor; release sets it to null and destroys the
     * shared instance, after which the methods that check it only log an error.
     */
    private TRTCCloud mTRTCCloud;
    /**
     * Device manager taken from the shared instance; camera switching, front-camera queries and
     * auto focus all go through it.
     */
    private TXDeviceManager mTXDeviceManager;
    /**
     * Set in enterRoom and null until then; each listener callback and each request callback
     * checks it before notifying.
     */
    private VHRoomListener mRoomListener = null;
    /**
     * Set in enterRoom; its userId keys the local stream, and its inavRoomId and accessToken go
     * into every VHInteractiveApi request.
     */
    private VRTCParams.VRTCRoomParamsInner mRoomParams;
    /**
     * mAutoPublish makes onEnterRoom call publish; mAutoSubscribe makes
     * doWhenRemoteStreamAvailable call subscribe, and when false enterRoom turns off automatic
     * receiving.
     */
    private boolean mAutoPublish, mAutoSubscribe;
    /**
     * Local vrtc stream type: taken from streamParam by startLocalPreview or forced to the screen
     * type by createScreenShareStream; hasAudio reads it to decide on local audio.
     */
    private int mLocalStreamType;
    private final String TRTC_STREAM_TYPE_MAIN = "main";
    private final String TRTC_STREAM_TYPE_AUXILIARY = "auxiliary";
    /**
     * Either "main" or "auxiliary"; local muteVideo picks the BIG TRTC stream type for "main" and
     * SUB for anything else.
     */
    private String mLocalTRTCStreamType = TRTC_STREAM_TYPE_MAIN;    // 当前使用const trtc 流类型
    /**
     * Holds the local stream and each remote stream; release sets it to null, and the cache
     * helpers check for that before touching it.
     */
    private HashMap<String, Stream> mStreamList;    // 流列表，按照streamId做map，方便更改或查找
    private Stream mLocalStream;    // 本地流
    /**
     * Keeps the caller's own object, so setVideoResolution writes the new resolution straight into
     * it before reapplying it.
     */
    private VRTCParams.VRTCVideoEncodeParam mInitVideoEncoderParam;  // 本地流初始化视频编码参数
    private String mStreamAttributes;  // 流自定义（扩展）属性
    /**
     * Written before each switchRole call so onSwitchRole knows which direction succeeded, and
     * flipped back there on failure so it always names the role in force.
     */
    private int mCurTRTCRole = TRTCCloudDef.TRTCRoleAudience;
    /**
     * Cache key of the local stream when preview starts before enterRoom; enterRoom removes it and
     * stores the stream again under the room user id.
     */
    private final String PLACEHOLDER_LOCAL_STREAMID = "placeholder_local_streamid";
    /**
     * Platform code passed with the room info on each successful entry; setDataReport overwrites
     * it from the "pf" key.
     */
    private int mDevicePlatform = 5;

    /**
     * Maps a remote stream id to the TRTC user id that produced it, filled by
     * doWhenRemoteStreamAvailable and cleaned by removeStreamFromCache; the local stream has no
     * entry.
     */
    private HashMap<String, String> userIdList;

    /**
     * Throws on a null context; otherwise the shared instance is taken with the application
     * context, and the device manager and both maps exist before any other call.
     */
    public PelvadorTRTCImpl(Context context) {
        if (null == context) {
            throw new IllegalArgumentException("context should not be null");
        }
        mTRTCCloud = TRTCCloud.sharedInstance(context.getApplicationContext());
        mTXDeviceManager = mTRTCCloud.getDeviceManager();
        mStreamList = new HashMap<>();
        userIdList = new HashMap<>();
    }

    /**
     * Holds the room user id when enterRoom runs before any local stream exists.
     */
    private String mTempUserId = null;

    /**
     * 开始进入房间
     */
    @Override
    public void enterRoom(VRTCParams.VRTCRoomParamsInner roomParams, boolean autoPublish, boolean autoSubscribe, String attribute, VHRoomListener roomListener) {
        // Stored first because the re-keying below and every later request and callback read these
        // params.
        mRoomParams = roomParams;

        // When preview ran before entering, the local stream sits under the placeholder key; it is
        // moved to the user id key. Example: preview first, then entry as u1, leaves one cache
        // entry keyed u1 whose streamId and userId are both u1.
        if (null != mLocalStream) {
            mLocalStream.streamId = mRoomParams.userId;
            mLocalStream.userId = mRoomParams.userId;
            mStreamList.remove(PLACEHOLDER_LOCAL_STREAMID);
            addStream2Cache(mLocalStream);
        } else {
            // 这里用于判断创建流之前进入房间的情况，创建流之后进入房间，随便在startlocal中处理
            mTempUserId = mRoomParams.userId;
        }
        if (null != mTRTCCloud) {
            this.mAutoPublish = autoPublish;
            this.mAutoSubscribe = autoSubscribe;
            // With auto subscribe off, remote audio and video are not received automatically;
            // startRemoteView later unmutes the audio and starts the view for each stream it is
            // asked to show.
            if (!this.mAutoSubscribe) {
                mTRTCCloud.setDefaultStreamRecvMode(false, false);  // api内部控制订阅
            }
            mRoomListener = roomListener;
            // A new listener object is registered on each entry; it reads this object's fields, so
            // it sees the mRoomListener and flags just set.
            mTRTCCloud.setListener(new TRTCCloudImplListener());
            // makeTRTCParam always enters as audience and resets mCurTRTCRole, so sending media
            // waits for publish to switch to anchor.
            TRTCCloudDef.TRTCParams trtcParams = makeTRTCParam(roomParams);
            // The live scene is the one with anchor and audience roles, which publish and
            // unPublish switch between.
            mTRTCCloud.enterRoom(trtcParams, TRTCCloudDef.TRTCAppSceneLIVE);
        } else {
            VLog.e(TAG, "please init first");
        }
    }

    /**
     * 开启本地视频
     */
    @Override
    public void startLocalPreview(IVHRTCRenderView renderView, VRTCParams.VRTCVideoEncodeParam videoParam,
                                  VRTCParams.VRTCStreamParam streamParam, boolean isFrontCamera) {
        // Preview always uses the main TRTC stream, undoing the "auxiliary" left by an earlier
        // screen share.
        mLocalStreamType = streamParam.streamType;
        mLocalTRTCStreamType = TRTC_STREAM_TYPE_MAIN;
        mInitVideoEncoderParam = videoParam;
        mStreamAttributes = streamParam.attributes;

        // A new local stream replaces any earlier one in mLocalStream; without a room it is keyed
        // by the placeholder until enterRoom re-keys it.
        mLocalStream = new Stream();
        mLocalStream.isLocal = true;
        if (null != mRoomParams) {
            mLocalStream.streamId = mRoomParams.userId;
            mLocalStream.userId = mRoomParams.userId;
        } else {
            mLocalStream.streamId = PLACEHOLDER_LOCAL_STREAMID;
        }
        mLocalStream.streamTypeVrtc = mLocalStreamType;
        // The camera is the BIG TRTC stream, so getCombinedStreamId builds a "main" id for it.
        mLocalStream.streamTypeTrtc = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
        addStream2Cache(mLocalStream);

        if (null != mTRTCCloud) {
            TRTCCloudDef.TRTCRenderParams localRenderParam = new TRTCCloudDef.TRTCRenderParams();
            localRenderParam.fillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL;
            localRenderParam.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_AUTO;
            mTRTCCloud.setLocalRenderParams(localRenderParam);

            // Only the only-video stream type skips local audio; any other type starts capture at
            // speech quality.
            if (hasAudio(mLocalStreamType)) {
                mTRTCCloud.startLocalAudio(TRTCCloudDef.TRTC_AUDIO_QUALITY_SPEECH);
            }
            // Passing false makes updateVideoResolution set the encoder params on the SDK directly
            // rather than just returning them.
            updateVideoResolution(videoParam, false);

            // With a null render view the camera is not started; audio and encoder settings above
            // still apply.
            if (null != renderView) {
                mTRTCCloud.startLocalPreview(isFrontCamera, generateRenderView(renderView));
            }
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }


        if (null != renderView) {
            // Each touch is handed to the view's own onTouchEvent and its result is returned as
            // the listener's answer.
            renderView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return v.onTouchEvent(event);
                }
            });
        }
    }

    /**
     * 屏幕分享流
     */
    @Override
    public void createScreenShareStream(MediaProjection mediaProjection, VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam streamParam) {
        // Attributes replace any set by an earlier preview, so publish syncs the screen share's
        // attributes instead.
        mStreamAttributes = streamParam.attributes;
        // A local vrtc type of PelvadorStreamTypeScreen marks screen share. The stream is published
        // on the TRTC sub stream, so muteVideo targets the SUB type.
        mLocalStreamType = VRTCParams.VRTCStreamType.PelvadorStreamTypeScreen;  // 视频地址+屏幕分享
        // Marks the local stream as auxiliary so local muteVideo targets the SUB stream type.
        mLocalTRTCStreamType = TRTC_STREAM_TYPE_AUXILIARY;
        VRTCParams.VRTCVideoEncodeParam encodeParam;
        // Without caller params, the screen share uses 1280x720, 10 fps, a bitrate of 1200 and
        // strategy 2. Under strategy 2 the minimum bitrate becomes 720.
        if (null == videoParam) {
            encodeParam = new VRTCParams.VRTCVideoEncodeParam();
            encodeParam.videoResolution = VRTCCode.RTCVideoProfile.PROFILE_1280_720_16x9;
            encodeParam.videoFps = 10;
            encodeParam.videoBitrate = 1200;
            encodeParam.resolutionStrategy = 2;
        } else {
            encodeParam = videoParam;
        }
        // Stored like the preview params, so setVideoResolution can later edit this object.
        mInitVideoEncoderParam = encodeParam;

        // Unlike preview, no placeholder key is used here: with no room yet, streamId and userId
        // stay null.
        mLocalStream = new Stream();
        mLocalStream.isLocal = true;
        if (null != mRoomParams) {
            mLocalStream.streamId = mRoomParams.userId;
            mLocalStream.userId = mRoomParams.userId;
        }
        mLocalStream.streamTypeVrtc = mLocalStreamType;
        mLocalStream.streamTypeTrtc = TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;  // 辅流
        addStream2Cache(mLocalStream);

        // With isScreenShare true the params are only built, not set on the encoder; they are
        // handed to startScreenCapture. With the defaults, strategy 2 also leaves enableAdjustRes
        // false.
        TRTCCloudDef.TRTCVideoEncParam trtcVideoEncParam = updateVideoResolution(encodeParam, true);
        // Capture runs on the SUB stream type with default share params.
        mTRTCCloud.startScreenCapture(mLocalStream.streamTypeTrtc, trtcVideoEncParam, new TRTCCloudDef.TRTCScreenShareParams());
    }

    /**
     * 停止屏幕分享流
     */
    @Override
    public void stopScreenShare() {
        // Stops capture only; mLocalStream, its cache entry and the auxiliary marker stay, so
        // local muteVideo keeps targeting SUB until preview starts again.
        mTRTCCloud.stopScreenCapture();
    }


    @Override
    public String getUserIdByStreamId(String streamId) {
        // Null for an empty or unknown id; the local stream's userId is also null when it was
        // created before entering a room.
        Stream stream = getStreamById(streamId);
        return null != stream ? stream.userId : null;
    }

    /**
     * 将流添加到缓存列表
     */
    private void addStream2Cache(Stream stream) {
        if (null != mStreamList) {
            // Keyed by streamId, so a stream with an id already cached replaces the earlier entry;
            // after release the map is null and nothing is stored.
            mStreamList.put(stream.streamId, stream);
        }
    }

    /**
     * 从缓存列表中移除流
     */
    private void removeStreamFromCache(String streamId) {
        // An empty id is ignored, so neither map is touched.
        if (TextUtils.isEmpty(streamId)) return;

        if (null != mStreamList) {
            mStreamList.remove(streamId);
        }

        // Removing the id from userIdList too keeps the two maps in step for the same stream.
        if (null != userIdList) {
            userIdList.remove(streamId);
        }
    }

    /**
     * 从列表中取
     *
     * @param streamId
     * @return
     */
    private Stream getStreamById(String streamId) {
        if (TextUtils.isEmpty(streamId)) {
            return null;
        }

        // Returns null after release, when the map itself is null.
        if (null != mStreamList && mStreamList.containsKey(streamId)) {
            return mStreamList.get(streamId);
        }
        return null;
    }

    /**
     * 判断列表中是否已经包含了该streamId
     *
     * @param streamId
     * @return
     */
    private boolean containsStreamId(String streamId) {
        // True only when a stream is cached under that id; an empty id always gives false.
        return null != getStreamById(streamId);
    }

    /**
     * 将IVHRTCRenderView转换为trtc renderView
     *
     * @param renderView IVHRTCRenderView
     * @return trtc render view
     */
    private TXCloudVideoView generateRenderView(IVHRTCRenderView renderView) {
        if (null == renderView) {
            return null;
        }
        // A fresh TXCloudVideoView is made on each call and bound into the caller's layout, and
        // that view is what the SDK renders into.
        TXCloudVideoView tempRenderView = new TXCloudVideoView(renderView.getContext());
        renderView.bindFramelayout(tempRenderView);
        return tempRenderView;
    }

    /**
     * startRemoteView
     *
     * @param renderView
     */
    @Override
    public void startRemoteView(IVHRTCRenderView renderView, String streamId) {
        if (null != mTRTCCloud) {
            // Remote audio is unmuted first, undoing unSubscribe's mute; the TRTC user id comes
            // from userIdList, and an unmapped id passes null.
            mTRTCCloud.muteRemoteAudio(userIdList.get(streamId), false);
            Stream stream = getStreamById(streamId);
            if (null != stream) {
                // The cached stream's TRTC type decides whether the camera (BIG) or the shared
                // screen (SUB) is drawn.
                mTRTCCloud.startRemoteView(userIdList.get(streamId), stream.streamTypeTrtc, generateRenderView(renderView));
                // Remote video fits the view without mirroring, unlike the local FILL with
                // automatic mirroring.
                TRTCCloudDef.TRTCRenderParams param = new TRTCCloudDef.TRTCRenderParams();
                param.fillMode = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT;
                param.mirrorType = TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE;
                mTRTCCloud.setRemoteRenderParams(userIdList.get(streamId), stream.streamTypeTrtc, param);
            } else {
                VLog.e(TAG, "streamId do not exists");
            }
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 发布流
     */
    @Override
    public void publish() {
        if (null != mTRTCCloud) {
            // mStreamAttributes comes from streamParam.attributes (null by default). Attributes are
            // only synced when they are non-empty.
            if (!TextUtils.isEmpty(mStreamAttributes)) {
                // The stream id sent is the combined form of the local user id, for example
                // u1:main:<local vrtc type> for a camera stream; both requests run asynchronously
                // and only log their results.
                VHInteractiveApi.stream_update_attributes(mRoomParams.roomParams.inavRoomId, mRoomParams.roomParams.accessToken, getCombinedStreamId(mRoomParams.userId), mStreamAttributes, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        VLog.e(TAG, "stream_update_attributes failed");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is not read, so the response is closed directly.
                        response.close();
                        VLog.i(TAG, "stream_update_attributes succeeded");
                    }
                });

                VHInteractiveApi.stream_get_attributes(mRoomParams.roomParams.inavRoomId, mRoomParams.roomParams.accessToken, getCombinedStreamId(mRoomParams.userId), new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        VLog.e(TAG, "stream_update_attributes failed");
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        // The body is read and discarded; only success or failure is logged.
                        response.body().string();
                        VLog.i(TAG, "stream_update_attributes succeeded");
                    }
                });
            }

            // Publishing means becoming anchor; onDidPublishStream and the PUBLISH event come only
            // from onSwitchRole once the switch succeeds.
            mCurTRTCRole = TRTCCloudDef.TRTCRoleAnchor;
            mTRTCCloud.switchRole(TRTCCloudDef.TRTCRoleAnchor);
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 关闭流
     */
    @Override
    public void unPublish() {
        if (null != mTRTCCloud) {
            // Unpublishing means returning to audience; onSwitchRole sends onDidUnPublishStream
            // and UN_PUBLISH on success.
            mCurTRTCRole = TRTCCloudDef.TRTCRoleAudience;
            mTRTCCloud.switchRole(TRTCCloudDef.TRTCRoleAudience);
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 订阅
     *
     * @param streamId
     */
    @Override
    public void subscribe(String streamId) {
        // Subscribing makes no SDK call: it only reports to the listener and the log, and media
        // starts in startRemoteView. Without a listener nothing happens, not even the log report.
        if (null != mRoomListener) {
            Stream stream = getStreamById(streamId);
            if (null == stream) return;
            // The cached user id is the part before the first colon for colon ids, set when
            // mockRemoteStream built the stream.
            String bzUserId = stream.userId;

            mRoomListener.onDidSubscribeStream(bzUserId, streamId);
            LogReport.instance().streamStart(stream);
        }
    }

    /**
     * 取消订阅
     */
    @Override
    public void unSubscribe(String streamId) {
        if (null != mTRTCCloud) {
            // Audio is muted by the mapped TRTC user id, then video through muteVideo.
            mTRTCCloud.muteRemoteAudio(userIdList.get(streamId), true);
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
        // streamId must be non-empty here: muteVideo treats an empty id as the local stream and
        // would mute local video instead.
        muteVideo(streamId, true);

        if (null != mRoomListener) {
            // The listener gets the part before the first colon, or the whole id when it has no
            // colon.
            HashMap<String, String> user = tryParseWebStyleUserId(streamId);
            mRoomListener.onDidUnSubscribeStream(user.get("userId"), streamId);
        }
    }

    /**
     * 离开房间
     */
    @Override
    public void leaveRoom() {
        if (null != mTRTCCloud) {
            // onExitRoom fires later and passes onDidExitRoom to the listener.
            mTRTCCloud.exitRoom();
            // Remote streams end with the room, so entering again adds them anew.
            if (null != mStreamList) mStreamList.values().removeIf(stream -> !stream.isLocal);
            // Every stream's log is stopped, the local one included.
            LogReport.instance().streamAllStop();
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 控流
     *
     * @param streamId
     * @param mute
     */
    @Override
    public void muteVideo(String streamId, boolean mute) {
        if (null != mTRTCCloud) {
            // An empty or null id means the local stream; any other id is treated as remote.
            if (TextUtils.isEmpty(streamId)) {  // 本地流
                mTRTCCloud.muteLocalVideo(isMainTRTCStream() ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG
                        : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, mute);
                // Tells the server about the change under the combined local stream id, so other
                // clients see it.
                notifyEvent(getUserId(), mute ? VRTCCode.TRTCStreamEvent.MUTE_VIDEO : VRTCCode.TRTCStreamEvent.UN_MUTE_VIDEO);
            } else {  // 远端流
                HashMap<String, String> user = tryParseWebStyleUserId(streamId);
                // A web user's stream (its TRTC userId is the stream id) and a vrtc type of "2" map
                // to the big stream, as mockRemoteStream renders them; anything else maps to the sub
                // stream.
                int type = isStreamFromWeb(userIdList.get(streamId)) || user.get("vrtcStreamType").equals(String.valueOf(VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo)) ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB;
                // Example: stream u2:auxiliary:<screen type> maps to TRTC user u2, which has no
                // colon, and its third segment is not the audio-video type, so SUB is muted; a
                // colon TRTC user id always mutes BIG.
                mTRTCCloud.muteRemoteVideoStream(userIdList.get(streamId), type, mute);
            }
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 静音
     */
    @Override
    public void muteAudio(String streamId, boolean mute) {
        if (null != mTRTCCloud) {
            if (TextUtils.isEmpty(streamId)) {  // 本地流
                // Muting local audio also sends MUTE_AUDIO or UN_MUTE_AUDIO through notifyEvent,
                // which needs mRoomParams.
                mTRTCCloud.muteLocalAudio(mute);
                notifyEvent(getUserId(), mute ? VRTCCode.TRTCStreamEvent.MUTE_AUDIO : VRTCCode.TRTCStreamEvent.UN_MUTE_AUDIO);
            } else {
                // Remote audio is muted by the mapped TRTC user id; no event is sent for remote
                // mutes.
                mTRTCCloud.muteRemoteAudio(userIdList.get(streamId), mute);
            }
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 前置或后置切换
     */
    @Override
    public void switchCamera() {
        if (null != mTXDeviceManager) {
            // Flips the camera by asking which one is active now.
            mTXDeviceManager.switchCamera(!mTXDeviceManager.isFrontCamera());
        }
    }

    /**
     * 当前使用的是否是前置摄像头
     *
     * @return 是否是前置，方法中实际判断空，防调用地方处理空指针
     */
    @Override
    public boolean isFrontCamera() {
        return null == mTXDeviceManager || mTXDeviceManager.isFrontCamera();
    }

    /**
     * 设置镜像
     *
     * @param isMirror
     */
    @Override
    public void setMirror(boolean isMirror) {
        if (null != mTRTCCloud) {
            // A new params object sets only mirrorType, so its other fields take the object's
            // defaults instead of the values set earlier.
            TRTCCloudDef.TRTCRenderParams localRenderParam = new TRTCCloudDef.TRTCRenderParams();
            localRenderParam.mirrorType = isMirror ? TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_ENABLE : TRTCCloudDef.TRTC_VIDEO_MIRROR_TYPE_DISABLE;
            mTRTCCloud.setLocalRenderParams(localRenderParam);
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 切换自动对焦模式
     */
    @Override
    public void switchAutoFocusMode(boolean enableAuto, ISwitchFocusModeListener switchFocusModeListener) {
        // The listener always receives true with no error once the call returns.
        mTXDeviceManager.enableCameraAutoFocus(enableAuto);
        if (null != switchFocusModeListener) {
            switchFocusModeListener.onComplete(true, null);
        }
    }


    /**
     * 资源释放
     */
    @Override
    public void release() {
        // Clearing the caches first makes every later lookup return null.
        if (null != mStreamList) {
            mStreamList.clear();
            mStreamList = null;
        }
        mLocalStream = null;
        mInitVideoEncoderParam = null;
        if (mTRTCCloud != null) {
            // Views, audio and preview stop before leaving the room; leaveRoom skips its cache
            // pruning because the map is already null.
            mTRTCCloud.stopAllRemoteView();
            mTRTCCloud.stopLocalAudio();
            mTRTCCloud.stopLocalPreview();
            leaveRoom();
            // The listener is detached only after exitRoom has been requested.
            mTRTCCloud.setListener(null);
        }
        mTRTCCloud = null;
        // The shared instance is destroyed, so this object cannot be used again; a new one fetches
        // a new shared instance.
        TRTCCloud.destroySharedInstance();
    }

    /**
     * 设置缩放模式
     */
    @Override
    public void setScaleType(int scaleType) {
        if (null != mTRTCCloud) {
            TRTCCloudDef.TRTCRenderParams localRenderParam = new TRTCCloudDef.TRTCRenderParams();
            // As in setMirror, only fillMode is set on a new params object.
            localRenderParam.fillMode = convertScaleType2TRTCMode(scaleType);
            mTRTCCloud.setLocalRenderParams(localRenderParam);
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    /**
     * 设置视频质量
     *
     * @param videoProfile
     */
    @Override
    public void setVideoResolution(int videoProfile) {
        if (null != mTRTCCloud) {
            // Edits the stored params in place and reapplies them as camera encoder params; it
            // needs a prior preview or screen share, since the field is null before that and after
            // release.
            mInitVideoEncoderParam.videoResolution = videoProfile;
            updateVideoResolution(mInitVideoEncoderParam, false);
        } else {
            VLog.e(TAG, "mTRTCCloud should not be null");
        }
    }

    private TRTCCloudDef.TRTCVideoEncParam updateVideoResolution(VRTCParams.VRTCVideoEncodeParam videoParam, boolean isScreenShare) {
        // The compat call runs first because videoResolution2TRTC, read next, comes from it.
        TRTCVideoEncodeCompat.compat(videoParam);
        TRTCCloudDef.TRTCVideoEncParam encParam = new TRTCCloudDef.TRTCVideoEncParam();
        encParam.videoResolution = videoParam.videoResolution2TRTC;
        encParam.videoFps = videoParam.videoFps;
        // Encoding is always portrait.
        encParam.videoResolutionMode = TRTCCloudDef.TRTC_VIDEO_RESOLUTION_MODE_PORTRAIT;
        encParam.videoBitrate = videoParam.videoBitrate;
        /**
         * TRTC 分辨率策略可以设置四套参数
         * */
        if (videoParam.resolutionStrategy == 3) { //流畅
            // Example with videoBitrate 1000: strategy 3 gives floor 0 with resolution adjusting,
            // 0 gives floor 1000, 2 gives floor 600, and 1 gives floor 100 with adjusting; any
            // other strategy value leaves both fields at the object's defaults.
            encParam.minVideoBitrate = 0;
            encParam.enableAdjustRes = true;
        } else if (videoParam.resolutionStrategy == 0) {//清晰
            encParam.minVideoBitrate = videoParam.videoBitrate;
            encParam.enableAdjustRes = false;
        } else if (videoParam.resolutionStrategy == 2) {//均衡
            // The cast truncates: 1201 * 0.6 = 720.6 becomes 720.
            encParam.minVideoBitrate = (int) (videoParam.videoBitrate * 0.6);
            encParam.enableAdjustRes = false;
        } else if (videoParam.resolutionStrategy == 1) {//宽数据
            encParam.minVideoBitrate = 100;
            encParam.enableAdjustRes = true;
        }
        // For screen share the params are only returned, for the caller to pass to
        // startScreenCapture.
        if (!isScreenShare) {  // 屏幕分享不需要视频编码设置
            mTRTCCloud.setVideoEncoderParam(encParam);
        }
        return encParam;
    }

    /**
     * 设置默认音频输出设备（TRTC下为空实现）
     *
     * @param object
     */
    @Override
    public void setDefaultAudioDevice(Object object) {

    }


    /**
     * 更新融流参数并开启合流
     */
    @Override
    public void broadcastRoom(VRTCParams.VRTCBroadcastParamInner broadcastParam, String accessToken, ICallback callback) {
        // Params with a non-null inner broadcastParam start or update mixing; anything else stops
        // it, using the room id from mRoomParams.
        if (null != broadcastParam && null != broadcastParam.broadcastParam) {
            VHInteractiveApi.startBroadcastTRTC(broadcastParam, accessToken, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        // Network failures become ERR_BROADCAST_RESPONSE_UNKNOW with the exception
                        // message.
                        callback.onFailure(VRTCCode.ERR_BROADCAST_RESPONSE_UNKNOW, null != e ? e.getMessage() : null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (null != callback) {
                        // The response is handed to Utils.parseOkHttpCallback, which reports to
                        // the callback.
                        Utils.parseOkHttpCallback(callback, response);
                    }

                    if (null != mRoomListener) {
                        // onStreamMixed gets an empty JSON object on any HTTP response, whatever
                        // its status.
                        mRoomListener.onStreamMixed(new JSONObject());
                    }
                }
            });
        } else {
            // Stopping uses the accessToken argument rather than the one in mRoomParams.
            VHInteractiveApi.stopBroadcastTRTC(mRoomParams.roomParams.inavRoomId, accessToken, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    if (null != callback) {
                        callback.onFailure(VRTCCode.ERR_BROADCAST_RESPONSE_UNKNOW, null != e ? e.getMessage() : null);
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (null != callback) {
                        Utils.parseOkHttpCallback(callback, response);
                    }

                    if (null != mRoomListener) {
                        mRoomListener.onStreamMixed(new JSONObject());
                    }
                }
            });
        }
    }

    /**
     * 设置主屏用户
     */
    @Override
    public void setMixLayoutMainScreen(String streamId, ICallback callback) {
        if (TextUtils.isEmpty(streamId)) {
            // An empty id selects the local stream, so mLocalStream must exist.
            streamId = mLocalStream.streamId;
        }

        // Sends the mapped TRTC user id when userIdList has a non-empty one, otherwise the stream
        // id itself; the local stream u1 has no mapping, so u1 is sent.
        VHInteractiveApi.setMixMainScreenTRTC(mRoomParams.roomParams.inavRoomId,
                userIdList.get(streamId) == null || userIdList.get(streamId).isEmpty() ? streamId : userIdList.get(streamId),
                mRoomParams.roomParams.accessToken, new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        if (null != callback) {
                            callback.onFailure(VRTCCode.ERR_BROADCAST_RESPONSE_UNKNOW, null != e ? e.getMessage() : null);
                        }
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (null != callback) {
                            Utils.parseOkHttpCallback(callback, response);
                        }
                    }
                });
    }


    /**
     * 设置旁路布局模式
     */
    @Override
    public void setMixLayoutMode(VRTCParams.VRTCBroadcastParamInner broadcastParam, int layoutMode, ICallback callback) {
        // Layout values at or above CANVAS_ADAPTIVE_LAYOUT_UNDEFINED count as adaptive; the mode
        // is stored raw and in compat form, then the whole params go out again through
        // broadcastRoom.
        broadcastParam.isAdaptiveLayoutMode = layoutMode >= VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_UNDEFINED;
        broadcastParam.broadcastParam.layoutMode = layoutMode;
        broadcastParam.compat_layout_mode = Utils.compatAdaptiveLayoutMode(layoutMode);
        broadcastRoom(broadcastParam, mRoomParams.roomParams.accessToken, callback);
    }

    /**
     * 设置旁路画布背景色
     */
    @Override
    public void setMixBackgroundColor(VRTCParams.VRTCBroadcastParamInner broadcastParam, String hexColor, ICallback callback) {
        // The color is converted by Utils before the full mixing params are resent.
        broadcastParam.broadcastParam.backgroundColor = Utils.compatColor2HexStyle(hexColor);
        broadcastRoom(broadcastParam, mRoomParams.roomParams.accessToken, callback);
    }

    /**
     * 设置旁路画布背景图
     */
    @Override
    public void setMixBackgroundImage(VRTCParams.VRTCBroadcastParamInner broadcastParam, String url, int cropType, ICallback callback) {
        // URL and crop type are written into the params and the whole mixing request is sent
        // again.
        broadcastParam.broadcastParam.backgroundImageUrl = url;
        broadcastParam.broadcastParam.cropType = cropType;
        broadcastRoom(broadcastParam, mRoomParams.roomParams.accessToken, callback);
    }

    /**
     * 设置画面边框颜色和宽度
     */
    @Override
    public void setMixBorderColor(VRTCParams.VRTCBroadcastParam.Border border, ICallback callback) {
        // Only logs; the callback is not invoked.
        VLog.e(TAG, "TRTC暂不支持设置旁路边框");
    }

    /**
     * 日志上报
     */
    @Override
    public void setDataReport(JSONObject dataReport) {
        if (null != dataReport) {
            LogReport logReport = LogReport.instance();
            // The report data goes to LogReport for later log entries.
            logReport.setLogDataInfo(dataReport);

            if (dataReport.has("pf")) {
                // The platform code is read only when "pf" is present, and it takes effect at the
                // next successful room entry.
                mDevicePlatform = dataReport.optInt("pf");
            }
        }
    }

    /**
     * 设置旁路中未上彩屏时的占位图片地址
     */
    @Override
    public void setMixPlaceholderImage(String url, ICallback callback) {
        VLog.e(TAG, "TRTC暂不支持设置旁路窗格占位图");
        if (null != callback) {
            // The failure is reported with ERR_BROADCAST_NONSUPPORT_GRIDIMAGE, so callers learn
            // this is not available.
            callback.onFailure(VRTCCode.ERR_BROADCAST_NONSUPPORT_GRIDIMAGE, "TRTC暂不支持设置旁路窗格占位图");
        }
    }

    /**
     * 专业文档内容渲染
     *
     * @param appId     access_token 域名下的appid
     * @param channelId 频道号
     * @param start     开始/结束渲染
     * @param callback
     */
    @Override
    public void docCloudRender(String appId, String channelId, boolean start, ICallback callback) {
        // appId is not sent; the room id and token come from mRoomParams.
        VHInteractiveApi.docCloudRender(mRoomParams.roomParams.inavRoomId, mRoomParams.roomParams.accessToken, channelId, start, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (null != callback) {
                    callback.onFailure(VRTCCode.ERR_BROADCAST_DOCCLOUD_REQUEST_FAIL, null != e ? e.getMessage() : null);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (null != callback) {
                    Utils.parseOkHttpCallback(callback, response);
                }
            }
        });

        // Logged at error level for every call, after the request is queued.
        VLog.e(TAG, "docCloudRender " + appId + " " + channelId + " " + start);
    }

    /**
     * 从内部实体映射到sdk的trtc实体
     *
     * @param roomParams
     * @return
     */
    private TRTCCloudDef.TRTCParams makeTRTCParam(VRTCParams.VRTCRoomParamsInner roomParams) {
        TRTCCloudDef.TRTCParams trtcParams = new TRTCCloudDef.TRTCParams();
        trtcParams.sdkAppId = roomParams.trtcSdkAppId;
        trtcParams.userId = roomParams.userId;
        trtcParams.strRoomId = roomParams.roomParams.inavRoomId;
        // The inavToken serves as the SDK's userSig.
        trtcParams.userSig = roomParams.inavToken;
        trtcParams.role = TRTCCloudDef.TRTCRoleAudience;
        // Entering as audience, with the role field reset to match, keeps onSwitchRole's direction
        // check right after a fresh entry.
        mCurTRTCRole = TRTCCloudDef.TRTCRoleAudience;
        return trtcParams;
    }

    /**
     * Turns SDK callbacks into VHRoomListener calls, cache changes and log reports, reading and
     * writing the outer object's fields.
     */
    private class TRTCCloudImplListener extends TRTCCloudListener {
        @Override
        public void onEnterRoom(long result) {
            VLog.d(TAG, "onEnterRoom, result=" + result);
            // A negative result is a failed entry, already reported through onError.
            if (result < 0) return;
            if (null != mRoomListener) {
                try {
                    // On success the SDK's result is the time taken to enter, in milliseconds, and
                    // it is forwarded as "result".
                    mRoomListener.onDidConnect(new JSONObject().put("result", result));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (mAutoPublish) {
                // Auto publish waits for a successful entry, because switching role needs the
                // room.
                publish();
            }

            // The client id is the current millisecond time as a decimal string.
            String clientId = String.valueOf(System.currentTimeMillis());
            LogReport.instance().setLogRoominfo(mRoomParams.userId, mRoomParams.roomParams.inavRoomId, clientId, mDevicePlatform);
        }

        @Override
        public void onExitRoom(int reason) {
            VLog.d(TAG, "onExitRoom, reason=" + reason);
            if (null != mRoomListener) {
                mRoomListener.onDidExitRoom();
            }
        }

        @Override
        public void onError(int errCode, String errMsg, Bundle extraInfo) {
            VLog.e(TAG, "onError, errCode=" + errCode + ", errMsg=" + errMsg + ", extraInfo=" + extraInfo);
            // Errors are dropped when no listener is set; the four codes below go to
            // onCameraError, all others to onDidError with the Bundle's text.
            if (null != mRoomListener) {
                // 摄像头相关错误码
                if (errCode == -1301
                        || errCode == -1314
                        || errCode == -1315
                        || errCode == -1316) {
                    mRoomListener.onCameraError(errCode, errMsg);
                } else {
                    mRoomListener.onDidError(errCode, errMsg, null != extraInfo ? extraInfo.toString() : null);
                }
            }
        }

        @Override
        public void onWarning(int warningCode, String warningMsg, Bundle extraInfo) {
            VLog.d(TAG, "onWarning, warningCode=" + warningCode + ", warningMsg=" + warningMsg + ", extraInfo=" + extraInfo);
            if (null != mRoomListener) {
                // Warnings are forwarded with the Bundle's text, or null when there is none.
                mRoomListener.onWarning(warningCode, warningMsg, null != extraInfo ? extraInfo.toString() : null);
            }
        }

        @Override
        public void onSwitchRole(int errCode, String errMsg) {
            VLog.e(TAG, "onSwitchRole, errCode=" + errCode + ", errMsg=" + errMsg);
            // On success the recorded role decides the report: anchor means published, audience
            // means unpublished.
            if (0 == errCode) {
                if (null != mRoomListener) {
                    if (TRTCCloudDef.TRTCRoleAnchor == mCurTRTCRole) {

                        // The local user id is passed both as user id and stream id.
                        mRoomListener.onDidPublishStream(getUserId(), getUserId());
                        notifyEvent(getUserId(), VRTCCode.TRTCStreamEvent.PUBLISH);
                        //上报
                        LogReport.instance().streamStart(mLocalStream);
                    } else if (TRTCCloudDef.TRTCRoleAudience == mCurTRTCRole) {
                        mRoomListener.onDidUnPublishStream(getUserId(), getUserId());
                        notifyEvent(getUserId(), VRTCCode.TRTCStreamEvent.UN_PUBLISH);
                        //上报
                        LogReport.instance().streamStop(mLocalStream.streamId);
                    }
                }
            } else {
                // On failure the recorded role is flipped back. Example: publish records anchor,
                // the switch fails, and the role returns to audience.
                if (TRTCCloudDef.TRTCRoleAnchor == mCurTRTCRole) {
                    mCurTRTCRole = TRTCCloudDef.TRTCRoleAudience;
                } else if (TRTCCloudDef.TRTCRoleAudience == mCurTRTCRole) {
                    mCurTRTCRole = TRTCCloudDef.TRTCRoleAnchor;
                }

                if (null != mRoomListener) {
                    JSONObject extraInfo = new JSONObject();
                    try {
                        extraInfo.put("errcode_trtc", errCode);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // A failed role switch is reported as ERR_ROOM_PUBLISH, and the TRTC code is
                    // passed in the extra info.
                    mRoomListener.onDidError(VRTCCode.ERR_ROOM_PUBLISH, errMsg, extraInfo.toString());
                }
            }
        }

        @Override
        public void onFirstVideoFrame(String userId, int streamType, int width, int height) {
            VLog.d(TAG, "onFirstVideoFrame, userId=" + userId + ", streamType=" + streamType + ", width=" + width + ", height=" + height);
            if (null != mRoomListener) {
                // The SDK gives an empty userId for the local stream's first frame, so the first
                // argument is true only for the local stream.
                mRoomListener.onFirstFrameAvailable(TextUtils.isEmpty(userId), userId, width, height);
            }
        }

        @Override
        public void onRemoteUserEnterRoom(String userId) {
            VLog.d(TAG, "onRemoteUserEnterRoom, userId=" + userId);
            // Only colon user ids create a stream on entry, typed by their third segment, with
            // type 100 skipped; plain ids wait for video, sub-stream or audio availability.
            if (isStreamFromWeb(userId)) {
                HashMap<String, String> user = tryParseWebStyleUserId(userId);
                if (100 == Integer.parseInt(user.get("vrtcStreamType"))) return;

                // With TRTC type -1, mockRemoteStream picks BIG for such a stream, since its id
                // contains a colon.
                doWhenRemoteStreamAvailable(userId, -1, Integer.parseInt(user.get("vrtcStreamType")));
            }
        }

        private void removeRemoteStream(String streamId) {
            HashMap<String, String> user = tryParseWebStyleUserId(streamId);
            // Streams not in the cache are skipped, so removing both possible ids for a user
            // reports only those that exist.
            if (null == getStreamById(streamId)) return;
            removeStreamFromCache(streamId);
            if (null != mRoomListener) {
                mRoomListener.onDidRemoveStream(user.get("userId"), streamId);
            }

            //上报日志
            LogReport.instance().streamStop(streamId);
        }

        @Override
        public void onRemoteUserLeaveRoom(String userId, int reason) {
            VLog.d(TAG, "onRemoteUserLeaveRoom, userId=" + userId + ", reason=" + reason);
            HashMap<String, String> user = tryParseWebStyleUserId(userId);
            if (100 == Integer.parseInt(user.get("vrtcStreamType"))) return;

            // A plain user id may own a camera and a screen stream, so both composed ids are
            // removed; they match the ids doWhenRemoteStreamAvailable built, since it gets vrtc
            // type -1 for plain ids.
            if (!isStreamFromWeb(userId)) {
                String streamId = userIdToStreamId(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                removeRemoteStream(streamId);

                streamId = userIdToStreamId(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG);
                removeRemoteStream(streamId);
            } else {
                // A colon user id is its own stream id.
                removeRemoteStream(userId);
            }
        }

        @Override
        public void onTryToReconnect() {
            VLog.e(TAG, "onTryToReconnect");
            if (null != mRoomListener) {
                // Reconnect attempts are forwarded with both arguments zero.
                mRoomListener.onReconnect(0, 0);
            }
        }

        @Override
        public void onUserVideoAvailable(String userId, boolean available) {
            VLog.d(TAG, "onUserVideoAvailable, userId=" + userId + ", available" + available);
            HashMap<String, String> user = tryParseWebStyleUserId(userId);
            if (100 == Integer.parseInt(user.get("vrtcStreamType"))) return;

            // 远端摄像头流，如果缓存中没有就添加
            if (available && !isStreamFromWeb(userId)) {
                // Video from a plain user adds the BIG camera stream if not cached yet.
                doWhenRemoteStreamAvailable(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, -1);
            }

            if (null != mRoomListener) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("video", available);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The update goes under the BIG id even when video becomes unavailable; the camera
                // stream stays cached until the user leaves.
                mRoomListener.onDidUpdateOfStreamV2(userIdToStreamId(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG), jsonObject);
            }
        }

        @Override
        public void onUserSubStreamAvailable(String userId, boolean available) {
            VLog.d(TAG, "onUserSubStreamAvailable, userId=" + userId + ", available" + available);
            HashMap<String, String> user = tryParseWebStyleUserId(userId);
            if (100 == Integer.parseInt(user.get("vrtcStreamType"))) return;

            // 远端屏幕分享流，如果缓存中没有就添加
            if (available && !isStreamFromWeb(userId)) {
                // A plain user's sub stream becomes its auxiliary screen stream.
                doWhenRemoteStreamAvailable(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB, -1);
            }

            // Losing the sub stream removes its stream at once, unlike losing video; for a colon
            // user id the stream keyed by the whole id is removed.
            if (!available) {
                String streamId = userId;
                if (!isStreamFromWeb(userId)) {
                    streamId = userIdToStreamId(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB);
                }

                removeStreamFromCache(streamId);
                if (null != mRoomListener) {
                    mRoomListener.onDidRemoveStream(user.get("userId"), streamId);
                }
            }
        }

        @Override
        public void onUserAudioAvailable(String userId, boolean available) {
            VLog.d(TAG, "onUserAudioAvailable, userId=" + userId + ", available" + available);

            // 远端摄像头流，如果缓存中没有就添加
            if (available && !isStreamFromWeb(userId)) {
                // Audio alone also creates the BIG camera stream, so a user who sends only audio
                // still gets one.
                doWhenRemoteStreamAvailable(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG, -1);
            }

            if (null != mRoomListener) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("audio", available);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                mRoomListener.onDidUpdateOfStreamV2(userIdToStreamId(userId, TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG), jsonObject);
            }
        }

        @Override
        public void onUserVideoSizeChanged(String userId, int streamType, int newWidth, int newHeight) {
            VLog.d(TAG, "onUserVideoSizeChanged, userId=" + userId + ", streamType=" + streamType + ", newWidth=" + newWidth + ", newHeight=" + newHeight);
            if (null != mRoomListener) {
                JSONObject jsonObject = new JSONObject();
                try {
                    jsonObject.put("newWidth", newWidth);
                    jsonObject.put("newHeight", newHeight);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The callback's stream type picks the id: u2 with SUB gives u2:auxiliary:<screen
                // type>.
                mRoomListener.onDidUpdateOfStreamV2(userIdToStreamId(userId, streamType), jsonObject);
            }
        }

        @Override
        public void onStatistics(TRTCStatistics statistics) {
            if (null != statistics) {
                // Only the latest statistics are handed over; null ones are ignored.
                LogReport.instance().updateLatestStatistics(statistics);
            }
        }
    }

    /**
     * 由原生api回调的userId、streamType组装成（vrtc约定的）能区分是视频还是iPad的streamId。如果远端流是H5创建的，直接以userId作为streamId
     *
     * @param userId        userId
     * @param trtcStreamType const trtc的流类型 0--大流（摄像头） 1--小流 2--辅流
     * @return trtc webStyle streamId
     */
    private String userIdToStreamId(String userId, int trtcStreamType) {
        // Colon ids come back unchanged.
        if (isStreamFromWeb(userId)) return userId;

        StringBuilder stringBuilder = new StringBuilder(userId);
        // Example: u2 with BIG gives u2:main:<audio-video type>; any other TRTC type, the small
        // stream included, gives u2:auxiliary:<screen type>.
        stringBuilder.append(":").append(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG == trtcStreamType ? TRTC_STREAM_TYPE_MAIN : TRTC_STREAM_TYPE_AUXILIARY)
                .append(":").append(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG == trtcStreamType
                        ? VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo : VRTCParams.VRTCStreamType.PelvadorStreamTypeScreen);
        return stringBuilder.toString();
    }

    /**
     * 当远端流可用时
     *
     * @param trtcStreamType -1  流类型无效（辅流识别为屏幕分享流、大流识别为摄像头流）
     */
    private void doWhenRemoteStreamAvailable(String userId, int trtcStreamType, int vrtcStreamType) {
        // Parsed first because the user id reported to the listener is the part before the first
        // colon.
        HashMap<String, String> user = tryParseWebStyleUserId(userId);
        String streamId = userId;
        if (!isStreamFromWeb(userId)) {
            StringBuilder stringBuilder = new StringBuilder(userId);
            // A non-negative vrtc type is used as given; -1 derives it from the TRTC type, so u2
            // with BIG and -1 gives u2:main:<audio-video type>.
            stringBuilder.append(":").append(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG == trtcStreamType ? TRTC_STREAM_TYPE_MAIN : TRTC_STREAM_TYPE_AUXILIARY)
                    .append(":").append(vrtcStreamType >= 0 ? vrtcStreamType : (TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG == trtcStreamType
                            ? VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo : VRTCParams.VRTCStreamType.PelvadorStreamTypeScreen));
            streamId = stringBuilder.toString();
        }
        // The mapping is written on every call, even when the stream is already cached.
        userIdList.put(streamId, userId);

        // Video and audio callbacks both arrive for the BIG stream; only the first one adds it and
        // notifies the listener.
        if (!containsStreamId(streamId)) {  // 缓存列表中没有，如果缓存列表中有忽略
            // mockRemoteStream fetches the attributes synchronously, so the listener hears of the
            // stream only after that request ends.
            addStream2Cache(mockRemoteStream(user.get("userId"), streamId, trtcStreamType, vrtcStreamType));
            // 通知onDidAddStream
            if (null != mRoomListener) {
                mRoomListener.onDidAddStream(user.get("userId"), streamId);
            }
            if (mAutoSubscribe) {
                subscribe(streamId);
            }
        }
    }

    /**
     * 是否是H5或iPad流（按照vrtc定义的streamId来判断）
     *
     * @param userStreamId 按照vrtc拼接规则组装而成的streamId（instanceOf入参）
     * @return true代表是
     */
    private boolean isStreamFromWeb(String userStreamId) {
        // Any colon counts; the rest of the id is not checked.
        return !TextUtils.isEmpty(userStreamId) && userStreamId.contains(":");
    }

    /**
     * 尝试将参入userId解析成web style userId
     *
     * @param originUserId sdk转换前的userId(trtc原理是将userId和streamId封装在一起，vhall只需要将老的userId切分出来)
     * @return 一个HashMap包含userId、streamType(此时是vrtc类型，注意和const trtc streamType的区分)，如果originUserId没有起到拼接作用，streamType为-1
     */
    private HashMap<String, String> tryParseWebStyleUserId(String originUserId) {
        HashMap<String, String> resultMap = new HashMap<>();
        // "-1" stays the type for ids without a colon.
        resultMap.put("vrtcStreamType", "-1");
        if (TextUtils.isEmpty(originUserId) || !originUserId.contains(":")) {
            resultMap.put("userId", originUserId);
            return resultMap;
        }

        String realUserId = null, vrtcStreamType = null;
        try {
            // Splits on every colon: "w1:main:3" gives user "w1" and type "3".
            String[] splitId = originUserId.split(":");
            realUserId = splitId[0];
            vrtcStreamType = splitId[2];
        } catch (Exception e) {
            e.printStackTrace();
        }

        // An empty first part, as in ":a:b", keeps the whole id as userId and leaves the type
        // "-1".
        if (!TextUtils.isEmpty(realUserId)) {
            resultMap.put("userId", realUserId);
            resultMap.put("vrtcStreamType", vrtcStreamType);
        } else {
            resultMap.put("userId", originUserId);
        }
        return resultMap;
    }

    /**
     * 通过接口通知到其他端
     *
     * @param userId
     * @param event  PUBLISH(发布), UN_PUBLISH（取消发布）, MUTE_AUDIO（静音音频）, UN_MUTE_AUDIO（取消静音音频）, MUTE_VIDEO（静音视频）, UN_MUTE_VIDEO（取消静音视频）
     */
    private void notifyEvent(String userId, String event) {
        // No callback is passed, so the result of the request is not checked.
        VHInteractiveApi.eventNotifyTRTC(mRoomParams.roomParams.inavRoomId, getCombinedStreamId(userId), event, mRoomParams.roomParams.accessToken, null);
    }

    /**
     * 将原生api回调的userId或streamId回传出去的时候，组装成能区分是视频还是iPad的streamId。如果远端流（无论用的是sdk的本地还是H5的远端）用的是系统中已存在的streamId则直接返回streamId
     *
     * @param streamId
     */
    private String getCombinedStreamId(String streamId) {
        // Unknown ids are logged and returned unchanged.
        Stream stream = getStreamById(streamId);
        if (null == stream) {
            VLog.e(TAG, "target streamId does not exists, streamId:" + streamId);
            return streamId;
        }
        // Ids with a colon are already in combined form and are returned as is.
        if (TextUtils.isEmpty(streamId) || streamId.contains(":")) {
            return streamId;
        }

        // Example: local stream u1 on BIG gives u1:main:<its vrtc type>; a screen share on SUB
        // gives u1:auxiliary:<screen type>.
        StringBuilder stringBuilder = new StringBuilder(stream.userId);
        stringBuilder.append(":").append(TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG == stream.streamTypeTrtc ? TRTC_STREAM_TYPE_MAIN : TRTC_STREAM_TYPE_AUXILIARY)
                .append(":").append(stream.streamTypeVrtc);
        return stringBuilder.toString();
    }

    /**
     * 模拟远端流数据
     */
    private Stream mockRemoteStream(String userId, String streamId, int trtcStreamType, int vrtcStreamType) {
        Stream remoteStream = new Stream();
        remoteStream.streamId = streamId;
        remoteStream.userId = userId;
        remoteStream.isLocal = false;
        // A given TRTC type wins; with -1, colon ids map to BIG, and otherwise the screen vrtc
        // type maps to SUB and any other type to BIG.
        remoteStream.streamTypeTrtc = trtcStreamType >= 0 ? trtcStreamType
                : isStreamFromWeb(streamId) ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG
                : VRTCParams.VRTCStreamType.PelvadorStreamTypeScreen == vrtcStreamType ? TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_SUB : TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG;
        // A given vrtc type wins; with -1 it follows the TRTC type, BIG giving the audio-video
        // type and anything else the screen type.
        remoteStream.streamTypeVrtc = vrtcStreamType >= 0 ? vrtcStreamType : (TRTCCloudDef.TRTC_VIDEO_STREAM_TYPE_BIG == trtcStreamType
                ? VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo : VRTCParams.VRTCStreamType.PelvadorStreamTypeScreen);

        // This fetches the remote stream's attributes synchronously on the listener callback
        // thread. An IOException or an interruption leaves them unset; the stream is still added.
        try (getStreamAttributes requestAttributes = new getStreamAttributes()) {
            // The room's access token and id come from mRoomParams.
            remoteStream.attributes = requestAttributes.getStreamAttributes(mRoomParams.roomParams.accessToken, mRoomParams.roomParams.inavRoomId, streamId);
            VLog.i(TAG, "attributes:" + remoteStream.attributes);
        } catch (IOException e) {
            VLog.e(TAG, "attributes of " + streamId + " not fetched: " + e.getMessage());
        } catch (InterruptedException e) {
            // The interrupt flag is restored so code further up can still see it.
            Thread.currentThread().interrupt();
        }

        return remoteStream;
    }

    private String getUserId() {
        // Null before enterRoom has been called.
        return null != mRoomParams ? mRoomParams.userId : null;
    }

    /**
     * vrtc流类型为1时不开启sdk音频
     *
     * @param vrtcStreamType
     * @return
     */
    private boolean hasAudio(int vrtcStreamType) {
        // Every type except only-video counts as having audio.
        return vrtcStreamType != VRTCParams.VRTCStreamType.PelvadorStreamTypeOnlyVideo;
    }

    private boolean isMainTRTCStream() {
        // True unless a screen share has set the auxiliary marker.
        return TRTC_STREAM_TYPE_MAIN.equals(mLocalTRTCStreamType);
    }

    /**
     * 转换缩放模式
     *
     * @param scaleType VRTCVideoFillMode
     * @return const trtc scaleType
     */
    private int convertScaleType2TRTCMode(int scaleType) {
        // Maps the vrtc fill mode to the SDK's render mode.
        int trtcScaleType;
        switch (scaleType) {
            // RENDER_MODE_FIT fits the whole frame; every other value fills and crops.
            case VRTCParams.VRTCVideoFillMode.RENDER_MODE_FIT:
                trtcScaleType = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FIT;
                break;
            default:
                trtcScaleType = TRTCCloudDef.TRTC_VIDEO_RENDER_MODE_FILL;
                break;
        }
        return trtcScaleType;
    }
}
