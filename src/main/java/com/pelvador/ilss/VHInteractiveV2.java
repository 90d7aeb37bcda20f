/*
 * Wraps one interactive audio/video room around an RTC engine chosen at runtime, with permissions
 * decided by the server and by signaling. Construction copies the room parameters and requests
 * room info over HTTP. The reply is handled on the main thread: it stores the token and push URL,
 * creates or reuses the engine through the factory, and loads the permission set before reporting
 * to the caller's callback. The public methods then forward to that engine, guarded by a null
 * check and, for publishing and mixed broadcast, by the shared permission set. Signaling that
 * arrives through onMessage changes the same permission set and can unpublish or leave the room.
 * release clears the engine and room parameters, so a reply that is still pending finds nothing to
 * set up.
 */
package com.pelvador.ilss;

import android.content.Context;
import android.media.projection.MediaProjection;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.common.ICallback;
import com.pelvador.framework.connect.IVHService;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.logmanager.LogReporter;
import com.pelvador.logmanager.VLog;
import com.pelvador.message.ConnectServer;
import com.pelvador.rtc.Utils;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.ISwitchFocusModeListener;
import com.pelvador.rtc.absrtc.IVHRTC;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;
import com.pelvador.rtc.absrtc.VHInteractiveFactory;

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
 * 视频连麦互动功能v2版本
 */
public class VHInteractiveV2 implements IVHService {
    private static final String TAG = "VHInteractive";
    /**
     * Set by doRtcInit and cleared by release; the forwarding methods test it and log or do
     * nothing while it is null.
     */
    private IVHRTC mRtcInstance = null;
    /**
     * Working copy of the caller's room parameters, later filled with userId, inavToken, type and
     * trtcSdkAppId; release sets it to null, which the room info handler checks.
     */
    private VRTCParams.VRTCRoomParamsInner mRoomParams;
    /**
     * Non-null only after broadcastRoom accepted non-null params; the mix layout, background
     * colour and background image setters fail with 10001 while it is null.
     */
    private VRTCParams.VRTCBroadcastParamInner mBroadcastParams;
    /**
     * Given to the engine only inside enterRoom, so this class does not pass on a listener set
     * after entering.
     */
    private VHRoomListener mRoomListener;
    private Context mContext;
    private String mRoomId = "";
    private String mAccessToken = "";
    /**
     * mBroadcastId and mPushUrl are filled only by a successful room info reply, and broadcastRoom
     * refuses to start while either is empty.
     */
    private String mBroadcastId = "";
    private String mPushUrl = "";
    /**
     * init normalises these: an empty mode becomes MODE_RTC, and any mode other than MODE_LIVE
     * forces ROLE_HOST, so only live mode can keep an audience role.
     */
    private String mMode = VRTCCode.MODE_RTC;
    private String mRole = VRTCCode.ROLE_HOST;
    private OnMessageListener mMessageListener;
    /**
     * OkHttp calls back on its own thread, so room info results and caller callbacks are posted
     * through this main-looper handler.
     */
    private Handler mHandler;
    private PelvadorConnectService.OnConnectStateChangedListener mOnConnectChangedListener;

    /**
     * Permission strings from the room info reply plus grants and removals from signaling; being a
     * set, duplicates collapse, and copy-on-write lets readers iterate while signaling changes it.
     */
    private CopyOnWriteArraySet<String> mPermissions = new CopyOnWriteArraySet<>();

    /**
     * Private, so instances come only from the public constructors, which always start the room
     * info request.
     */
    private VHInteractiveV2() {
    }

