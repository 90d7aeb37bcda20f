/*
 * Wraps the RTC room as an interactive-live session: init fetches room info through
 * VHInteractiveApi and keeps the room token, push URL and permission set. enterRoom then joins
 * with that token, so a successful init must come first. The permission set gates publishing, the
 * server requests and the bypass broadcast, and onMessage changes it as socket events arrive,
 * unpublishing or leaving when this user is kicked. A running bypass broadcast keeps its config in
 * mMixConfig, which the layout, colour and border setters edit and resend. Colours and borders set
 * before any broadcast wait in pending objects until the next start. Every init callback is posted
 * to the main thread.
 */
package com.pelvador.ilss;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.pelvador.framework.PelvadorSDK;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.logmanager.L;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.message.ConnectServer;
import com.pelvador.rtc.Utils;
import com.pelvador.rtc.PelvadorRTC;
import com.pelvador.vhallrtc.client.FinishCallback;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Room events from the base class go first to the private delegate, which adds server state calls
 * and log reports and then forwards them to the caller's Room.RoomDelegate.
 */
public class VHInteractive extends PelvadorRTC implements IVHService {

    private static final String TAG = "VHInteractive";

    /**
     * Room id given to init; an empty value makes getMembers return without calling its callback.
     */
    private String mRoomId="";
    /**
     * Access token given to init, sent with every VHInteractiveApi call made here.
     */
    private String mAccessToken="";
    /**
     * Room token read from "inav_token" on a successful init; enterRoom refuses to run while it is
     * still empty.
     */
    private String mToken="";

    /**
     * Assigned only when init gets a 200 reply, so it stays null after the overloads that pass no
     * broadcast id, and broadcastRoom then refuses.
     */
    private String mBroadcastId="";//控制广播的微吼直播ID，即webinar_id
    /**
     * Read from "pushUrl" on init; broadcastRoom sends it as "publishUrl" and refuses while it is
     * empty.
     */
    private String mPushUrl="";

    /**
     * init sets this: an empty mode becomes MODE_RTC.
     */
    private String mMode="rtc";
    /**
     * init keeps the given role only in MODE_LIVE and sets ROLE_HOST for any other mode;
     * isPushAvailable reads it.
     */
    private String mRole="administrator";

    // 房间消息的监听者
    private OnMessageListener mMessageListener;
    /**
     * Called by onConnectStateChanged; while null, connection state changes are dropped.
     */
    private PelvadorConnectService.OnConnectStateChangedListener mOnConnectChangedListener;


    /**
     * Returns the field itself, so later grants or revocations made by onMessage show through to
     * the caller.
     */
    public Set<String> getPermissions() {
        return mPermissions;
    }

    /**
     * Copy-on-write so that message handling can add or remove entries while other threads run the
     * permission checks. Each successful init replaces the set with that room's permissions.
     */
    private CopyOnWriteArraySet<String> mPermissions = new CopyOnWriteArraySet<>();

