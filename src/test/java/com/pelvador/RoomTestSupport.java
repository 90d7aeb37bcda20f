package com.pelvador;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;

import java.util.function.BooleanSupplier;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Runs the main looper until a condition holds: callbacks of the SDK, its engines and the room
 * service replacement arrive asynchronously and are handed to the main thread.
 */
public final class RoomTestSupport {

    private RoomTestSupport() {
    }

    public static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            // Running queued main-thread tasks first means callbacks posted since the last pass
            // are delivered before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so a condition that holds right at the
            // deadline still passes. fail throws, which ends the loop.
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                // Sleeping gives background threads, such as HTTP calls, time to post their
                // results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored before failing, so the runner can still see it.
                Thread.currentThread().interrupt();
                fail("interrupted waiting for " + what);
            }
        }
    }

    /** The answer of one room service call: "ok" with its body, or "fail" with the reason. */
    static class Answer implements Callback {
        volatile String result;
        volatile String body;

        @Override
        public void onFailure(Call call, IOException e) {
            result = "fail " + e.getMessage();
        }

        @Override
        public void onResponse(Call call, Response response) throws IOException {
            // body is written before result. Both are volatile, so a reader that sees "ok" also
            // sees the body.
            body = null == response ? null : response.body().string();
            result = "ok";
        }
    }
}
