/*
 * Tests VHInteractiveV2 on a TRTC room of the room service replacement, started fresh for each
 * test with SDK user u1. open builds the room and waits for its room info. The listener turns each
 * room callback into a short string in events, which tests await and count. streamEvents and
 * monitorReports read back what the service recorded from stream messages and report requests.
 * Cloud actions are played by calling the listener kept by the shared TRTCCloud, and engineGiven
 * reads settings the engine holds through reflection. tearDown releases the room before stopping
 * the service, unless a test released it and set room to null.
 */
package com.pelvador;

import static com.pelvador.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.common.ICallback;
import com.pelvador.ilss.VHInteractiveV2;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.logmanager.LogInfo;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;
import com.tencent.rtmp.ui.TXCloudVideoView;
import com.tencent.trtc.TRTCCloud;
import com.tencent.trtc.TRTCCloudDef;
import com.tencent.trtc.TRTCCloudListener;
import com.tencent.trtc.TRTCStatistics;

import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roomservice.RoomService;

/**
 * VHInteractiveV2 on a type "2" (TRTC) room, as an app calls it. Where the cloud acts (remote users,
 * statistics, a refused role switch) the test plays it through the listener the engine keeps.
 */
@RunWith(RobolectricTestRunner.class)
public class TRTCInteractiveV2Test {
    private static final String ROOM = "trtc-room";
    /**
     * The room names its own streams after this id, as in u1:main:2.
     */
    private static final String USER = "u1";

    private RoomService service;
    private Context context;
    private VHInteractiveV2 room;
    /**
     * Synchronized because callbacks can add while the test reads. count also holds the list's
     * lock while it streams.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /**
     * Each callback becomes one line with its arguments, so tests match exact strings such as
     * "publish u1 u1".
     */
    private final VHRoomListener listener = new VHRoomListener() {
        @Override
        public void onDidConnect(JSONObject roomInfo) {
            events.add("connect " + roomInfo);
        }

        @Override
        public void onDidError(int errorCode, String msg, String level) {
            events.add("error " + errorCode + " " + msg + " " + level);
        }

        @Override
        public void onDidPublishStream(String userId, String streamId) {
            events.add("publish " + userId + " " + streamId);
        }

        @Override
        public void onDidUnPublishStream(String userId, String streamId) {
            events.add("unpublish " + userId + " " + streamId);
        }

        @Override
        public void onFirstFrameAvailable(boolean isLocal, String remoteStreamId, int width, int height) {
            events.add("frame " + isLocal + " " + width + "x" + height);
        }

        @Override
        public void onDidAddStream(String userId, String streamId) {
            events.add("add " + userId + " " + streamId);
        }

        @Override
        public void onDidSubscribeStream(String userId, String streamId) {
            events.add("subscribe " + userId + " " + streamId);
        }

        @Override
        public void onDidUnSubscribeStream(String userId, String streamId) {
            events.add("unsubscribe " + userId + " " + streamId);
        }

        @Override
        public void onDidRemoveStream(String userId, String streamId) {
            events.add("remove " + userId + " " + streamId);
        }

        @Override
        public void onDidUpdateOfStreamV2(String stream, JSONObject streamObj) {
            events.add("update " + stream + " " + streamObj);
        }

        @Override
        public void onStreamMixed(JSONObject mixInfo) {
            events.add("mixed");
        }

        @Override
        public void onDidExitRoom() {
            events.add("exit");
        }
    };

