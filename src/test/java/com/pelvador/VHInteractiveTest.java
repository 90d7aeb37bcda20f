/*
 * Drives VHInteractive through init, entering, publishing, requests between members, broadcast
 * mixing and leaving. Each action is checked on two sides: what the member's Member listener
 * records, and what the room service holds afterwards. The service side is read through status
 * (member publish status), onChannel (channel messages) and connectEnd (reports). member() builds
 * an instance, hands one Member in as every listener and waits for the room info; enter() then
 * waits for the connect event. Every asynchronous step is followed by an await on the record it
 * should produce, which orders the callbacks against the assertions.
 */
package com.pelvador;

import static com.pelvador.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvador.RoomTestSupport.Answer;


import com.pelvador.ilss.VHInteractive;
import com.pelvador.vhallrtc.client.Room;
import com.pelvador.vhallrtc.client.Stream;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * VHInteractive as an app calls it, against the room service replacement and the VRTC engine
 * stand-in. One process has one SDK user: the test switches the user before a member acts, and
 * only a member that should act on a message is on the room's channel.
 */
@RunWith(RobolectricTestRunner.class)
public class VHInteractiveTest extends ServiceTest {

    /** A member that took room info: a host in rtc mode, or a viewer in live mode. */
    private VHInteractive member(String user, String broadcastId, boolean viewer, Member heard) {
        as(user);
        // One Member is the room delegate, message listener, connect listener and init callback,
        // so a single record holds everything this instance reports.
        VHInteractive vh = new VHInteractive(context, heard);
        vh.setOnMessageListener(heard);
        vh.setOnConnectChangedListener(heard);
        // Role follows mode: a viewer joins as audience in live mode, anyone else as host in rtc
        // mode. A null broadcastId leaves the member unable to start a broadcast, which
        // broadcastNeedsABroadcastIdAndThePermission relies on.
        vh.init(room, "token-1", broadcastId, viewer ? VHInteractive.MODE_LIVE : VHInteractive.MODE_RTC,
                viewer ? VHInteractive.ROLE_AUDIENCE : VHInteractive.ROLE_HOST, heard);
        // Returning before the room info would let the caller act without permissions; the first
        // test shows enterRoom doing nothing in that state.
        await("room info of " + user, heard::answered);
        return vh;
    }

    private void enter(VHInteractive vh, Member heard) {
        // The connect is reported later through the delegate's onDidConnect, which Member records
        // as "connect".
        vh.enterRoom(null);
        await("connect", () -> heard.has("connect"));
    }

    /** Sends one request as the sender, then acts as the receiver again. */
    private void send(String sender, Runnable request, String receiver) {
        as(sender);
        request.run();
        as(receiver);
    }

    private int status(String user) {
        // The service maps each member to a publish status. In these tests 0 means in the room
        // without publishing, 1 published, 2 unpublished and 3 refused.
        Integer status = service.members(room).get(user);
        // -1 stands for a user the service no longer lists, so a test can tell a member that left
        // apart from one with status 0.
        return status == null ? -1 : status;
    }

    private boolean onChannel(String event, String user) {
        // A null user matches the event from any sender, which lets a test check that no Leave
        // went out at all.
        return service.messages(room).stream().anyMatch(m -> m.optString("event").equals(event)
                && (user == null || m.optString("third_party_user_id").equals(user)));
    }

