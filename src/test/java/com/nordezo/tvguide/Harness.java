package com.nordezo.tvguide;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Starts the stand-in guide server, points the app's settings at it and runs the main looper. */
class Harness {

    /** Runs the stand-in guide server around each test, with the app pointed at it. */
    static class ServerRule extends ExternalResource {
        GuideServer guide;

        @Override
        protected void before() throws IOException {
            guide = startServer();
        }

        @Override
        protected void after() {
            guide.stop();
        }
    }

    static GuideServer startServer() throws IOException {
        GuideServer server = new GuideServer();
        pointAt(server.url());
        return server;
    }

    static void pointAt(String url) {
        // Utils keeps each URL as element 0 of an array; all three hang off the same base URL, so
        // pointing at a new server needs only this call again.
        Utils.serviceURL[0] = url + "tvguide_mservice.php";
        Utils.imagesURL[0] = url + "images/";
        Utils.updateUrlString[0] = url + "app.json";
    }

    /** Lets time pass on the main looper until the condition holds, as background work ends. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Deadline in wall-clock time: 20 s. Each pass advances the main looper by 20 ms of its
        // own clock and then sleeps 20 ms of real time, so background threads can finish and post
        // their results.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /**
     * Launches MainActivity as Android does in a new process (no guide loaded yet) and waits until
     * its guide load has ended.
     */
    static ActivityController<MainActivity> startMain() throws InterruptedException {
        // Clearing the loaded guide lets the wait below end only once a fresh load has set it. A
        // failed load leaves an empty list, not null, so the wait ends then too.
        app().epgMultiData = null;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> app().epgMultiData != null);
        return controller;
    }

    static MyApplication app() {
        return (MyApplication) RuntimeEnvironment.getApplication();
    }
}