    @Before
    public void setUp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        service = RoomService.start();
        // The last argument is the room's app id. enterRoomRefusedByTheCloud re-adds the room with
        // 0 to make entry fail.
        service.addRoom(ROOM, VRTCParams.RTCTYPE_TRTC, 1400000001);
        PelvadorBaseSDK.getInstance().init(context, "app-1", USER, service.url());
    }

    @After
    public void tearDown() {
        // A test that releases its own room sets room to null, so release is not called a second
        // time here.
        if (room != null) {
            room.release();
        }
        service.stop();
    }

    /**
     * The room goes into the field so that tearDown can release it. Tests pass an empty
     * broadcastId, or "b1", which later shows up in the mix's publishUrl.
     */
    private VHInteractiveV2 open(String broadcastId) {
        AtomicReference<String> result = new AtomicReference<>();
        room = new VHInteractiveV2(context, new VRTCParams.VRTCRoomParams(ROOM, "token-1", broadcastId,
                VRTCCode.ROLE_HOST), recorder(result));
        room.setListener(listener);
        // A failed construction records its code and message, so the assert shows why it failed.
        await("room info", () -> result.get() != null);
        assertEquals("ok", result.get());
        return room;
    }

    /**
     * Records "ok" on success, or the code followed by the message on failure. This lets tests
     * check a failure with startsWith on its code.
     */
    private static ICallback recorder(AtomicReference<String> result) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                result.set("ok");
            }

            @Override
            public void onFailure(int code, String msg) {
                result.set(code + " " + msg);
            }
        };
    }

    /** Runs one call that answers through an ICallback and gives its answer. */
    private static String answer(Consumer<ICallback> call) {
        // Blocks until the callback fires. A call that never answers fails through await.
        AtomicReference<String> result = new AtomicReference<>();
        call.accept(recorder(result));
        await("answer", () -> result.get() != null);
        return result.get();
    }

    private static VRTCParams.VRTCStreamParam streamParam(int type, String attributes) {
        VRTCParams.VRTCStreamParam param = new VRTCParams.VRTCStreamParam();
        param.streamType = type;
        param.attributes = attributes;
        return param;
    }

    /**
     * Returns the encode param so tests can read values the room writes back into it, such as
     * videoResolution2TRTC.
     */
    private VRTCParams.VRTCVideoEncodeParam createCamera(IVHRTCRenderView view, String attributes) {
        VRTCParams.VRTCVideoEncodeParam encode = new VRTCParams.VRTCVideoEncodeParam(
                VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, VRTCCode.RTC_VIDEO_PROFILE_MODE_PORTRAIT);
        room.createLocalStream(view, encode,
                streamParam(VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo, attributes));
        return encode;
    }

    private void enterAndPublish() {
        room.enterRoom(null);
        // With a local stream created first, entering the room is enough: the publish arrives
        // without a publish call.
        await("publish", () -> events.contains("publish u1 u1"));
    }

    /** A setting the engine was given: the engine shows it only in what it sends. */
    @SuppressWarnings("unchecked")
    private <T> T engineGiven(String field) throws Exception {
        // Reads the private field from the shared TRTCCloud instance, since the engine exposes
        // these settings only in what it sends.
        Field kept = TRTCCloud.class.getDeclaredField(field);
        kept.setAccessible(true);
        return (T) kept.get(TRTCCloud.sharedInstance(context));
    }

    private TRTCCloudListener cloud() {
        // Calling methods on this listener plays what the cloud would report.
        return TRTCCloud.sharedInstance(context).getListener();
    }

    /** Stream events the room's members were told of, as "EVENT streamId". */
    private List<String> streamEvents() throws JSONException {
        List<String> out = new ArrayList<>();
        for (JSONObject msg : service.messages(ROOM)) {
            // Messages without text are skipped. The text is URL-encoded JSON with an event and a
            // stream_id.
            if (msg.has("text")) {
                JSONObject text = new JSONObject(URLDecoder.decode(msg.getString("text"), StandardCharsets.UTF_8));
                out.add(text.getString("event") + " " + text.getString("stream_id"));
            }
        }
        return out;
    }

    private void awaitStreamEvent(String event) {
        await(event, () -> {
            try {
                return streamEvents().contains(event);
            } catch (JSONException e) {
                // Turns the checked exception into a test failure so it can be thrown from the
                // await condition.
                throw new AssertionError(e);
            }
        });
    }

    private long count(String event) {
        // Streaming a synchronized list needs its lock held by hand.
        synchronized (events) {
            return events.stream().filter(event::equals).count();
        }
    }

    @Test
    public void enterRoomConnectsAndAutoPublishesWithAttributes() throws Exception {
        open("");
        createCamera(new IVHRTCRenderView(context), "{\"nick\":\"one\"}");

        enterAndPublish();

        String connect = events.stream().filter(e -> e.startsWith("connect ")).findFirst().get();
        // substring(8) removes the "connect " prefix and leaves the room info JSON, whose result
        // must be positive.
        assertTrue(connect, new JSONObject(connect.substring(8)).getLong("result") > 0);
        awaitStreamEvent("PUBLISH u1:main:2");
        await("attributes", () -> service.attributes(ROOM, "u1:main:2") != null);
        // The attributes given to createLocalStream are stored by the service under the stream id
        // u1:main:2.
        assertEquals("{\"nick\":\"one\"}", service.attributes(ROOM, "u1:main:2"));
    }

    @Test
    public void publishWorksWithoutStreamAttributes() throws Exception {
        open("");
        createCamera(null, null);
        room.enterRoom(true, true, null);

        await("publish", () -> events.contains("publish u1 u1"));
        awaitStreamEvent("PUBLISH u1:main:2");
        // Without attributes the stream still publishes, and the service keeps no attributes for
        // it.
        assertNull(service.attributes(ROOM, "u1:main:2"));
    }

    @Test
    public void enterRoomRefusedByTheCloudReportsErrorAndDoesNotPublish() {
        // Replaces the room with one whose app id is 0, which the cloud refuses on entry.
        service.addRoom(ROOM, VRTCParams.RTCTYPE_TRTC, 0);  // no sdk app id
        open("");
        createCamera(null, "{}");

        room.enterRoom(null);

        await("error", () -> events.stream().anyMatch(e -> e.startsWith("error -1 ")));
        // After the error, neither connect nor publish is reported.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.startsWith("connect ") || e.startsWith("publish ")));
    }

    @Test
    public void createLocalStreamEncodesWithTheCompatProfileAndShowsTheFirstFrame() throws Exception {
        open("");
        room.enterRoom(false, true, null);
        IVHRTCRenderView view = new IVHRTCRenderView(context);

        VRTCParams.VRTCVideoEncodeParam encode = new VRTCParams.VRTCVideoEncodeParam(
                VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, VRTCCode.RTC_VIDEO_PROFILE_MODE_PORTRAIT);
        encode.resolutionStrategy = VRTCCode.RTCDegradationMode.MAINTAIN_RESOLUTION;
        room.createLocalStream(view, encode,
                streamParam(VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo, null));

        // These are the values the engine was given for a 640x360 portrait profile with
        // MAINTAIN_RESOLUTION.
        TRTCCloudDef.TRTCVideoEncParam given = engineGiven("mEncParam");
        assertEquals(108, given.videoResolution);
        assertEquals(20, given.videoFps);
        assertEquals(900, given.videoBitrate);
        assertEquals(540, given.minVideoBitrate);
        // The render view gets the engine's TXCloudVideoView as its first child.
        assertTrue(view.getChildAt(0) instanceof TXCloudVideoView);
        // The portrait mode turns the 640x360 profile into a 360x640 local first frame.
        await("first frame", () -> events.contains("frame true 360x640"));
    }

    @Test
    public void remoteUsersAddSubscribeAndRemoveTheirStreams() {
        open("");
        room.enterRoom(false, true, null);
        await("connect", () -> events.stream().anyMatch(e -> e.startsWith("connect ")));

        cloud().onRemoteUserEnterRoom("u2:main:2");        // a web user
        cloud().onRemoteUserEnterRoom("u4:main:100");      // type 100 is not a stream
        cloud().onUserVideoAvailable("u4:main:100", true);
        cloud().onUserVideoAvailable("u3", true);           // a native user's camera and screen
        cloud().onUserAudioAvailable("u3", true);
        cloud().onUserSubStreamAvailable("u3", true);

        assertTrue(events.toString(), events.containsAll(List.of(
                "add u2 u2:main:2", "subscribe u2 u2:main:2",
                "add u3 u3:main:2", "subscribe u3 u3:main:2", "update u3:main:2 {\"video\":true}",
                "update u3:main:2 {\"audio\":true}", "add u3 u3:auxiliary:3", "subscribe u3 u3:auxiliary:3")));
        // u3's video and audio both arrived, yet its main stream was added only once.
        assertEquals(1, count("add u3 u3:main:2"));
        // Nothing is reported for u4, neither its entry nor its video.
        assertFalse(events.toString(), events.stream().anyMatch(e -> e.contains("u4")));

        // The auxiliary stream id maps back to the native user id.
        assertEquals("u3", room.getUserIdByStreamId("u3:auxiliary:3"));
        IVHRTCRenderView view = new IVHRTCRenderView(context);
        room.createRemoteView(view, "u3:main:2");
        assertTrue(view.getChildAt(0) instanceof TXCloudVideoView);

        room.unSubscribe("u2:main:2");
        assertTrue(events.contains("unsubscribe u2 u2:main:2"));

        cloud().onRemoteUserLeaveRoom("u3", 0);
        cloud().onRemoteUserLeaveRoom("u2:main:2", 0);
        assertTrue(events.toString(), events.containsAll(List.of(
                "remove u3 u3:auxiliary:3", "remove u3 u3:main:2", "remove u2 u2:main:2")));
        // Once u3 has left, its streams no longer map to a user.
        assertNull(room.getUserIdByStreamId("u3:main:2"));

        // Streams end with the room: entering again adds them anew.
        cloud().onUserVideoAvailable("u6", true);
        room.leaveRoom();
        await("exit", () -> events.contains("exit"));
        room.enterRoom(false, true, null);
        await("connect again", () -> events.stream().filter(e -> e.startsWith("connect ")).count() == 2);
        cloud().onUserVideoAvailable("u6", true);
        // Two adds: one before leaving and one after entering again, because leaving ended the
        // stream that was already known.
        assertEquals(2, count("add u6 u6:main:2"));
    }

    @Test
    public void unPublishAndARefusedRoleSwitch() throws Exception {
        open("");
        createCamera(null, null);
        enterAndPublish();

        room.unPublish();
        await("unpublish", () -> events.contains("unpublish u1 u1"));
        awaitStreamEvent("UN_PUBLISH u1:main:2");

        room.publish();
        await("publish again", () -> count("publish u1 u1") == 2);
        cloud().onSwitchRole(-1, "refused");   // the cloud refuses the switch to anchor
        // The refused switch is reported as error 11002, with the cloud's own code in the
        // errcode_trtc JSON.
        assertTrue(events.toString(), events.contains("error 11002 refused {\"errcode_trtc\":-1}"));
        cloud().onSwitchRole(0, "");           // the role is audience again
        // The switch back to audience reports a second unpublish.
        assertEquals(2, count("unpublish u1 u1"));
    }

    @Test
    public void muteTellsTheRoomOnlyForTheLocalStream() throws Exception {
        open("");
        createCamera(null, null);
        enterAndPublish();
        cloud().onUserVideoAvailable("u3", true);
        cloud().onRemoteUserEnterRoom("u5:screen:3");   // a web user's screen, shown on the big stream

        room.muteVideo("u3:main:2", true);
        room.muteVideo("u5:screen:3", true);
        // The engine keeps the two remote mutes under "u3:0" and "u5:screen:3:0". The native user
        // is keyed by its user id, the web stream by its full id.
        assertEquals(Map.of("u3:0", true, "u5:screen:3:0", true), engineGiven("mRemoteVideoMuted"));
        room.muteAudio("u3:main:2", true);
        // An empty stream id means the local stream. These four calls each tell the room of a mute
        // change.
        room.muteVideo("", true);
        room.muteVideo("", false);
        room.muteAudio("", true);
        room.muteAudio("", false);

        for (String event : List.of("MUTE_VIDEO", "UN_MUTE_VIDEO", "MUTE_AUDIO", "UN_MUTE_AUDIO")) {
            awaitStreamEvent(event + " u1:main:2");
        }
        awaitStreamEvent("PUBLISH u1:main:2");
        // Only five events: the publish and the four local mute changes. The remote mutes told the
        // room nothing.
        assertEquals(streamEvents().toString(), 5, streamEvents().size());
    }

    @Test
    public void cameraAndVideoSettings() {
        open("");
        VRTCParams.VRTCVideoEncodeParam encode = createCamera(new IVHRTCRenderView(context), null);

        assertTrue(room.isFrontCamera());
        room.switchCamera();
        assertFalse(room.isFrontCamera());
        room.setMirror(true);
        room.setScaleType(VRTCParams.VRTCVideoFillMode.RENDER_MODE_FIT);

        room.updateVideoResolution(VRTCCode.RTCVideoProfile.PROFILE_1280_720_16x9);
        // updateVideoResolution writes the engine's value for the new profile back into the encode
        // param made earlier.
        assertEquals(112, encode.videoResolution2TRTC);

        AtomicReference<String> focus = new AtomicReference<>();
        room.switchAutoFocusMode(false, (success, err) -> focus.set(success + " " + err));
        // The callback has already run when switchAutoFocusMode returns, with success true and no
        // error.
        assertEquals("true null", focus.get());
    }

    @Test
    public void screenShareUsesTheSubStreamWithDefaultEncoding() throws Exception {
        open("");
        room.enterRoom(false, true, null);
        await("connect", () -> events.stream().anyMatch(e -> e.startsWith("connect ")));

        // Given no view and no encode param, the screen share uses these defaults on the engine's
        // screen parameters.
        room.createScreenShareStream(null, null, streamParam(VRTCParams.VRTCStreamType.PelvadorStreamTypeScreen, null));
        await("first frame", () -> events.contains("frame true 720x1280"));
        TRTCCloudDef.TRTCVideoEncParam given = engineGiven("mScreenEncParam");
        assertEquals(112, given.videoResolution);
        assertEquals(10, given.videoFps);
        assertEquals(720, given.minVideoBitrate);
        room.muteVideo("", true);
        // The screen is the local auxiliary stream, so muting "" reports u1:auxiliary:3.
        awaitStreamEvent("MUTE_VIDEO u1:auxiliary:3");
        room.publish();
        awaitStreamEvent("PUBLISH u1:auxiliary:3");
        room.stopScreenShare();
    }

    @Test
    public void broadcastAndMixThroughTheService() throws Exception {
        open("b1");
        createCamera(null, null);
        enterAndPublish();
        VRTCParams.VRTCBroadcastParam params = new VRTCParams.VRTCBroadcastParam();
        params.profile = VRTCCode.BroadcastVideoProfile.BROADCAST_VIDEO_PROFILE_720P_1;
        params.backgroundColor = "#445566";
        params.border = new VRTCParams.VRTCBroadcastParam.Border();
        params.border.color = "#010203";

        assertEquals("ok", answer(cb -> room.broadcastRoom(params, cb)));
        // The broadcast config is read from what the service recorded for the room.
        JSONObject config = service.mix(ROOM).getJSONObject("config");
        assertEquals(1280, config.getJSONObject("profile").getInt("width"));
        assertTrue(config.getString("publishUrl").endsWith("/live/b1"));
        // Start colours go out in the engine's 0x form; the caller's border keeps its own.
        assertEquals("0x445566", config.getString("backgroundColor"));
        assertEquals("0x010203", config.getJSONObject("border").getString("color"));
        assertEquals("#010203", params.border.color);

        // Layout 1003 reaches the service as adaptiveLayoutMode 3.
        assertEquals("ok", answer(cb -> room.setMixLayoutMode(1003, cb)));
        assertEquals(3, service.mix(ROOM).getJSONObject("config").getInt("adaptiveLayoutMode"));
        assertEquals("ok", answer(cb -> room.setMixBackgroundColor("#FF0000", cb)));
        assertEquals("0xFF0000", service.mix(ROOM).getJSONObject("config").getString("backgroundColor"));
        assertEquals("ok", answer(cb -> room.setMixBackgroundImage("http://img/bg.png", 1, cb)));
        assertEquals("http://img/bg.png", service.mix(ROOM).getJSONObject("config").getString("backgroundImage"));
        assertEquals(1, service.mix(ROOM).getJSONObject("config").getInt("cropType"));

        // An empty stream id sets the room's own user as the main screen.
        assertEquals("ok", answer(cb -> room.setMixLayoutMainScreen("", cb)));
        assertEquals(USER, service.mix(ROOM).getString("main_screen"));
        // A stream that is not in the room is refused with code 40002.
        assertTrue(answer(cb -> room.setMixLayoutMainScreen("u9:main:2", cb)).startsWith("40002 "));
        assertTrue(answer(cb -> room.setMixPlaceholderImage("http://img/p.png", cb)).startsWith("10005 "));

        assertEquals("ok", answer(cb -> room.stopBroadcastRoom(cb)));
        assertFalse(service.mix(ROOM).getBoolean("running"));
        // Stopping a second time, with no broadcast running, fails with code 40001.
        assertTrue(answer(cb -> room.stopBroadcastRoom(cb)).startsWith("40001 "));
        // Six onStreamMixed callbacks reach the listener.
        await("mixed", () -> count("mixed") == 6);

        assertEquals("ok", answer(cb -> room.startDocCloudRender("doc-ch", cb)));
        assertEquals("doc-ch", service.mix(ROOM).getString("doc_channel"));
        assertEquals("ok", answer(cb -> room.stopDocCloudRender("doc-ch", cb)));
        // Stopping the doc render leaves the doc channel as an empty string.
        assertEquals("", service.mix(ROOM).getString("doc_channel"));
    }

    @Test
    public void logReportsCarryTheStatisticsAndLeavingEndsTheSession() throws Exception {
        // Its Base64 holds '+', which the report URLs must escape.
        LogInfo.getInstance().setExtraData("{\"note\":\"~~~~~~\"}");
        open("");
        createCamera(null, null);
        TRTCStatistics stats = new TRTCStatistics();
        TRTCStatistics.TRTCLocalStatistics local = new TRTCStatistics.TRTCLocalStatistics();
        local.videoBitrate = 900;
        local.width = 360;
        local.height = 640;
        stats.localArray.add(local);
        TRTCStatistics.TRTCRemoteStatistics remote = new TRTCStatistics.TRTCRemoteStatistics();
        remote.userId = "u2";
        remote.videoBitrate = 500;
        stats.remoteArray.add(remote);
        room.enterRoom(null);
        // The statistics arrive before the publish. The stream reports below still carry their
        // bitrates.
        cloud().onStatistics(stats);
        await("publish", () -> events.contains("publish u1 u1"));
        cloud().onRemoteUserEnterRoom("u2:main:2");

        room.leaveRoom();
        await("exit", () -> events.contains("exit"));
        await("left", () -> !service.members(ROOM).containsKey(USER));
        // Four monitor reports: a start and a stop for the local stream u1 and for the remote
        // stream u2:main:2.
        await("reports", () -> monitorReports().size() == 4);
        List<String> reports = monitorReports();
        assertTrue(reports.toString(), reports.containsAll(List.of(
                "182004 u1 start:2003 900", "182003 u2:main:2 start:2002 500",
                "182004 u1 stop 900", "182003 u2:main:2 stop 500")));
        // Apart from the monitor reports, a /report request with k 2007 is recorded.
        assertTrue(service.reports().stream().anyMatch(r -> "/report".equals(r.optString("path"))
                && "2007".equals(r.optString("k"))));

        room.release();
        // After release the room no longer holds a token.
        assertNull(room.getToken());
        // Cleared so that tearDown does not release the room a second time.
        room = null;
    }

    /** Stream reports of this room at the monitor path, as "k streamId message bitrate". */
    private List<String> monitorReports() {
        List<String> out = new ArrayList<>();
        for (JSONObject report : service.reports()) {
            JSONObject token = report.optJSONObject("token");
            // Keeps only /monitor reports whose token names this room in aid.
            if ("/monitor".equals(report.optString("path")) && ROOM.equals(token.optString("aid"))) {
                out.add(report.optString("k") + " " + token.optString("p") + " " + token.optString("_m")
                        + " " + token.optString("bitrate"));
            }
        }
        return out;
    }
}
