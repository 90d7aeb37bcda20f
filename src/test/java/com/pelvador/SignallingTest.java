/*
 * Drives signalling between members of one room through the room service replacement. Each test
 * builds members with member, which are VHInteractiveV2 objects that enter the room, and senders
 * with sender, which are VHInteractive objects that only load room info. It then sends a request
 * through send, which runs the call as the sender and switches the single SDK user to the receiver
 * for the handling. Results are read from the Heard recorder each object was given, and from the
 * service's own record of messages and members. as must name the acting user before a room object
 * is built or a request runs, because the process holds one SDK user.
 */
package com.pelvador;

import static com.pelvador.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvador.RoomTestSupport.Answer;


import com.pelvador.ilss.VHInteractive;
import com.pelvador.ilss.VHInteractiveApi;
import com.pelvador.ilss.VHInteractiveV2;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;
import com.pelvador.rtc.trtc.log.LogReport;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;


import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Signalling between members of one room, each through its own room object, over the message
 * channel of the room service replacement. A process has one SDK user, so the test acts as the
 * sender for each request and as the receiver while the message is handled.
 */
@RunWith(RobolectricTestRunner.class)
public class SignallingTest extends ServiceTest {

    /**
     * Switches to the receiver right after the request returns, with no wait. Callers then await
     * the effect on the receiver's Heard, so the receiver is the SDK user while the message is
     * handled.
     */
    private void send(String sender, Runnable request, String receiver) {
        as(sender);
        request.run();
        as(receiver);
    }

    /** A VHInteractiveV2 in the room; the first on the channel waits for its own Join. */
    private VHInteractiveV2 member(String roomId, String user, String role, Heard heard, boolean opensChannel) {
        // Sets the SDK user first so the room object is built and enters the room as this user.
        as(user);
        VHInteractiveV2 v2 = Heard.v2(roomId, role, heard);
        v2.enterRoom(false, false, null);
        // Waiting for a recorded member entry, its own Join, keeps the next as call from switching
        // the user while this member's channel is still opening. Members passed false skip the
        // wait.
        if (opensChannel) {
            await("channel of " + user, () -> !heard.members.isEmpty());
        }
        return v2;
    }

    /** A VHInteractive that only takes room info, to send signalling. */
    private VHInteractive sender(String user, String mode, String role) {
        as(user);
        Heard heard = new Heard();
        VHInteractive vh = new VHInteractive(context, null);
        // The sender is only initialised and never entered. await on answered makes sure room info
        // has arrived before a request is sent through it.
        vh.init(room, "token-1", null, mode, role, heard);
        await("room info of " + user, heard::answered);
        return vh;
    }

    /**
     * The host invites, then audits twice (result 2, then result 1), then kicks the stream. Each
     * step is checked on the guest's push availability. Two live-mode viewers of the same user
     * gain the permission but never push.
     */
    @Test
    public void inviteAuditAndKickFromStageChangeTheTargetsPublishPermission() {
        VHInteractive host = sender("host", VHInteractive.MODE_RTC, VHInteractive.ROLE_HOST);
        Heard guest = new Heard();
        VHInteractiveV2 guestRoom = member(room, "guest", VRTCCode.ROLE_AUDIENCE, guest, true);
        // The same user as a live-mode viewer on a VHInteractive.
        Heard live = new Heard();
        VHInteractive liveRoom = new VHInteractive(context, null);
        liveRoom.init(room, "token-1", null, VHInteractive.MODE_LIVE, VHInteractive.ROLE_AUDIENCE, live);
        await("live room info", live::answered);
        liveRoom.enterRoom(null);
        // And on a VHInteractiveV2: a broadcast id makes its room live.
        Heard liveV2Heard = new Heard();
        VHInteractiveV2 liveV2 = new VHInteractiveV2(context,
                new VRTCParams.VRTCRoomParams(room, "token-1", "webinar-1", VRTCCode.ROLE_AUDIENCE), liveV2Heard);
        await("live v2 room info", liveV2Heard::answered);
        liveV2.enterRoom(false, false, null);
        // Before any invite an audience member cannot push.
        assertFalse(guestRoom.isPushAvailable());

        send("host", () -> host.invitePublish("guest", null), "guest");
        await("invite", () -> guest.has("message askfor_inav_publish"));
        assertTrue(guestRoom.isPushAvailable());
        assertTrue(liveRoom.getPermissions().contains("publish_inav_stream"));
        // In live mode the permission list gains publish_inav_stream from the invite, yet
        // isPushAvailable stays false.
        assertFalse(liveRoom.isPushAvailable());
        assertTrue(liveV2.getPermissions().contains("publish_inav_stream"));
        assertFalse(liveV2.isPushAvailable());

        // Result 2 refuses. The guest hears it as its first audit message and loses the push it
        // got from the invite.
        send("host", () -> host.checkPublishRequest("guest", 2, null), "guest");
        await("refused", () -> guest.count("message audit_inav_publish") == 1);
        assertFalse(guestRoom.isPushAvailable());
        // Result 1 grants. The audit count reaching 2 shows that this second audit was handled.
        send("host", () -> host.checkPublishRequest("guest", 1, null), "guest");
        await("granted", () -> guest.count("message audit_inav_publish") == 2);
        assertTrue(guestRoom.isPushAvailable());

        VRTCParams.VRTCStreamParam stream = new VRTCParams.VRTCStreamParam();
        stream.streamType = VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo;
        guestRoom.createLocalStream(new IVHRTCRenderView(context), new VRTCParams.VRTCVideoEncodeParam(
                VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, VRTCCode.RTC_VIDEO_PROFILE_MODE_PORTRAIT), stream);
        // publish returns true here because push was granted. After the kick the same call returns
        // false.
        assertTrue(guestRoom.publish());
        await("publish", () -> guest.has("publish"));
        send("host", () -> host.kickoutStream("guest", null), "guest");
        await("off stage", () -> guest.has("message kick_inav_stream") && guest.has("unpublish"));
        assertFalse(guestRoom.publish());
        // Every message refreshed the member state: Join, invite, two audits, kick.
        assertEquals(5, service.messages(room).size());
        assertEquals(5, guest.refreshes);
        guestRoom.release();
        liveRoom.release();
        liveV2.release();
    }

