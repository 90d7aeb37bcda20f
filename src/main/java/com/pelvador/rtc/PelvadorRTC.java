/*
 * Wraps one engine Room and one local Stream for the interactive classes. enterRoom creates a new
 * Room with the stored token and an internal delegate, which forwards each engine event to
 * whatever listener is set at that moment. leaveRoom and release drop the Room, and release also
 * closes the local stream. Publishing needs both a Room and a local Stream. Every mix call checks
 * for a Room first and answers on the main thread when there is none. Report data set before
 * entering is kept and passed to each new Room.
 */
package com.pelvador.rtc;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.logmanager.VLog;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A session on the VRTC engine: it owns the engine Room and the local Stream, and passes the room's
 * events to the Room.RoomDelegate set with setListener and the camera's to the IOnCameraListener.
 * Mix calls made outside a room answer through their FinishCallback with a non-200 code.
 */
public class PelvadorRTC {
    private static final String TAG = "PelvadorRTC";
    /**
     * The code a FinishCallback receives when a mix call is made with no Room.
     */
    private static final int ERR_NOT_IN_ROOM = 403;

    protected Room mRoom = null;
    protected Stream mLocalStream = null;

    /**
     * A main-thread handler used only to post the not-in-room answer, so it arrives later, like an
     * engine answer would.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final boolean mSoftEchoCanceller;
    private final boolean mCpuOveruse;
    private final AppRTCAudioManager mAudioManager;
    private Room.RoomDelegate mListener = null;
    private IOnCameraListener mCameraListener = null;
    /**
     * Kept after leaveRoom so that enterRoom(attribute) can rejoin with the same token; it stays
     * null until the first enterRoom with a token.
     */
    private String mToken = null;
    /**
     * Kept so that every Room created later is given the same report data.
     */
    private JSONObject mReportData = null;

    public interface IOnCameraListener {
        void onCameraError(String errMsg);

        void onFirstFrame();
    }

    public PelvadorRTC(Context context, boolean softEchoCanceller) {
        this(context, softEchoCanceller, true);
    }

    /**
     * @param softEchoCanceller 软件回声消除
     * @param cpuOveruse        CPU过载检测
     */
    public PelvadorRTC(Context context, boolean softEchoCanceller, boolean cpuOveruse) {
        mSoftEchoCanceller = softEchoCanceller;
        mCpuOveruse = cpuOveruse;
        // The audio manager is created once per session and outlives rooms; in this class only
        // setDefaultAudioDevice uses it.
        mAudioManager = new AppRTCAudioManager(context);
    }

    public void setListener(Room.RoomDelegate listener) {
        mListener = listener;
    }

    public void setCameraListener(IOnCameraListener listener) {
        mCameraListener = listener;
    }

    /**
     * 进入房间：以房间服务签发的token连接房间，已在房间中时先离开。
     */
    public void enterRoom(String token, String attribute) {
        // An empty token returns before the current room is touched, so a rejected call leaves an
        // existing room connected.
        if (TextUtils.isEmpty(token)) {
            VLog.e(TAG, "enterRoom: token is empty");
            return;
        }
        if (null != mRoom) {
            // Leaves the old room first, so this session never loses its reference to a room it
            // has not left.
            mRoom.leave();
        }
        mToken = token;
        mRoom = new Room(token, mRoomEvents);
        // Report data set before this call is applied before connect, so it is in place from the
        // start.
        if (null != mReportData) {
            mRoom.setReportLogData(mReportData);
        }
        mRoom.connect(attribute);
    }

    /**
     * 以上次进房的token再次进入房间
     */
    public void enterRoom(String attribute) {
        // Before any enterRoom with a token, mToken is null, so this logs the empty-token error
        // and returns.
        enterRoom(mToken, attribute);
    }

    public void publish() {
        // Nothing is published until both enterRoom and createLocalStream have been called; the
        // order of those two does not matter here.
        if (null == mRoom || null == mLocalStream) {
            VLog.e(TAG, "publish: no room or no local stream");
            return;
        }
        mRoom.publish(mLocalStream);
    }

    public void unpublish() {
        if (null == mRoom || null == mLocalStream) {
            VLog.e(TAG, "unpublish: no room or no local stream");
            return;
        }
        mRoom.unpublish(mLocalStream);
    }

