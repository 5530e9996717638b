/*
 * Test base that prepares the SDK before each test. It nulls three static singleton fields by
 * reflection, registers one app on a new BackendServer started on a free port and points
 * DefaultRestClient at it. It also sets the Android id and the SDK settings, runs init to
 * completion and installs a listener that records login events into events and user. Helpers find
 * views by resource name and run the main looper until a condition holds.
 */
package com.lormebex.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.lormebex.sdk.bean.GumpUser;
import com.lormebex.sdk.callback.InitializeCallback;
import com.lormebex.sdk.callback.LoginStateListener;
import com.lormebex.sdk.util.ResourceUtils;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import standin.BackendServer;

/**
 * Starts the backend stand-in for each test, points the SDK at it and resets the SDK's singletons,
 * as a new start of the game would find them.
 */
public abstract class SdkTestCase {
    protected static final String APP_ID = "1001";
    protected static final String APP_KEY = "test-key";
    protected static final String DEVICE_ID = "device-1";

    protected BackendServer server;
    protected BackendServer.App app;
    protected final List<String> events = new ArrayList<String>();
    protected GumpUser user;

    @Before
    public void startBackend() throws Exception {
        // Each pair names a class and its static instance field, which is set to null so no state
        // carries over from the previous test.
        for (String[] field : new String[][]{{"com.lormebex.sdk.GumpPreference", "instance"},
                {"com.lormebex.sdk.passport.PassportManager", "instance"},
                {"com.lormebex.sdk.passport.AccessTokenManager", "instance"}}) {
            Field f = Class.forName(field[0]).getDeclaredField(field[1]);
            f.setAccessible(true);
            f.set(null, null);
        }
        server = new BackendServer();
        app = server.addApp(APP_ID, APP_KEY);
        // start(0) returns the port the system chose, and that port forms the base URI.
        DefaultRestClient.baseUri = "http://127.0.0.1:" + server.start(0);
        // Tests compare sent device ids against this value.
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.Secure.ANDROID_ID, DEVICE_ID);
        // The settings live on GumpSDK across tests, so they are set again here. The portrait
        // payment test, for one, changes them.
        SDKSettings settings = GumpSDK.getSettings();
        settings.setFBEnable(true);
        settings.setVKEnable(false);
        settings.setGoogleEnable(true);
        settings.setLogoShow(false);
        settings.setScreenLandscape(true);
        final int[] code = {-1};
        // Init must finish before each test starts, and -1 marks that no callback has arrived yet.
        GumpSDK.init(RuntimeEnvironment.getApplication(), APP_ID, APP_KEY, new InitializeCallback() {
            public void initComplete(int c) {
                code[0] = c;
            }
        });
        waitFor(() -> code[0] != -1);
        // Each event is recorded as text, with a login carrying its account type, so tests can
        // check the order of events. The last logged-in user is kept in user.
        GumpSDK.setUserStateListener(new LoginStateListener() {
            public void onLoginSuccess(GumpUser u) {
                user = u;
                events.add("login " + u.getAccountType());
            }

            public void onLogout() {
                events.add("logout");
            }

            public void onLoginCanceled() {
                events.add("canceled");
            }
        });
    }

    @After
    public void stopBackend() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, as network answers come back. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is ten seconds. Between checks the main looper runs its pending work and
        // the thread sleeps 10 ms. One final idle after success runs what the last answer posted,
        // so a condition true at once costs exactly one idle.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static ContainerActivity openContainer(Intent intent) {
        ActivityController<ContainerActivity> controller = Robolectric.buildActivity(ContainerActivity.class, intent).setup();
        // The extra idle runs work that setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    protected static ContainerActivity openSignIn() {
        return openContainer(new Intent(RuntimeEnvironment.getApplication(), ContainerActivity.class));
    }

    protected static View view(Activity activity, String id) {
        // The id is looked up by name in the app's package, the same way the SDK's own code does
        // it.
        return activity.findViewById(ResourceUtils.getId(activity, id));
    }

    protected static void type(Activity activity, String id, String text) {
        ((TextView) view(activity, id)).setText(text);
    }

    protected static String string(String name) {
        // An unknown name throws from getString.
        return ResourceUtils.getString(RuntimeEnvironment.getApplication(), name);
    }

    /** The first view of the class under root, or null. */
    protected static <T extends View> T find(View root, Class<T> type) {
        // The search is depth-first and pre-order. The root is checked before its children, and
        // children go in index order, so the first match in layout order wins.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
