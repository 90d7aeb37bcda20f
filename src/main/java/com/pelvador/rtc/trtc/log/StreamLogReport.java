package com.pelvador.rtc.trtc.log;

import com.pelvador.rtc.trtc.Stream;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Reports of one stream, from its start to its stop or error: a local stream reports as
 * kPublishInfo, a remote one as kSubscribeInfo, each with the stream's latest figures.
 */
public class StreamLogReport {
    private Stream mStream;

    public void streamStart(Stream stream) {
        // streamStart must come first. Until it runs, stop and error report nothing.
        mStream = stream;
        report("start", stream.isLocal ? LogReport.PelvadorLogReportErrorCode.kPublishSuccess
                : LogReport.PelvadorLogReportErrorCode.kSubscribeSuccess);
    }

    public void streamStop() {
        report("stop", LogReport.PelvadorLogReportErrorCode.kNoneError);
    }

    public void streamError() {
        // The null check picks the subscribe error code before any start, but report returns
        // anyway in that case.
        report("error", null != mStream && mStream.isLocal ? LogReport.PelvadorLogReportErrorCode.kPublishError
                : LogReport.PelvadorLogReportErrorCode.kSubscribeError);
    }

    private void report(String msg, LogReport.PelvadorLogReportErrorCode code) {
        if (null == mStream) {
            return;
        }
        LogReport logReport = LogReport.instance();
        // If no figures are available, the report is sent with null data.
        HashMap<String, String> figures = logReport.fetchStatisticsData(mStream);
        logReport.reportLogWithKeyAndStreamId(mStream.isLocal ? LogReport.PelvadorLogReportKey.kPublishInfo
                        : LogReport.PelvadorLogReportKey.kSubscribeInfo,
                mStream.streamId, msg, code.getValue(), null == figures ? null : new JSONObject(figures));
    }
}