    public VHInteractiveV2(Context context, VRTCParams.VRTCRoomParams roomParams, final ICallback roomInfoCallback) {
        // A null engine type means no engine is created until the room info reply names one.
        this(context, roomParams, roomInfoCallback, null);
    }
    /**
     * 实例化
     *
     * @param context
     * @param roomParams
     */
    public VHInteractiveV2(Context context, VRTCParams.VRTCRoomParams roomParams, final ICallback roomInfoCallback, String rtcSDKType) {
        mContext = context;
        mHandler = new Handler(Looper.getMainLooper());
        // The copy constructor switches to live mode when a broadcast room id is given.
        mRoomParams = new VRTCParams.VRTCRoomParamsInner(new VRTCParams.VRTCRoomParamsInner(roomParams));
        // Overwrites the copied user id with the SDK's current user id.
        mRoomParams.userId = PelvadorBaseSDK.getInstance().getmUserId();
        // With a caller-given type, the engine is built now without an sdk app id; the server's
        // type later either keeps it when equal or replaces it.
        if (!TextUtils.isEmpty(rtcSDKType)) {
            doRtcInit(rtcSDKType, null);
        }
        // The mode comes from the copied params, so the copy constructor's switch to live mode is
        // used; the callback wrapper only forwards when roomInfoCallback is non-null.
        init(roomParams.inavRoomId, roomParams.accessToken, roomParams.broadcastRoomId,mRoomParams.mode, roomParams.role,
                new ICallback() {

                    @Override
                    public void onSuccess() {
                        if (null != roomInfoCallback) {
                            roomInfoCallback.onSuccess();
                        }
                    }

                    @Override
                    public void onFailure(int code, String msg) {
                        if (null != roomInfoCallback) {
                            roomInfoCallback.onFailure(code, msg);
                        }
                    }
                });
    }

    /**
     * 设置房间事件监听
     * */
    public void setListener(VHRoomListener listener) {
        mRoomListener = listener;
    }

    private void init(final String roomid, final String accessToken, final String broadcastid,final String mode,
                      final String role, final ICallback callback) {
        // The raw mode and role are sent in the request below even when normalisation changes
        // them, e.g. mode "" is sent as "" but stored as MODE_RTC.
        mRoomId = roomid;
        mMode = mode;
        mRole = role;
        if (TextUtils.isEmpty(mMode)) {
            mMode = VRTCCode.MODE_RTC;
        }
        if (!mMode.equals(VRTCCode.MODE_LIVE)) {
            mRole = VRTCCode.ROLE_HOST;
        }
        mAccessToken = accessToken;
        getRoomInfo(roomid, accessToken,broadcastid,mode, role, callback);
    }

    /**
     * 设置信令监听
     *
     * @param onMessageListener ：监听器
     */
    public void setOnMessageListener(OnMessageListener onMessageListener) {
        mMessageListener = onMessageListener;
    }

    /**
     * 设置连接状态监听
     *
     * @param states
     */
    @Deprecated
    public void setOnConnectChangedListener(PelvadorConnectService.OnConnectStateChangedListener states) {
        mOnConnectChangedListener = states;
    }