    @Test
    public void enterRoomNeedsInitAndPublishStatesReachTheService() {
        as("host");
        Member host = new Member();
        VHInteractive vh = new VHInteractive(context, host);
        vh.setOnConnectChangedListener(host);
        // This call comes before init, with no room info. The counts after the real enterRoom show
        // that it neither connected nor opened a channel.
        vh.enterRoom(null);
        // The three-argument init, unlike member(), passes no broadcast id, mode or role.
        vh.init(room, "token-1", host);
        await("room info", host::answered);
        enter(vh, host);
        // The channel comes up after the connect, so both are awaited before counting.
        await("channel", () -> host.has("STATE_CONNECTED 1"));
        // The early enterRoom neither connected nor opened a channel.
        assertEquals(1, host.count("connect"));
        assertEquals(1, host.count("STATE_CONNECTIONG 1"));

        // The cast picks the String overload of createLocalStream.
        vh.createLocalStream((String) null);
        vh.publish();
        // Each publish state change is checked both at the listener and in the service's status
        // for the user.
        await("status 1", () -> host.has("published") && status("host") == 1);
        vh.unpublish();
        await("status 2", () -> host.has("unpublished") && status("host") == 2);
        // refusePublish has no listener event of its own, so only the service status shows it.
        vh.refusePublish();
        await("status 3", () -> status("host") == 3);

        // A viewer's publish does nothing: the host's next stream reaches it, its own never left.
        Member viewer = new Member();
        VHInteractive viewerRoom = member("viewer", null, true, viewer);
        enter(viewerRoom, viewer);
        viewerRoom.createLocalStream((String) null);
        viewerRoom.publish();
        as("host");
        vh.publish();
        await("host's stream at the viewer", () -> viewer.has("added") && status("host") == 1);
        assertFalse(viewer.has("published"));
        assertFalse(host.has("added"));
        // Status 0: the viewer is a member, but nothing it published reached the service.
        assertEquals(0, status("viewer"));
    }

    @Test
    public void requestsReachTheServiceOnlyWithTheirPermission() throws Exception {
        Member host = new Member();
        VHInteractive hostRoom = member("host", null, false, host);
        enter(hostRoom, host);
        await("host on the channel", () -> onChannel("Join", "host"));
        VHInteractive viewer = member("viewer", null, true, new Member());
        // None of these four calls is allowed to a viewer; the list of sent events at the end
        // shows that none reached the channel.
        viewer.checkPublishRequest("host", 1, null);
        viewer.invitePublish("host", null);
        viewer.kickoutStream("host", null);
        viewer.kickoutRoom("host", null);
        as("host");
        // The host's own requestPublish is held back in the same way: the only apply message at
        // the end is the viewer's.
        hostRoom.requestPublish(null);

        send("viewer", () -> viewer.requestPublish(null), "host");
        await("apply", () -> host.has("message apply_inav_publish"));
        // The apply message names its sender, not its target.
        assertEquals("viewer", host.message("apply_inav_publish").getString("third_party_user_id"));
        // forceLeaveRoom needs no permission; with null it names the current user.
        hostRoom.forceLeaveRoom(null, null);
        // The host hears its own force_leave message and is disconnected by it.
        await("forced out", () -> host.has("message force_leave_inav") && host.has("VHRoomStatusDisconnected"));
        await("host left", () -> status("host") == -1);
        // Only request messages carry a data object with an inav_event, so Join and similar
        // entries fall out. The exact two-item list proves the five refused calls sent nothing.
        List<String> sent = service.messages(room).stream().filter(m -> m.has("data"))
                .map(m -> m.optJSONObject("data").optString("inav_event")).collect(Collectors.toList());
        assertEquals(Arrays.asList("apply_inav_publish", "force_leave_inav"), sent);
    }

