/*
 * Runs a one-to-one audio and video call on top of PelvadorRTC, using server signalling to invite
 * a peer and answer invites. init fetches the room info, then stores the room id, access token,
 * room token and permission set that every later call reads, so it must succeed before enterRoom,
 * OTOCall or publish can do their work. Incoming signalling JSON reaches onMessage and is turned
 * into listener callbacks. targetId records the current peer: media events in roomDelegate act on
 * that peer's streams, subscribing and publishing when the peer's stream appears and unpublishing
 * when it goes. OTOCall and the answer methods block the calling thread until their HTTP request
 * finishes.
 */
package com.pelvador.ilss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.message.ConnectServer;
import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One-to-one call session on top of PelvadorRTC: signalling arrives through onMessage, media events
 * through roomDelegate, and results reach the app through OTOInteractiveListener.
 */
public class VHOTOInteractive extends PelvadorRTC implements IVHService {
    private static final String TAG = "VHOTOInteractive";
    /**
     * Main-looper handler; init hands its results to the callback through it, so the callback runs
     * on the main thread.
     */
    private Handler mHandler;
    /**
     * Peer of the current call, set by OTOCall or by an incoming invite. It filters
     * user_publish_callback messages and the streams that roomDelegate subscribes to or stops on,
     * and starts empty.
     */
    private String targetId = "";
    /**
     * mRoomId and mAccessToken are assigned only when init gets code 200, so a failed init leaves
     * the previous values in place.
     */
    private String mRoomId = "";
    private String mAccessToken = "";
    /**
     * Room token from the init response's inav_token; enterRoom skips the room connection while it
     * is empty.
     */
    private String mToken = "";
    /**
     * Filled on the main thread by init and read by isPushAvailable and isInviteAvailable, which
     * may run on other threads; the copy-on-write set lets reads proceed while it is cleared and
     * refilled.
     */
    private CopyOnWriteArraySet<String> mPermissions = new CopyOnWriteArraySet<>();
    private OTOInteractiveListener listener;
    /**
     * publish_inav_stream and askfor_inav_publish double as permission names checked against
     * mPermissions; askfor_inav_publish and user_publish_callback are also inav_event values
     * matched in onMessage.
     */
    public static final String publish_inav_stream = "publish_inav_stream";//发布流
    public static final String askfor_inav_publish = "askfor_inav_publish";//邀请上麦
    public static final String user_publish_callback = "user_publish_callback";//回推用户上下麦状态
    public static final String inav_close = "inav_close";//关闭房间
    /**
     * These status codes are both sent to the server by OTOAnswer and unpublish and read back from
     * the status field of user_publish_callback messages.
     */
    public static final int STATUS_AGREE = 1;//同意上麦
    public static final int STATUS_LEAVE = 2;//上麦中结束聊天
    public static final int STATUS_REJECT = 3;//拒绝上麦

    public interface OTOInteractiveListener {
        void onRoomDidConnect();

        void onRoomConnectError();

        void onRoomReconnect();

        void onServerConnecting();// 连接中

        void onServerConnected();//链接成功

        void onServerDisConnected();//断开链接

        void onOTOCall(String callerId);  //收到一对一呼叫

        void onOTOPositiveAnswer(); // 邀请回应：Accept

        void onOTONegativeAnswer(); // 邀请回应：Deny

        void onOTOCallEnd(); //结束通话

        void onDidAddStream(Stream stream); //接收对方流
    }

    /**
     * A null listener mutes onMessage, onConnectStateChanged and the room callbacks, which all
     * check for it first.
     */
    public void setOTOListener(OTOInteractiveListener listener) {
        this.listener = listener;
    }

    public VHOTOInteractive(Context context) {
        super(context, true);
        // roomDelegate is a field initializer, which Java runs before the constructor body after
        // super returns, so it is already assigned when it is passed here.
        setListener(roomDelegate);
        mHandler = new Handler(Looper.getMainLooper());
    }

