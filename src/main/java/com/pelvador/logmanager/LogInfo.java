package com.pelvador.logmanager;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The log settings of the room in use: the room service's log_info (its report host among them),
 * the app's extra fields and the room id.
 */
public class LogInfo {

    private static final String TAG = "LogInfo";
    private static final LogInfo sInstance = new LogInfo();

    public String roomId = "";
    private JSONObject mBaseData = new JSONObject();
    private JSONObject mExtraData = new JSONObject();

    private LogInfo() {
    }

    public static LogInfo getInstance() {
        return sInstance;
    }

    public synchronized void initBaseData(JSONObject logInfo) {
        try {
            // Copied through its text, so later changes to the caller's object do not reach
            // mBaseData. On bad JSON the old data is kept.
            mBaseData = new JSONObject(logInfo.toString());
        } catch (JSONException e) {
            VLog.e(TAG, "bad log_info: " + e.getMessage());
        }
    }

    /**
     * @param json a JSON object whose fields are added to every report
     */
    public synchronized void setExtraData(String json) {
        try {
            JSONObject extra = new JSONObject(json);
            Iterator<String> keys = extra.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Fields add to or overwrite those of earlier calls. None are ever removed.
                mExtraData.put(key, extra.get(key));
            }
        } catch (JSONException e) {
            VLog.e(TAG, "bad extra data: " + e.getMessage());
        }
    }

    /** The report host, or null while none is set. */
    public synchronized String getHost() {
        // optString gives "" for a missing host, which becomes null here.
        String host = mBaseData.optString("host");
        return host.isEmpty() ? null : host;
    }

    @Override
    public synchronized String toString() {
        JSONObject all = new JSONObject();
        try {
            // Order matters: later puts win. Extra fields override log_info fields of the same
            // name, and roomId overrides both.
            copy(mBaseData, all);
            copy(mExtraData, all);
            all.put("roomId", roomId);
        } catch (JSONException e) {
            VLog.e(TAG, e.getMessage());
        }
        return all.toString();
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            to.put(key, from.get(key));
        }
    }
}
