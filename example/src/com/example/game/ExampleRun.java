/*
 * Drives the example game end to end in one JUnit test. A local BackendServer is registered with
 * app 1001 and its key, and GameActivity is launched with the server's port in its intent. The
 * test then polls the main looper until the game starts the sign-in activity, builds a
 * ContainerActivity from that intent, clicks its play button, and polls again until the container
 * finishes. Each wait ends after at most 20 seconds, and the server is stopped on every path.
 */
package com.example.game;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import com.lormebex.sdk.ContainerActivity;
import com.lormebex.sdk.util.ResourceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendServer;

/**
 * Runs the example game under Robolectric against the backend stand-in, and plays the player's
 * part once: Play on the sign-in screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BackendServer server = new BackendServer();
        server.addApp("1001", "example-key");
        // The port that start returns is the one the game is pointed at below.
        int port = server.start(0);
        // Sets the device's ANDROID_ID before any activity is built, so everything created
        // afterwards sees this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, "example-device");
        try {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), GameActivity.class)
                    .putExtra(GameActivity.EXTRA_BACKEND, "http://127.0.0.1:" + port);
            GameActivity game = Robolectric.buildActivity(GameActivity.class, start).setup().get();

            // The system's part: the activity the game asked for is opened.
            Intent signIn = null;
            // Idling the looper alone is not enough here. Sleeping 20 ms between idles gives work
            // off the main thread time to post back, and the loop stops once an activity has been
            // started.
            for (long end = System.currentTimeMillis() + 20000; signIn == null && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                signIn = shadowOf(game).getNextStartedActivity();
            }
            ContainerActivity container = Robolectric.buildActivity(ContainerActivity.class, signIn).setup().get();
            shadowOf(Looper.getMainLooper()).idle();

            // The player's part: Play.
            container.findViewById(ResourceUtils.getId(container, "play")).performClick();
            // Waits the same way until the container finishes. Nothing is asserted, so the outcome
            // shows only in what GameActivity prints.
            for (long end = System.currentTimeMillis() + 20000; !container.isFinishing() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } finally {
            server.stop();
        }
    }
}