    @Test
    public void applyIsHeardOnlyByAuditorsAndNeverByItsSender() throws Exception {
        Heard host = new Heard();
        VHInteractiveV2 hostRoom = member(room, "host", VRTCCode.ROLE_HOST, host, true);
        Heard viewer = new Heard();
        VHInteractiveV2 viewerRoom = member(room, "viewer", VRTCCode.ROLE_AUDIENCE, viewer, false);
        VHInteractive guest = sender("guest", VHInteractive.MODE_LIVE, VHInteractive.ROLE_AUDIENCE);
        VHInteractive hostAsViewer = sender("host", VHInteractive.MODE_LIVE, VHInteractive.ROLE_AUDIENCE);

        // Waits until the service has recorded the host's own apply before the guest sends. The
        // count of exactly one apply later then shows the host did not hear its own.
        hostAsViewer.requestPublish(null);
        await("own apply sent", () -> service.messages(room).size() == 2);
        send("guest", () -> guest.requestPublish(null), "host");
        await("guest's apply", () -> host.has("message apply_inav_publish"));
        assertEquals(1, host.count("message apply_inav_publish"));
        // The apply names its sender in third_party_user_id.
        assertEquals("guest", host.message("apply_inav_publish").getString("third_party_user_id"));
        // The viewer handled both applies and heard neither.
        assertEquals(2, viewer.refreshes);
        assertFalse(viewer.has("message apply_inav_publish"));
        hostRoom.release();
        viewerRoom.release();
    }

    @Test
    public void kickForceLeaveAndRoomCloseMakeTheTargetLeave() throws Exception {
        VHInteractive host = sender("host", VHInteractive.MODE_RTC, VHInteractive.ROLE_HOST);
        Heard kicked = new Heard();
        VHInteractiveV2 kickedRoom = member(room, "guest1", VRTCCode.ROLE_HOST, kicked, true);
        // A kick ends with both the kick_inav message and an exit on the target's room.
        send("host", () -> host.kickoutRoom("guest1", null), "guest1");
        await("kicked", () -> kicked.has("message kick_inav") && kicked.has("exit"));
        assertFalse(kickedRoom.isPushAvailable());

        Heard forced = new Heard();
        member(room, "guest2", VRTCCode.ROLE_HOST, forced, true);
        send("host", () -> host.forceLeaveRoom("guest2", null), "guest2");
        await("forced out", () -> forced.has("message force_leave_inav") && forced.has("exit"));
        // Once guest2 has left, only host remains in the service's member list, so guest1 also
        // left after its kick.
        await("guest2 left", () -> !service.members(room).containsKey("guest2"));
        assertEquals(Collections.singleton("host"), service.members(room).keySet());

        Heard closed = new Heard();
        member(room, "guest3", VRTCCode.ROLE_HOST, closed, true);
        // The close comes from the service itself, not from a host request.
        service.closeRoom(room);
        await("room closed", () -> closed.has("message inav_close") && closed.has("exit"));
        assertTrue(service.members(room).isEmpty());
        // Each closed its channel on leaving.
        await("channels closed", () -> service.messages(room).stream()
                .filter(m -> m.optString("event").equals("Leave")).count() == 3);
    }

