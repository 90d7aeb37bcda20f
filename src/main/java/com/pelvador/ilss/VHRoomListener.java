package com.pelvador.ilss;

import org.json.JSONObject;

/**
 * Base class for room callbacks; only onDidError must be overridden, every other method is an
 * empty default so subclasses implement just what they need.
 */
public abstract class VHRoomListener {

    /**
     * 连接信息回调
     *
     * @param roomInfo 房间信息
     */
    public void onDidConnect(JSONObject roomInfo) {
    }

    /**
     * 房间异常回调，包括房间连接异常
     *
     * @param errorCode   错误码
     * @param msg         错误描述
     * @param level       错误level
     */
    public abstract void onDidError(int errorCode, String msg,String level);

    /**
     * 警告回调
     *
     * @param warningCode 警告码
     * @param warningMsg  警告描述
     * @param extraInfo   附加信息
     */
    public void onWarning(int warningCode, String warningMsg,String extraInfo) {
    }

    /**
     * 本地或者主播端远端流推送成功管理接口
     *
     * @param userId   用户Id
     * @param streamId 流Id
     */
    public void onDidPublishStream(String userId, String streamId) {
    }

    /**
     * 本地或者主播端远端流取消推送成功管理接口
     *
     * @param userId   用户Id
     * @param streamId 流Id
     */
    public void onDidUnPublishStream(String userId, String streamId) {
    }

    /**
     * 第一帧画面回调
     *
     * @param isLocal        是否是本地流
     * @param remoteStreamId 远端流Id
     * @param width     第一帧画面的宽
     * @param height    第一帧画面的高
     */
    public void onFirstFrameAvailable(boolean isLocal, String remoteStreamId, int width, int height) {

    }

    /**
     * 当对端流添加成功时此回调接口被调用
     *
     * @param userId 主播Id
     */
    public void onDidInternalStreamAdded(String userId, String streamId) {
    }

    /**
     * 当对端流删除成功时此回调接口被调用
     *
     * @param userId 主播Id
     */
    public void onDidInternalStreamRemoved(String userId, String streamId) {
    }

    /**
     * 当对端流关联失败时此回调接口被调用
     *
     * @param userId  主播Id
     * @param errJson
     */
    public void onDidInternalStreamFailed(String userId, String streamId, JSONObject errJson) {
    }

    /**
     * 订阅流返回接口
     *
     * @param userId   用户Id
     * @param streamId 流ID
     */
    public void onDidSubscribeStream(String userId, String streamId) {
    }

    /**
     * 流取消订阅返回接口
     *
     * @param userId   用户Id
     * @param streamId 流ID
     */
    public void onDidUnSubscribeStream(String userId, String streamId) {
    }

    /**
     * 当有流添加时此回调接口被调用
     *
     * @param userId 主播Id
     */
    public void onDidAddStream(String userId, String streamId) {
    }

    /**
     * 当房间内远程流删除时此回调接口被调用
     *
     * @param userId 主播Id
     */
    public void onDidRemoveStream(String userId, String streamId) {
    }

    /**
     * 当有流更新其属性时此回调接口被调用
     *
     * @param stream 更新属性的Vhall流信息
     * @param obj    更新属性
     */
    public void onDidUpdateOfStream(String stream, JSONObject obj) {
    }

    /**
     * 当有流更新其属性时此回调接口被调用
     *
     * @param stream    更新属性的Vhall流信息
     * @param streamObj 更新属性
     */
    public void onDidUpdateOfStreamV2(String stream, JSONObject streamObj) {
    }

    /**
     * 当连接断开重新连接信息推送
     *
     * @param total   总个数
     * @param current 当前次数
     */
    public void onReconnect(int total, int current) {
    }

    /**
     * 当有合流成功时被调用此回调接口
     *
     * @param mixInfo 合流信息
     */
    public void onStreamMixed(JSONObject mixInfo) {
    }

    /**
     * 离开房间成功
     */
    public void onDidExitRoom(){

    }

    /**
     * 摄像头异常回调
     */
    public void onCameraError(int errCode,String errMsg){

    }
}
