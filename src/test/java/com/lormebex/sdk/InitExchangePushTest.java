/*
 * Drives GumpSDK against the local BackendServer and checks what the app sees. That covers the
 * init callback code and the values init keeps, the exchange window that GumpSDK.start opens
 * before the sign-in screen, and the push service's polls, notifications, acknowledgement and stop
 * on destroy. Tests that need the fixed hosts also start the server on port 80. The push test adds
 * 443 with a TLS context made here. Every wait goes through waitFor, which runs the main looper so
 * that answers posted there are delivered.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.lormebex.sdk.callback.InitializeCallback;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Init, the exchange window and push notifications. The hosts the code fixes reach the stand-in
 * on this machine through the test hosts file, on their scheme's port.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF) // the JDK's TLS for the push host's https
public class InitExchangePushTest extends SdkTestCase {

    /**
     * Calls init with the given key and waits for the callback, then returns the code it got. The
     * value -1 is taken to mean the callback has not fired yet.
     */
    private int init(String appKey) throws Exception {
        final int[] code = {-1};
        GumpSDK.init(RuntimeEnvironment.getApplication(), APP_ID, appKey, new InitializeCallback() {
            public void initComplete(int c) {
                code[0] = c;
            }
        });
        waitFor(() -> code[0] != -1);
        return code[0];
    }

    @Test
    public void initFetchesTheIdsStartsPushAndRecordsTheActivation() throws Exception {
        // Values set on app are what the server hands back, and init copies them into GumpSDK's
        // static fields.
        server.start(80);
        app.fbId = "fb-77";
        app.vkId = 55;
        assertEquals(GumpSDK.CODE.OK, init(APP_KEY));
        assertEquals("fb-77", GumpSDK.FBID);
        assertEquals(55, GumpSDK.vkId);
        assertEquals(APP_ID, GumpPreference.getInstance(RuntimeEnvironment.getApplication()).getAppId());
        // getNextStartedService takes the first service start the application recorded.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(PushService.class.getName(), service.getComponent().getClassName());
        // The activation record may arrive after the init callback, so the test waits for it
        // rather than asserting at once.
        waitFor(() -> server.lastRequest("/v1/record_active.do") != null);
        Map<String, String> active = server.lastRequest("/v1/record_active.do");
        assertEquals("active", active.get("event"));
        // This matches the ANDROID_ID written in setup.
        assertEquals(DEVICE_ID, active.get("device_id"));
        assertEquals(APP_ID, active.get("sdk_app_id"));
    }

    @Test
    public void initIsRefusedOrUnreachable() throws Exception {
        // An unknown key and an unreachable server give the same code, so the code alone does not
        // tell them apart.
        assertEquals(GumpSDK.CODE.ERR_FETCH_INIT_PARAMS, init("wrong"));
        server.stop();
        assertEquals(GumpSDK.CODE.ERR_FETCH_INIT_PARAMS, init(APP_KEY));
    }

    /**
     * Setting a picture URL and a download URL on the app record makes the exchange call offer an
     * app. Both use a host served on port 80.
     */
    private void offerAnApp() throws Exception {
        server.start(80);
        app.exchangePicUrl = "http://ad.orbitsdk.example/img/app.png";
        app.exchangeDownloadUrl = "http://ad.orbitsdk.example/download?app=9";
    }

    private Activity startGame() {
        // setup takes the activity through create, start and resume before the SDK sees it.
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        GumpSDK.start(game);
        return game;
    }

    private Intent nextStarted(Activity game) throws Exception {
        final Intent[] next = {null};
        // getNextStartedActivity removes the intent it returns, so each call yields the next
        // start. The assignment inside the condition keeps the intent that ended the wait.
        waitFor(() -> (next[0] = shadowOf(game).getNextStartedActivity()) != null);
        return next[0];
    }

    @Test
    public void theExchangeWindowShowsTheAppThenTheSignInScreen() throws Exception {
        offerAnApp();
        Activity game = startGame();
        Intent window = nextStarted(game);
        assertEquals(ExchangeWindow.class.getName(), window.getComponent().getClassName());
        // The picture is handed over as the path of a file that already has content, not as bytes
        // in the intent.
        assertTrue(new File(window.getStringExtra("bitmap")).length() > 0);

        ActivityController<ExchangeWindow> controller = Robolectric.buildActivity(ExchangeWindow.class, window).setup();
        ExchangeWindow exchange = controller.get();
        assertNotNull(((android.widget.ImageView) view(exchange, "web")).getDrawable());
        view(exchange, "web").performClick();
        Intent download = shadowOf(exchange).getNextStartedActivity();
        // Tapping the picture opens the download URL with the device id appended as a deviceId
        // query parameter.
        assertEquals("http://ad.orbitsdk.example/download?app=9&deviceId=" + DEVICE_ID, download.getDataString());
        assertTrue(exchange.isFinishing());
        controller.destroy();
        // The sign-in screen follows the window and is started from the game activity.
        Intent signIn = nextStarted(game);
        assertEquals(ContainerActivity.class.getName(), signIn.getComponent().getClassName());

        // shown once a day: the next start goes straight to the sign-in screen
        server.requests.clear();
        // The second start in the same day makes no exchange request and starts the sign-in screen
        // at once, so no wait is needed.
        Activity again = startGame();
        assertEquals(ContainerActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(null, server.lastRequest("/v1/pay/appExchange.do"));
    }

    @Test
    public void closingTheExchangeWindowGoesOnToSignIn() throws Exception {
        offerAnApp();
        Activity game = startGame();
        ActivityController<ExchangeWindow> controller = Robolectric.buildActivity(ExchangeWindow.class, nextStarted(game)).setup();
        // The close button finishes the window, and sign-in still follows.
        view(controller.get(), "close").performClick();
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        assertEquals(ContainerActivity.class.getName(), nextStarted(game).getComponent().getClassName());
    }

    @Test
    public void withNoAppTheSignInScreenOpensAtOnce() throws Exception {
        server.start(80);
        Activity game = startGame();
        assertEquals(ContainerActivity.class.getName(), nextStarted(game).getComponent().getClassName());
        // The exchange call is still made. With nothing offered, it leads straight to sign-in.
        assertNotNull(server.lastRequest("/v1/pay/appExchange.do"));
    }

    /** A key and certificate for the push host, trusted by this JVM's https connections. */
    private static SSLContext pushHostTls() throws Exception {
        // The key store is made once under target and reused while the file exists, and keytool
        // must exit 0. The certificate names the push host in both CN and SAN, so host name checks
        // pass.
        File store = new File("target/push-host.p12");
        if (!store.exists()) {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "push", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                    "-dname", "CN=ad.pushservice.example", "-ext", "SAN=dns:ad.pushservice.example",
                    "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12", "SUN");
        try (java.io.FileInputStream in = new java.io.FileInputStream(store)) {
            keys.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(keys, "changeit".toCharArray());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
        // The same store feeds both the key managers and the trust managers, so this context
        // trusts its own self-signed certificate.
        tmf.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // This becomes the default for HttpsURLConnection, so connections opened that way in this
        // JVM accept the server's certificate. The same context is returned to serve the https
        // side.
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return tls;
    }

    @Test
    public void pushShowsEachNewMessageOnceAcknowledgesItAndPollsAgain() throws Exception {
        server.start(80);
        // Port 443 answers the push host's https, and port 80 answers the plain http hosts.
        server.startHttps(443, pushHostTls());
        app.pushMessages.add(new JSONObject().put("id", 7).put("type", 1).put("title", "Gift").put("message", "A gift waits"));
        // This is the poll interval the server hands out. The sleeps below are sized against 200.
        app.pushInterval = 200;
        // The service is created but not started. The test runs pollTask itself for the first
        // poll, and later polls come from the service's own scheduling.
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        PushService service = controller.get();
        try {
            // The notification is asserted right after run, so the first poll fetches and shows
            // the message before run returns.
            service.pollTask.run();
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            List<Notification> shown = shadowOf(manager).getAllNotifications();
            assertEquals(1, shown.size());
            assertEquals("Gift", shadowOf(shown.get(0)).getContentTitle().toString());
            assertEquals("A gift waits", shadowOf(shown.get(0)).getContentText().toString());
            // Shown ids are kept as a comma-prefixed list, so after id 7 the value is ",7".
            assertEquals(",7", GumpPreference.getInstance(service).getPushIds());
            // The acknowledgement is a ping with event push_ack that arrives asynchronously, so
            // the test waits for it.
            waitFor(() -> server.lastRequest("/ping") != null);
            assertEquals("push_ack", server.lastRequest("/ping").get("event"));

            // the next poll, after the server's interval, sends the stored id and shows nothing new
            server.requests.clear();
            waitFor(() -> server.lastRequest("/v2/message/getMessage.do") != null);
            // The next poll sends back the stored ids. A further 100 ms later the count is still
            // 1, so message 7 is not shown twice.
            assertEquals(",7", server.lastRequest("/v2/message/getMessage.do").get("ids"));
            Thread.sleep(100);
            assertEquals(1, shadowOf(manager).getAllNotifications().size());

            // a destroyed service polls no more
            controller.destroy();
            // The first sleep lets a poll already in flight finish before the requests are
            // cleared. The 400 ms that follow span two 200 ms intervals in which no poll may
            // arrive.
            Thread.sleep(100);
            server.requests.clear();
            Thread.sleep(400);
            assertNull(server.lastRequest("/v2/message/getMessage.do"));
        } finally {
            // This second destroy covers the path where an assert fails before the first one.
            controller.destroy();
        }
    }

    @Test
    public void aPollWithoutAnAnswerShowsNothing() throws Exception {
        // Only the setup's free port is open here, and no message is queued, so the poll gets no
        // answer from the push host.
        ServiceController<PushService> controller = Robolectric.buildService(PushService.class).create();
        PushService service = controller.get();
        try {
            service.pollTask.run();
            NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication()
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
            // A failed poll adds nothing to the stored id list.
            assertFalse(GumpPreference.getInstance(service).getPushIds().contains("7"));
        } finally {
            controller.destroy();
        }
    }
}