    // 暴露消息监听
    public void setOnMessageListener(OnMessageListener listener) {
        // The listener gets room messages from onMessage; while it is null, permission changes and
        // leaves still happen but nobody is notified.
        mMessageListener = listener;
    }

    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener listener){
        mOnConnectChangedListener=listener;
    }

    /**
     * 设置主画面流
     * @param streamId
     * @param finish
     */
    public void setMixLayoutMainScreen(String streamId, FinishCallback finish){
        // With no room, nothing is sent and finish is never called. When there is a room, the
        // 113306 report goes out right after the request, whatever the result.
        if(null != mRoom) {
            mRoom.setMixLayoutMainScreen(streamId,finish);
            JSONObject dataObject=new JSONObject();
            try {
                // A failed put is only printed, and the report still goes out without stream_id.
                dataObject.put("stream_id",streamId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            makeBroadcastReport("113306",dataObject);
        }
    }

    /**
     * 判断内流是不是文档旁路模式
     * @return true 文档旁路
     */
    public boolean isInternalStreamDocCloudRender(JSONObject stream) {
        // Null, a stream with no "type" key and any other type value all give false.
        return null != stream && stream.has("type") && stream.optString("type").equals(MIX_INTERNALSTREAM_TYPE_DOC_CLOUD_RENDER);
    }

    /**
     * 内流列表中的类型为文档旁路
     */
    public static final String MIX_INTERNALSTREAM_TYPE_DOC_CLOUD_RENDER="doc-cloud-render";


    //房间消息相关
    /**
     * 踢出推流者
     */
    public static final String kick_inav = "kick_inav";

    /**
     * 发起者解散直播
     */
    public static final String force_leave_inav = "force_leave_inav";

    /**
     * 踢出该直播的推流用户
     */
    public static final String kick_inav_stream = "kick_inav_stream";

    /**
     * 发起旁路直播白名单
     */
    public static final String publish_inav_another = "publish_inav_another";

    /**
     * 申请成为路人推流人
     */
    public static final String apply_inav_publish = "apply_inav_publish";

    /**
     * 申请成为推流用户
     */
    public static final String publish_inav_stream = "publish_inav_stream";
    /**
     * 邀请推流用户
     */
    public static final String askfor_inav_publish = "askfor_inav_publish";

    /**
     * 审核推流人
     */
    public static final String audit_inav_publish = "audit_inav_publish";
    /**
     * nginx 推流回调消息
     */
    public static final String user_publish_callback = "user_publish_callback";

    /**
     * 关闭互动直播间
     */
    public static final String inav_close = "inav_close";

    /**
     * rtc模式
     */
    public static final String MODE_RTC="rtc";
    /**
     * 直播模式
     */
    public static final String MODE_LIVE="live";
    /**
     * 主页模式
     */
    public static final String ROLE_HOST="administrator";
    /**
     * 观众模式
     */
    public static final String ROLE_AUDIENCE="viewer";
    /**
     * 标准流畅
     */
    public static final int BROADCAST_VIDEO_PROFILE_480P_0=0;
    /**
     * 标准流畅-新
     */
    public static final int BROADCAST_VIDEO_PROFILE_480P_1=1;
    /**
     * 标清-兼容
     */
    public static final int BROADCAST_VIDEO_PROFILE_540P_0=2;
    /**
     * 标清-新
     */
    public static final int BROADCAST_VIDEO_PROFILE_540P_1=3;
    /**
     * 超清-兼容
     */
    public static final int BROADCAST_VIDEO_PROFILE_720P_0=4;
    /**
     * 超清-新
     */
    public static final int BROADCAST_VIDEO_PROFILE_720P_1=5;
    /**
     * 超清-兼容
     */
    public static final int BROADCAST_VIDEO_PROFILE_960P_0=6;
    /**
     * 超清-新
     */
    public static final int BROADCAST_VIDEO_PROFILE_960P_1=7;
    /**
     * 高清-兼容
     */
    public static final int BROADCAST_VIDEO_PROFILE_1080P_0=8;
    /**
     * 高清-新
     */
    public static final int BROADCAST_VIDEO_PROFILE_1080P_1=9;
    /**
     *标准流畅竖屏模式
     */
    public static final int BROADCAST_VIDEO_PROFILE_480P_1_VERTICAL=10;
    /**
     *标清竖屏模式
     */
    public static final int BROADCAST_VIDEO_PROFILE_540P_1_VERTICAL=11;
    /**
     *超清竖屏读屏
     */
    public static final int BROADCAST_VIDEO_PROFILE_720P_1_VERTICAL=12;
    /**
     *高清竖屏模式
     */
    public static final int BROADCAST_VIDEO_PROFILE_1080P_1_VERTICAL=13;

    /**
     * 九宫格 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_1 = 0;
    /**
     * 左一右五 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_2_H = 1;
    /**
     *  等分 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_3_E = 2;
    /**
     * 上一下五 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_3_D = 3;
    /**
     * 无边框九宫格 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_4_M = 4;
    /**
     * 上二下五 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_5_D = 5;
    /**
     * 上三下五 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_6_E = 6;
    /**
     * 上四下五 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_GRID_9_E = 7;
    /**
     * 右下角画中画模式 辅流
     */
    public static final int CANVAS_LAYOUT_PATTERN_FLOAT_2_1DR = 8;
    /**
     * 左下角画中画模式 辅流
     */
    public static final int CANVAS_LAYOUT_PATTERN_FLOAT_2_1DL = 9;
    /**
     * 3人左下角画中画模式 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_FLOAT_3_2DL = 10;
    /**
     * 画中画 5 人画廊 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_FLOAT_6_5D = 11;
    /**
     * 画中画 5 人竖排 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_FLOAT_6_5T = 12;
    /**
     * 平铺 顶部 4 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1T4D = 13;
    /**
     * 平铺 底部 4 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1D4T = 14;
    /**
     * 平铺 左侧 4 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1L4R = 15;
    /**
     * 平铺 右侧 4 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_5_1R4L = 16;
    /**
     * 平铺 顶部 5 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_6_1T5D = 17;
    /**
     * 平铺 底部 5 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_6_1D5T = 18;
    /**
     * 平铺 左侧 8 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_9_1L8R = 19;
    /**
     * 平铺 右侧 8 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_9_1R8L = 20;
    /**
     * 平铺 左侧 12 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_13_1L12R = 21;
    /**
     * 平铺 (左上角) 16 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_17_1TL16GRID = 22;
    /**
     * 平铺 下方 8 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_9_1D8T = 23;
    /**
     * 平铺(左上角)12人布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_13_1TL12GRID = 24;
    /**
     * 平铺 (上方等分) 16 人 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_TILED_17_1TL16GRID_E = 25;
    /**
     * 自定义 布局类型
     */
    public static final int CANVAS_LAYOUT_PATTERN_CUSTOM = 27;
    /**
     * 12人等分布局
     */
    public static final int CANVAS_LAYOUT_EX_PATTERN_GRID_12_E = 28;
    /**
     * 16人等分布局
     */
    public static final int CANVAS_LAYOUT_EX_PATTERN_GRID_16_E = 29;
    /**
     * 画中画：1小（右上角）
     */
    public static final int CANVAS_LAYOUT_EX_PATTERN_FLOAT_2_1TR = 30;
    /**
     * 画中画：1小（左上角）
     */
    public static final int CANVAS_LAYOUT_EX_PATTERN_FLOAT_2_1TL = 31;
    /**
     * 演讲者模式：主讲人占主画面
     * 注：必须是经过演讲者设置的流ID并且是展示流，才生效
     */
    public static final int CANVAS_ADAPTIVE_LAYOUT_UNDEFINED = 1000;

    /**
     * 九宫格模式
     */
    public static final int CANVAS_ADAPTIVE_LAYOUT_GRID_MODE = 1001;
    /**
     * 平铺模式
     */
    public static final int CANVAS_ADAPTIVE_LAYOUT_TILED_MODE = 1002;
    /**
     * 画中画模式（有共享屏流，无共享屏流时退化为平铺模式）
     */
    public static final int CANVAS_ADAPTIVE_LAYOUT_FLOAT_MODE = 1003;
    /**
     * 平铺TOP模式（有共享屏流，无共享屏流时退化为平铺模式）
     */
    public static final int CANVAS_ADAPTIVE_LAYOUT_TILED_TOP_MAX16 = 1004;
    /**
     * 参数边界
     */
    public static final int CANVAS_ADAPTIVE_LAYOUT_MAX = 1005;


    /**
     * Bound to the main looper; getRoomInfo posts every init result through it.
     */
    private Handler mHandler;

    public VHInteractive(Context context, Room.RoomDelegate listener) {
        this(context,listener,true,true);
    }

    public VHInteractive(Context context, Room.RoomDelegate listener,boolean softEchoCanceller) {
        this(context,listener,softEchoCanceller,true);
    }

    /**
     * Field initialisers run after super() and before this body, so delegate is already built when
     * it is handed to setListener. roomDelegate has no initialiser, so the assignment here is not
     * overwritten.
     */
    public VHInteractive(Context context, Room.RoomDelegate listener,boolean softEchoCanceller,boolean cpuOveruse){
        super(context,softEchoCanceller,cpuOveruse);
        roomDelegate = listener;
        setListener(delegate);
        mHandler = new Handler(Looper.getMainLooper());
    }
    /**
     * Config of the bypass broadcast now running. A start that returns 200 sets it, a stop that
     * returns 200 clears it, and the layout, colour and border setters only edit and resend while
     * it is non-null.
     */
    private JSONObject mMixConfig=null;


    /**
     * Each callback forwards to roomDelegate when one is set. Only publish and status change do
     * more.
     */
    private Room.RoomDelegate delegate = new Room.RoomDelegate() {
        @Override
        public void onDidConnect(Room room, JSONObject jsonObject) {
            if (roomDelegate!=null) {
                roomDelegate.onDidConnect(room,jsonObject);
            }
        }

        @Override
        public void onDidError(Room room, Room.VHRoomErrorStatus vhRoomErrorStatus, String s) {
            if (roomDelegate!=null) {
                roomDelegate.onDidError(room,vhRoomErrorStatus,s);
            }
        }

        @Override
        public void onDidPublishStream(Room room, Stream stream) {
            // Reports state 1 (published) for mLocalStream before the app is told. unpublish sends
            // 2 and refusePublish sends 3 through the same call.
            VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), 1, null);
            if (roomDelegate!=null) {
                roomDelegate.onDidPublishStream(room,stream);
            }
        }

        @Override
        public void onDidInternalStreamAdded(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidInternalStreamAdded(room,stream);
            }
        }

        @Override
        public void onDidInternalStreamRemoved(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidInternalStreamRemoved(room,stream);
            }
        }

        @Override
        public void onDidInternalStreamFailed(Room room, Stream stream, JSONObject jsonObject) {
            if (roomDelegate!=null) {
                roomDelegate.onDidInternalStreamFailed(room,stream,jsonObject);
            }
        }

        @Override
        public void onDidUnPublishStream(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidUnPublishStream(room,stream);
            }
        }

        @Override
        public void onDidSubscribeStream(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidSubscribeStream(room,stream);
            }
        }

        @Override
        public void onDidUnSubscribeStream(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidUnSubscribeStream(room,stream);
            }
        }

        @Override
        public void onDidChangeStatus(Room room, Room.VHRoomStatus vhRoomStatus) {
            if (roomDelegate!=null) {
                roomDelegate.onDidChangeStatus(room,vhRoomStatus);
            }
            // Only the disconnected and error statuses add a 113301 connect report carrying the
            // numeric status; other statuses are only forwarded.
            if (vhRoomStatus.getValue()==Room.VHRoomStatus.VHRoomStatusDisconnected.getValue()
                    ||vhRoomStatus.getValue()==Room.VHRoomStatus.VHRoomStatusError.getValue()){
                makeConnectReport("113301","Room.VHRoomStatus="+vhRoomStatus.getValue());
            }

        }

        @Override
        public void onDidAddStream(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidAddStream(room,stream);
            }
        }

        @Override
        public void onDidRemoveStream(Room room, Stream stream) {
            if (roomDelegate!=null) {
                roomDelegate.onDidRemoveStream(room,stream);
            }
        }

        @Override
        public void onDidUpdateOfStream(Stream stream, JSONObject jsonObject) {
            if (roomDelegate!=null) {
                roomDelegate.onDidUpdateOfStream(stream,jsonObject);
            }
        }

        @Override
        public void onReconnect(int i, int i1) {
            if (roomDelegate!=null) {
                roomDelegate.onReconnect(i,i1);
            }
        }

        @Override
        public void onStreamMixed(JSONObject jsonObject) {
            if(roomDelegate != null) {
                roomDelegate.onStreamMixed(jsonObject);
            }
        }
    };


    /**
     * Caller's listener from the constructor; it may be null, and every forward checks for that.
     */
    private Room.RoomDelegate roomDelegate;

    /**
     * Same as the broadcast overload with a null broadcast id, so bypass broadcasting stays
     * unavailable after this init.
     */
    public void init(final String roomid, final String accessToken, final  InitCallback callback){
        init(roomid,accessToken,null,callback);
    }

    /**
     * Defaults to MODE_RTC and ROLE_HOST.
     */
    public void init(final String roomid, final String accessToken,final String broadcastid, final  InitCallback callback){
        init(roomid,accessToken,broadcastid,MODE_RTC,ROLE_HOST,callback);
    }

    /**
     * Example: mode "rtc" with role "viewer" leaves mMode "rtc" and sets mRole to "administrator".
     * Mode "live" with "viewer" keeps both, and isPushAvailable then returns false. The room
     * request is built from the mode and role arguments as they were passed.
     */
    public void init(final String roomid, final String accessToken,final String broadcastid, final String mode,final String role, final  InitCallback callback){
        mRoomId = roomid;
        mMode=mode;
        mRole=role;
        if (TextUtils.isEmpty(mMode)){
            mMode=MODE_RTC;
        }
        if (!mMode.equals(MODE_LIVE)){
            mRole=ROLE_HOST;
        }
        mAccessToken = accessToken;
        // The token, push URL and permissions are filled in only when the asynchronous reply
        // arrives, so enterRoom called before the callback fires finds mToken empty.
        getRoomInfo(roomid,accessToken,broadcastid,mode,role,callback);
    }

    private void getRoomInfo(final String roomid, final String accessToken,final String broadcastid, final String mode,final String role, final InitCallback callback) {
        // OkHttp runs these callbacks off the main thread, so both branches post the InitCallback
        // call through mHandler.
        VHInteractiveApi.getRoomInfo(roomid,accessToken, broadcastid, mode,role, new Callback() {
            @Override
            public void onFailure(final Call call, final IOException e) {
                L.e(TAG,e.getMessage());
                // The "-1" tracking is done on the network thread before the failure is posted.
                trackInitEvent("-1");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null) callback.onFailure(-1,"error network,please try later！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read to a string on the network thread; the JSON is parsed only
                // inside the posted runnable.
                final String content = response.body().string();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            JSONObject result = new JSONObject(content);
                            String msg = result.optString("msg");
                            int code = result.optInt("code");
                            // Only code 200 counts as success; any other code goes to the else
                            // branch with the server's code and message.
                            if (code == 200) {
                                mBroadcastId=broadcastid;
                                JSONObject data = result.optJSONObject("data");
                                String room_type=data.optString("type");
                                // A room whose "type" is not "1" fails with -1. It returns before
                                // the token, push URL and permissions are replaced and without
                                // tracking, so values from any earlier init stay.
                                if (!room_type.equals("1")){
                                    if (callback != null) callback.onFailure(-1,"room type error");
                                    return;
                                }

                                // getString throws when "inav_token" or "pushUrl" is missing; the
                                // catch below then reports -1 "Request data exception" and tracks
                                // "-2".
                                mToken = data.getString("inav_token");
                                mPushUrl=data.getString("pushUrl");
                                JSONObject log_info=data.optJSONObject("log_info");
                                JSONArray permissionList =data.optJSONArray("permission");
                                // The set collapses duplicate entries. A non-string entry would
                                // fail the cast with a ClassCastException, which the JSON catch
                                // below does not handle. Only this room's permissions are kept.
                                mPermissions.clear();
                                if (null != permissionList && permissionList.length()>0){
                                    for (int i=0;i<permissionList.length();i++){
                                        mPermissions.add(((String)(permissionList.get(i))));
                                    }
                                }

                                // The room id is set before initBaseData, and the report data is
                                // built by re-parsing LogInfo's string form, so it holds both.
                                LogInfo.getInstance().roomId=mRoomId;
                                if (log_info!=null)
                                    LogInfo.getInstance().initBaseData(log_info);
                                setDataReport(new JSONObject(LogInfo.getInstance().toString()) );

                                if (!Utils.verifyToken(mToken)) {
                                    if (null != callback) {
                                        trackInitEvent();
                                    }
                                }
                                // onSuccess is called before the 2007 success event is tracked.
                                if (callback != null) callback.onSuccess();
                                trackInitEvent();
                            } else {
                                // Example: a reply with code 403 and msg "x" calls onFailure(403,
                                // "x") and tracks the error "403:x".
                                if (callback != null) callback.onFailure(code,msg);
                                trackInitEvent(code+":"+msg);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            if (callback != null) callback.onFailure(-1,"Request data exception");
                            trackInitEvent("-2");
                        }
                    }
                });
            }
        });
    }

    /**
     * Hands the key straight to the LogInfo singleton, so it applies to every log report, not only
     * this room's.
     */
    public void addExtraLogParam(String key){
        LogInfo.getInstance().setExtraData(key);
    }

    /**
     * Needs a prior successful init: with mToken empty it only logs an error and returns, with no
     * callback.
     */
    public void enterRoom(String attribute) {
        if(TextUtils.isEmpty(mToken)){
            VLog.e(TAG,"token is null, please init first");
            return;
        }
        // The RTC room is entered first; joining the SDK and the 113300 connect report follow.
        super.enterRoom(mToken,attribute);
        /**
         * 加入房间
         */
        PelvadorSDK.getInstance().join(VHInteractive.this);
        makeConnectReport("113300",null);
    }

    /**
     * Without publish permission, or as a live-mode viewer, it only logs an error and the caller
     * gets no failure signal.
     */
    @Override
    public void publish() {
        if(isPushAvailable()) {
            super.publish();
        }else {
            Log.e(TAG,"Do not have publish permission.");
            //todo 返回失败
        }
    }

    @Override
    public void unpublish() {
        // The RTC unpublish runs first; the server is told state 2 only when a local stream object
        // exists.
        super.unpublish();
        if(mLocalStream!= null) {
            VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), 2, null);
        }
    }

    /**
     * 离开房间，之后如果想继续使用这个对象， 需要重新调用{@link #enterRoom(String)}.
     */
    @Override
    public void leaveRoom() {
        // Order is RTC leave, SDK leave, server leave, then a 113301 report. onMessage also calls
        // this for kick_inav, force_leave_inav and inav_close.
        super.leaveRoom();
        PelvadorSDK.getInstance().leave(VHInteractive.this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
        makeConnectReport("113301","call leaveRoom");

    }

    /**
     * Needs the apply_inav_publish permission; without it the request is not sent and cb is never
     * called. The invite, review and kick methods below follow the same pattern.
     */
    public void requestPublish(Callback cb){
        if(isReqPushAvailable()) {
            VHInteractiveApi.reqPush(mRoomId, mAccessToken, cb);
        }
    }


    /**
     * Needs audit_inav_publish; status is passed through to the server as given.
     */
    public void checkPublishRequest( String userid,int status,Callback cb){
        if(isCheckReqAvailable()) {
            VHInteractiveApi.checkPushReq(mRoomId, mAccessToken,userid,status, cb);
        }
    }

    /**
     * Needs askfor_inav_publish.
     */
    public void invitePublish(String uid, Callback cb){
        if(isInviteAvailable()) {
            VHInteractiveApi.invitePush(mRoomId, mAccessToken,uid,cb);
        }
    }


    /**
     * 有时候用户可能在invite 后点击了拒绝
     */
    public void refusePublish(){
        // Does nothing when there is no local stream; otherwise it reports state 3 and leaves the
        // permission set as it is.
        if(mLocalStream!=null)
        VHInteractiveApi.onStateChanged(mRoomId, mAccessToken, String.valueOf(mLocalStream.streamId), 3, null);
    }

    /**
     *  有权限的用户踢出某个流
     * @param uid
     * @param cb
     */
    public void kickoutStream(String uid,Callback cb){
        // Needs kick_inav_stream; the fixed fourth argument 1 is passed through to the server
        // call.
        if(isKickoutStreamAvailable()){
            VHInteractiveApi.kickoutPush(mRoomId,mAccessToken,uid,1,cb);
        }
    }

    /**
     *  有权限的用户  踢出一个用户
     * @param uid
     * @param cb
     */
    public void kickoutRoom(String uid,Callback cb){
        // Needs kick_inav; same fixed fourth argument 1 as kickoutStream.
        if(isKickoutRoomAvailable()){
            VHInteractiveApi.kickoutRoom(mRoomId,mAccessToken,uid,1,cb);
        }
    }

    /**
     * 用户离开直播间
     * @param extraId 可不传
     * @param cb
     */
    public void forceLeaveRoom(String extraId,Callback cb) {
        // Only null falls back to the current user id; an empty string is sent as is. No
        // permission is checked here.
        if(extraId == null){
            extraId = PelvadorSDK.getInstance().getmUserId();
        }
        VHInteractiveApi.forceLeaveRoom(mRoomId, mAccessToken, extraId, cb);
    }

    /**
     * 开始旁路直播
     * {@link #BROADCAST_VIDEO_PROFILE_720P_1} 标准类型，布局为{@link #CANVAS_LAYOUT_PATTERN_TILED_5_1T4D}
     */
    public void broadcastRoom(int type, Callback cb){
        // Uses the 720P_1 profile and the TILED_5_1T4D layout (13) with no pre-cast image.
        broadcastRoom(type, BROADCAST_VIDEO_PROFILE_720P_1,CANVAS_LAYOUT_PATTERN_TILED_5_1T4D,cb);
    }


    /**
     * 开始旁路直播
     * {@link #BROADCAST_VIDEO_PROFILE_720P_1} 标准类型
     * @param layout  旁路直播的布局
     */
    public void broadcastRoom(int type, int layout, Callback cb){
        // Keeps the 720P_1 profile and no pre-cast image.
        broadcastRoom(type,BROADCAST_VIDEO_PROFILE_720P_1,layout,cb);
    }

    /**
     * 开始旁路直播
     * @param dpi   分辨率
     * @param layout 旁路直播的布局
     */
    public void broadcastRoom(int type, int dpi, int layout, Callback cb){
        // The pre-cast image flag defaults to false.
        broadcastRoom(type,dpi,layout,false,cb);
    }

    /**
     * broadcastRoom
     * @param type 1:开始旁路直播、 2:停止旁路直播
     * @param dpi dpi 旁路推流的清晰度
     * @param layout layout 旁路推流的布局
     * @param shouldImageExist 旁路推流的混流备播图片
     */
    public void broadcastRoom(int type, int dpi, int layout, boolean shouldImageExist, Callback cb) {
        // Example: dpi BROADCAST_VIDEO_PROFILE_720P_1 and layout
        // CANVAS_LAYOUT_PATTERN_TILED_5_1T4D give a profile from Utils.compatBroadcastProfile(5), a layoutMode
        // of 13, and the image flag.
        JSONObject objs = new JSONObject();
        try {
            objs.put("profile", Utils.compatBroadcastProfile(dpi));
            objs.put("layoutMode", layout);
            objs.put("precast_pic_exist", shouldImageExist);
            broadcastRoom(type,objs,cb);
        } catch (JSONException e) {
            e.printStackTrace();
            if (null != cb) {
                cb.onFailure(null, new IOException(e.getMessage()));
            }
        }
    }

    /**
     * broadcastRoom
     * @param type 1:开始旁路直播、 2:停止旁路直播
     * @param obj 旁路推流的配置 TODO：不需要暴露
     */
    public void broadcastRoom(int type,JSONObject obj,Callback cb) {
        // A non-null obj is used as it is, so the caller's object is edited in place and, after a
        // successful start, kept as mMixConfig.
        JSONObject _temp;
        if (null != obj) {
            _temp = obj;
        } else {
            _temp = new JSONObject();
        }

        // 自适应布局的取值从 CANVAS_ADAPTIVE_LAYOUT_UNDEFINED 起，转换为 adaptiveLayoutMode 的偏移值
        if (_temp.has("layoutMode")) {
            try {
                int _tempLayout = _temp.getInt("layoutMode");
                // Example: CANVAS_ADAPTIVE_LAYOUT_TILED_MODE (1002) becomes adaptiveLayoutMode 2,
                // while 13 stays as layoutMode. A non-integer value throws, is only printed, and
                // the key is left as it was.
                if (_tempLayout >= CANVAS_ADAPTIVE_LAYOUT_UNDEFINED) {
                    _temp.remove("layoutMode");
                    _temp.put("adaptiveLayoutMode", _tempLayout - CANVAS_ADAPTIVE_LAYOUT_UNDEFINED);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Checked after the layout conversion, so a refused call has still changed obj.
        if(TextUtils.isEmpty(mBroadcastId) || TextUtils.isEmpty(mPushUrl)){
            if(null != cb){
                cb.onFailure(null,new IOException("未设置旁路信息"));
            }
            return;
        }
        // Starting and stopping both need publish_inav_another.
        if(isBrocastRoomAvailable()) {
            // Only 1 (start) and 2 (stop) are handled; any other type does nothing and cb is never
            // called.
            if (type == 1) {
                try {
                    // Always overwrites any publishUrl the caller set.
                    _temp.put("publishUrl", mPushUrl);
                    // Adds a visible nickname only when the caller gave no nickName setting.
                    if (!_temp.has("nickName")) {
                        JSONObject nickName = new JSONObject();
                        nickName.put("display", true);
                        _temp.put("nickName", nickName);
                    }
                    // Pending background and border settings are merged in and cleared here,
                    // before the start result is known.
                    boundPreConfigColor(_temp);
                    configRoomBroadCast(_temp, null, new FinishCallback() {
                        @Override
                        public void onFinish(int code, String message) {
                            // Stored only on success, so after a failed start later color and
                            // layout calls are held for the next start.
                            // Only 200 counts as success. Success is signalled as onResponse with
                            // a null call and a null response.
                            if(code != 200){
                                if(null != cb) {
                                    cb.onFailure(null,new IOException(message));
                                }
                            }else{
                                mMixConfig = _temp;
                                if(null != cb) {
                                    try {
                                        cb.onResponse(null,null);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    });
                    // Sent as soon as the request is issued, with the full config, whatever the
                    // result.
                    makeBroadcastReport("113305",_temp);
                }catch (JSONException e) {
                    e.printStackTrace();
                    if (null != cb) {
                        cb.onFailure(null, new IOException(e.getMessage()));
                    }
                }
            } else if (type == 2) {
                // On success mMixConfig is cleared, so later colour and border calls are held as
                // pending again.
                stopRoomBroadCast(null, new FinishCallback() {
                    @Override
                    public void onFinish(int code, String message) {
                        if(code != 200){
                            if(null != cb) {
                                cb.onFailure(null,new IOException(message));
                            }
                        }else{
                            mMixConfig = null;
                            if(null != cb) {
                                try {
                                    cb.onResponse(null,null);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                });
            }
        }else {
            if(null != cb){
                cb.onFailure(null,new IOException("请开通设置旁路权限"));
            }
        }
    }

    /**
     * Each pending object is cleared only after its key has been copied; if the put throws, that
     * setting stays pending.
     */
    private void boundPreConfigColor(JSONObject value) {
        if(null != _bgColorJSON){
            try {
                value.put("backgroundColor", _bgColorJSON.opt("backgroundColor"));
                _bgColorJSON = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if(null != _borderColorJSON){
            try {
                value.put("border", _borderColorJSON.opt("border"));
                _borderColorJSON = null;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs publish_inav_another but no running broadcast, and turns the 200 or non-200 result
     * into the same Callback form broadcastRoom uses.
     */
    public void broadcastLayout(int layout, Callback cb) {
        if(!isBrocastRoomAvailable()){
            if(null != cb){
                cb.onFailure(null,new IOException("请开通设置旁路权限"));
            }
            return;
        }
        setMixLayoutMode(layout, null, new FinishCallback() {
            @Override
            public void onFinish(int code, String message) {
                if(code != 200){
                    if(null != cb) {
                        cb.onFailure(null,new IOException(message));
                    }
                }else{
                    if(null != cb) {
                        try {
                            cb.onResponse(null,null);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    /**
     * The base class applies the layout first; the mirror into mMixConfig lets later colour or
     * border resends carry the current layout.
     */
    @Override
    public void setMixLayoutMode(int layoutMode, String layoutStreamId, FinishCallback finish) {
        super.setMixLayoutMode(layoutMode, layoutStreamId, finish);
        if(null != mMixConfig) {
            // Keeps exactly one of the two keys: 1001 stores adaptiveLayoutMode 1 and drops
            // layoutMode, while 5 stores layoutMode 5 and drops adaptiveLayoutMode. With no
            // running broadcast nothing is recorded.
            if (layoutMode >= CANVAS_ADAPTIVE_LAYOUT_UNDEFINED) {
                try {
                    mMixConfig.remove("layoutMode");
                    mMixConfig.put("adaptiveLayoutMode", layoutMode - CANVAS_ADAPTIVE_LAYOUT_UNDEFINED);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    mMixConfig.remove("adaptiveLayoutMode");
                    mMixConfig.put("layoutMode", layoutMode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void subscribeStream(Stream stream) {
        // The subscription is made first; the 113308 report with the stream id and attributes
        // follows without waiting for a result.
        super.subscribeStream(stream);
        JSONObject dataObject=new JSONObject();
        try {
            dataObject.put("stream_id",stream.streamId);
            dataObject.put("attr",stream.getAttributes());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeBroadcastReport("113308",dataObject);
    }

    @Override
    public void setRoomBroadCastBackgroundImage(String imageUrl, int cropType, FinishCallback finish) {
        // The 113307 report with the image URL is sent right after the request, whatever finish
        // later returns.
        super.setRoomBroadCastBackgroundImage(imageUrl, cropType, finish);
        JSONObject dataObject=new JSONObject();
        try {
            dataObject.put("img",imageUrl);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        makeBroadcastReport("113307",dataObject);
    }

    public void setRoomBroadCastBackgroundColor(String hexColor, FinishCallback finish) {
        // Examples: "#FF0000" becomes "0xFF0000", "FF0000" becomes "0xFF0000", "0xFF0000" stays,
        // and null or empty gives the default 0x333338.
        String _hex = "0x333338";
        if(!TextUtils.isEmpty(hexColor)){
            _hex = hexColor;
            if(hexColor.startsWith("#")){
                _hex = hexColor.replace("#", "0x");
            }else if(!hexColor.startsWith("0x")){
                _hex = "0x" + hexColor;
            }
        }
        // finish is called only when a broadcast is running. With no room it only logs, and with
        // no mMixConfig the colour is stored for the next start.
        if(null != mRoom) {
            try {
                if(null != mMixConfig) {
                    mMixConfig.put("backgroundColor", _hex);
                    mRoom.configRoomBroadCast(mMixConfig, null, finish);
                }else{
                    _bgColorJSON = new JSONObject();
                    _bgColorJSON.put("backgroundColor",_hex);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }else {
            Log.e(TAG, "Room is null");
        }
    }

    /**
     * Background colour waiting for the next broadcast start; boundPreConfigColor copies its
     * single key and clears it.
     */
    private JSONObject _bgColorJSON = null;
    /**
     * Border waiting for the next broadcast start, held under the single key "border".
     */
    private JSONObject _borderColorJSON = null;

    /**
     * 重置旁路直播背景颜色<p>
     * <br>默认值为：<br>
     * 16进制为：0x333338 <br>
     */
    public void resetRoomBroadCastBackgroundColor(FinishCallback finish) {
        // Sends the default colour again through the normal setter, so the same rules about a
        // running broadcast apply.
        setRoomBroadCastBackgroundColor("0x333338", finish);
    }

    /**
     * Shared body of the public border setters. exist=false turns the border off on an existing
     * mMixConfig; with no broadcast yet, it drops a border saved for the start.
     */
    private void setRoomBroadCastBorderColor(boolean exist, int borderWidth, String hexColor, boolean transparently, FinishCallback finish) {
        if(null != mRoom) {
            // exist=false never builds a width or colour, and the pending path only discards any
            // saved border.
            if(!exist){
                try {
                    if(null != mMixConfig) {
                        JSONObject border = new JSONObject();
                        border.put("exist", false);
                        mMixConfig.put("border", border);
                    } else {
                        _borderColorJSON = null;
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }else {
                // Colour is normalised the same way as the background colour, with default
                // 0x555657.
                String _hex = "0x555657";
                if (!TextUtils.isEmpty(hexColor)) {
                    _hex = hexColor;
                    if (hexColor.startsWith("#")) {
                        _hex = hexColor.replace("#", "0x");
                    } else if (!hexColor.startsWith("0x")) {
                        _hex = "0x" + hexColor;
                    }
                }
                // Example: 12 is clamped to 8, 0 or -3 become 0, and 1 to 8 are kept.
                int width = borderWidth;
                if (width > 8) {
                    width = 8;
                } else if (width < 1) {
                    width = 0;
                }
                    try {
                        JSONObject border = new JSONObject();
                        border.put("exist", true);
                        border.put("width", width);
                        border.put("color", _hex);
                        // Transparency is 100 when transparent and 0 when opaque.
                        border.put("transparency", transparently ? 100 : 0);
                        if(null != mMixConfig) {
                            mMixConfig.put("border", border);
                        }else{
                            _borderColorJSON = new JSONObject();
                            _borderColorJSON.put("border",border);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
            }
            // Resent only while a broadcast runs; on the pending path finish is never called.
            if(null != mMixConfig) {
                mRoom.configRoomBroadCast(mMixConfig, null, finish);
            }
        }else {
            Log.e(TAG, "Room is null");
        }
    }

    /**
     * 设置房间分屏显示时的边框颜色<p>
     * 默认值：<br>
     * HexColor：0x555657 <br>直播背景颜色<br>
     * trans：false<br>描边颜色不透明
     *
     * @param borderWidth
     * @param hexColor
     */
    public void setRoomBroadCastBorderColor(int borderWidth, String hexColor, FinishCallback finish) {
        // Same as the four-argument form with an opaque border.
        setRoomBroadCastBorderColor(borderWidth, hexColor, false, finish);
    }

    /**
     * 设置房间分屏显示时的边框颜色<p>
     * 默认值：<br>
     * HexColor：0x555657 <br>直播背景颜色<br>
     *
     * @param borderWidth
     * @param hexColor
     * @param translucent 设置是否透明
     */
    public void setRoomBroadCastBorderColor(int borderWidth, String hexColor, boolean translucent, FinishCallback finish) {
        // Always turns the border on; the reset method is the way to turn it off.
        setRoomBroadCastBorderColor(true, borderWidth, hexColor, translucent, finish);
    }

    /**
     * 重置旁路直播流画面间的边框颜色<p>
     * <br>默认值为： <br>
     * exist：false<br>
     */
    public void resetRoomBroadCastBorderColor(FinishCallback finish) {
        // Width, colour and transparency are ignored when exist is false.
        setRoomBroadCastBorderColor(false,0, null, false, finish);
    }

    /**
     * 获取当前房间id
     * @return
     */
    public String getChannelId() {
        return mRoomId;
    }

    /**
     * 获取当前房间token
     * @return
     */
    public String getAccessToken() {
        return mAccessToken;
    }

    /**
     * Passes the SDK's state and server type through unchanged; it is dropped while no listener is
     * set.
     */
    public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        if (mOnConnectChangedListener!=null){
            mOnConnectChangedListener.onStateChanged(state,serverType);
        }
    }

    /**
     * 收到socket连接发送成员消息
     * @param msg
     */
    public void onMessage(String msg) {
        // An empty or null message is ignored without any callback.
        if (TextUtils.isEmpty(msg)) return;
        Log.i(TAG,"onMsg:"+msg);
        try {
            JSONObject  result = new JSONObject(msg);
            String event = result.optString("event");
            if(mMessageListener != null) {
                // Runs for every message that parses, before its event is checked, even for Inav
                // events ignored below.
                mMessageListener.onRefreshMemberState();//应该刷新一下成员列表了
            }
            // Non-Inav messages go to onRefreshMembers: the URL-decoded "text" payload when there
            // is one, otherwise the whole message.
            if (!event.equals("Inav")){
                JSONObject msgObject;
                if (!TextUtils.isEmpty(result.optString("text"))){
                    // Decoding or parsing failures end in the catch below, so
                    // onRefreshMembers is skipped for that message.
                    msgObject = new JSONObject(URLDecoder.decode(result.optString("text")));
                }else{
                    msgObject = result;
                }
                if(mMessageListener != null && msgObject != null) {
                    mMessageListener.onRefreshMembers(msgObject);
                }
                return;
            }
            // Inav messages need "data" and "inav_event"; if either is missing the exception is
            // caught and the message is dropped. A missing user id reads as an empty string.
            JSONObject data = result.getJSONObject("data");
            String dataEvent = data.getString("inav_event");
            String permission_id = data.optString("third_party_user_id");
            // Unknown inav_event values match no case and are ignored.
            switch (dataEvent) {
                case apply_inav_publish:
                    // This user's own application is not shown to them, and only users with audit
                    // permission are told about others' applications.
                    if(permission_id.equals(PelvadorSDK.getInstance().mUserId))break;
                    //是否有审核的权限
                    if(!isCheckReqAvailable())break;
                    if(mMessageListener != null) {
                        mMessageListener.onMessage(data);
                    }

                    break;

                case audit_inav_publish:
                    // Only the applicant handles the review: status 1 grants publish permission
                    // and any other value revokes it. A missing status throws before the listener
                    // is told.
                    if(permission_id.equals(PelvadorSDK.getInstance().mUserId)){
                        int status = data.getInt("status");
                        if (status == 1) {
                            mPermissions.add(publish_inav_stream);
                        } else {
                            mPermissions.remove(publish_inav_stream);
                        }
                        if( mMessageListener != null) {
                            mMessageListener.onMessage(data);
                        }
                    }
                    break;

                case askfor_inav_publish:
                    // An invitation to this user grants publish permission as soon as it arrives,
                    // before the user answers.
                    if(permission_id.equals(PelvadorSDK.getInstance().mUserId)){
                        mPermissions.add(publish_inav_stream);
                        if(mMessageListener != null) {
                            mMessageListener.onMessage(data);
                        }
                    }
                    break;
                case kick_inav_stream://踢出推流者
                    if(permission_id.equals(PelvadorSDK.getInstance().mUserId)){
                        // The local stream is unpublished, with state 2 reported, before publish
                        // permission is revoked and the listener is told.
                        unpublish();
                        mPermissions.remove(publish_inav_stream);
                        if(mMessageListener != null) {
                            mMessageListener.onMessage(data);
                        }
                    }
                    break;
                case kick_inav:
                    // Permission is revoked before leaving, so a later publish attempt in this
                    // object fails its check.
                    if (permission_id.equals(PelvadorSDK.getInstance().mUserId)) {
                        mPermissions.remove(publish_inav_stream);
                        leaveRoom();
                        if(mMessageListener != null) {
                            mMessageListener.onMessage(data);//回调
                        }
                    }
                    break;
                case force_leave_inav:
                    if (permission_id.equals(PelvadorSDK.getInstance().mUserId)) {
                        // Leaves the room without changing permissions.
                        leaveRoom();
                        if(mMessageListener != null) {
                            mMessageListener.onMessage(data);//回调
                        }
                    }
                    break;
                case user_publish_callback://回调
                    // Forwarded to every client, with no user-id filter.
                    if(mMessageListener != null) {
                        mMessageListener.onMessage(data);
                    }
                    break;

                case inav_close:// 停播
                    // Closing the room makes every client leave, whatever user id the message
                    // carries.
                    leaveRoom();
                    if(mMessageListener != null) {
                        mMessageListener.onMessage(data);
                    }
                    break;
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }


    /**
     * 获取成员 禁言状态
     * @param cb
     */
    public void getMembers(final Callback cb){
        // Returns without calling cb when init has not set a room id.
        if (TextUtils.isEmpty(mRoomId))
            return;
        VHInteractiveApi.getRoomMember(mRoomId,mAccessToken,cb);
    }


    //检查权限  踢出推流者
    public boolean isKickoutStreamAvailable() {
        // mPermissions is never reassigned, so the null check always passes and the answer depends
        // only on the key.
        if(mPermissions != null && mPermissions.contains(kick_inav_stream)){
            return true;
        }
        return false;
    }

    //检查权限  踢出用户
    public boolean isKickoutRoomAvailable() {
        // Checks kick_inav, the same key onMessage handles as a kick from the room.
        if(mPermissions != null && mPermissions.contains(kick_inav)){
            return true;
        }
        return false;
    }

    //检查权限  旁路路人
    public boolean isBrocastRoomAvailable() {
        // Key publish_inav_another; broadcastRoom and broadcastLayout both depend on it.
        if(mPermissions != null && mPermissions.contains(publish_inav_another)){
            return true;
        }
        return false;
    }

    /**
     * Returns the token from the last successful init, or an empty string before one.
     */
    public String getToken() {
        return mToken;
    }
    // 检查权限 申请成为推流人
    public boolean isReqPushAvailable(){
        // Key apply_inav_publish.
        if(mPermissions != null && mPermissions.contains(apply_inav_publish)){
            return true;
        }
        return false;
    }
    // 检查权限 推流
    public boolean isPushAvailable(){
        // A viewer in live mode can never publish, even after an invite or approval adds the
        // permission.
        if(mMode.equals(MODE_LIVE)&&mRole.equals(ROLE_AUDIENCE)){
            return false;
        }
        // publish_inav_stream may come from init, an approved application or an invite, and kicks
        // remove it.
        if(mPermissions != null && mPermissions.contains(publish_inav_stream)){
            return true;
        }
        return false;
    }
    // 检查权限 邀请推流人
    public boolean isInviteAvailable(){
        // Key askfor_inav_publish.
        if(mPermissions != null && mPermissions.contains(askfor_inav_publish)){
            return true;
        }
        return false;
    }

    // 检查权限 审核推流人
    public boolean isCheckReqAvailable(){
        // Key audit_inav_publish; it also decides whether others' applications reach the listener.
        if(mPermissions != null && mPermissions.contains(audit_inav_publish)){
            return true;
        }
        return false;
    }

    @Override
    public void release(){
        // Does the same leave steps as leaveRoom after the base release, but sends no 113301
        // report.
        super.release();
        PelvadorSDK.getInstance().leave(VHInteractive.this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
    }

    /**
     * Sets the error on the shared LogReporter before event 2007 is collected with the false flag,
     * so that event carries it.
     */
    private void trackInitEvent(String errMsg){
        JSONObject data=new JSONObject();
        try {
            data.put("inavId",mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().setErr(errMsg);
        LogReporter.getInstance().onCollection("2007",false,data);
    }
    /**
     * Success form of event 2007: it sets no error and uses the collection call without the flag.
     */
    private void trackInitEvent(){
        JSONObject data=new JSONObject();
        try {
            data.put("inavId",mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollection("2007",data);
    }

    private void makeConnectReport(String  eventTag,String reason){
        JSONObject extra = new JSONObject();
        try {
            extra.put("inav_id",mRoomId);
            // user_id and third_user_id both carry the SDK's mUserId.
            extra.put("user_id",PelvadorSDK.getInstance().mUserId);
            extra.put("third_user_id",PelvadorSDK.getInstance().mUserId);
            // The reason key is left out for a null or empty reason.
            if(!TextUtils.isEmpty(reason)){
                extra.put("reason",reason);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().onCollectionWithBData(eventTag,extra);
    }
    private void makeBroadcastReport(String  eventTag,JSONObject data){
        // Passes the data unchanged; subscribeStream and the setters build it themselves.
        LogReporter.getInstance().onCollectionWithBData(eventTag,data);
    }

    // 房间消息接口
    public interface OnMessageListener {
        /** 收到互动消息 */
        void onMessage(JSONObject data );
        /** 收到消息, 所有人的 */
        void onRefreshMembers(JSONObject message);
        /** 刷新成员状态 */
        void onRefreshMemberState();
    }

    /**
     * 初始化回调
     */
    public interface InitCallback{
        /**
         * Runs on the main thread, after the token, push URL and permissions are stored.
         */
        void onSuccess();
        /**
         * Also runs on the main thread; code is -1 for network, parse and room-type errors, and
         * otherwise the server's own code.
         */
        void onFailure(int code,String msg);
    }
}