    public String getChannelId() {
        return mRoomId;
    }

    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        if (listener != null) {
            // Only server type 1 is reported; other types, and states outside the three cases, are
            // dropped without a callback.
            if (serverType == 1) {
                switch (state) {
                    case STATE_CONNECTED:
                        listener.onServerConnected();
                        break;
                    case STATE_DISCONNECT:
                        listener.onServerDisConnected();
                        break;
                    case STATE_CONNECTIONG:
                        listener.onServerConnecting();
                        break;
                }
            }
        }
    }

    @Override
    public void onMessage(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        if (listener != null) {
            try {
                JSONObject result = new JSONObject(msg);
                String event = result.optString("event");
                // Example:
                // {"event":"Inav","third_party_user_id":"A","data":{"inav_event":"askfor_inav_publish","third_party_user_id":"B"}}
                // received by user B calls onOTOCall("A") and sets targetId to "A"; the same
                // message received by user A is dropped by the sender check below.
                if (event.equals("Inav")) {
                    JSONObject data = result.optJSONObject("data");
                    String senderId = result.optString("third_party_user_id");
                    // getString throws JSONException when inav_event is absent, and the catch
                    // below only prints it, so such messages are ignored.
                    String dataEvent = data.getString("inav_event");
                    String userId = data.optString("third_party_user_id");
                    if (PelvadorSDK.getInstance().getmUserId().equals(senderId)) return;
                    switch (dataEvent) {
                        case askfor_inav_publish:
                            if (PelvadorSDK.getInstance().getmUserId().equals(userId)) {
                                listener.onOTOCall(senderId);
                                // The listener runs before targetId changes, so during onOTOCall
                                // targetId still holds the previous peer.
                                targetId = senderId;
                            }
                            break;
                        case user_publish_callback:
                            // Answers count only from the peer of the current call. Example:
                            // status 3 from targetId calls onOTONegativeAnswer, while a missing
                            // status reads as 0 and calls nothing.
                            if (senderId.equals(targetId)) {
                                int status = data.optInt("status");
                                if (status == STATUS_AGREE) {
                                    listener.onOTOPositiveAnswer();
                                }
                                else if (status == STATUS_LEAVE) {
                                    listener.onOTOCallEnd();
                                }
                                else if (status == STATUS_REJECT) {
                                    listener.onOTONegativeAnswer();
                                }
                            }
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    // 2 初始化
    public void init(final String roomid, final String accessToken, final VHInteractive.InitCallback callback) {
        // On a network failure the callback gets -1 on the main thread and the init event is
        // logged with error "-1".
        VHInteractiveApi.getRoomInfo(roomid, accessToken, null, "rtc", "administrator", new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                L.e(TAG, e.getMessage());
                trackInitEvent("-1");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) {
                            callback.onFailure(-1, "error network,please try later！");
                        }
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read on the HTTP callback thread; only the parsed handling is moved
                // to the main thread.
                final String content = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject(content);
                            String msg = result.optString("msg");
                            int code = result.optInt("code");
                            // Only a body code of 200 counts as success; any other code goes to
                            // callback.onFailure and is logged as code and message, for example
                            // "403:no auth".
                            if (code == 200) {
                                mRoomId = roomid;
                                mAccessToken = accessToken;
                                JSONObject data = result.optJSONObject("data");
                                // getString throws when inav_token is missing; the catch then
                                // reports -1 and logs "-2", although mRoomId and mAccessToken were
                                // already updated above.
                                mToken = data.getString("inav_token");
                                JSONArray permissions = data.optJSONArray("permission");
                                // The set holds this room's permissions only.
                                mPermissions.clear();
                                if (permissions != null && permissions.length() > 0) {
                                    for (int i = 0; i < permissions.length(); i++) {
                                        mPermissions.add((String) permissions.get(i));
                                    }
                                }
                                // The room id is set on LogInfo before it is serialised, so the
                                // data report carries this room.
                                LogInfo.getInstance().roomId = mRoomId;
                                setDataReport(new JSONObject(LogInfo.getInstance().toString()));
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                // Logged after the callback, with mRoomId as the inavId parameter.
                                trackInitEvent();
                            } else {
                                if (callback != null) {
                                    callback.onFailure(code, msg);
                                }
                                trackInitEvent(code + ":" + msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) {
                                callback.onFailure(-1, "Request data exception");
                            }
                            trackInitEvent("-2");
                        }
                    }
                });
            }
        });
    }



    // 3 进入直播间聊天
    @Override
    public void enterRoom(String attribute) {
        // Without a room token the room connection is skipped, yet the instance still joins
        // PelvadorSDK.
        if (!TextUtils.isEmpty(mToken)) {
            super.enterRoom(mToken, attribute);
        }
        PelvadorSDK.getInstance().join(this);
    }


    // 4 邀请上麦
    public int OTOCall(String userId) {
        // The calling thread waits for the server's answer: 1 when it accepts the invite, else -1.
        final int[] result = {-1};
        final CountDownLatch answered = new CountDownLatch(1);
        // The target is set before the permission check, so the peer's streams are handled even
        // when no invite is sent.
        targetId = userId;
        // Without the invite permission no request is made and -1 is returned at once.
        if (isInviteAvailable()) {
            VHInteractiveApi.invitePush(mRoomId, mAccessToken, userId, new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    answered.countDown();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A result of 1 needs both HTTP status 200 and a body code of 200;
                        // anything else leaves -1.
                        if (response.code() == 200) {
                            String res = response.body().string();
                            try {
                                JSONObject obj = new JSONObject(res);
                                int code = obj.optInt("code");
                                if (code == 200) {
                                    result[0] = 1;
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    } finally {
                        // Runs even when reading or parsing the body throws, so the response is
                        // closed and the waiting caller is always released.
                        response.close();
                        answered.countDown();
                    }
                }
            });
            // Blocks until onFailure or onResponse counts the latch down.
            awaitAnswer(answered);
        }

        return result[0];
    }

    // 5 同意上麦
    public int OTOPositiveAnswer() {
        return OTOAnswer(STATUS_AGREE);
    }

    // 5 拒接上麦 or 取消上麦
    public int OTONegativeAnswer() {
        // While the local stream is being published the negative answer means leaving the call
        // (2); before that it is a rejection (3).
        if (mLocalStream != null && mLocalStream.isPublish) return OTOAnswer(STATUS_LEAVE);
        return OTOAnswer(STATUS_REJECT);
    }

    // 5.1 响应一对一邀请
    private int OTOAnswer(final int type) {
        // As in OTOCall, the calling thread waits for the server's answer.
        final int[] result = {-1};
        final CountDownLatch answered = new CountDownLatch(1);
        // The super versions skip this class's permission check and its own state report; the
        // state is reported once, below, with the answer type.
        if (type == STATUS_AGREE) {
            super.publish();
        } else {
            super.unpublish();
        }
        // Before any local stream exists (an invite rejected at once) the stream id is empty.
        VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, null == mLocalStream ? "" : String.valueOf(mLocalStream.streamId), type, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                answered.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    if (response.code() == 200) {
                        try {
                            JSONObject obj = new JSONObject(response.body().string());
                            int code = obj.optInt("code");
                            if (code == 200) {
                                result[0] = 1;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                } finally {
                    response.close();
                    answered.countDown();
                }
            }
        });
        awaitAnswer(answered);
        return result[0];
    }

    /**
     * When interrupted, the interrupt flag is set again and the method returns early, so the
     * caller gets whatever result was set so far, normally -1.
     */
    private static void awaitAnswer(CountDownLatch answered) {
        try {
            answered.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // 创建本地流
    @Override
    public Stream createLocalStream(String extraInfo) {

        // Local stream options: fixed resolution type, bitrate between 1200 and 1900 kbps starting
        // at 1500, audio plus video, and two spatial layers.
        JSONObject option = new JSONObject();
        try {
            option.put("frameResolutionType", 3);
            option.put("minBitrateKbps", 1200);
            option.put("currentBitrateKbps", 1500);
            option.put("maxBitrateKbps", 1900);
            option.put("streamType", Stream.PelvadorStreamType.PelvadorStreamTypeAudioAndVideo.getValue());
            option.put("numSpatialLayers", 2);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return super.createLocalStream(option, extraInfo);
    }

    @Override
    public void publish() {
        // Publishing needs the publish_inav_stream permission from init; on success the server is
        // told status 1, the same value as STATUS_AGREE.
        if (isPushAvailable()) {
            super.publish();
            VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), 1, null);
        } else {
            Log.e(TAG, "Do not have publish permission.");
        }
    }

    @Override
    public void unpublish() {
        super.unpublish();
        // Reports STATUS_LEAVE to the server after the local stream is unpublished.
        VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), STATUS_LEAVE, null);
    }

    @Override
    public void leaveRoom() {
        // Leaves the media room first, then detaches from PelvadorSDK, then tells the server.
        super.leaveRoom();
        PelvadorSDK.getInstance().leave(this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
    }

    /***
     * 获取在线用户列表
     *
     * @param callback
     */
    public void getMembers(Callback callback) {
        // Before a successful init the room id is empty and the callback is never called.
        if (TextUtils.isEmpty(mRoomId)) return;
        VHInteractiveApi.getRoomMember(mRoomId, mAccessToken, callback);
    }

    /**
     * 是否具有上麦权限
     *
     * @return true 表示具有上麦权限
     */
    public boolean isPushAvailable() {
        // True only when the last successful init listed publish_inav_stream.
        return mPermissions != null && mPermissions.contains(publish_inav_stream);
    }

    /**
     * 是否具有邀请上麦权限
     *
     * @return true 表示具有邀请上麦权限
     */
    public boolean isInviteAvailable() {
        return mPermissions != null && mPermissions.contains(askfor_inav_publish);
    }


    /**************************************************房间事件回调****************************************/
    private Room.RoomDelegate roomDelegate = new Room.RoomDelegate() {
        @Override
        public void onDidConnect(Room room, JSONObject roomInfo) {
            Log.i(TAG, "onDidConnect");
            if (listener != null) {
                listener.onRoomDidConnect();
            }

        }

        @Override
        public void onDidError(Room room, Room.VHRoomErrorStatus status, String msg) {
            Log.i(TAG, "onDidError");
            if (listener != null) {
                listener.onRoomConnectError();
            }

        }

        @Override
        public void onDidPublishStream(Room room, Stream stream) {

        }

        @Override
        public void onDidInternalStreamAdded(Room room, Stream stream) {

        }

        @Override
        public void onDidInternalStreamRemoved(Room room, Stream stream) {

        }

        @Override
        public void onDidInternalStreamFailed(Room room, Stream stream, JSONObject errJson) {

        }

        @Override
        public void onDidUnPublishStream(Room room, Stream stream) {

        }

        @Override
        public void onDidSubscribeStream(Room room, final Stream stream) {
            // Posts to the main thread so the app handles the remote stream there; a new Handler
            // is made for each call.
            if (listener != null) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDidAddStream(stream);
                    }
                });
            }
        }

        @Override
        public void onDidUnSubscribeStream(Room room, Stream stream) {
            Log.e(TAG, "onDidUnSubscribeStream: ");
            // Losing a subscription also stops publishing the local stream and reports
            // STATUS_LEAVE.
            unpublish();
        }

        @Override
        public void onDidChangeStatus(Room room, Room.VHRoomStatus status) {

        }

        @Override
        public void onDidAddStream(Room room, Stream stream) {
            // Streams from anyone other than the current peer are ignored. For the peer's stream,
            // dual is set to 1 in its options before subscribing, then the local stream is
            // published if one exists and is not yet published, through the permission check in
            // publish.
            if (!targetId.equals(stream.userId)) return;
            try {
                stream.streamOption.put("dual", 1);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            room.subscribe(stream);
            if (mLocalStream != null && !mLocalStream.isPublish) {
                publish();
            }
        }

        @Override
        public void onDidRemoveStream(Room room, Stream stream) {
            Log.e(TAG, "onDidRemoveStream: ");
            // When the peer's stream leaves the room, the local stream is unpublished and
            // STATUS_LEAVE is reported.
            if (targetId.equals(stream.userId)) {
                unpublish();
            }
        }

        @Override
        public void onDidUpdateOfStream(Stream stream, JSONObject obj) {

        }

        @Override
        public void onReconnect(int reconnectCount, int code) {
            if (listener != null) {
                // The reconnect count and code are not passed on; the listener only learns that a
                // reconnect happened.
                listener.onRoomReconnect();
            }

        }

        @Override
        public void onStreamMixed(JSONObject obj) {

        }
    };


    /************************************************日志上报*******************************************/
    /**
     * api统计事件
     */
    private void trackInitEvent(String error) {
        // Logs event 2007 with the room id and an error string, passing false to onCollection; the
        // error is "-1" for network, "-2" for a bad body, or "code:msg" from the server.
        JSONObject params = new JSONObject();
        try {
            params.put("inavId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().setErr(error);
        LogReporter.getInstance().onCollection("2007", false, params);
    }

    /**
     * api统计事件
     */
    private void trackInitEvent() {
        // Logs event 2007 with the room id after a successful init, without an error string.
        JSONObject params = new JSONObject();
        try {
            params.put("inavId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2007", params);
    }

}
