/*
 * Exercises GumpSDK's payment flows against the local BackendServer, checking the orders and
 * verifications it records. pay opens PaymentActivity on a web page whose JavaScript bridge, named
 * sdk, reports how the flow ended. iap goes through GooglePayHelper and IabHelper. Every outcome
 * reaches the test through one PurchaseCallback that writes into heard, so each flow leaves a
 * single line such as "completed O42", "canceled" or "error -1". A static IabHelper switch decides
 * whether purchases are approved, and it is turned off after each test.
 */
package com.lormebex.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.webkit.WebView;

import com.android.vending.billing.util.IabHelper;
import com.lormebex.sdk.billing.GooglePayHelper;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.callback.ResultCallback;
import com.lormebex.sdk.web.JSPay;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Map;

import standin.BackendServer;

/**
 * Extends SdkTestCase, so each test starts with the SDK initialized against a fresh server.
 */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest extends SdkTestCase {
    /**
     * Collects callback outcomes as text. Tests that run two flows clear it with setLength(0) in
     * between.
     */
    private final StringBuilder heard = new StringBuilder();
    private final PurchaseCallback callback = new PurchaseCallback() {
        public void onPurchaseCompleted(String orderId) {
            heard.append("completed ").append(orderId);
        }

        public void onPurchaseCanceled() {
            heard.append("canceled");
        }

        // Only the code is kept, so error asserts compare codes, not messages.
        public void onPurchaseError(int code, String message) {
            heard.append("error ").append(code);
        }
    };

    @After
    public void noPurchasesGoThrough() {
        // The switch is static, so leaving it on would approve the next test's purchases.
        IabHelper.setPurchasesApproved(false);
    }

    private static Bundle purchaseInfo() {
        Bundle info = new Bundle();
        info.putString("serverId", "s1");
        info.putString("roleId", "r1");
        info.putString("product", "Gold 100");
        info.putString("extraInfo", "x y");
        info.putString("sessionKey", "sk");
        info.putString("gp_skuId", "gold100");
        // The amount is stored as a float, and the page URL shows it as 4.99.
        info.putFloat("amount", 4.99f);
        return info;
    }

    /** The game asks for a payment; the activity the SDK starts is opened, as the system would. */
    private ActivityController<PaymentActivity> pay(boolean iap) throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        if (iap) {
            GumpSDK.iap(game, purchaseInfo(), callback);
        } else {
            GumpSDK.pay(game, purchaseInfo(), "player-7", callback);
        }
        // The SDK only records the start on the game activity. The intent is taken off that queue
        // and built into a PaymentActivity here.
        ActivityController<PaymentActivity> controller = Robolectric.buildActivity(PaymentActivity.class,
                shadowOf(game).getNextStartedActivity()).setup();
        // A condition that is already true costs one idle of the main looper, which runs what
        // setup posted.
        waitFor(() -> true);
        return controller;
    }

    private static WebView webView(Activity activity) {
        return (WebView) view(activity, "payment_web");
    }

    @Test
    public void payLoadsThePaymentPageAndTheBridgeClosesIt() throws Exception {
        PaymentActivity activity = pay(false).get();
        // The landscape setting from setup selects the wide page. Values are form-encoded, so
        // "Gold 100" appears as Gold+100 and "x y" as x+y.
        String url = shadowOf(webView(activity)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(DefaultRestClient.baseUri + "/v3/wide/p/index.do?appId=1001&appKey=test-key&userId=player-7"));
        assertTrue(url, url.contains("&serverId=s1&roleId=r1&product=Gold+100&extraInfo=x+y&"));
        assertTrue(url, url.contains("&amount=4.99&") && url.contains("&sessionKey=sk&"));

        JSPay bridge = (JSPay) shadowOf(webView(activity)).getJavascriptInterface("sdk");
        // Empty arguments mean the page closed with no result: the callback hears a cancel and the
        // activity finishes.
        bridge.closeWin("", "", "");
        assertEquals("canceled", heard.toString());
        assertTrue(activity.isFinishing());

        heard.setLength(0);
        PaymentActivity second = pay(false).get();
        ((JSPay) shadowOf(webView(second)).getJavascriptInterface("sdk")).closeWin("0", "O42", "");
        assertEquals("completed O42", heard.toString());
        assertTrue(second.isFinishing());
    }

    @Test
    public void portraitPageAndBackWithoutHistoryCancels() throws Exception {
        // Setup turns landscape back on before each test, so this change stays within this test.
        GumpSDK.getSettings().setScreenLandscape(false);
        PaymentActivity activity = pay(false).get();
        assertTrue(shadowOf(webView(activity)).getLastLoadedUrl().startsWith(DefaultRestClient.baseUri + "/v3/p/index.do?"));
        // With no page history, back ends the flow as a cancel.
        activity.onBackPressed();
        assertEquals("canceled", heard.toString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theResultLinkLoadsTheResultPage() throws Exception {
        ActivityController<PaymentActivity> controller = pay(false);
        // The order id is the path of the custom-scheme link. The link replaces the loaded page
        // with that order's result page.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("gump://com.gump.sdk/O77")));
        assertEquals(DefaultRestClient.baseUri + "/v3/p/result.do?oid=O77", shadowOf(webView(controller.get())).getLastLoadedUrl());

        // A new activity started from such a link loads the result page during its own setup.
        PaymentActivity fresh = Robolectric.buildActivity(PaymentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("gump://com.gump.sdk/O78"))).setup().get();
        assertEquals(DefaultRestClient.baseUri + "/v3/p/result.do?oid=O78", shadowOf(webView(fresh)).getLastLoadedUrl());
    }

    private Map<String, String> onlyOrder() {
        // Fails unless exactly one order exists, then returns that order's fields.
        assertEquals(1, server.orders.size());
        return server.orders.values().iterator().next();
    }

    @Test
    public void googlePlayFromThePageEndsCancelledWhileUnpaid() throws Exception {
        PaymentActivity activity = pay(false).get();
        ((JSPay) shadowOf(webView(activity)).getJavascriptInterface("sdk")).payWithGP("key", "gold100", "4.99", "r1");
        // payWithGP makes a Google order on the server. Without approval, there is no verification
        // call, no paid mark and no callback.
        waitFor(() -> server.orders.size() == 1);
        // One more idle lets any late step show itself before the negative asserts run.
        waitFor(() -> true);
        assertEquals("Google", onlyOrder().get("payType"));
        assertNull(server.lastRequest("/v1/pay/gp.do"));
        assertFalse(onlyOrder().containsKey("paid"));
        assertEquals("", heard.toString());
    }

    @Test
    public void googlePlayFromThePageVerifiesAnApprovedPurchase() throws Exception {
        IabHelper.setPurchasesApproved(true);
        PaymentActivity activity = pay(false).get();
        ((JSPay) shadowOf(webView(activity)).getJavascriptInterface("sdk")).payWithGP("key", "gold100", "4.99", "r1");
        // With approval, the order gains its paid mark once the purchase is verified.
        waitFor(() -> server.orders.size() == 1 && onlyOrder().containsKey("paid"));
        String orderId = server.orders.keySet().iterator().next();
        // The page then shows the result for the new order's id.
        waitFor(() -> shadowOf(webView(activity)).getLastLoadedUrl().endsWith("/p/result.do?oid=" + orderId));
        assertNotNull(server.lastRequest("/v1/pay/gp.do").get("sig"));
        // After verification the purchase is consumed, which empties the owned list.
        waitFor(() -> IabHelper.getOwnedPurchases().isEmpty());
    }

    @Test
    public void iapFetchesTheKeyAndReportsEachEnd() throws Exception {
        // Without approval the flow ends as a cancel. An order is still made first, with the role
        // from the purchase info.
        ActivityController<PaymentActivity> controller = pay(true);
        waitFor(() -> heard.length() > 0);
        assertEquals("canceled", heard.toString());
        assertEquals("r1", onlyOrder().get("roleId"));
        assertTrue(controller.get().isFinishing());
        controller.destroy();
        // Destroying the activity clears GooglePayHelper's static instance and receiver, so the
        // second flow starts fresh.
        assertNull(GooglePayHelper.instance);
        assertNull(GooglePayHelper.receiver);

        heard.setLength(0);
        server.orders.clear();
        IabHelper.setPurchasesApproved(true);
        ActivityController<PaymentActivity> paid = pay(true);
        waitFor(() -> heard.length() > 0);
        String orderId = server.orders.keySet().iterator().next();
        assertEquals("completed " + orderId, heard.toString());
        // The paid field holds the purchase JSON, which names the sku given in purchaseInfo.
        assertTrue(server.orders.get(orderId).get("paid").contains("\"productId\":\"gold100\""));
        assertTrue(paid.get().isFinishing());
    }

    @Test
    public void iapReportsAPurchaseTheServerRefusesAsAnError() throws Exception {
        IabHelper.setPurchasesApproved(true);
        synchronized (server) {
            pay(true);
        }
        // The order is dropped once made; the looper runs under the server's lock, so the
        // purchase can't be verified before that.
        boolean dropped = false;
        // This runs up to 1000 rounds of 10 ms. In each round, under the same lock, the looper
        // runs, the test notes whether an order exists and then removes it, so the verification
        // that follows finds no order.
        for (int i = 0; i < 1000 && !dropped; i++) {
            synchronized (server) {
                shadowOf(Looper.getMainLooper()).idle();
                dropped = !server.orders.isEmpty();
                server.orders.clear();
            }
            Thread.sleep(10);
        }
        waitFor(() -> heard.length() > 0);
        // The refusal code the server sends reaches the callback as the error code.
        assertEquals("error " + BackendServer.REFUSED, heard.toString());
    }

    @Test
    public void iapWithoutAKeyIsAnError() throws Exception {
        // The key fetch now sends a key the server does not know. The flow ends with code -1
        // before any order is made.
        GumpSDK.appKey = "wrong";
        ActivityController<PaymentActivity> controller = pay(true);
        waitFor(() -> heard.length() > 0);
        assertEquals("error -1", heard.toString());
        assertTrue(controller.get().isFinishing());
        assertTrue(server.orders.isEmpty());
    }

    @Test
    public void checkRiskHearsTheServersSwitch() throws Exception {
        // null means no answer yet, which keeps it apart from true and false.
        final Boolean[] answer = {null};
        ResultCallback result = new ResultCallback() {
            public void onResult(boolean ok) {
                answer[0] = ok;
            }
        };
        GumpSDK.checkRisk(RuntimeEnvironment.getApplication(), result);
        waitFor(() -> answer[0] != null);
        // With the app record's default settings, the answer is true.
        assertTrue(answer[0]);

        // Turning contentDisplay off on the app record makes the answer false.
        app.contentDisplay = false;
        answer[0] = null;
        GumpSDK.checkRisk(RuntimeEnvironment.getApplication(), result);
        waitFor(() -> answer[0] != null);
        assertFalse(answer[0]);

        // no answer is a no
        server.stop();
        answer[0] = null;
        GumpSDK.checkRisk(RuntimeEnvironment.getApplication(), result);
        waitFor(() -> answer[0] != null);
        assertFalse(answer[0]);
    }
}
