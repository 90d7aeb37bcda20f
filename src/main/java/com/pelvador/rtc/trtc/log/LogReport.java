/*
 * Process-wide singleton that turns events into HTTP GET reports and keeps per-stream report
 * objects plus the latest TRTC statistics. setLogDataInfo must run first: it stores the base JSON,
 * takes the report host out of it to derive a monitor URL, and adds device, version and session
 * fields. Until a host has been set, every report call returns without sending. Each report copies
 * the base JSON, adds ids, a rising log id and a timestamp, then encodes it into the token query
 * parameter. Stream start, stop and error events go through a map keyed by stream id.
 */
package com.pelvador.rtc.trtc.log;

import android.os.Build;
import android.util.Base64;

import com.tencent.trtc.TRTCStatistics;
import com.pelvador.logmanager.VLog;
import com.pelvador.rtc.trtc.Stream;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class LogReport {

    private static final String mTag = "LogReport";

    private static LogReport mInstance = null;

    /**
     * Counter behind getLogId, shared by every report key.
     */
    private long mLogId = 0;

    /**
     * Last snapshot given to updateLatestStatistics. fetchStatisticsData returns null until one
     * has arrived.
     */
    private TRTCStatistics mTRTCStatistics;
    // report data
    public HashMap<String, StreamLogReport> mStreamLogReportDic = new HashMap<String, StreamLogReport>();
    public static final String kHost = "host";
    public static final String kVer = "ver";
    public static final String kPublishTime = "release_date";
    public static final String kSession = "s";
    public static final String kBU = "bu";
    public static final String kDT = "dt";
    public static final String kOSV = "osv";
    public static final String kUA = "ua";
    /**
     * bu stays 0 unless setLogDataInfo finds a bu field. pf stays 5 unless setLogRoominfo receives
     * a non-negative pf.
     */
    public int bu = 0;
    public int pf = 5;

    public String reportUrl;
    /**
     * Built from reportUrl's protocol, host and any explicit port, followed by /monitor. It stays
     * null if the host string is not a valid URL.
     */
    public String reportMonitorUrl;
    public String sessionId;
    public String userid;
    public String aid;
    public String cid;
    public JSONObject logDataInfo = new JSONObject();

    /**
     * getValue is sent as the k query parameter of each report.
     */
    public enum PelvadorLogReportKey {

        kSignalingConnectSuccess(182001),
        kSignalingDisconnect(182002),
        kSubscribeInfo(182003),
        kPublishInfo(182004),
        ;
        private int _value;
        PelvadorLogReportKey(int value) {
            this._value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    /**
     * kNoneError's -1 is the same value reportLogWithKeyAndStreamId treats as "no code".
     */
    public enum PelvadorLogReportErrorCode {

        kNoneError(-1),
        kSubscribeError(4001),
        kSubscribeSuccess(2002),
        kPublishError(4002),
        kPublishSuccess(2003),
        ;
        private int _value;
        PelvadorLogReportErrorCode(int value) {
            this._value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    public enum PelvadorLogType {

        kInfoLogType(5001),
        kLiveInfoLogType(5002),
        ;
        private int _value;
        PelvadorLogType(int value) {
            this._value = value;
        }
        public int getValue() {
            return _value;
        }
    }

    /**
     * Returns the MD5 digest as 32 lowercase hex characters, padding each byte to two digits: byte
     * 0x0a becomes "0a", not "a". Null or empty input gives an empty string. getBytes uses the
     * platform default charset.
     */
    public static String md5(final String string) {
    	if (string == null || string.isEmpty()) {
    		return "";
        }
        MessageDigest md5 = null;
        try {
            md5 = MessageDigest.getInstance("MD5");
  
            byte[] bytes = md5.digest(string.getBytes());
            String result = "";
            for (byte b : bytes) {
                String temp = Integer.toHexString(b & 0xff);
                if (temp.length() == 1) {
                    temp = "0" + temp;
                }
                result += temp;
            }
            return result;
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return "";
    }

    private LogReport() {
    }

    /**
     * Lazily creates the single instance under the class lock. Its session id is the MD5 of a
     * random UUID joined with the current time, and it stays fixed once set.
     */
    public static LogReport instance() {

        synchronized (LogReport.class) {
            if (mInstance == null) {
                mInstance = new LogReport();
                String uuid = UUID.randomUUID().toString();
                mInstance.sessionId = md5(uuid + System.currentTimeMillis());
            }
            return mInstance;
        }
    }

    /**
     * Ids start at 1 and only increase.
     */
    synchronized long getLogId() {
        return ++mLogId;
    }

    /**
     * An empty uid, aid or cid, or a negative pf, leaves the stored value unchanged, so a partial
     * update keeps earlier fields. A null string throws from isEmpty. The method always returns
     * true.
     */
    public boolean setLogRoominfo(String uid, String aid, String cid, int pf) {
        if (!uid.isEmpty()) {
            this.userid = uid;
        }
        if (!aid.isEmpty()) {
            this.aid = aid;
        }
        if (!cid.isEmpty()) {
            this.cid = cid;
        }
        if (pf >= 0) {
            this.pf = pf;
        }
        return true;
    }

    /**
     * Keeps the passed object itself and edits it: the host key is removed and fixed fields are
     * added. Returns false only for null input.
     */
    public boolean setLogDataInfo(JSONObject logInfo) {

        if (logInfo == null) {
            return false;
        }
        this.logDataInfo = logInfo;

        //填充一些固定的信息
        try {
            if (logDataInfo.has(kHost)) {
                this.reportUrl = logDataInfo.getString(kHost);
                try {
                    URL url = new URL(this.reportUrl);
                    // getPort returns -1 when the URL names no port, so only an explicit port is
                    // kept. A host given with port 8443 keeps ":8443" before /monitor.
                    if (url.getPort() > 0) {
                        this.reportMonitorUrl = url.getProtocol() + "://" + url.getHost() + ":" + url.getPort() + "/monitor";
                    } else {
                        this.reportMonitorUrl = url.getProtocol() + "://" + url.getHost() + "/monitor";
                    }
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
                VLog.d(mTag, "reportMonitorUrl:" + this.reportMonitorUrl);
                // Removed so the report host is not repeated inside every report token.
                logDataInfo.remove(kHost); //删掉上报域名
            } else {
                VLog.d(mTag, "data info is not contain host.");
            }

            if (logDataInfo.has(kBU)) {
                this.bu = logDataInfo.optInt(kBU);
            } else {
                VLog.d(mTag, "bu field is empty.");
            }

            logDataInfo.put(kOSV, "android " + Build.VERSION.RELEASE);
            logDataInfo.put(kUA, "android " + Build.VERSION.RELEASE);
            logDataInfo.put(kDT, Build.MODEL);
            logDataInfo.put(kVer, "v3.0.0");
            logDataInfo.put(kPublishTime, "20221115");
            logDataInfo.put(kSession, this.sessionId);
        } catch (JSONException e) {
            e.printStackTrace();
            VLog.d(mTag, "JSONException catch.");
        }
        return true;
    }

    /*
    *   上报各种信令行为
     */
    public void reportLogWithKey(PelvadorLogReportKey key) {
        this.reportLogWithKeyAndStreamId(key, null, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId) {
        this.reportLogWithKeyAndStreamId(key, streamId, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId, String msg) {
        this.reportLogWithKeyAndStreamId(key, streamId, msg, -1);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId, String msg, int code) {
        this.reportLogWithKeyAndStreamId(key, streamId, msg, code, null);
    }

    public void reportLogWithKeyAndStreamId(PelvadorLogReportKey key, String streamId, String msg, int code, JSONObject info) {
        // Returns early, sending nothing, until setLogDataInfo has found a host.
        if (this.logDataInfo == null || this.reportUrl == null) {
            return;
        }

        // 插入动态参数
        JSONObject tmpObj = null;
        try {
            // Copies the base object through its string form, so per-report fields never end up in
            // logDataInfo.
            tmpObj = new JSONObject(this.logDataInfo.toString());
            tmpObj.put("uid", this.userid);
            tmpObj.put("aid", this.aid);
            tmpObj.put("cid", this.cid);
            tmpObj.put(kSession, this.sessionId);
            // Each report takes the next id, so ids increase across all keys.
            tmpObj.put("id", this.getLogId());
            tmpObj.put(kBU, this.bu);
            tmpObj.put("pf", this.pf);
            tmpObj.put("ld", System.currentTimeMillis());
            // Overrides the base ver field, but only in this copy.
            tmpObj.put(kVer, "3.0.0");
            if (streamId != null) { tmpObj.put("p", streamId); }
            if (msg != null) {
                String message = msg;
                // For example, msg "timeout" with code 3 becomes "timeout:3". With the default -1,
                // only the message is sent.
                if (code != -1) { message = message + ":" + code; }
                tmpObj.put("_m", message);
            } else {
                tmpObj.put("_m", "");
            }

            // Extra keys are added last, so they override any field of the same name set above.
            if (info != null) {
                Iterator<String> it = info.keys();
                while(it.hasNext()) {
                    String item = it.next();
                    tmpObj.put(item, info.get(item));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String token = tmpObj.toString();

        String host = null;
        // Only the two signaling keys go to the host URL. Subscribe and publish info go to the
        // derived monitor URL.
        if (key == PelvadorLogReportKey.kSignalingConnectSuccess
                || key == PelvadorLogReportKey.kSignalingDisconnect) {
            host = this.reportUrl;
        } else {
            host = this.reportMonitorUrl;
        }
        String url = null;
        try {
            // The token is the JSON text Base64-encoded without line breaks, then URL-encoded,
            // because Base64 output may contain +, / and =.
            url = host + "?k=" + key.getValue() + "&token=" + URLEncoder.encode(
                    new String(Base64.encode(token.getBytes(), Base64.NO_WRAP), "UTF-8"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        VLog.d(mTag, "report url:" + url + "token:" + token);

        TempHttpRequest.httpGetAsyncRequest(url);
    }

    /*
    *   Stream 事件汇报
     */
    public void streamStart(Stream stream) {
        // A repeated stream id reuses the existing report object instead of replacing it. Only the
        // map access is locked; streamStart on the object runs outside the lock.
        if (stream == null) {
            return;
        }
        StreamLogReport streamLogReport = null;
        synchronized (this) {
            if (this.mStreamLogReportDic.containsKey(stream.streamId)) {
                streamLogReport = this.mStreamLogReportDic.get(stream.streamId);
            } else {
                streamLogReport = new StreamLogReport();
                this.mStreamLogReportDic.put(stream.streamId, streamLogReport);
            }
        }
        streamLogReport.streamStart(stream);
    }

    /**
     * Unknown or null ids are ignored. A known id is stopped and removed under the lock, so a
     * second stop for the same id does nothing.
     */
    public void streamStop(String streamId) {
        if (streamId == null) {
            return;
        }
        synchronized (this) {
            if (this.mStreamLogReportDic.containsKey(streamId)) {
                StreamLogReport streamLogReport = this.mStreamLogReportDic.get(streamId);
                streamLogReport.streamStop();
                this.mStreamLogReportDic.remove(streamId);
            }
        }
    }

    /**
     * Same rule as streamStop, but reports an error and then drops the entry.
     */
    public void streamError(String streamId) {
        if (streamId == null) {
            return;
        }
        synchronized (this) {
            if (this.mStreamLogReportDic.containsKey(streamId)) {
                StreamLogReport streamLogReport = this.mStreamLogReportDic.get(streamId);
                streamLogReport.streamError();
                this.mStreamLogReportDic.remove(streamId);
            }
        }
    }

    /**
     * Stops every tracked stream, then clears the map once after the loop. Removing entries while
     * iterating the key set would throw ConcurrentModificationException.
     */
    public void streamAllStop() {
        synchronized (this) {
            Set<String> keysToStop = this.mStreamLogReportDic.keySet();
            for (String key : keysToStop) {
                StreamLogReport streamLogReport =  this.mStreamLogReportDic.get(key);
                if (streamLogReport != null) {
                    streamLogReport.streamStop();
                }
            }
            this.mStreamLogReportDic.clear();
        }
    }

    /*
     *   监控获取
     */
    public void updateLatestStatistics(TRTCStatistics trtcStatistics) {
        this.mTRTCStatistics = trtcStatistics;
    }

    /**
     * Local stream: values come from the first local entry, and each value is read in its own
     * guard, so one failure leaves the others. Remote stream: every entry whose userId matches is
     * copied, a later match overwriting an earlier one. An empty or missing remote list gives an
     * empty map.
     */
    public HashMap<String, String> fetchStatisticsData(Stream stream) {
        if (null != this.mTRTCStatistics) {
            HashMap<String, String> dataHashMap = new HashMap<String, String>();
            if (stream.isLocal) {
                try {
                    dataHashMap.put("bitrate", String.valueOf(this.mTRTCStatistics.localArray.get(0).videoBitrate));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                try {
                    dataHashMap.put("videoWidth", String.valueOf(this.mTRTCStatistics.localArray.get(0).width));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
                try {
                    dataHashMap.put("videoHeight", String.valueOf(this.mTRTCStatistics.localArray.get(0).height));
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            } else {
                try {
                    ArrayList<TRTCStatistics.TRTCRemoteStatistics> remoteList = this.mTRTCStatistics.remoteArray;
                    if ((null == remoteList) || (remoteList.isEmpty())) {
                        return dataHashMap;
                    }
                    for (TRTCStatistics.TRTCRemoteStatistics remoteStatistics: remoteList) {
                        if (remoteStatistics.userId.equals(stream.userId)) {
                            dataHashMap.put("bitrate", String.valueOf(remoteStatistics.videoBitrate));
                            dataHashMap.put("videoWidth", String.valueOf(remoteStatistics.width));
                            dataHashMap.put("videoHeight", String.valueOf(remoteStatistics.height));
                        }
                    }
                } catch (Exception exception) {
                    exception.printStackTrace();
                }
            }
            return dataHashMap;
        }
        return null;
    }
}
