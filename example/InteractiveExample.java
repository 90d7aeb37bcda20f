/*
 * Runs one host session against a local room service under Robolectric and waits on each step
 * through a shared log of printed lines. Every callback and listener event goes through print,
 * which appends to the heard list. waitFor polls that list through RoomTestSupport.await for a
 * line that begins with a given prefix, so each step starts only after the one before it has
 * reported. The service is started first and stopped in the finally block, so it is stopped even
 * when a wait or a call throws.
 */
import android.content.Context;

import com.pelvador.RoomTestSupport;
import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.framework.common.ICallback;
import com.pelvador.ilss.VHInteractiveV2;
import com.pelvador.ilss.VHRoomListener;
import com.pelvador.rtc.VRTCCode;
import com.pelvador.rtc.VRTCParams;
import com.pelvador.rtc.absrtc.IVHRTCRenderView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import roomservice.RoomService;

/**
 * The start of the SDK, run under Robolectric as its host: it starts the room service replacement,
 * inits the SDK with its address, then goes through a VRTC room as an app would (enter, camera,
 * publish, broadcast, mix layout, leave, release), printing each callback it gets.
 *
 * <pre>mvn -q test -Dtest=InteractiveExample</pre>
 */
@RunWith(RobolectricTestRunner.class)
public class InteractiveExample {

    /**
     * SDK callback threads write to this list while waitFor's loop reads it. A copy-on-write list
     * lets the loop iterate as callbacks append without a ConcurrentModificationException. Lines
     * are never removed, so a prefix that has been heard once stays matched for the rest of the
     * run.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();

    @Test
    public void run() throws Exception {
        RoomService service = RoomService.start();
        try {
            // Registers the room under the same id that VRTCRoomParams gets below, so the room
            // info request made by the constructor can find it.
            service.addRoom("example-room", VRTCParams.RTCTYPE_VRTC, 0);
            Context context = RuntimeEnvironment.getApplication();
            // init must come before any room call: VHInteractiveApi and ConnectServer read the
            // service address from the SDK on every request, and they fail without it.
            PelvadorBaseSDK.getInstance().init(context, "example-app", "host-1", service.url());

            VHInteractiveV2 room = new VHInteractiveV2(context,
                    new VRTCParams.VRTCRoomParams("example-room", "access-token", "webinar-1", VRTCCode.ROLE_HOST),
                    callback("room info"));
            // The listener is set only after this callback has printed either "room info:
            // onSuccess" or "room info: onFailure ...". waitFor matches both, because it checks
            // only the prefix.
            waitFor("room info");
            room.setListener(new PrintingListener());

            IVHRTCRenderView preview = new IVHRTCRenderView(context);
            VRTCParams.VRTCStreamParam streamParam = new VRTCParams.VRTCStreamParam();
            streamParam.streamType = VRTCParams.VRTCStreamType.PelvadorStreamTypeAudioAndVideo;
            streamParam.nickName = "host";
            room.createLocalStream(preview, new VRTCParams.VRTCVideoEncodeParam(
                    VRTCCode.RTCVideoProfile.PROFILE_1280_720_16x9, VRTCCode.RTC_VIDEO_PROFILE_MODE_LANDSCAPE), streamParam);
            // Enters, and with publish permission publishes the local stream at once.
            room.enterRoom("{\"nickName\":\"host\"}");
            // This line comes from the listener, so it is heard only because the listener was set
            // before enterRoom.
            waitFor("onDidPublishStream");
            // getChildAt(0) requires the render view to have at least one child once the stream
            // has been published.
            print("preview shows " + preview.getChildAt(0).getClass().getSimpleName());

            VRTCParams.VRTCBroadcastParam broadcast = new VRTCParams.VRTCBroadcastParam();
            broadcast.backgroundColor = "#333338";
            room.broadcastRoom(broadcast, callback("broadcastRoom"));
            // Prefix matching lets the run go on after a failure too; the printed line shows which
            // outcome it was.
            waitFor("broadcastRoom");
            room.setMixLayoutMode(VRTCCode.BroadcastLayout.CANVAS_ADAPTIVE_LAYOUT_GRID_MODE, callback("setMixLayoutMode"));
            waitFor("setMixLayoutMode");

            room.leaveRoom();
            // The exit comes back as the listener's onDidExitRoom line, and release is called only
            // after it.
            waitFor("onDidExitRoom");
            room.release();
            print("released, token " + room.getToken());
        } finally {
            service.stop();
        }
    }

    private void print(String line) {
        heard.add(line);
        System.out.println("[example] " + line);
    }

    /**
     * Matches by prefix, so "onDidPublishStream" matches "onDidPublishStream <user> <stream>". A
     * matching line heard earlier satisfies the wait at once, so each prefix waited on here
     * differs from the others.
     */
    private void waitFor(final String what) {
        RoomTestSupport.await(what, () -> {
            for (String line : heard) {
                if (line.startsWith(what)) {
                    return true;
                }
            }
            return false;
        });
    }

    /**
     * Turns either ICallback outcome into one line that starts with the given label, which is the
     * prefix waitFor looks for.
     */
    private ICallback callback(final String what) {
        return new ICallback() {
            @Override
            public void onSuccess() {
                print(what + ": onSuccess");
            }

            @Override
            public void onFailure(int code, String msg) {
                print(what + ": onFailure " + code + " " + msg);
            }
        };
    }

    /**
     * Only the events overridden here are recorded; any other listener event adds nothing to heard
     * and cannot be waited on.
     */
    private class PrintingListener extends VHRoomListener {
        @Override
        public void onDidConnect(JSONObject roomInfo) {
            print("onDidConnect " + roomInfo);
        }

        @Override
        public void onDidError(int errorCode, String msg, String level) {
            print("onDidError " + errorCode + " " + msg);
        }

        @Override
        public void onDidPublishStream(String userId, String streamId) {
            print("onDidPublishStream " + userId + " " + streamId);
        }

        @Override
        public void onDidUnPublishStream(String userId, String streamId) {
            print("onDidUnPublishStream " + userId + " " + streamId);
        }

        @Override
        public void onFirstFrameAvailable(boolean isLocal, String remoteStreamId, int width, int height) {
            print("onFirstFrameAvailable local=" + isLocal);
        }

        @Override
        public void onDidAddStream(String userId, String streamId) {
            print("onDidAddStream " + userId + " " + streamId);
        }

        @Override
        public void onDidRemoveStream(String userId, String streamId) {
            print("onDidRemoveStream " + userId + " " + streamId);
        }

        @Override
        public void onDidSubscribeStream(String userId, String streamId) {
            print("onDidSubscribeStream " + userId + " " + streamId);
        }

        @Override
        public void onStreamMixed(JSONObject mixInfo) {
            print("onStreamMixed " + mixInfo);
        }

        @Override
        public void onDidExitRoom() {
            print("onDidExitRoom");
        }

        @Override
        public void onCameraError(int errCode, String errMsg) {
            print("onCameraError " + errMsg);
        }
    }
}
