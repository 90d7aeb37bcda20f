package com.pelvador;

import android.content.Context;

import com.pelvador.framework.PelvadorBaseSDK;
import com.pelvador.rtc.VRTCParams;

import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import roomservice.RoomService;

/**
 * Starts the room service replacement with a fresh VRTC room for each test. A process has one SDK
 * user, so a test acts as a user by initialising the SDK as that user.
 */
abstract class ServiceTest {

    final Context context = RuntimeEnvironment.getApplication();
    RoomService service;
    String room;

    @Before
    public void startService() throws Exception {
        service = RoomService.start();
        // The class name plus a random UUID gives each test its own room, so no test sees
        // another's members or messages.
        room = getClass().getSimpleName() + "-" + UUID.randomUUID();
        service.addRoom(room, VRTCParams.RTCTYPE_VRTC, 0);
    }

    @After
    public void stopService() {
        service.stop();
    }

    /**
     * Re-initialising the SDK switches the process to this user; every request after it goes out
     * as them until the next call.
     */
    void as(String user) {
        PelvadorBaseSDK.getInstance().init(context, "app-1", user, service.url());
    }
}