    @Test
    public void theTargetsRoomActsOnKicksAndAudits() {
        VHInteractive host = member("host", null, false, new Member());
        Member guest = new Member();
        VHInteractive guestRoom = member("guest", null, false, guest);
        enter(guestRoom, guest);
        await("guest on the channel", () -> onChannel("Join", "guest"));
        guestRoom.createLocalStream((String) null);
        // Audit result 2 refuses: the guest hears it but gains no push permission.
        send("host", () -> host.checkPublishRequest("guest", 2, null), "guest");
        await("refused", () -> guest.count("message audit_inav_publish") == 1);
        assertFalse(guestRoom.isPushAvailable());
        // Audit result 1 grants, after which the guest's publish reaches the service as status 1.
        send("host", () -> host.checkPublishRequest("guest", 1, null), "guest");
        await("granted", () -> guest.count("message audit_inav_publish") == 2);
        guestRoom.publish();
        await("published", () -> status("guest") == 1);

        send("host", () -> host.kickoutStream("guest", null), "guest");
        // Besides hearing the message, the guest unpublishes and reports status 2.
        await("off stage", () -> guest.has("message kick_inav_stream") && guest.has("unpublished") && status("guest") == 2);
        assertFalse(guestRoom.isPushAvailable());
        send("host", () -> host.kickoutRoom("guest", null), "guest");
        // kickoutRoom disconnects the guest and puts a Leave for it on the channel.
        await("kicked out", () -> guest.has("message kick_inav") && guest.has("VHRoomStatusDisconnected")
                && onChannel("Leave", "guest"));
        assertEquals(-1, status("guest"));
    }

    @Test
    public void broadcastRoomSendsProfileLayoutAndPushUrlThenStops() throws Exception {
        Member host = new Member();
        VHInteractive vh = member("host", "webinar-1", false, host);
        enter(vh, host);
        Answer start = new Answer();
        // The vertical 540P profile becomes a 540x960 canvas, and the tiled adaptive layout is
        // sent as adaptiveLayoutMode 2 with no layoutMode.
        vh.broadcastRoom(1, VHInteractive.BROADCAST_VIDEO_PROFILE_540P_1_VERTICAL,
                VHInteractive.CANVAS_ADAPTIVE_LAYOUT_TILED_MODE, start);
        await("started", () -> start.result != null && host.mix != null);
        assertEquals("ok", start.result);
        assertEquals(540, host.mix.getJSONObject("profile").getInt("width"));
        assertEquals(960, host.mix.getJSONObject("profile").getInt("height"));
        assertEquals(2, host.mix.getInt("adaptiveLayoutMode"));
        assertFalse(host.mix.has("layoutMode"));
        // The push address ends with the broadcast id given to member().
        assertTrue(host.mix.getString("publishUrl").endsWith("/live/webinar-1"));

        Answer stop = new Answer();
        // Action 2 stops the broadcast that action 1 started.
        vh.broadcastRoom(2, stop);
        await("stopped", () -> stop.result != null);
        assertEquals("ok", stop.result);
        // With no broadcast running a colour is held again, so nothing is left to stop.
        List<Integer> codes = new ArrayList<>();
        vh.setRoomBroadCastBackgroundColor("#FF0000", (code, msg) -> codes.add(code));
        Answer again = new Answer();
        vh.broadcastRoom(2, again);
        await("second stop", () -> again.result != null);
        // The second stop fails because the first already ended the mix, and the held colour never
        // fired its callback.
        assertTrue(again.result, again.result.startsWith("fail"));
        assertTrue(codes.isEmpty());
    }

    @Test
    public void broadcastNeedsABroadcastIdAndThePermission() {
        VHInteractive noId = member("host", null, false, new Member());
        VHInteractive viewer = member("viewer", "webinar-1", true, new Member());
        Answer start = new Answer();
        Answer viewerStart = new Answer();
        Answer viewerLayout = new Answer();
        // No await is needed, since each answer is set before the call returns. The missing
        // broadcast id fails the host, and the audience role fails the viewer for both
        // broadcastRoom and broadcastLayout.
        noId.broadcastRoom(1, start);
        viewer.broadcastRoom(1, viewerStart);
        viewer.broadcastLayout(VHInteractive.CANVAS_LAYOUT_PATTERN_GRID_1, viewerLayout);
        assertEquals("fail 未设置旁路信息", start.result);
        assertEquals("fail 请开通设置旁路权限", viewerStart.result);
        assertEquals("fail 请开通设置旁路权限", viewerLayout.result);
    }