    public void subscribeStream(Stream stream) {
        if (null == mRoom) {
            VLog.e(TAG, "subscribeStream: no room");
            return;
        }
        mRoom.subscribe(stream);
    }

    public void leaveRoom() {
        if (null != mRoom) {
            mRoom.leave();
            // mRoom is cleared, so later mix calls get 403, while enterRoom(attribute) still works
            // from mToken.
            mRoom = null;
        }
    }

    /**
     * 离开房间并关闭本地流
     */
    public void release() {
        // Leaves the engine room itself: a subclass's leaveRoom does more than release should.
        if (null != mRoom) {
            mRoom.leave();
            mRoom = null;
        }
        // The local stream is closed only here and not in leaveRoom, so it can be published again
        // after rejoining.
        if (null != mLocalStream) {
            mLocalStream.close();
            mLocalStream = null;
        }
    }

    /**
     * 创建本地流，摄像头随之打开；其首帧或错误报给IOnCameraListener。
     *
     * @param option     videoWidth, videoHeight, videoFps, 码率, streamType 等
     * @param attributes 流属性
     */
    public Stream createLocalStream(JSONObject option, String attributes) {
        // A caller's option object is written to in place, so it gains the two session keys.
        JSONObject streamOption = null == option ? new JSONObject() : option;
        try {
            // The engine's audio processing and encoder read these two session settings from the
            // stream option.
            if (!streamOption.has("softEchoCanceller")) {
                // A value the caller already set wins. For example, an option with
                // softEchoCanceller false keeps false even when the session was built with true.
                streamOption.put("softEchoCanceller", mSoftEchoCanceller);
            }
            if (!streamOption.has("cpuOveruseDetection")) {
                streamOption.put("cpuOveruseDetection", mCpuOveruse);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Code 200 means the first frame has arrived; any other code passes its message on as a
        // camera error. With no camera listener set, the result is dropped.
        mLocalStream = new Stream(streamOption, attributes, new FinishCallback() {
            @Override
            public void onFinish(int code, String message) {
                if (null != mCameraListener) {
                    if (200 == code) {
                        mCameraListener.onFirstFrame();
                    } else {
                        mCameraListener.onCameraError(message);
                    }
                }
            }
        });
        return mLocalStream;
    }

    /**
     * 以默认参数（640x480，15帧，音视频）创建本地流
     */
    public Stream createLocalStream(String attributes) {
        // The overload this calls adds the two session keys on top of these defaults.
        JSONObject option = new JSONObject();
        try {
            option.put("videoWidth", 640);
            option.put("videoHeight", 480);
            option.put("videoFps", 15);
            option.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return createLocalStream(option, attributes);
    }

    /**
     * 创建屏幕共享流
     */
    public Stream createScreenLocalStream(MediaProjection mediaProjection, JSONObject option, String attributes) {
        // Screen streams get neither session key, and they report no first frame or camera error
        // to IOnCameraListener.
        mLocalStream = new Stream(mediaProjection, option, attributes);
        return mLocalStream;
    }

    /**
     * 开启或更新旁路合流
     *
     * @param extra 预留，所有调用方传 null
     */
    public void configRoomBroadCast(JSONObject config, JSONObject extra, FinishCallback finish) {
        // When there is no Room, inRoom answers the callback itself, so the engine call runs only
        // inside a room.
        if (inRoom(finish)) {
            mRoom.configRoomBroadCast(config, extra, finish);
        }
    }

    /**
     * 停止旁路合流
     *
     * @param extra 预留，所有调用方传 null
     */
    public void stopRoomBroadCast(JSONObject extra, FinishCallback finish) {
        if (inRoom(finish)) {
            mRoom.stopRoomBroadCast(extra, finish);
        }
    }

    public void setMixLayoutMode(int layoutMode, String layoutStreamId, FinishCallback finish) {
        if (inRoom(finish)) {
            mRoom.setMixLayoutMode(layoutMode, layoutStreamId, finish);
        }
    }

    public void setRoomBroadCastBackgroundImage(String imageUrl, int cropType, FinishCallback finish) {
        if (inRoom(finish)) {
            mRoom.setMixBackgroundImage(imageUrl, cropType, finish);
        }
    }

    public void resetRoomBroadCastBackgroundImage(FinishCallback finish) {
        if (inRoom(finish)) {
            // A null image with crop type 0 resets the background through the same engine call
            // that sets it.
            mRoom.setMixBackgroundImage(null, 0, finish);
        }
    }

    public void setRoomBroadCastPlaceholderImage(String imageUrl, FinishCallback finish) {
        if (inRoom(finish)) {
            mRoom.setMixPlaceholderImage(imageUrl, finish);
        }
    }

    public void resetRoomBroadCastPlaceholderImage(FinishCallback finish) {
        if (inRoom(finish)) {
            // A null URL resets the placeholder through the same engine call that sets it.
            mRoom.setMixPlaceholderImage(null, finish);
        }
    }

    public void setDefaultAudioDevice(AppRTCAudioManager.AudioDevice audioDevice) {
        mAudioManager.setDefaultAudioDevice(audioDevice);
    }

    /**
     * 日志上报数据，进房时交给引擎
     */
    public void setDataReport(JSONObject data) {
        // Stored even outside a room, so the next enterRoom passes it on.
        mReportData = data;
        if (null != mRoom) {
            mRoom.setReportLogData(data);
        }
    }

    /**
     * Returns false after posting the failure, so callers just skip the engine call; a null finish
     * is told nothing.
     */
    private boolean inRoom(final FinishCallback finish) {
        if (null != mRoom) {
            return true;
        }
        if (null != finish) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Posted rather than called directly, so the callback runs on the main thread
                    // after the current call has returned, never inside it.
                    finish.onFinish(ERR_NOT_IN_ROOM, "not in a room, please enterRoom first");
                }
            });
        }
        return false;
    }

    /**
     * Passes every room event to the listener set now, so setListener(null) stops them.
     */
    private final Room.RoomDelegate mRoomEvents = new Room.RoomDelegate() {
        @Override
        public void onDidConnect(Room room, JSONObject roomInfo) {
            // mListener is read again on each event, so a listener set after enterRoom still
            // receives the later events.
            if (null != mListener) mListener.onDidConnect(room, roomInfo);
        }

        @Override
        public void onDidError(Room room, Room.VHRoomErrorStatus status, String description) {
            if (null != mListener) mListener.onDidError(room, status, description);
        }

        @Override
        public void onDidPublishStream(Room room, Stream stream) {
            if (null != mListener) mListener.onDidPublishStream(room, stream);
        }

        @Override
        public void onDidInternalStreamAdded(Room room, Stream stream) {
            if (null != mListener) mListener.onDidInternalStreamAdded(room, stream);
        }

        @Override
        public void onDidInternalStreamRemoved(Room room, Stream stream) {
            if (null != mListener) mListener.onDidInternalStreamRemoved(room, stream);
        }

        @Override
        public void onDidInternalStreamFailed(Room room, Stream stream, JSONObject info) {
            if (null != mListener) mListener.onDidInternalStreamFailed(room, stream, info);
        }

        @Override
        public void onDidUnPublishStream(Room room, Stream stream) {
            if (null != mListener) mListener.onDidUnPublishStream(room, stream);
        }

        @Override
        public void onDidSubscribeStream(Room room, Stream stream) {
            if (null != mListener) mListener.onDidSubscribeStream(room, stream);
        }

        @Override
        public void onDidUnSubscribeStream(Room room, Stream stream) {
            if (null != mListener) mListener.onDidUnSubscribeStream(room, stream);
        }

        @Override
        public void onDidChangeStatus(Room room, Room.VHRoomStatus status) {
            if (null != mListener) mListener.onDidChangeStatus(room, status);
        }

        @Override
        public void onDidAddStream(Room room, Stream stream) {
            if (null != mListener) mListener.onDidAddStream(room, stream);
        }

        @Override
        public void onDidRemoveStream(Room room, Stream stream) {
            if (null != mListener) mListener.onDidRemoveStream(room, stream);
        }

        @Override
        public void onDidUpdateOfStream(Stream stream, JSONObject msg) {
            if (null != mListener) mListener.onDidUpdateOfStream(stream, msg);
        }

        @Override
        public void onReconnect(int total, int current) {
            if (null != mListener) mListener.onReconnect(total, current);
        }

        @Override
        public void onStreamMixed(JSONObject mixInfo) {
            if (null != mListener) mListener.onStreamMixed(mixInfo);
        }
    };
}
