package com.pelvador.rtc.absrtc;

import android.media.projection.MediaProjection;

import com.pelvador.framework.common.ICallback;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.rtc.VRTCParams;

import org.json.JSONObject;

/**
 * Engine-neutral RTC contract; room, stream, device and mix-layout operations all go through it.
 */
public interface IVHRTC{
    /*===========================基本信息管理/功能模块（配置等）====================================*/
    //登录到房间
    public void enterRoom(VRTCParams.VRTCRoomParamsInner roomParams, boolean autoPublish, boolean autoSubscribe, String attribute, final VHRoomListener roomListener);
    /**
     * isFrontCamera picks the camera the preview starts with: true for the front one.
     */
    public void startLocalPreview(IVHRTCRenderView renderView, VRTCParams.VRTCVideoEncodeParam encodeParam, VRTCParams.VRTCStreamParam streamParam, boolean isFrontCamera);
    /**
     * Binds a remote stream to a render view, keyed by the streamId the room reported.
     */
    public void startRemoteView(IVHRTCRenderView videoView, String streamId);

    //开启辅流
    public void createScreenShareStream(MediaProjection mediaProjection, VRTCParams.VRTCVideoEncodeParam encodeParam, VRTCParams.VRTCStreamParam streamParam);
    //关闭辅流
    public void stopScreenShare();

    /**
     * Maps a stream back to the user who owns it.
     */
    public String getUserIdByStreamId(String streamId);
    /*===========================基本信息管理/功能模块（配置等）====================================*/
    //发布其他本地采集的流
    public void publish();

    //取消发布流
    public void unPublish();

    //开始订阅
    public void subscribe(String streamId);
    //取消订阅
    public void unSubscribe(String streamId);

    //离开房间
    public void leaveRoom();
    
    //禁视频
    public void muteVideo(String streamId, boolean muteVideo);
    //禁音频
    public void muteAudio(String streamId, boolean muteAudio);
    
    // 切换摄像头
    public void switchCamera();
    // 当前摄像头是否为前置摄像头
    public boolean isFrontCamera();

    // 本地预览镜像
    public void setMirror(boolean mirror); 

    // 切换自动聚焦模式-点按或自动
    public void switchAutoFocusMode(boolean continuousVideoFocus,ISwitchFocusModeListener listener);

    /**
     * Frees engine resources; the instance should not be used after this call.
     */
    public void release(); 

    /**
     * Report fields passed here feed log reporting for the session.
     */
    public void setDataReport(JSONObject reportInfo);

    /**
     * Typed as Object so each engine implementation can accept its own audio-device value.
     */
    public void setDefaultAudioDevice(Object audioDevice);

    // ============================ RTMP 旁路推流相关 ============================
    /**
     * 开始旁路推流
     * @param broadcastParams    旁路推流参数
     * @param accessToken    房间的 access token
     */
    public void broadcastRoom(VRTCParams.VRTCBroadcastParamInner broadcastParams, String accessToken, ICallback callback);


    // ============================ 混流相关 ============================

    /**
     *  设置混流主屏
     * @param streamId     主屏对应的 streamId
     */
    public void setMixLayoutMainScreen(final String streamId, ICallback callback);


    /**
     *  设置混流的预设模式
     * @param videoBroadcastParam     混流参数
     * @param templateId 使用模板id
     */
    public void setMixLayoutMode(VRTCParams.VRTCBroadcastParamInner videoBroadcastParam, final int templateId, ICallback callback);


    /**
     *  设置混流背景颜色
     * @param videoBroadcastParam     自定义混流参数
     * @param color  颜色值示例 "#FF6600"
     */
    public void setMixBackgroundColor(VRTCParams.VRTCBroadcastParamInner videoBroadcastParam,final String color,ICallback callback);


    /**
     *  设置混流边框
     * @param border  参数设置
     */
    public void setMixBorderColor(VRTCParams.VRTCBroadcastParam.Border border,ICallback callback);


    /**
     *  设置混流背景图
     * @param videoBroadcastParam     自定义混流参数
     * @param image  背景图
     * @param cropType  填充模式
     */
    public void setMixBackgroundImage(VRTCParams.VRTCBroadcastParamInner videoBroadcastParam,final String image,final int cropType,ICallback callback);

    /**
     *  设置混流占位图
     * @param image  占位图
     */
    public void setMixPlaceholderImage(final String image,ICallback callback);

    /**
     * Starts (start true) or stops rendering the documents of the app's channelId into the mix.
     */
    public void docCloudRender(String appId, String channelId, boolean start, final ICallback callback);

    /**
     * The scaleType value is engine-defined and is not checked here.
     */
    public void setScaleType(int scaleType);


    /**
     * 设置分辨率
     */
    public void setVideoResolution(int videoResolution);

}