    @Test
    public void mixSettingsWaitForABroadcastThenUpdateIt() throws Exception {
        Member host = new Member();
        VHInteractive vh = member("host", "webinar-1", false, host);
        enter(vh, host);
        List<Integer> codes = new ArrayList<>();
        // Before any broadcast these settings are held rather than sent, so neither callback
        // fires; they go out with the start below.
        vh.setRoomBroadCastBackgroundColor("#FF0000", (code, msg) -> codes.add(code));
        vh.setRoomBroadCastBorderColor(12, "00FF00", (code, msg) -> codes.add(code));
        Answer start = new Answer();
        vh.broadcastRoom(1, VHInteractive.BROADCAST_VIDEO_PROFILE_720P_1, VHInteractive.CANVAS_ADAPTIVE_LAYOUT_TILED_MODE, start);
        await("started", () -> "ok".equals(start.result) && host.mix != null);
        assertTrue(codes.isEmpty());
        // A "#RRGGBB" colour is sent as "0xRRGGBB".
        assertEquals("0xFF0000", host.mix.getString("backgroundColor"));
        JSONObject border = host.mix.getJSONObject("border");
        // The border width of 12 is sent as 8, and the colour given without '#' still gains the
        // "0x" prefix.
        assertEquals(8, border.getInt("width"));
        assertEquals("0x00FF00", border.getString("color"));

        Answer layout = new Answer();
        // A fixed layout replaces the adaptive one: the config later carries layoutMode 0 for
        // GRID_1 and no adaptiveLayoutMode.
        vh.broadcastLayout(VHInteractive.CANVAS_LAYOUT_PATTERN_GRID_1, layout);
        await("layout", () -> "ok".equals(layout.result));
        // With the broadcast running, each change is sent and answers 200. Resetting the
        // background gives 0x333338, and resetting the border sends it with exist false.
        vh.resetRoomBroadCastBackgroundColor((code, msg) -> codes.add(code));
        vh.resetRoomBroadCastBorderColor((code, msg) -> codes.add(code));
        vh.setRoomBroadCastBackgroundImage("http://img.test/bg.png", 1, (code, msg) -> codes.add(code));
        await("three updates", () -> codes.size() == 3);
        assertEquals(Arrays.asList(200, 200, 200), codes);
        assertEquals("0x333338", host.mix.getString("backgroundColor"));
        assertEquals(0, host.mix.getInt("layoutMode"));
        assertFalse(host.mix.has("adaptiveLayoutMode"));
        assertFalse(host.mix.getJSONObject("border").getBoolean("exist"));
        assertEquals("http://img.test/bg.png", host.mix.getJSONObject("backgroundImage").getString("url"));

        vh.createLocalStream((String) null);
        vh.publish();
        await("published", () -> host.published != null);
        // The main screen is chosen by the stream id reported through onDidPublishStream.
        vh.setMixLayoutMainScreen(host.published.streamId, (code, msg) -> codes.add(code));
        await("main screen", () -> codes.size() == 4 && codes.get(3) == 200);
        assertEquals(host.published.streamId, host.mix.getString("mainScreen"));
    }

