/*
 * A test listener that records, in arrival order, init answers and room events as short strings in
 * events, signalling payloads in messages, member payloads in members and member-state refreshes
 * as a counter. The static v2 builds a VHInteractiveV2 wired to one Heard and blocks until its
 * init has answered. The tests then read the result through has, count, answered and message.
 */
package com.pelvador;

import com.pelvador.framework.common.ICallback;
import com.pelvador.framework.connect.PelvadorConnectService;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.ilss.VHInteractiveV2;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.message.ConnectServer;
import com.pelvador.rtc.VRTCParams;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

/**
 * What one room object tells its app: the init answer, room events, signalling messages, member
 * refreshes and message-channel states. All of them arrive on the main thread.
 */
class Heard extends VHRoomListener implements ICallback, VHInteractive.InitCallback,
        VHInteractiveV2.OnMessageListener, VHInteractive.OnMessageListener,
        PelvadorConnectService.OnConnectStateChangedListener {

    final List<String> events = new ArrayList<>();
    final List<JSONObject> messages = new ArrayList<>();
    final List<JSONObject> members = new ArrayList<>();
    int refreshes;

    @Override
    public void onSuccess() {
        events.add("init ok");
    }

    @Override
    public void onFailure(int code, String msg) {
        // Code and message join into one string, such as "init failed 404 room not found:
        // nowhere", the form the tests compare against.
        events.add("init failed " + code + " " + msg);
    }

    /**
     * Errors are not recorded, so they never appear in events.
     */
    @Override
    public void onDidError(int errorCode, String msg, String level) {
    }

    @Override
    public void onDidPublishStream(String userId, String streamId) {
        events.add("publish");
    }

    @Override
    public void onDidUnPublishStream(String userId, String streamId) {
        events.add("unpublish");
    }

    @Override
    public void onDidExitRoom() {
        events.add("exit");
    }

    @Override
    public void onMessage(JSONObject data) {
        messages.add(data);
        // Each message is also logged as an event under its inav_event, which is empty when that
        // key is missing.
        events.add("message " + data.optString("inav_event"));
    }

    @Override
    public void onRefreshMembers(JSONObject message) {
        members.add(message);
    }

    @Override
    public void onRefreshMemberState() {
        refreshes++;
    }

    @Override
    public void onStateChanged(ConnectServer.State state, int serverType) {
        events.add(state + " " + serverType);
    }

    /** A VHInteractiveV2 of the SDK's current user, reporting to heard, after its room info. */
    static VHInteractiveV2 v2(String roomId, String role, Heard heard) {
        VHInteractiveV2 v2 = new VHInteractiveV2(RuntimeEnvironment.getApplication(),
                new VRTCParams.VRTCRoomParams(roomId, "token-1", role), heard);
        v2.setListener(heard);
        v2.setOnMessageListener(heard);
        v2.setOnConnectChangedListener(heard);
        // await runs the main looper until an init answer is recorded, failing the test after 5
        // seconds. The returned room therefore already has its room info or its failure.
        RoomTestSupport.await("room info", heard::answered);
        return v2;
    }

    boolean has(String event) {
        return events.contains(event);
    }

    boolean answered() {
        // This matches both "init ok" and "init failed ...", so it only tells that some answer
        // arrived.
        return events.stream().anyMatch(e -> e.startsWith("init "));
    }

    /**
     * This counts exact matches only, so "init failed 404 ..." is not counted as "init failed".
     */
    int count(String event) {
        return (int) events.stream().filter(event::equals).count();
    }

    /** The last message of that inav_event. */
    JSONObject message(String inavEvent) {
        JSONObject last = null;
        for (JSONObject data : messages) {
            if (data.optString("inav_event").equals(inavEvent)) {
                // Later matches replace earlier ones, so the newest message of that event wins,
                // and the result is null when none matches.
                last = data;
            }
        }
        return last;
    }
}