    /**
     * Fetches room info and finishes setup. A network error is tracked as "-1" and reported as -1.
     * A reply whose code is not 200 is passed through with the server's code and msg, e.g. code
     * 403 with msg "denied" is tracked as "403:denied". A body that is not valid JSON, or that
     * lacks a required field, ends in -1 "Request data exception", tracked as "-2".
     */
    private void getRoomInfo(final String roomid, final String accessToken,final String broadcastid,final String mode,
                             final String role, final ICallback callback) {
        VHInteractiveApi.getRoomInfo(roomid, accessToken, broadcastid,mode, role,new Callback() {
            @Override
            public void onFailure(Call call, final IOException e) {
                VLog.d(TAG, e.getMessage());
                // Tracking runs on the OkHttp thread; only the caller's callback is moved to the
                // main thread.
                trackInitEvent("-1");
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callback != null)
                            callback.onFailure(-1, "error network,please try later！");
                    }
                });
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The body is read here, off the main thread, because string() does blocking I/O
                // and consumes the body, so it can be read only once.
                final String content = response.body().string();
                //在主线程处理返回数据
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Released while the request was pending: there is no room left to set up.
                        if (null == mRoomParams) return;
                        try {

                            JSONObject object = new JSONObject(content);
                            String msg = object.optString("msg");
                            // optInt yields 0 when code is missing, so such a reply fails with
                            // code 0.
                            int code = object.optInt("code");
                            if (code != 200) {
                                //初始化房间信息异常时不进行其他操作
                                if (callback != null) {
                                    callback.onFailure(code, msg);
                                }
                                trackInitEvent(code + ":" + msg);
                                return;
                            }
                            //记录broadcast_id
                            mBroadcastId = broadcastid;
                            JSONObject data = object.optJSONObject("data");
                            // getString makes inav_token and pushUrl required; if either is
                            // missing a JSONException goes to the catch below.
                            mRoomParams.inavToken = data.getString("inav_token");
                            mPushUrl = data.getString("pushUrl");
                            JSONObject logObj = data.optJSONObject("log_info");
                            JSONArray permissionArray = data.optJSONArray("permission");
                            // optString gives "" for a missing type or sdk_app_id; an empty app id
                            // leaves trtcSdkAppId unchanged.
                            boolean initResult = doRtcInit(data.optString("type"), data.optString("sdk_app_id"));
                            if (initResult) {
                                // Permissions are only added and never cleared here, so entries
                                // from signaling that came earlier stay.
                                if (permissionArray != null && permissionArray.length() > 0) {
                                    for (int i = 0; i < permissionArray.length(); i++) {
                                        mPermissions.add((String) permissionArray.get(i));
                                    }
                                }
                                // LogInfo gets the room id and server log data before its JSON
                                // form is sent to the engine.
                                LogInfo.getInstance().roomId = mRoomId;
                                if (logObj != null) {
                                    LogInfo.getInstance().initBaseData(logObj);
                                }
                                mRtcInstance.setDataReport(new JSONObject(LogInfo.getInstance().toString()));
                                // When the engine type is "1" and Utils.verifyToken rejects the
                                // token, setup is reported as failed; this check is made only when
                                // a callback is present.
                                if (mRoomParams.type.equals("1") &&
                                        !Utils.verifyToken(mRoomParams.inavToken) && null != callback) {
                                    callback.onFailure(-1, "token error: " + mRoomParams.inavToken);
                                    trackInitEvent("-1:token error");
                                    return;
                                }
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                // Success is tracked with no error text, after the caller has been
                                // told.
                                trackInitEvent();
                                return;
                            } else {
                                // An engine factory that returns null gives ERR_SDK_DEPNONE, and
                                // unlike the other failures no init event is tracked.
                                if (callback == null) return;
                                callback.onFailure(VRTCCode.ERR_SDK_DEPNONE, "SDK不存在，请参考官方集成手册");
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

    /**
     * Returns whether an engine exists for the given type. A numeric app id such as "1400" is
     * stored as 1400; a non-numeric one prints a stack trace and keeps the previous value.
     */
    private boolean doRtcInit(String type, String trtcSdkAppId) {
        if(!TextUtils.isEmpty(trtcSdkAppId)) {
            try {
                mRoomParams.trtcSdkAppId = Integer.parseInt(trtcSdkAppId);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        // Re-uses the engine made in the constructor when the server reports the same type; a
        // different type releases it and replaces mRtcInstance with a new engine.
        if (null != mRtcInstance && mRoomParams.type.equals(type)) {
            return true;
        }
        // The type is written before newRTC so the factory builds from the new type.
        mRoomParams.type = type;
        // The old engine is released before the new one replaces it, so at most one engine stays
        // referenced.
        if (null != mRtcInstance) mRtcInstance.release();
        mRtcInstance = VHInteractiveFactory.newRTC(mContext, mRoomParams);
        // false only when the factory returns null.
        return null != mRtcInstance;
    }

    /**
     * 追加额外日志参数
     *
     * @param extraParam JSONObject.toString()参数
     * */
    public void addExtraLogParam(String extraParam) {
        // Stored on LogInfo.getInstance(), the object whose JSON form goes to the engine at init
        // and on each Join event.
        LogInfo.getInstance().setExtraData(extraParam);
    }

    /**
     * 进房
     */
    public void enterRoom(String attribute) {
        // Publishes and auto-subscribes by default, subject to the permission check below.
        enterRoom(true, true, attribute);
    }

    /**
     * 进房
     */
    public void enterRoom(boolean publish, boolean autoSub, String attribute) {
        if (null != mRtcInstance) {
            // A publish request is quietly turned off without push permission, e.g. an audience
            // member in live mode enters without publishing.
            if(!isPushAvailable()) publish = false;
            // Registers this instance with the base SDK before entering; leaveRoom and release
            // undo this with leave.
            PelvadorBaseSDK.getInstance().join(this);
            mRtcInstance.enterRoom(mRoomParams, publish, autoSub,attribute, mRoomListener);
        } else {
            VLog.e(TAG, "enterRoom#please call VHInteractiveV2#init first");
        }
    }

    /**
     * 创建本地流
     *
     * @param config 配置参数
     */
    public void createLocalStream(IVHRTCRenderView viewInfo, VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam config) {
        // The null check on config comes before the engine check, so it throws even when no engine
        // exists.
        if(null == config) throw new IllegalArgumentException("streamParam should not be null");
        if (null != mRtcInstance) {
            mRtcInstance.startLocalPreview(viewInfo, videoParam, config, true);
        } else {
            VLog.e(TAG, "createLocalStream#please call VHInteractiveV2#init first");
        }
    }

    /**
     * 创建远端流
     *
     * @param streamId
     */
    public void createRemoteView(IVHRTCRenderView viewInfo, String streamId) {
        if (null != mRtcInstance) {
            mRtcInstance.startRemoteView(viewInfo, streamId);
        } else {
            VLog.e(TAG, "createLocalStream#please call VHInteractiveV2#init first");
        }
    }

    /**
     * 创建分享流
     *
     * @param videoParam 视频设置
     * @param config 流配置
     */
    public void createScreenShareStream(MediaProjection mediaProjection, VRTCParams.VRTCVideoEncodeParam videoParam, VRTCParams.VRTCStreamParam config) {
        if(null == config) throw new IllegalArgumentException("streamParam should not be null");
        if (null != mRtcInstance) {
            mRtcInstance.createScreenShareStream(mediaProjection, videoParam, config);
        } else {
            VLog.e(TAG, "createLocalStream#please call VHInteractiveV2#init first");
        }
    }

    /**
     * 停止共享
     *
     */
    public void stopScreenShare(){
        if (null != mRtcInstance) {
            mRtcInstance.stopScreenShare();
        } else {
            VLog.e(TAG, "stopScreenShare#please call VHInteractiveV2#init first");
        }
    }

    public String getUserIdByStreamId(String streamId) {
        // Returns "" rather than null when there is no engine.
        return  null == mRtcInstance ? "":mRtcInstance.getUserIdByStreamId(streamId);
    }

    /**
     * 推流（rtc），需有推流权限
     */
    public boolean publish() {
        // Permission is checked before the engine, so without permission only the permission
        // message is logged; true means the call was forwarded to the engine.
        if (isPushAvailable()) {
            if (null == mRtcInstance) {
                VLog.e(TAG, "publish#please call VHInteractiveV2#init first");
                return false;
            }
            mRtcInstance.publish();
            return true;
        } else {
            VLog.e(TAG, "Do not have publish permission.");
        }
        return false;
    }

    /**
     * 停止推流（rtc）
     */
    public void unPublish() {
        // Unlike publish, no permission is needed to stop publishing.
        if (null == mRtcInstance) {
            VLog.e(TAG, "unpublish#please call VHInteractiveV2#init first");
            return;
        }
        mRtcInstance.unPublish();
    }

    /**
     * 订阅远端流（rtc）
     *
     * @param streamId 流ID
     */
    public void subscribe(String streamId) {
        if (null == mRtcInstance) {
            VLog.e(TAG, "subscribe#please call VHInteractiveV2#init first");
            return;
        }
        mRtcInstance.subscribe(streamId);
    }

    /**
     * 取消订阅远端流（rtc）
     *
     * @param streamId 流ID
     */
    public void unSubscribe(String streamId) {
        if (null == mRtcInstance) {
            VLog.e(TAG, "subscribe#please call VHInteractiveV2#init first");
            return;
        }
        mRtcInstance.unSubscribe(streamId);
    }

    /**
     * 离开房间
     */
    public void leaveRoom() {
        if (null == mRtcInstance) {
            VLog.e(TAG, "leaveRoom#please call VHInteractiveV2#init first");
            return;
        }
        // The engine leaves first, then this instance unregisters from the SDK, then the server is
        // told; without an engine none of these happen.
        mRtcInstance.leaveRoom();
        PelvadorBaseSDK.getInstance().leave(this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
    }

    /**
     * 强制用户离开房间，userid为null时为当前用户
     */
    public void forceLeaveRoom(String userid, Callback callback) {
        // A null userid targets the current user; no engine is needed, only the room id and token
        // kept by init.
        if (userid == null) {
            userid = PelvadorBaseSDK.getInstance().getmUserId();
        }

        VHInteractiveApi.forceLeaveRoom(mRoomId, mAccessToken, userid, callback);
    }

    /**
     * 开启/关闭旁路直播
     *
     * @param params   VRTCBroadcastParam 配置为null时关闭旁路
     * @param callback ICallback
     */
    public void broadcastRoom(VRTCParams.VRTCBroadcastParam params, final ICallback callback) {
        // Checks run in order: an engine must exist, or nothing happens and the callback is not
        // called; then publish_inav_another permission; then, when starting, a broadcast id and a
        // push URL. A failed check keeps any earlier mBroadcastParams.
        if (null != mRtcInstance) {
            if(!isBrocastRoomAvailable()) {
                if(callback != null) callback.onFailure(VRTCCode.ERR_BROADCAST_PERMISSION_FAILED, "请开通设置旁路权限");
                return;
            }
            if (null != params) {
                if (TextUtils.isEmpty(mBroadcastId)) {
                    if (callback != null) {
                        callback.onFailure(VRTCCode.ERR_BROADCAST_ID_NULL, "未设置旁路ID");
                    }
                    return;
                }
                if(TextUtils.isEmpty(mPushUrl)) {
                    if (callback != null) {
                        callback.onFailure(VRTCCode.ERR_BROADCAST_URL_NULL, "旁路推流地址为空");
                    }
                    return;
                }
                mBroadcastParams = new VRTCParams.VRTCBroadcastParamInner(params);
                mBroadcastParams.inavRoomId = mRoomId;
                mBroadcastParams.broadcastRoomId = mBroadcastId;
                mBroadcastParams.pushUrl = mPushUrl;
                // Layout modes at or above CANVAS_ADAPTIVE_LAYOUT_UNDEFINED count as adaptive;
                // Utils then converts the mode for the engine.
                mBroadcastParams.isAdaptiveLayoutMode = params.layoutMode >= VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_UNDEFINED;
                mBroadcastParams.compat_layout_mode = Utils.compatAdaptiveLayoutMode(params.layoutMode);
                try {
                    // If the profile cannot be converted, compat_profile_json stays unset and the
                    // broadcast still goes ahead.
                    mBroadcastParams.compat_profile_json = Utils.compatBroadcastProfile(params.profile);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                // Null params clear the stored broadcast state before the engine is told to stop,
                // so the mix setters then fail with 10001.
                mBroadcastParams = null;
            }
            mRtcInstance.broadcastRoom(mBroadcastParams, mAccessToken, callback);
        }
    }

    /**
     * 关闭旁路直播
     *
     */
    public void stopBroadcastRoom(final ICallback callback) {
        // Goes through the same engine and permission checks as starting, so stopping also needs
        // publish_inav_another.
        broadcastRoom(null, callback);
    }

    /**
     * 远端主屏设置
     *
     * @param streamId
     */
    public void setMixLayoutMainScreen(String streamId,ICallback callback) {
        // Unlike the background setters, this does not require a started broadcast.
        if (null != mRtcInstance) {
            mRtcInstance.setMixLayoutMainScreen(streamId,callback);
        }
    }

    /**
     * 判断是否为文档流
     *
     * @param json
     * @return
     */
    public boolean isInternalStreamDocCloudRender(JSONObject json) {
        // A null json, or one without a type key, gives false.
        return null != json && json.has("type") && json.optString("type").equals(VRTCCode.MIX_INTERNALSTREAM_TYPE_DOC_CLOUD_RENDER);
    }

    /**
     * 旁路画面布局
     *
     * @param mode 布局模式
     * @deprecated 使用setMixLayoutMode()
     */
    @Deprecated
    public void broadcastLayout(int mode, final ICallback callback) {
        setMixLayoutMode(mode,callback);
    }

    /**
     * 旁路画面布局
     *
     * @param mode 布局模式
     */
    public void setMixLayoutMode(int mode, final ICallback callback) {
        // Requires a started broadcast first, then publish_inav_another permission; the background
        // colour and image setters check only the started broadcast.
        if (null == mBroadcastParams) {
            if (callback != null) callback.onFailure(10001, "请先开启旁路");
            return;
        }
        if(!isBrocastRoomAvailable()) {
            if(callback != null) callback.onFailure(VRTCCode.ERR_BROADCAST_PERMISSION_FAILED, "请开通设置旁路权限");
            return;
        }
        if (null != mRtcInstance) {
            mRtcInstance.setMixLayoutMode(mBroadcastParams, mode, callback);
        }
    }

    /**
     * 旁路背景颜色
     *
     * @param bg #ffffff
     */
    public void setMixBackgroundColor(String bg, final ICallback callback) {
        if (null == mBroadcastParams) {
            if (callback != null) callback.onFailure(10001, "请先开启旁路");
            return;
        }
        if (null != mRtcInstance) {
            mRtcInstance.setMixBackgroundColor(mBroadcastParams, bg, callback);
        }
    }

    /**
     * 旁路边框颜色
     *
     * @param params
     */
    public void setMixBorderColor(VRTCParams.VRTCBroadcastParam.Border params, final ICallback callback) {
        if (null != mRtcInstance) {
            // No broadcast or permission check is made here; the engine alone handles it.
            mRtcInstance.setMixBorderColor(params, callback);
        }
    }

    /**
     * 旁路背景图片
     *
     * @param src   图片地址
     * @param range 裁剪方式
     */
    public void setMixBackgroundImage(String src, int range, final ICallback callback) {
        if (null == mBroadcastParams) {
            if (callback != null) callback.onFailure(10001, "请先开启旁路");
            return;
        }
        if (null != mRtcInstance) {
            mRtcInstance.setMixBackgroundImage(mBroadcastParams,src,range,callback);
        }
    }

    /**
     * 旁路占位图
     *
     * @param params
     */
    public void setMixPlaceholderImage(String params, final ICallback callback) {
        if (null != mRtcInstance) {
            mRtcInstance.setMixPlaceholderImage(params, callback);
        }
    }

    /**
     * 开启文档渲染合流
     *
     * @param cdn_doc_channel_id 频道号
     * @param callback           回调接口
     */
    public void startDocCloudRender(final String cdn_doc_channel_id, final ICallback callback) {
        if (null != mRtcInstance) {
            // The SDK app id goes with the channel id; true starts and false stops, as in
            // stopDocCloudRender.
            mRtcInstance.docCloudRender(PelvadorBaseSDK.getInstance().getAPP_ID(), cdn_doc_channel_id, true, callback);
        }
    }

    /**
     * 关闭文档渲染合流
     */
    public void stopDocCloudRender(final String cdn_doc_channel_id, final ICallback callback) {
        if (null != mRtcInstance) {
            mRtcInstance.docCloudRender(PelvadorBaseSDK.getInstance().getAPP_ID(), cdn_doc_channel_id, false, callback);
        }
    }

    /**
     * 渲染模式设置
     *
     * @param scaleType
     */
    public void setScaleType(int scaleType) {
        if (null != mRtcInstance) {
            mRtcInstance.setScaleType(scaleType);
        }
    }

    /**
     * 设置视频分辨率
     *
     * @param profile 分辨率档位
     */
    public void updateVideoResolution(int profile) {
        if (null != mRtcInstance) {
            // The profile value is passed to the engine unchanged.
            mRtcInstance.setVideoResolution(profile);
        }
    }

    /**
     * 视频打开关闭
     *
     * @param isMute 是否关闭
     */
    public void muteVideo(String userID, boolean isMute) {
        if (null != mRtcInstance) {
            mRtcInstance.muteVideo(userID, isMute);
        }
    }

    /**
     * 音频打开关闭
     *
     * @param isMute
     */
    public void muteAudio(String userID, boolean isMute) {
        if (null != mRtcInstance) {
            mRtcInstance.muteAudio(userID, isMute);
        }
    }

    /**
     * 切换摄像头
     */
    public void switchCamera() {
        if (null != mRtcInstance) {
            mRtcInstance.switchCamera();
        }
    }
    public boolean isFrontCamera(){
        // false when no engine exists.
        return mRtcInstance != null && mRtcInstance.isFrontCamera();
    }

    /**
     * 设置是否开启镜像
     *
     * @param isMirror true 开启
     */
    public void setMirror(boolean isMirror) {
        if (null != mRtcInstance) {
            mRtcInstance.setMirror(isMirror);
        }
    }

    /**
     * 切换对焦模式
     * */
    public void switchAutoFocusMode(boolean auto, ISwitchFocusModeListener listener) {
        if (null != mRtcInstance) {
            mRtcInstance.switchAutoFocusMode(auto, listener);
        }
    }

    /**
     * 获取权限
     *
     * @return
     */
    public Set<String> getPermissions() {
        // Returns the live set itself, so callers see later signaling changes and can change the
        // set.
        return mPermissions;
    }

    /**
     * 获取频道ID
     *
     * @return
     */
    public String getChannelId() {
        return mRoomId;
    }

    /**
     * 获取频道密钥
     * */
    public String getAccessToken() {
        return mAccessToken;
    }

    @Override
    public void onConnectStateChanged(ConnectServer.State state, int serverType) {
        // Connection changes reach only the deprecated listener; nothing else in this class reacts
        // to them.
        if(mOnConnectChangedListener != null) mOnConnectChangedListener.onStateChanged(state, serverType);
    }

    /**
     * Parses one signaling message. Every parsed message first triggers onRefreshMemberState.
     * "Inav" events are dispatched on inav_event, and any other event goes to onRefreshMembers.
     * Parse and decode errors only print a stack trace, after the state refresh may already have
     * fired.
     */
    @Override
    public void onMessage(String msg) {
        if (TextUtils.isEmpty(msg)) return;
        VLog.d(TAG, "onMsg:" + msg);
        try {
            JSONObject result = new JSONObject(msg);
            String event = result.optString("event");
            //所有的事件都触发成员状态刷新
            if(mMessageListener != null) mMessageListener.onRefreshMemberState();
            // A Join event resends LogInfo's current JSON to the engine.
            if(event.equals("Join")) mRtcInstance.setDataReport(new JSONObject(LogInfo.getInstance().toString()));
            if (event.equals("Inav")) {
                JSONObject data = result.getJSONObject("data");
                String inav_event = data.getString("inav_event");
                String third_party_user_id = data.optString("third_party_user_id");

                switch (inav_event) {
                    // Another user's request to go on mic reaches the listener only when this user
                    // has audit_inav_publish; this user's own request is ignored.
                    case "apply_inav_publish":
                        if (!third_party_user_id.equals(PelvadorBaseSDK.getInstance().mUserId)) {
                            if(isCheckReqAvailable()) {
                                if (mMessageListener != null) {
                                    mMessageListener.onMessage(data);
                                }
                            }
                        }
                        break;
                    case "askfor_inav_publish":
                        // An invitation to this user grants publish_inav_stream locally before the
                        // listener hears of it.
                        if (third_party_user_id.equals(PelvadorBaseSDK.getInstance().mUserId)) {
                            mPermissions.add("publish_inav_stream");
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(data);
                            }
                        }
                        break;
                    case "audit_inav_publish":
                        if (third_party_user_id.equals(PelvadorBaseSDK.getInstance().mUserId)) {
                            int status = data.getInt("status");
                            //是否允许上麦
                            if (status == 1) {
                                mPermissions.add("publish_inav_stream");
                            } else {
                                mPermissions.remove("publish_inav_stream");
                            }
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(data);
                            }
                        }
                        break;
                    case "kick_inav_stream":
                        if (third_party_user_id.equals(PelvadorBaseSDK.getInstance().mUserId)) {
                            // Publishing stops before the permission is removed and the listener
                            // is told.
                            unPublish();
                            mPermissions.remove("publish_inav_stream");
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(data);
                            }
                        }
                        break;
                    case "kick_inav":
                        if (third_party_user_id.equals(PelvadorBaseSDK.getInstance().mUserId)) {
                            // The permission is removed before leaving, so a rejoin does not
                            // publish until it is granted again.
                            mPermissions.remove("publish_inav_stream");
                            leaveRoom();
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(data);
                            }
                        }
                        break;
                    case "force_leave_inav":
                        if (third_party_user_id.equals(PelvadorBaseSDK.getInstance().mUserId)) {
                            // Leaves the room without changing permissions.
                            leaveRoom();
                            if (mMessageListener != null) {
                                mMessageListener.onMessage(data);
                            }
                        }
                        break;
                    case "user_publish_callback":
                        // Forwarded for any user, not just this one.
                        if (mMessageListener != null) {
                            mMessageListener.onMessage(data);
                        }
                        break;
                    case "inav_close":
                        // Closing the room makes every member leave, with no user check.
                        leaveRoom();
                        if (mMessageListener != null) {
                            mMessageListener.onMessage(data);
                        }
                    break;
                    default:
                        break;
                }
            } else {
                JSONObject text = null;
                // A non-empty text field is URL-decoded and parsed as JSON; otherwise the whole
                // message is passed on. A bad escape throws IllegalArgumentException, which is
                // caught below.
                if(!TextUtils.isEmpty(result.optString("text"))) {
                    text = new JSONObject(URLDecoder.decode(result.optString("text")));
                }else{
                    text = result;
                }
                if (mMessageListener != null && text != null) {
                    mMessageListener.onRefreshMembers(text);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /**
     * 获取成员列表
     */
    public void getMembers(okhttp3.Callback callback) {
        // Before init the room id is empty, and the callback is never called.
        if (TextUtils.isEmpty(mRoomId)) return;
        VHInteractiveApi.getRoomMember(mRoomId, mAccessToken, callback);
    }

    public boolean isKickoutStreamAvailable() {
        // True when the kick_inav_stream permission is present.
        if (mPermissions != null && mPermissions.contains("kick_inav_stream")) {
            return true;
        }
        return false;
    }

    public boolean isKickoutRoomAvailable() {
        // True when the kick_inav permission is present.
        if (mPermissions != null && mPermissions.contains("kick_inav")) {
            return true;
        }
        return false;
    }

    public boolean isBrocastRoomAvailable() {
        // publish_inav_another is the permission broadcastRoom and setMixLayoutMode require.
        if (mPermissions != null && mPermissions.contains("publish_inav_another")) {
            return true;
        }
        return false;
    }

    /**
     * 获取token(加密信息）
     *
     * @return
     */
    public String getToken() {
        // null after release.
        return null == mRoomParams ? null : mRoomParams.inavToken;
    }

    /**
     * 是否有申请上麦权限
     */
    @Deprecated
    public boolean isReqPushAvailable() {
        if (mPermissions != null && mPermissions.contains("apply_inav_publish")) {
            return true;
        }
        return false;
    }

    public boolean isPushAvailable() {
        // Live-mode audience can never push, even with publish_inav_stream granted by an audit
        // message.
        if(mMode.equals(VRTCCode.MODE_LIVE) && mRole.equals(VRTCCode.ROLE_AUDIENCE)) {
            return false;
        }
        if (mPermissions != null && mPermissions.contains("publish_inav_stream")) {
            return true;
        }
        return false;
    }

    public boolean isInviteAvailable() {
        if (mPermissions != null && mPermissions.contains("askfor_inav_publish")) {
            return true;
        }
        return false;
    }

    public boolean isCheckReqAvailable() {
        // Controls whether other users' apply_inav_publish requests reach the listener.
        if (mPermissions != null && mPermissions.contains("audit_inav_publish")) {
            return true;
        }
        return false;
    }

    /**
     * 回收资源
     */
    public void release() {
        // Unregistering and the server notice run even without an engine; mPermissions is left as
        // it is.
        PelvadorBaseSDK.getInstance().leave(this);
        VHInteractiveApi.onLeave(mRoomId, mAccessToken);
        if (null != mRtcInstance) {
            mRtcInstance.release();
            mRtcInstance = null;
        } else {
            VLog.e(TAG, "please call VHInteractiveV2#init first");
        }
        // With the room params gone, a pending room info reply stops, and getToken returns null.
        mRoomParams = null;
        mBroadcastParams = null;
    }

    /**
     * 统计进入连麦流程
     *
     * @param error
     */
    private void trackInitEvent(String error) {
        // Reports event "2007" as failed, setting the error text on the reporter first, e.g. "-2"
        // for an unreadable reply.
        JSONObject param = new JSONObject();
        try {
            param.put("inavId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        LogReporter.getInstance().setErr(error);
        LogReporter.getInstance().onCollection("2007", false, param);
    }

    private void trackInitEvent() {
        JSONObject param = new JSONObject();
        try {
            param.put("inavId", mRoomId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Success form of the same "2007" event, with no error set.
        LogReporter.getInstance().onCollection("2007", param);
    }

    /**
     * 信令消息
     */
    public interface OnMessageListener {
        /**
         * onRefreshMembers gets non-Inav messages, onMessage gets the data object of forwarded
         * Inav events, and onRefreshMemberState fires for every parsed message.
         */
        void onRefreshMembers(JSONObject message);

        void onMessage(JSONObject message);
        void onRefreshMemberState();
    }
}
