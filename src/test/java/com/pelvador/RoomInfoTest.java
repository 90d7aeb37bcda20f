/*
 * Robolectric tests that init each room class against the service that ServiceTest runs, choosing
 * the calling user with as before each room is built. They check the token and permissions each
 * role gets. They check the three init failure codes: the service code, 11001 with no engine and
 * -1 with the service down. They also check that an early release drops the answer, and the path
 * and key of log reports. Every asynchronous answer is waited for through await, which drives the
 * main looper.
 */
package com.pelvador;

import static com.pelvador.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;

import com.pelvador.ilss.VHInteractive;
import com.pelvador.ilss.VHInteractiveV2;
import com.pelvador.ilss.VHOTOInteractive;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;


/**
 * Room info (the init of every room class) against the room service replacement, and the log
 * reports that init and the engine send to the service.
 */
@RunWith(RobolectricTestRunner.class)
public class RoomInfoTest extends ServiceTest {

    /**
     * The user is set before the room is built, because constructing a VHInteractiveV2 already
     * starts its init.
     */
    private VHInteractiveV2 v2(String user, String roomId, String role, Heard heard) {
        as(user);
        return Heard.v2(roomId, role, heard);
    }

    @Test
    public void eachRoomClassGetsTheTokenAndThePermissionsOfItsRole() throws Exception {
        Heard host = new Heard();
        VHInteractiveV2 hostRoom = v2("host", room, VRTCCode.ROLE_HOST, host);
        // The token decodes as NO_WRAP Base64 JSON, and its room_id and user_id must be this room
        // and the user chosen by as.
        JSONObject token = new JSONObject(new String(Base64.decode(hostRoom.getToken(), Base64.NO_WRAP), StandardCharsets.UTF_8));
        assertEquals(room, token.getString("room_id"));
        assertEquals("host", token.getString("user_id"));
        // A host gets exactly these six permissions and may push, while an audience member gets
        // only apply_inav_publish and may not.
        assertEquals(new HashSet<>(Arrays.asList("publish_inav_stream", "kick_inav", "kick_inav_stream",
                "publish_inav_another", "askfor_inav_publish", "audit_inav_publish")), hostRoom.getPermissions());
        assertTrue(hostRoom.isPushAvailable());

        VHInteractiveV2 viewerRoom = v2("viewer", room, VRTCCode.ROLE_AUDIENCE, new Heard());
        assertEquals(Collections.singleton("apply_inav_publish"), viewerRoom.getPermissions());
        assertFalse(viewerRoom.isPushAvailable());

        // VHInteractive's three init forms, and VHOTOInteractive's.
        as("guest");
        Heard plain = new Heard(), broadcast = new Heard(), liveViewer = new Heard(), oto = new Heard();
        VHInteractive plainRoom = new VHInteractive(context, null);
        plainRoom.init(room, "token-1", plain);
        VHInteractive broadcastRoom = new VHInteractive(context, null);
        broadcastRoom.init(room, "token-1", "webinar-1", broadcast);
        VHInteractive liveViewerRoom = new VHInteractive(context, null);
        liveViewerRoom.init(room, "token-1", "webinar-1", VHInteractive.MODE_LIVE, VHInteractive.ROLE_AUDIENCE, liveViewer);
        VHOTOInteractive otoRoom = new VHOTOInteractive(context);
        otoRoom.init(room, "token-1", oto);
        // The four inits run at once, and the wait ends when each has any answer. The next
        // assertion then requires every first event to be a success.
        await("inits", () -> plain.answered() && broadcast.answered() && liveViewer.answered() && oto.answered());
        assertEquals(Collections.nCopies(4, "init ok"), Arrays.asList(plain.events.get(0),
                broadcast.events.get(0), liveViewer.events.get(0), oto.events.get(0)));
        assertEquals(plainRoom.getToken(), broadcastRoom.getToken());
        assertTrue(plainRoom.isPushAvailable() && broadcastRoom.isBrocastRoomAvailable());
        assertTrue(liveViewerRoom.isReqPushAvailable());
        assertFalse(liveViewerRoom.isPushAvailable());
        assertTrue(otoRoom.isPushAvailable() && otoRoom.isInviteAvailable());
        // The three guest rooms still give one key, so members are held per user.
        assertEquals(new HashSet<>(Arrays.asList("host", "viewer", "guest")), service.members(room).keySet());
    }

