/*
 * Exercises VHInteractiveV2 on room type "1", each test in a room created fresh on a newly started
 * RoomService. client() builds an instance for a user, waits for its init answer and attaches an
 * Events recorder; tearDown releases every client so made before the service stops. Events turns
 * room callbacks into log lines and keeps the room info, the latest stream updates and every mix
 * config. Answer captures one ICallback outcome: call() blocks on it, and succeeds() also waits
 * for the next mix config. assertSize measures a render view in a bounded box to check the size it
 * picks.
 */
package com.pelvador;

import static com.pelvador.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjection;
import android.view.View;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.common.ICallback;
import com.pelvador.ilss.VHInteractiveV2;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.IVHRTC;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;
import com.pelvador.rtc.absrtc.VHInteractiveFactory;
import com.pelvador.vhallrtc.client.VHRenderView;
import com.pelvador.vhallrtc.common.AppRTCAudioManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roomservice.RoomService;

/**
 * VHInteractiveV2 on the VRTC engine (room type "1"), as an app calls it, against the room service
 * replacement and the VRTC stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class VRTCInteractiveV2Test {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Every instance made through client(), released in tearDown.
     */
    private final List<VHInteractiveV2> clients = new ArrayList<>();
    private RoomService service;
    private String roomId;

    @Before
    public void setUp() throws Exception {
        service = RoomService.start();
        roomId = "vrtc-" + UUID.randomUUID();
        // Room type "1" applies to every client of the test.
        service.addRoom(roomId, "1", 0);
    }

    @After
    public void tearDown() {
        for (VHInteractiveV2 client : clients) {
            client.release();
        }
        service.stop();
    }

    @Test
    public void enterRoomConnectsAndAutoPublishesOnlyWithPublishPermission() {
        Events host = new Events();
        VHInteractiveV2 hostRoom = client("u1", "", VRTCCode.ROLE_HOST, host);
        // The local stream is made before entering, so entering can publish it at once.
        hostRoom.createLocalStream(new IVHRTCRenderView(context), portrait640x360(), streamParam());
        // The host's permission makes enterRoom publish on its own, and the attributes string
        // reaches the room info unchanged.
        hostRoom.enterRoom("{\"nick\":\"host\"}");
        await("host publishes", () -> host.streamId("publish u1") != null);
        assertEquals(roomId, host.roomInfo.optString("room_id"));
        assertEquals("{\"nick\":\"host\"}", host.roomInfo.optString("attributes"));

        // A live-mode viewer asking to publish enters as a subscriber only.
        Events viewer = new Events();
        VHInteractiveV2 viewerRoom = client("u2", "webinar-1", VRTCCode.ROLE_AUDIENCE, viewer);
        viewerRoom.createLocalStream(new IVHRTCRenderView(context), portrait640x360(), streamParam());
        // Both flags are set, yet the audience role turns the publish request into a subscription
        // only.
        viewerRoom.enterRoom(true, true, null);
        await("viewer subscribes", () -> viewer.has("subscribe u1 " + host.streamId("publish u1")));
        assertTrue(viewer.has("connect"));
        // publish answers false at once for a member without the permission.
        assertFalse(viewerRoom.publish());
        assertEquals(-1, viewer.indexOf("publish u2"));
    }

    @Test
    public void localStreamTakesCompatSizeIntoTheViewAndPublishes() {
        Events host = new Events();
        VHInteractiveV2 hostRoom = client("u1", "", VRTCCode.ROLE_HOST, host);
        // The client enters without publishing, so the preview below starts in a connected room.
        hostRoom.enterRoom(false, false, null);
        await("connect", () -> host.has("connect"));
        IVHRTCRenderView view = new IVHRTCRenderView(context);
        hostRoom.createLocalStream(view, portrait640x360(), streamParam());
        await("first frame", () -> host.count("firstFrame true") == 1);
        assertEquals(1, view.getChildCount());
        assertTrue(view.getChildAt(0) instanceof VHRenderView);
        // In a 720x720 box, the portrait 640x360 stream (360 wide, 640 high) fills the height: 720
        // high and 720*9/16 = 405 wide.
        assertSize(view.getChildAt(0), 720, 720, 405, 720);
        assertThrows(IllegalArgumentException.class, () -> hostRoom.createLocalStream(view, portrait640x360(), null));

        // publish answers true at once; the stream id arrives later with onDidPublishStream.
        assertTrue(hostRoom.publish());
        await("publish", () -> host.streamId("publish u1") != null);
        String streamId = host.streamId("publish u1");
        hostRoom.unPublish();
        await("unpublish", () -> host.has("unpublish u1 " + streamId));

        // The camera refuses a frame rate of 0.
        VRTCParams.VRTCVideoEncodeParam noFps = new VRTCParams.VRTCVideoEncodeParam();
        noFps.videoWidth = 640;
        noFps.videoHeight = 360;
        hostRoom.createLocalStream(view, noFps, streamParam());
        await("camera error", () -> host.indexOf("cameraError") >= 0);
        // count matches the prefix, so local and remote first frames both count; the failed camera
        // start added none.
        assertEquals(1, host.count("firstFrame"));
    }

    @Test
    public void secondClientSeesSubscribesMutesAndLosesTheFirstClientsStream() throws Exception {
        Events a = new Events();
        Events b = new Events();
        VHInteractiveV2 roomA = client("u1", "", VRTCCode.ROLE_HOST, a);
        VHInteractiveV2 roomB = client("u2", "", VRTCCode.ROLE_HOST, b);
        // b is in the room before a publishes, so it learns of the stream through an add and then
        // subscribes.
        roomB.enterRoom(false, true, null);
        await("b connects", () -> b.has("connect"));
        roomA.createLocalStream(new IVHRTCRenderView(context),
                new VRTCParams.VRTCVideoEncodeParam(VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, 0), streamParam());
        roomA.enterRoom(null);
        await("a publishes", () -> a.streamId("publish u1") != null);
        String streamId = a.streamId("publish u1");
        await("b subscribes", () -> b.has("subscribe u1 " + streamId));
        assertTrue(b.indexOf("add u1 " + streamId) < b.indexOf("subscribe u1 " + streamId));
        assertEquals("u1", roomB.getUserIdByStreamId(streamId));
        IVHRTCRenderView remoteView = new IVHRTCRenderView(context);
        roomB.createRemoteView(remoteView, streamId);
        // The remote view fills a 1280 box at 16:9: 1280 wide and 1280*9/16 = 720 high.
        assertSize(remoteView.getChildAt(0), 1280, 1280, 1280, 720);

        // An empty stream id mutes a's own published stream, as b's update names streamId.
        roomA.muteVideo("", true);
        await("b hears the video mute", () -> b.update != null);
        assertEquals(streamId, b.updateStreamId);
        // The first update nests the flags under muteStream, while the V2 update carries video and
        // audio directly.
        assertTrue(b.update.getJSONObject("muteStream").getBoolean("video"));
        assertTrue(b.updateV2.getBoolean("video"));
        assertFalse(b.updateV2.getBoolean("audio"));
        // b mutes audio on a's stream. a's V2 update then shows audio true with video still true,
        // so the flags build up per stream.
        roomB.muteAudio(streamId, true);
        await("a hears the audio mute", () -> a.updateV2 != null);
        assertTrue(a.updateV2.getBoolean("audio"));
        assertTrue(a.updateV2.getBoolean("video"));

        // Unsubscribing only stops b receiving; the stream stays listed until a unpublishes.
        roomB.unSubscribe(streamId);
        await("b unsubscribes", () -> b.has("unsubscribe u1 " + streamId));
        roomA.unPublish();
        await("b loses the stream", () -> b.has("remove u1 " + streamId));
        assertNull(roomB.getUserIdByStreamId(streamId));
    }

    @Test
    public void cameraAndViewControlsActOnTheLocalStream() {
        Events host = new Events();
        VHInteractiveV2 hostRoom = client("u1", "", VRTCCode.ROLE_HOST, host);
        hostRoom.enterRoom(false, false, null);
        IVHRTCRenderView view = new IVHRTCRenderView(context);
        hostRoom.createLocalStream(view, new VRTCParams.VRTCVideoEncodeParam(VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, 0),
                streamParam());
        await("first frame", () -> host.count("firstFrame true") == 1);
        View child = view.getChildAt(0);

        assertTrue(hostRoom.isFrontCamera());
        hostRoom.switchCamera();
        assertFalse(hostRoom.isFrontCamera());
        // Switching restarts capture, which brings a second local first frame.
        await("the other camera's first frame", () -> host.count("firstFrame true") == 2);

        hostRoom.setMirror(true);
        // Mirroring flips the view horizontally with a scale of -1.
        assertEquals(-1f, child.getScaleX(), 0f);
        // Scale type 2 fills the whole 1000x1000 box. Type 1 keeps 16:9 inside it: 1000 wide and
        // 1000*9/16 = 562 high.
        hostRoom.setScaleType(2);
        assertSize(child, 1000, 1000, 1000, 1000);
        hostRoom.setScaleType(1);
        assertSize(child, 1000, 1000, 1000, 562);

        // A 4:3 profile restarts capture, giving a third first frame, and the fitted view becomes
        // 1000x750.
        hostRoom.updateVideoResolution(VRTCCode.RTCVideoProfile.PROFILE_320_240_4x3);
        await("first frame at the new format", () -> host.count("firstFrame true") == 3);
        assertSize(child, 1000, 1000, 1000, 750);

        Answer focus = new Answer();
        // The two-argument callback is mapped onto Answer with code 0.
        hostRoom.switchAutoFocusMode(true, (success, message) -> focus.answer(success, 0, message));
        await("focus mode", () -> focus.done);
        assertTrue(focus.msg, focus.success);

        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // A separate engine taken straight from the factory, never entered, checks the audio
        // routing as the AudioManager sees it.
        IVHRTC rtc = VHInteractiveFactory.newRTC(context,
                new VRTCParams.VRTCRoomParamsInner(new VRTCParams.VRTCRoomParams(roomId, "token", VRTCCode.ROLE_HOST)));
        rtc.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.SPEAKER_PHONE);
        assertTrue(audio.isSpeakerphoneOn());
        rtc.setDefaultAudioDevice(AppRTCAudioManager.AudioDevice.EARPIECE);
        assertFalse(audio.isSpeakerphoneOn());
        // After this preview start without a view, isFrontCamera reads false. The engine is
        // released here because it is not in clients.
        rtc.startLocalPreview(null, new VRTCParams.VRTCVideoEncodeParam(VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9, 0),
                streamParam(), false);
        assertFalse(rtc.isFrontCamera());
        rtc.release();
    }

    @Test
    public void screenShareUsesDefaultEncodingAndStoppingItLeavesTheRoom() {
        Events a = new Events();
        Events b = new Events();
        VHInteractiveV2 roomA = client("u1", "", VRTCCode.ROLE_HOST, a);
        VHInteractiveV2 roomB = client("u2", "", VRTCCode.ROLE_HOST, b);
        roomA.enterRoom(false, false, null);
        roomB.enterRoom(false, true, null);
        await("both connect", () -> a.has("connect") && b.has("connect"));

        // Without a projection this publish sends nothing: a logs one publish in all.
        roomA.createScreenShareStream(null, null, streamParam());
        roomA.publish();
        MediaProjection projection = new MediaProjection(context, new IMediaProjection.Default());
        // A null encode param takes the default encoding, which the remote view shows as 1280x720
        // in a 1280 box.
        roomA.createScreenShareStream(projection, null, streamParam());
        roomA.publish();
        await("b subscribes the screen", () -> b.streamId("subscribe u1") != null);
        assertEquals(1, a.count("publish "));
        String streamId = b.streamId("subscribe u1");
        IVHRTCRenderView remoteView = new IVHRTCRenderView(context);
        roomB.createRemoteView(remoteView, streamId);
        assertSize(remoteView.getChildAt(0), 1280, 1280, 1280, 720);

        // Stopping the share makes a leave the room, and b loses the stream.
        roomA.stopScreenShare();
        await("a leaves, b loses the screen", () -> a.has("exit") && b.has("remove u1 " + streamId));
    }

    @Test
    public void broadcastSendsTheMixConfigAndMixCallsFollowIt() throws Exception {
        Answer denied = new Answer();
        // Both answers arrive before the calls return: 10002 for the audience role, 10000 for a
        // host without a broadcast id.
        client("u3", "webinar-9", VRTCCode.ROLE_AUDIENCE, new Events()).broadcastRoom(broadcastParam(), denied);
        Answer noBroadcastId = new Answer();
        client("u2", "", VRTCCode.ROLE_HOST, new Events()).broadcastRoom(broadcastParam(), noBroadcastId);
        assertEquals(10002, denied.code);
        assertEquals(10000, noBroadcastId.code);

        Events host = new Events();
        VHInteractiveV2 hostRoom = client("u1", "webinar-9", VRTCCode.ROLE_HOST, host);
        Answer early = new Answer();
        // A mix call before any broadcast fails at once with 10001.
        hostRoom.setMixLayoutMode(VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_FLOAT_MODE, early);
        assertEquals(10001, early.code);
        hostRoom.createLocalStream(new IVHRTCRenderView(context), portrait640x360(), streamParam());
        hostRoom.enterRoom(null);
        await("publish", () -> host.streamId("publish u1") != null);

        // broadcastParam leaves profile and layout at their defaults, which come out as 1280x720
        // and the 5-tile layout. Both colours gain "0x" with or without '#', and the width 2 is
        // kept.
        JSONObject mix = succeeds(host, cb -> hostRoom.broadcastRoom(broadcastParam(), cb));
        assertEquals(1280, mix.getJSONObject("profile").getInt("width"));
        assertEquals(720, mix.getJSONObject("profile").getInt("height"));
        assertEquals(VRTCCode.BroadcastLayout.CANVAS_LAYOUT_PATTERN_TILED_5_1T4D, mix.getInt("layoutMode"));
        assertTrue(mix.getString("publishUrl").endsWith("/live/webinar-9"));
        assertEquals("0xFF0000", mix.getString("backgroundColor"));
        assertEquals("0x00FF00", mix.getJSONObject("border").getString("color"));
        assertEquals(2, mix.getJSONObject("border").getInt("width"));

        // Each update resends the whole config, so the config after the colour change still shows
        // the adaptive float layout (3) and the image.
        succeeds(host, cb -> hostRoom.setMixLayoutMode(VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_FLOAT_MODE, cb));
        succeeds(host, cb -> hostRoom.setMixBackgroundImage("http://img/bg.png", VRTCCode.MCU_BG_MODE_FILL, cb));
        mix = succeeds(host, cb -> hostRoom.setMixBackgroundColor("#0000FF", cb));
        assertEquals(3, mix.getInt("adaptiveLayoutMode"));
        assertFalse(mix.has("layoutMode"));
        assertEquals("0x0000FF", mix.getString("backgroundColor"));
        assertEquals("http://img/bg.png", mix.getJSONObject("backgroundImage").getString("url"));
        // An empty URL clears the background image from later configs.
        succeeds(host, cb -> hostRoom.setMixBackgroundImage("", 0, cb));
        succeeds(host, cb -> hostRoom.setMixLayoutMode(VRTCCode.BroadcastLayout.CANVAS_LAYOUT_PATTERN_GRID_2_H, cb));
        VRTCParams.VRTCBroadcastParam.Border wide = new VRTCParams.VRTCBroadcastParam.Border();
        wide.exist = true;
        wide.width = 12;
        wide.color = "#123456";
        mix = succeeds(host, cb -> hostRoom.setMixBorderColor(wide, cb));
        // The width of 12 is sent as 8.
        assertEquals(8, mix.getJSONObject("border").getInt("width"));
        assertEquals("0x123456", mix.getJSONObject("border").getString("color"));
        // The resent config carries the fixed layout alone.
        assertEquals(VRTCCode.BroadcastLayout.CANVAS_LAYOUT_PATTERN_GRID_2_H, mix.getInt("layoutMode"));
        assertFalse(mix.has("adaptiveLayoutMode"));
        assertFalse(mix.has("backgroundImage"));
        succeeds(host, cb -> hostRoom.setMixPlaceholderImage("http://img/ph.png", cb));

        // An unknown stream id fails with a code other than 200.
        Answer unknownStream = call(cb -> hostRoom.setMixLayoutMainScreen("no-such-stream", cb));
        assertFalse(unknownStream.success);
        assertNotEquals(200, unknownStream.code);
        assertTrue(call(cb -> hostRoom.setMixLayoutMainScreen(host.streamId("publish u1"), cb)).success);
        assertTrue(call(hostRoom::stopBroadcastRoom).success);
        // After a stop a border is held for the next start, not sent: the mix stays stopped.
        hostRoom.setMixBorderColor(wide, null);
        assertFalse(call(hostRoom::stopBroadcastRoom).success);

        // An adaptive start sends adaptiveLayoutMode alone, as a number, with the held border.
        VRTCParams.VRTCBroadcastParam adaptive = broadcastParam();
        // The adaptive grid layout is sent as the number 1.
        adaptive.layoutMode = VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_GRID_MODE;
        mix = succeeds(host, cb -> hostRoom.broadcastRoom(adaptive, cb));
        assertEquals(1, mix.get("adaptiveLayoutMode"));
        assertFalse(mix.has("layoutMode"));
        // The border held after the stop is applied with its width already at 8.
        assertEquals(8, mix.getJSONObject("border").getInt("width"));
    }

    @Test
    public void docCloudRenderAddsAnInternalStreamThatLaterClientsSee() throws Exception {
        Events a = new Events();
        VHInteractiveV2 roomA = client("u1", "", VRTCCode.ROLE_HOST, a);
        roomA.enterRoom(false, false, null);
        await("connect", () -> a.has("connect"));
        // The render starts on the named channel and shows up as an internal stream of u1.
        assertTrue(call(cb -> roomA.startDocCloudRender("doc-channel", cb)).success);
        await("internal stream", () -> a.streamId("internalAdded u1") != null);
        String streamId = a.streamId("internalAdded u1");

        Events b = new Events();
        VHInteractiveV2 roomB = client("u2", "", VRTCCode.ROLE_HOST, b);
        roomB.enterRoom(false, true, null);
        await("b hears of the render", () -> b.has("internalAdded u1 " + streamId));
        // A client that connects later finds the running render in its room info's
        // internal_streams, and isInternalStreamDocCloudRender recognises it.
        JSONObject internal = b.roomInfo.getJSONArray("internal_streams").getJSONObject(0);
        assertTrue(roomB.isInternalStreamDocCloudRender(internal));

        assertTrue(call(cb -> roomA.stopDocCloudRender("doc-channel", cb)).success);
        // Stopping removes the internal stream for both clients; a second stop then fails because
        // no render is left.
        await("render removed", () -> a.has("internalRemoved u1 " + streamId) && b.has("internalRemoved u1 " + streamId));
        assertFalse(call(cb -> roomA.stopDocCloudRender("doc-channel", cb)).success);
    }

    @Test
    public void leaveRoomExitsAndReleaseDropsTheToken() {
        Events host = new Events();
        VHInteractiveV2 hostRoom = client("u1", "", VRTCCode.ROLE_HOST, host);
        hostRoom.enterRoom(false, false, null);
        await("connect", () -> host.has("connect"));
        assertTrue(service.members(roomId).containsKey("u1"));
        hostRoom.leaveRoom();
        await("exit and member dropped", () -> host.has("exit") && !service.members(roomId).containsKey("u1"));
        hostRoom.release();
        // release drops the token, so getToken returns null.
        assertNull(hostRoom.getToken());
    }

    // ---------------------------------------------------------------------------------------------

    /** A user of the room: the SDK is inited as that user and the room info taken. */
    private VHInteractiveV2 client(String userId, String broadcastId, String role, Events events) {
        PelvadorBaseSDK.getInstance().init(context, "app-1", userId, service.url());
        Answer init = new Answer();
        // Each user gets its own access token, "access-" followed by the user id.
        VHInteractiveV2 room = new VHInteractiveV2(context,
                new VRTCParams.VRTCRoomParams(roomId, "access-" + userId, broadcastId, role), init);
        await("room info of " + userId, () -> init.done);
        // A failed init fails the test with its message.
        assertTrue(init.msg, init.success);
        room.setListener(events);
        clients.add(room);
        return room;
    }

    private static VRTCParams.VRTCVideoEncodeParam portrait640x360() {
        // A 16:9 profile in portrait mode, so the frame is taller than it is wide.
        return new VRTCParams.VRTCVideoEncodeParam(VRTCCode.RTCVideoProfile.PROFILE_640_360_16x9,
                VRTCCode.RTC_VIDEO_PROFILE_MODE_PORTRAIT);
    }

    private static VRTCParams.VRTCStreamParam streamParam() {
        VRTCParams.VRTCStreamParam param = new VRTCParams.VRTCStreamParam();
        param.streamType = VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo;
        param.attributes = "{\"role\":\"guest\"}";
        return param;
    }

    private static VRTCParams.VRTCBroadcastParam broadcastParam() {
        VRTCParams.VRTCBroadcastParam param = new VRTCParams.VRTCBroadcastParam();
        // The two colours use different forms, with and without '#', and the mix config shows both
        // with "0x".
        param.backgroundColor = "#FF0000";
        param.border = new VRTCParams.VRTCBroadcastParam.Border();
        param.border.exist = true;
        param.border.width = 2;
        param.border.color = "00FF00";
        return param;
    }

    /** Measures the view in a box of at most maxWidth x maxHeight and checks the size it takes. */
    private static void assertSize(View view, int maxWidth, int maxHeight, int width, int height) {
        // AT_MOST lets the view pick its own size up to the box, which is the size the assertion
        // checks.
        view.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(maxHeight, View.MeasureSpec.AT_MOST));
        // Comparing "WxH" strings shows both dimensions in one failure message.
        assertEquals(width + "x" + height, view.getMeasuredWidth() + "x" + view.getMeasuredHeight());
    }

    /**
     * Lets one helper call any method that takes a trailing ICallback, including method references
     * such as stopBroadcastRoom.
     */
    private interface Call {
        void run(ICallback callback);
    }

    private static Answer call(Call call) {
        Answer answer = new Answer();
        call.run(answer);
        // Blocks until the callback has answered, success or failure.
        await("answer", () -> answer.done);
        return answer;
    }

    /** A mix call that succeeds; gives the mix config the engine reports next. */
    private static JSONObject succeeds(Events events, Call call) {
        // The count taken before the call makes the wait below accept only a config reported after
        // it.
        int mixes = events.mixes.size();
        Answer answer = call(call);
        assertTrue(answer.msg, answer.success);
        await("mix", () -> events.mixes.size() > mixes);
        return events.mixes.get(events.mixes.size() - 1);
    }

    private static class Answer implements ICallback {
        /**
         * volatile makes values written on a callback thread visible to the waiting test thread.
         * done is written last, so a reader that sees it also sees the other fields.
         */
        volatile boolean done;
        volatile boolean success;
        volatile int code;
        volatile String msg;

        void answer(boolean success, int code, String msg) {
            this.success = success;
            this.code = code;
            this.msg = msg;
            done = true;
        }

        @Override
        public void onSuccess() {
            // Success is stored with code 200, the code the mix tests compare against.
            answer(true, 200, null);
        }

        @Override
        public void onFailure(int code, String msg) {
            answer(false, code, msg);
        }
    }

    /** Records the room callbacks as "name userId streamId" lines. */
    private static class Events extends VHRoomListener {
        final List<String> log = new ArrayList<>();
        /**
         * Every mix config in arrival order; succeeds reads the last.
         */
        final List<JSONObject> mixes = new ArrayList<>();
        /**
         * Set from onDidConnect; the doc render test reads internal_streams from it.
         */
        JSONObject roomInfo;
        /**
         * updateStreamId and update keep only the latest onDidUpdateOfStream, and updateV2 only
         * the latest V2 update.
         */
        String updateStreamId;
        JSONObject update;
        JSONObject updateV2;

        boolean has(String line) {
            return log.contains(line);
        }

        /**
         * Index of the first line starting with prefix, or -1. A prefix can stop at the user id,
         * to find a stream whose id is not known yet.
         */
        int indexOf(String prefix) {
            for (int i = 0; i < log.size(); i++) {
                if (log.get(i).startsWith(prefix)) {
                    return i;
                }
            }
            return -1;
        }

        int count(String prefix) {
            return (int) log.stream().filter(line -> line.startsWith(prefix)).count();
        }

        /** The stream id of the first line starting with prefix. */
        String streamId(String prefix) {
            int i = indexOf(prefix);
            // The id is the text after the last space, since each stream line ends with it.
            return i < 0 ? null : log.get(i).substring(log.get(i).lastIndexOf(' ') + 1);
        }

        @Override
        public void onDidConnect(JSONObject info) {
            roomInfo = info;
            log.add("connect");
        }

        @Override
        public void onDidError(int errorCode, String msg, String level) {
            log.add("error " + msg);
        }

        @Override
        public void onDidPublishStream(String userId, String streamId) {
            log.add("publish " + userId + " " + streamId);
        }

        @Override
        public void onDidUnPublishStream(String userId, String streamId) {
            log.add("unpublish " + userId + " " + streamId);
        }

        @Override
        public void onFirstFrameAvailable(boolean isLocal, String remoteStreamId, int width, int height) {
            // Only whether the frame is local is logged, so count("firstFrame true") counts local
            // first frames.
            log.add("firstFrame " + isLocal);
        }

        @Override
        public void onDidInternalStreamAdded(String userId, String streamId) {
            log.add("internalAdded " + userId + " " + streamId);
        }

        @Override
        public void onDidInternalStreamRemoved(String userId, String streamId) {
            log.add("internalRemoved " + userId + " " + streamId);
        }

        @Override
        public void onDidSubscribeStream(String userId, String streamId) {
            log.add("subscribe " + userId + " " + streamId);
        }

        @Override
        public void onDidUnSubscribeStream(String userId, String streamId) {
            log.add("unsubscribe " + userId + " " + streamId);
        }

        @Override
        public void onDidAddStream(String userId, String streamId) {
            log.add("add " + userId + " " + streamId);
        }

        @Override
        public void onDidRemoveStream(String userId, String streamId) {
            log.add("remove " + userId + " " + streamId);
        }

        @Override
        public void onDidUpdateOfStream(String streamId, JSONObject obj) {
            updateStreamId = streamId;
            update = obj;
        }

        @Override
        public void onDidUpdateOfStreamV2(String streamId, JSONObject obj) {
            updateV2 = obj;
        }

        @Override
        public void onStreamMixed(JSONObject mixInfo) {
            mixes.add(mixInfo);
        }

        @Override
        public void onDidExitRoom() {
            log.add("exit");
        }

        @Override
        public void onCameraError(int errCode, String errMsg) {
            // Tests look only for the "cameraError" prefix.
            log.add("cameraError " + errMsg);
        }
    }
}
