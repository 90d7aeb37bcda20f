/*
 * Runs a one-to-one call between App instances, checking calls, answers, call ends, leaving,
 * publish statuses and stream delivery. Each test uses a room created fresh on a locally started
 * RoomService. App is a VHOTOInteractive that is also its own OTO and init listener and records
 * each callback as a string in events. act() re-inits the shared SDK as the app's user and runs
 * before each of its calls, as well as in onMessage, publish and unpublish. setUp starts alice,
 * waits for her channel, then starts bob; call() and callAccepted() build the common call states,
 * while status and sent read the service.
 */
package com.pelvador;

import static com.pelvador.RoomTestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelvador.RoomTestSupport.Answer;

import android.content.Context;
import android.os.Looper;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.ilss.VHInteractive;
import com.pelvador.ilss.VHOTOInteractive;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.vhallrtc.client.Stream;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;


import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roomservice.RoomService;

/**
 * A one-to-one call between two apps, each with its own VHOTOInteractive, in one room of the room
 * service replacement. Each app would have its own process and SDK user; here the two share one
 * SDK, whose user VHOTOInteractive reads to drop its own messages and to report its publish state.
 * So an app makes its user the SDK's before the SDK acts for it: the test before each call it
 * makes, and App when a message or a room event (publish, unpublish) reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class VHOTOInteractiveTest {

    /**
     * The Robolectric application, shared by every App and by each SDK init.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private RoomService service;
    private String url;
    /**
     * A new room id per test, so member and message lists start empty.
     */
    private String room;
    private App alice;
    private App bob;

    /** One app's VHOTOInteractive, and what it tells the app. */
    private class App extends VHOTOInteractive implements VHOTOInteractive.OTOInteractiveListener,
            VHInteractive.InitCallback {
        final String user;
        final List<String> events = new ArrayList<>();
        /**
         * Set by start(true); it stays null for an app that only inits, such as carol in the
         * negative-answer test.
         */
        Stream local;
        /**
         * Last stream heard through onDidAddStream, checked against the other side's local stream.
         */
        Stream peer;
        boolean peerOnMain;

        App(String user) {
            super(context);
            this.user = user;
            // The app is its own listener, so every call and channel event lands in events.
            setOTOListener(this);
        }

        App act() {
            // Only the user differs between apps. url is set in setUp, so act() works only once
            // the service is up.
            PelvadorBaseSDK.getInstance().init(context, "app-1", user, url);
            return this;
        }

        /** init on the room, then when asked enterRoom and createLocalStream. */
        App start(boolean enter) {
            // The token is derived from the user; onSuccess records "init ok", which the await
            // waits for.
            act().init(room, "token-" + user, this);
            await("room info of " + user, () -> has("init ok"));
            if (enter) {
                enterRoom(null);
                local = createLocalStream(user);
            }
            return this;
        }

        @Override
        public void onMessage(String msg) {
            // super.onMessage drops the app's own messages by comparing them with the SDK user, so
            // that user must be this app's first.
            act();
            super.onMessage(msg);
        }

        @Override
        public void publish() {
            // Publish state is reported for the SDK user, so without act() it could be filed under
            // whichever app acted last.
            act();
            super.publish();
        }

        @Override
        public void unpublish() {
            act();
            super.unpublish();
        }

        boolean has(String event) {
            return events.contains(event);
        }

        int count(String event) {
            return Collections.frequency(events, event);
        }

        @Override
        public void onSuccess() {
            events.add("init ok");
        }

        @Override
        public void onFailure(int code, String msg) {
            events.add("init failed " + code);
        }

        @Override
        public void onRoomDidConnect() {
            events.add("room");
        }

        @Override
        public void onRoomConnectError() {
            events.add("room error");
        }

        @Override
        public void onRoomReconnect() {
            events.add("reconnect");
        }

        @Override
        public void onServerConnecting() {
            events.add("connecting");
        }

        @Override
        public void onServerConnected() {
            events.add("connected");
        }

        @Override
        public void onServerDisConnected() {
            events.add("disconnected");
        }

        @Override
        public void onOTOCall(String callerId) {
            events.add("call " + callerId);
        }

        @Override
        public void onOTOPositiveAnswer() {
            events.add("accepted");
        }

        @Override
        public void onOTONegativeAnswer() {
            events.add("rejected");
        }

        @Override
        public void onOTOCallEnd() {
            events.add("ended");
        }

        @Override
        public void onDidAddStream(Stream stream) {
            peer = stream;
            // Checked by positiveAnswerPublishesBothStreamsAndEachSubscribesThePeers.
            peerOnMain = Looper.myLooper() == Looper.getMainLooper();
            events.add("stream " + stream.userId);
        }
    }

    @Before
    public void setUp() throws Exception {
        service = RoomService.start();
        url = service.url();
        room = "oto-" + UUID.randomUUID();
        service.addRoom(room, VRTCParams.RTCTYPE_VRTC, 0);
        alice = new App("alice").start(true);
        // Alice's channel must be open before bob starts, which is why bob hears "connected" only
        // once.
        await("alice's message channel", () -> alice.has("connected"));
        bob = new App("bob").start(true);
        await("both in the room", () -> alice.has("room") && bob.has("room"));
    }

    @After
    public void tearDown() {
        // Each app releases as its own user before the service stops.
        alice.act().release();
        bob.act().release();
        service.stop();
    }

    /** Alice calls bob, who hears it; the service accepted the invite. */
    private void call() {
        // Counting from the current value lets call() run more than once in a test.
        int heard = bob.count("call alice");
        // OTOCall returns 1 when the invite went out.
        assertEquals(1, alice.act().OTOCall("bob"));
        await("bob is called", () -> bob.count("call alice") == heard + 1);
    }

    /** Alice calls bob, he accepts, and each gets the other's stream. */
    private void callAccepted() {
        call();
        bob.act().OTOPositiveAnswer();
        // Alice's own publish is awaited both locally and as status 1 at the service.
        await("call up", () -> alice.has("accepted") && alice.local.isPublish && alice.peer != null && bob.peer != null
                && Integer.valueOf(1).equals(status("alice")));
    }

    private Integer status(String user) {
        // null when the user is not a member.
        return service.members(room).get(user);
    }

    private long sent(String inavEvent) {
        // Counts by inav_event whatever the sender, so a message nobody hears still counts.
        return service.messages(room).stream().filter(m -> m.has("data")
                && m.optJSONObject("data").optString("inav_event").equals(inavEvent)).count();
    }

    private static List<String> states(App app) {
        // Keeps "connecting" plus any entry ending in "connected", which takes in "disconnected"
        // as well.
        return app.events.stream().filter(e -> e.endsWith("connected") || e.equals("connecting"))
                .collect(Collectors.toList());
    }

    @Test
    public void channelStatesAndTheRoomConnectReachTheListener() {
        assertEquals(Arrays.asList("connecting", "connected"), states(alice));
        // Bob joins alice's open channel: he is told its current state once, then its later ones.
        assertEquals(Collections.singletonList("connected"), states(bob));
        assertEquals(1, alice.count("room"));
        assertEquals(1, bob.count("room"));
        service.stop();
        await("channel lost", () -> alice.has("disconnected") && bob.has("disconnected"));
        assertEquals(Arrays.asList("connecting", "connected", "disconnected"), states(alice));
    }

    @Test
    public void aCallReachesOnlyTheCalleeAndNeedsTheInvitePermission() throws IOException {
        // A call to oneself is one's own message: not heard.
        alice.act().OTOCall("alice");
        // The self call is sent, so the missing "call alice" below comes from the receiver
        // dropping it, not from a send that never happened.
        await("self call sent", () -> sent("askfor_inav_publish") == 1);
        call();
        assertFalse(alice.has("call alice"));
        assertEquals(1, bob.count("call alice"));

        // Before init there is no permission: OTOCall sends nothing, while leaveRoom does.
        HttpServer probe = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> paths = new CopyOnWriteArrayList<>();
        probe.createContext("/", exchange -> {
            paths.add(exchange.getRequestURI().getPath());
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        });
        probe.start();
        // Carol's SDK points at the probe and her instance is never inited, so she holds no
        // permissions.
        PelvadorBaseSDK.getInstance().init(context, "app-1", "carol", "http://127.0.0.1:" + probe.getAddress().getPort());
        VHOTOInteractive carol = new VHOTOInteractive(context);
        carol.OTOCall("bob");
        carol.leaveRoom();
        await("leave sent", () -> !paths.isEmpty());
        // Only the leave request reached the probe, so OTOCall sent nothing.
        assertEquals(Collections.singletonList("/api/room/leave"), paths);
        probe.stop(0);
    }

    @Test
    public void positiveAnswerPublishesBothStreamsAndEachSubscribesThePeers() {
        call();
        // Bob's stream is publishing as soon as the answer returns.
        assertEquals(1, bob.act().OTOPositiveAnswer());
        assertTrue(bob.local.isPublish);
        await("answer heard", () -> alice.has("accepted") && alice.peer != null && bob.peer != null);
        assertEquals(bob.local.streamId, alice.peer.streamId);
        assertEquals("bob", alice.peer.userId);
        // The subscribed peer stream carries dual 1 in its options.
        assertEquals(1, alice.peer.streamOption.optInt("dual"));
        assertTrue(alice.peerOnMain);
        assertTrue(alice.local.isPublish);
        assertEquals(alice.local.streamId, bob.peer.streamId);
        // Both report status 1, and no one else is a member.
        await("both report status 1", () -> Map.of("alice", 1, "bob", 1).equals(service.members(room)));
    }

    @Test
    public void negativeAnswerRejectsBeforePublishingAndEndsTheCallAfter() {
        call();
        // A status from anyone but the peer is not heard. Carol rejects before any local stream.
        App carol = new App("carol").start(false);
        assertEquals(1, carol.act().OTONegativeAnswer());
        // Her rejection still reports status 3 at the service, though alice does not hear it.
        await("carol's status", () -> Integer.valueOf(3).equals(status("carol")));
        bob.act().OTONegativeAnswer();
        await("rejected", () -> alice.has("rejected"));
        assertEquals(1, alice.count("rejected"));
        assertEquals(Integer.valueOf(3), status("bob"));
        assertFalse(bob.local.isPublish);

        callAccepted();
        // The same negative answer, once the call is up, ends the call instead of rejecting it.
        bob.act().OTONegativeAnswer();
        await("ended", () -> alice.has("ended") && bob.has("ended"));
        // Alice unpublished when bob's stream left; both reported status 2.
        assertFalse(alice.local.isPublish);
        assertEquals(Map.of("alice", 2, "bob", 2, "carol", 3), service.members(room));
        bob.act().OTOCall("alice");
        await("alice is called", () -> alice.has("call bob"));
        // A new call after the end does not replay the earlier rejection.
        assertEquals(1, alice.count("rejected"));
    }

    @Test
    public void leaveRoomTellsTheServiceStopsRoutingAndThePeerUnpublishes() throws Exception {
        callAccepted();
        alice.act().leaveRoom();
        // Leaving drops alice from the service; bob unpublishes once her stream leaves and reports
        // status 2.
        await("alice left, bob unpublished", () -> !service.members(room).containsKey("alice")
                && !bob.local.isPublish && Integer.valueOf(2).equals(status("bob")));

        Answer members = new Answer();
        bob.act().getMembers(members);
        await("members", () -> members.result != null);
        JSONArray list = new JSONObject(members.body).getJSONObject("data").getJSONArray("list");
        assertEquals(1, list.length());
        assertEquals("bob", list.getJSONObject(0).getString("third_party_user_id"));
        assertEquals(2, list.getJSONObject(0).getInt("status"));

        // Bob's status 2 went out before alice's next call, which bob hears; alice heard nothing.
        call();
        assertFalse(alice.has("ended"));
    }
}