    @Test
    public void getMembersThenLeaveAndReleaseTellTheServiceAndStopRouting() throws Exception {
        Member host = new Member();
        VHInteractive hostRoom = member("host", null, false, host);
        enter(hostRoom, host);
        await("host on the channel", () -> onChannel("Join", "host"));
        Member guest = new Member();
        VHInteractive guestRoom = member("guest", null, false, guest);
        enter(guestRoom, guest);
        guestRoom.createLocalStream((String) null);
        guestRoom.publish();
        // Both members hear the guest's status on the channel before the members are listed.
        await("status heard", () -> host.has("message user_publish_callback") && guest.has("message user_publish_callback"));

        as("host");
        Answer members = new Answer();
        hostRoom.getMembers(members);
        await("members", () -> members.result != null);
        // The answer body lists each member with its third_party_user_id and status.
        JSONArray list = new JSONObject(members.body).getJSONObject("data").getJSONArray("list");
        Map<String, Integer> statuses = new HashMap<>();
        for (int i = 0; i < list.length(); i++) {
            statuses.put(list.getJSONObject(i).getString("third_party_user_id"), list.getJSONObject(i).getInt("status"));
        }
        assertEquals(Map.of("host", 0, "guest", 1), statuses);

        // leaveRoom disconnects the host, drops it from the service and reports connect end with
        // reason "call leaveRoom".
        hostRoom.leaveRoom();
        await("host left", () -> host.has("VHRoomStatusDisconnected") && status("host") == -1
                && connectEnd("host", "call leaveRoom"));
        int hostHeard = host.refreshes;
        as("guest");
        guestRoom.unpublish();
        await("guest hears status 2", () -> guest.count("message user_publish_callback") == 2);
        // Once left, the host's instance no longer routes channel messages, so its refresh count
        // is unchanged.
        assertEquals(hostHeard, host.refreshes);
        // leaveRoom put no Leave message on the channel; release below does.
        assertFalse(onChannel("Leave", null));
        guestRoom.release();
        await("guest gone", () -> status("guest") == -1 && onChannel("Leave", null)
                && connectEnd("guest", "Room.VHRoomStatus=0"));
        // release is leaveRoom's cleanup without its own connect-end report.
        assertFalse(connectEnd("guest", "call leaveRoom"));
    }

    /** Whether the user's connect-end report (113301) with that reason reached the service. */
    private boolean connectEnd(String user, String reason) {
        // Reports are matched by key 113301, then by the user_id and reason inside token.bdata.
        return service.reports().stream().filter(r -> "113301".equals(r.optString("k")))
                .map(r -> r.optJSONObject("token").optJSONObject("bdata"))
                .anyMatch(b -> user.equals(b.optString("user_id")) && reason.equals(b.optString("reason")));
    }

    /** What an app hears from one VHInteractive: Heard's, and the room events of its delegate. */
    static class Member extends Heard implements Room.RoomDelegate {
        /**
         * Latest mix config from onStreamMixed; each report replaces the last, so a test always
         * reads the newest.
         */
        JSONObject mix;
        /**
         * Latest published stream, whose streamId setMixLayoutMainScreen needs.
         */
        Stream published;

        @Override
        public void onDidConnect(Room room, JSONObject roomInfo) {
            events.add("connect");
        }

        @Override
        public void onDidError(Room room, Room.VHRoomErrorStatus status, String description) {
            events.add("room error " + description);
        }

        @Override
        public void onDidPublishStream(Room room, Stream stream) {
            published = stream;
            events.add("published");
        }

        @Override
        public void onDidUnPublishStream(Room room, Stream stream) {
            events.add("unpublished");
        }

        @Override
        public void onDidChangeStatus(Room room, Room.VHRoomStatus status) {
            // Records the status name, such as "VHRoomStatusDisconnected".
            events.add(status.name());
        }

        @Override
        public void onDidAddStream(Room room, Stream stream) {
            events.add("added");
        }

        @Override
        public void onStreamMixed(JSONObject mixInfo) {
            mix = mixInfo;
        }

        /**
         * The tests check none of these callbacks, so they record nothing.
         */
        @Override
        public void onDidInternalStreamAdded(Room room, Stream stream) {
        }

        @Override
        public void onDidInternalStreamRemoved(Room room, Stream stream) {
        }

        @Override
        public void onDidInternalStreamFailed(Room room, Stream stream, JSONObject info) {
        }

        @Override
        public void onDidSubscribeStream(Room room, Stream stream) {
        }

        @Override
        public void onDidUnSubscribeStream(Room room, Stream stream) {
        }

        @Override
        public void onDidRemoveStream(Room room, Stream stream) {
        }

        @Override
        public void onDidUpdateOfStream(Stream stream, JSONObject msg) {
        }
    }

    /** The answer to a broadcast call or a request: "ok" (and the body), or "fail <message>". */
}