    @Test
    public void membersShowPublishStatusAndReleaseStopsTheRouting() throws Exception {
        Heard guest = new Heard();
        VHInteractiveV2 guestRoom = member(room, "guest", VRTCCode.ROLE_AUDIENCE, guest, true);
        // Entry gives exactly these three events in this order, each connection state with code 1.
        assertEquals(Arrays.asList("init ok", "STATE_CONNECTIONG 1", "STATE_CONNECTED 1"), guest.events);

        as("host");
        Heard host = new Heard();
        VHInteractive hostRoom = new VHInteractive(context, null);
        hostRoom.setOnMessageListener(host);
        hostRoom.setOnConnectChangedListener(host);
        hostRoom.init(room, "token-1", host);
        await("host room info", host::answered);
        hostRoom.enterRoom(null);
        // The cast selects the String overload of createLocalStream.
        hostRoom.createLocalStream((String) null);
        hostRoom.publish();
        await("publish status", () -> guest.has("message user_publish_callback"));
        assertEquals("host", guest.message("user_publish_callback").getString("third_party_user_id"));
        // Status 1 marks the host as publishing. The member list below shows guest with 0 and host
        // with 1.
        assertEquals(1, guest.message("user_publish_callback").getInt("status"));

        Answer members = new Answer();
        guestRoom.getMembers(members);
        await("members", () -> members.result != null);
        assertEquals("[{\"third_party_user_id\":\"guest\",\"status\":0},{\"third_party_user_id\":\"host\",\"status\":1}]",
                new JSONObject(members.body).getJSONObject("data").getJSONArray("list").toString());

        // Switches to guest so that the release is made as the guest's user.
        as("guest");
        guestRoom.release();
        await("guest gone", () -> !service.members(room).containsKey("guest"));
        // The refresh count is kept before the host unpublishes. It is still equal afterwards,
        // which shows that release stopped routing messages to the guest's room.
        int guestHeard = guest.refreshes;
        as("host");
        hostRoom.unpublish();
        await("host hears status 2", () -> host.messages.stream().anyMatch(m -> m.optInt("status") == 2));
        assertEquals(guestHeard, guest.refreshes);

        // Stopping the service drops the open channel, which the host hears as STATE_DISCONNECT
        // with code 1.
        service.stop();
        await("channel lost", () -> host.has("STATE_DISCONNECT 1"));
        hostRoom.release();
    }

    @Test
    public void otherEventsRefreshMembersAndAJoinResendsTheDataReport() throws Exception {
        String trtcRoom = room + "-trtc";
        // A second room of type TRTC, with its own app id, in the same service.
        service.addRoom(trtcRoom, VRTCParams.RTCTYPE_TRTC, 1400000001);
        Heard guest = new Heard();
        VHInteractiveV2 guestRoom = member(trtcRoom, "guest", VRTCCode.ROLE_HOST, guest, true);
        String tag = UUID.randomUUID().toString();
        // The random tag makes this run's data recognisable in LogReport.
        guestRoom.addExtraLogParam("{\"app_tag\":\"" + tag + "\"}");

        // Another device opens the channel: a Join, upon which the report data is sent again.
        HttpURLConnection phone = (HttpURLConnection) new URL(service.url() + "/channel?room_id=" + trtcRoom
                + "&third_party_user_id=phone").openConnection();
        // Reading the response opens the channel as the user phone, which the guest hears as a
        // Join.
        phone.getInputStream();
        // The tag showing up in LogReport's logDataInfo proves that the report data was sent again
        // after the phone's Join.
        await("join", () -> tag.equals(LogReport.instance().logDataInfo.optString("app_tag")));
        assertEquals("phone", last(guest.members).getString("third_party_user_id"));

        // A stream event of the phone's engine comes as URL-encoded text.
        send("phone", () -> VHInteractiveApi.eventNotifyTRTC(trtcRoom, "phone:main:2", "MUTE_AUDIO", "token-1", null), "guest");
        await("event", () -> last(guest.members).has("stream_id"));
        assertEquals("MUTE_AUDIO", last(guest.members).getString("event"));
        assertEquals("phone:main:2", last(guest.members).getString("stream_id"));

        phone.disconnect();
        await("leave", () -> last(guest.members).optString("event").equals("Leave"));
        // Four entries: the guest's own Join, the phone's Join, the MUTE_AUDIO event and the
        // phone's Leave. Each one also counted as a refresh.
        assertEquals(4, guest.members.size());
        assertEquals(4, guest.refreshes);
        // Text with a broken escape is dropped by both room classes.
        guestRoom.onMessage("{\"event\":\"Join\",\"text\":\"%zz\"}");
        new VHInteractive(context, null).onMessage("{\"event\":\"Join\",\"text\":\"%zz\"}");
        // Still four: neither broken message reached the guest's recorder.
        assertEquals(4, guest.members.size());
        guestRoom.release();
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list, so callers only use it after awaiting an
     * entry.
     */
    private static JSONObject last(List<JSONObject> list) {
        return list.get(list.size() - 1);
    }
}