    @Test
    public void failedInitAnswersTheServiceCodeOrMinusOneOr11001() throws InterruptedException {
        as("host");
        assertEquals(Collections.nCopies(3, "init failed 404 room not found: nowhere"), initEach("nowhere"));
        // Engine type "9" has no engine adapter, so init is expected to fail with 11001 and that
        // message.
        service.addRoom(room + "-9", "9", 0);
        Heard noEngine = new Heard();
        new VHInteractiveV2(context, new VRTCParams.VRTCRoomParams(room + "-9", "token-1", VRTCCode.ROLE_HOST), noEngine);
        await("no engine", noEngine::answered);
        assertEquals(Collections.singletonList("init failed 11001 SDK不存在，请参考官方集成手册"), noEngine.events);

        // Released before its room info is handled: the answer is dropped.
        Heard released = new Heard();
        VHInteractiveV2 early = new VHInteractiveV2(context, new VRTCParams.VRTCRoomParams(room, "token-1", VRTCCode.ROLE_HOST), released);
        // This waits up to 5 seconds for a task to be posted to the main looper, the sign that the
        // answer has come back. Release then lands after the answer but before it is handled.
        long end = System.currentTimeMillis() + 5000;
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        early.release();
        // Running the posted task after release must add nothing to the listener.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(released.events.isEmpty());

        service.stop();
        assertEquals(Collections.nCopies(3, "init failed -1 error network,please try later！"), initEach(room));
    }

    /** The init answers of VHInteractiveV2, VHInteractive and VHOTOInteractive for that room. */
    private List<String> initEach(String roomId) {
        Heard v2 = new Heard(), vh = new Heard(), oto = new Heard();
        new VHInteractiveV2(context, new VRTCParams.VRTCRoomParams(roomId, "token-1", VRTCCode.ROLE_HOST), v2);
        new VHInteractive(context, null).init(roomId, "token-1", vh);
        new VHOTOInteractive(context).init(roomId, "token-1", oto);
        await("answers", () -> v2.answered() && vh.answered() && oto.answered());
        // Answers are joined in the order V2, VHInteractive, VHOTOInteractive.
        List<String> answers = new ArrayList<>(v2.events);
        answers.addAll(vh.events);
        answers.addAll(oto.events);
        return answers;
    }

    @Test
    public void initEventsAndStreamReportsReachTheServiceReportPaths() throws Exception {
        String trtcRoom = room + "-trtc";
        service.addRoom(trtcRoom, VRTCParams.RTCTYPE_TRTC, 1400000001);
        Heard host = new Heard();
        VHInteractiveV2 hostRoom = v2("host", trtcRoom, VRTCCode.ROLE_HOST, host);
        // The init outcome is reported under key 2007 with success true, and it arrives
        // asynchronously, so the test waits for it before reading.
        await("init success report", () -> report("/report", "2007", true) != null);
        JSONObject success = report("/report", "2007", true).getJSONObject("token");
        assertEquals(trtcRoom, success.getJSONObject("data").getString("inavId"));
        assertEquals(trtcRoom, success.getString("roomId"));
        assertEquals("host", success.getString("uid"));

        // The failure form carries "code:msg"; it goes to the log host of the last good init.
        new VHInteractiveV2(context, new VRTCParams.VRTCRoomParams("nowhere", "token-1", VRTCCode.ROLE_HOST), new Heard());
        // The failed init uses the same key 2007 with success false.
        await("init failure report", () -> report("/report", "2007", false) != null);
        assertEquals("404:room not found: nowhere", report("/report", "2007", false).getJSONObject("token").getString("err"));

        // The engine's LogReport sends stream reports to <host>/monitor.
        VRTCParams.VRTCStreamParam stream = new VRTCParams.VRTCStreamParam();
        stream.streamType = VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo;
        stream.attributes = "";
        // createLocalStream followed by enterRoom(null) starts publishing, which makes the engine
        // report key 182004 with the room as aid and the user as uid.
        hostRoom.createLocalStream(new IVHRTCRenderView(context), new VRTCParams.VRTCVideoEncodeParam(
                VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, VRTCCode.RTC_VIDEO_PROFILE_MODE_PORTRAIT), stream);
        hostRoom.enterRoom(null);
        await("publish report", () -> report("/monitor", "182004", null) != null);
        JSONObject publish = report("/monitor", "182004", null).getJSONObject("token");
        assertEquals(trtcRoom, publish.getString("aid"));
        assertEquals("host", publish.getString("uid"));
        hostRoom.release();
    }

    /** The last report of that path and key, and of that outcome when one is given. */
    private JSONObject report(String path, String key, Boolean success) {
        JSONObject last = null;
        for (JSONObject report : service.reports()) {
            JSONObject token = report.optJSONObject("token");
            // A report matches when both path and k are equal and, if success is given,
            // token.success equals it. The last match is kept.
            if (report.optString("path").equals(path) && report.optString("k").equals(key)
                    && (success == null || token.optBoolean("success") == success)) {
                last = report;
            }
        }
        return last;
    }
}
