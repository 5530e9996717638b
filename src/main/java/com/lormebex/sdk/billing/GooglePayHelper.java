package com.lormebex.sdk.billing;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.Toast;

import com.android.vending.billing.util.IabBroadcastReceiver;
import com.android.vending.billing.util.IabHelper;
import com.android.vending.billing.util.IabResult;
import com.android.vending.billing.util.Inventory;
import com.android.vending.billing.util.Purchase;
import com.lormebex.sdk.ApiConfig;
import com.lormebex.sdk.ApiConfig.ParamKeys;
import com.lormebex.sdk.DefaultRestClient;
import com.lormebex.sdk.GumpSDK;
import com.lormebex.sdk.NetworkTask;
import com.lormebex.sdk.callback.PurchaseCallback;
import com.lormebex.sdk.net.http.ApiResponse;
import com.lormebex.sdk.util.Logger;
import com.lormebex.sdk.util.ResourceUtils;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONObject;

/**
 * Google pay helper
 */
public class GooglePayHelper implements IabBroadcastReceiver.PurchaseUpdateListener {
    private static final String TAG = "Nimbus payment in GooglePayHelper";
    /**
     * Request code passed to launchPurchaseFlow for every purchase started here.
     */
    static final int RC_REQUEST = 10001; // request code for the purchase flow
    // The helper object
    public static IabHelper mHelper;
    /**
     * The helper of the purchase under way, which PaymentActivity hands activity results to.
     */
    public static GooglePayHelper instance;
    /**
     * Both static fields are shared by all instances. Each setupIAB call replaces them, and the
     * listeners treat a null mHelper as disposed.
     */
    public static IabBroadcastReceiver receiver;
    private ProgressDialog pDialog;
    private Activity act;
    private WebView web;
    private String orderId;
    private String amount;
    private String skuId;
    private String roleId;
    private String webVer;
    private String generateOrderUrlQuery;
    private PurchaseCallback purchaseCallback;

    private String base64EncodedPublicKey = "";

    /**
     * Creates a helper for a single Google Play purchase.
     *
     * @param act                   activity that hosts the purchase flow
     * @param pubKey                Google Play public key used to verify signatures
     * @param amount                amount appended to the order query
     * @param skuId                 product to purchase
     * @param roleId                role the order is generated for
     * @param generateOrderUrlQuery query prefix for the order generation request
     * @param webVer                web version sent with the order request
     */
    public GooglePayHelper(Activity act, String pubKey, String amount, String skuId, String roleId, String generateOrderUrlQuery, String webVer) {
        this.act = act;
        this.skuId = skuId;
        this.amount = amount;
        this.roleId = roleId;
        this.generateOrderUrlQuery = generateOrderUrlQuery;
        this.webVer = webVer;

        // An empty key is only logged here, not rejected.
        base64EncodedPublicKey = pubKey;
        Logger.d(TAG, "Google Play public key is " + (TextUtils.isEmpty(base64EncodedPublicKey)?"empty":"got"));
        Logger.d(TAG, "Google Play skuId is " + (TextUtils.isEmpty(skuId)?"empty":"got"));
    }

    /**
     * Creates a helper for a purchase the game asked for with GumpSDK.iap: the product is the
     * purchase info's gp_skuId, and the order is generated from the rest of it.
     */
    public GooglePayHelper(Activity act, String pubKey, Bundle paymentInfo) {
        this(act, pubKey, String.valueOf(paymentInfo.getFloat(ParamKeys.amountParam)),
                paymentInfo.getString(ParamKeys.gpSkuIdParam), paymentInfo.getString(ParamKeys.roleIdParam),
                "?" + ParamKeys.appIdParam + "=" + GumpSDK.appId
                        + "&" + ParamKeys.appKeyParam + "=" + GumpSDK.appKey
                        + "&" + ParamKeys.userIdParam + "=" + GumpSDK.payExtra
                        + "&" + ParamKeys.channelIdParam + "=" + GumpSDK.channelId
                        + "&" + ParamKeys.serverIdParam + "=" + paymentInfo.getString(ParamKeys.serverIdParam)
                        + "&" + ParamKeys.productParam + "=" + URLEncoder.encode(paymentInfo.getString(ParamKeys.productParam))
                        + "&" + ParamKeys.extraInfoParam + "=" + URLEncoder.encode(paymentInfo.getString(ParamKeys.extraInfoParam))
                        + "&" + ParamKeys.sessionKeyParam + "=" + paymentInfo.getString(ParamKeys.sessionKeyParam)
                        + "&" + ParamKeys.amountParam + "=", "");
    }

    /**
     * The callback that hears how the purchase ended; the activity finishes once it is told.
     */
    public void setPurchaseCallback(PurchaseCallback purchaseCallback) {
        this.purchaseCallback = purchaseCallback;
    }

    /**
     * The web view that shows the result page once the purchase is verified.
     */
    public void attachWebView(WebView web) {
        this.web = web;
    }

    /**
     * Starts the purchase: billing setup, owned purchases consumed, an order, the purchase flow.
     */
    public void pay() {
        instance = this;
        setupIAB(web);
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return mHelper != null && mHelper.handleActivityResult(requestCode, resultCode, data);
    }

    public void dispose() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
    }

    /**
     * Tells the callback, if any, and finishes the activity that has no view but the purchase.
     */
    private void report(String orderId, int errorCode, String message) {
        if (purchaseCallback == null) {
            return;
        }
        if (orderId != null) {
            purchaseCallback.onPurchaseCompleted(orderId);
        } else if (message == null) {
            purchaseCallback.onPurchaseCanceled();
        } else {
            purchaseCallback.onPurchaseError(errorCode, message);
        }
        purchaseCallback = null;
        act.finish();
    }

    /**
     * Sets up in-app billing and starts the purchase process.
     *
     * @param web web view that shows the payment result
     */
    public void setupIAB(WebView web) {
        this.web = web;

        // The dialog stays up through setup and the inventory check. It is dismissed before the
        // order request, or by payError.
        pDialog = new ProgressDialog(act);
        pDialog.setCanceledOnTouchOutside(false);
        pDialog.show();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(act, base64EncodedPublicKey);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Logger.i(TAG, "Setup finished.");

                // A null mHelper here means the helper was disposed while setup was running.
                if (!result.isSuccess() || mHelper == null) {
                    // Oh noes, there was a problem.
                    Logger.w(TAG, "Problem setting up in-app billing: " + result);
                    payError();
                    return;
                }

                // Dynamically register for broadcast messages about updated purchases.
                receiver = new IabBroadcastReceiver(GooglePayHelper.this);
                IntentFilter broadcastFilter = new IntentFilter(IabBroadcastReceiver.PURCHASES_UPDATED_ACTION);
                act.registerReceiver(receiver, broadcastFilter);

                // IAB is fully set up. Now, let's get an inventory of stuff we own.
                Logger.i(TAG, "Setup successful. Querying inventory.");
                // If another async call is running, the flow stops with only a log entry and the
                // dialog stays shown.
                try {
                    mHelper.queryInventoryAsync(mGotInventoryListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Logger.e(TAG, "Error querying inventory. Another async operation in progress.");
                }
            }
        });
    }

    /**
     * Asks the server for an order id, then starts the Play purchase with it. The amount is
     * appended directly after generateOrderUrlQuery, so that prefix has to end with the amount key
     * and "=". For example, "?k=v&amount=" with amount "6" gives
     * "/v1/order/generate.do?k=v&amount=6&payType=Google&...". All values are appended as given,
     * without URL encoding.
     */
    private void generateOrder() {
        StringBuilder query = new StringBuilder("/v1/order/generate.do");
        query.append(generateOrderUrlQuery);

        query.append(amount);
        query.append("&payType=Google&");
        query.append(ParamKeys.subPayGateIdParam);
        query.append("=1003000");
        query.append("&"+ ParamKeys.roleIdParam + "=");
        query.append(roleId);
        query.append("&webVer=");
        query.append(webVer);

        final String url = query.toString();
        NetworkTask<ApiResponse> task = new NetworkTask<ApiResponse>(act) {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                return DefaultRestClient.createDefaultClient().path(url).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {
                if (response != null) {
                    Logger.i(TAG, "/v1/order/generate.do response:" + response.getBody());

                    JSONObject responseObj = (JSONObject) response.getData();
                    // Only code 100000 starts the purchase. Any other answer ends the flow with an
                    // error to the callback.
                    if (responseObj != null && responseObj.optInt("code") == 100000) {
                        // Kept in the field because verifyOrder later builds the result page URL
                        // from it.
                        orderId = responseObj.optJSONObject("data").optString("orderId");

                        Logger.i(TAG, "Fetching Nimbus orderId finished,launching GP purchase.");
                        iab(orderId, skuId);

                    } else {
                        report(null, -1, "No order: " + response.getMessage());
                    }

                }
                super.onPostExecute(response);
            }

        };
        task.executeIfNetOk();
    }

    /**
     * Synchronized on this helper. The orderId goes in as the purchase's extra data, so the Play
     * purchase carries the server order id.
     */
    protected synchronized void iab(String orderId, String sku) {
        try {
            GooglePayHelper.mHelper.launchPurchaseFlow(act, sku, RC_REQUEST,
                    mPurchaseFinishedListener, orderId);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.e(TAG, "Error launching purchase flow. Another async operation in progress.");
        }
    }

    // Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        // Runs after setup and again after every purchases-updated broadcast. Each broadcast
        // therefore consumes owned items and requests a new order.
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Logger.i(TAG, "Query inventory finished.");

            if (result.isFailure() || GooglePayHelper.mHelper == null) {
                payError();
                return;
            }

            Logger.i(TAG, "Query inventory was successful.");

            // Owned purchases are consumed first because Google Play will not sell an item the
            // user still owns.
            List<Purchase> ownedPurchases = inventory.getAllPurchases();

            if (ownedPurchases != null && !ownedPurchases.isEmpty()) {
                //Consume inventory
                Logger.d(TAG, "We have something. Consuming it.");
                try {
                    GooglePayHelper.mHelper.consumeAsync(
                            ownedPurchases,
                            mConsumeMultiFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    Logger.d(TAG, "Error consuming products. Another async operation in progress.");
                }
            } else {
                //No inventory, can perform the purchase flow right now.
                pDialog.dismiss();

                Logger.i(TAG, "Initial inventory query finished; fetching Nimbus orderId.");
                generateOrder();
            }
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        // A failed or cancelled purchase is reported to the callback; the progress dialog was
        // already dismissed before the order request.
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Logger.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
            // if we were disposed of in the meantime, quit.
            if (GooglePayHelper.mHelper == null) {
                return;
            }
            if (result.isFailure()) {
                if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
                    report(null, 0, null);
                } else {
                    report(null, result.getResponse(), result.getMessage());
                }
                return;
            }

            Logger.i(TAG, "Purchase successful.");
            Logger.i(TAG, "Uploading GP purchasing result.");
            // Verification and consumption start together; consumption does not wait for the
            // server's answer.
            verifyOrder(purchase);

            try {
                GooglePayHelper.mHelper.consumeAsync(purchase, mConsumeFinishedListener);
            } catch (IabHelper.IabAsyncInProgressException e) {
                Logger.e(TAG, "Error consuming product. Another async operation in progress.");
            }
        }
    };

    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Logger.i(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (GooglePayHelper.mHelper == null) {
                return;
            }
            Logger.i(TAG, "Consuming result:" + result);
        }
    };

    IabHelper.OnConsumeMultiFinishedListener mConsumeMultiFinishedListener = new IabHelper.OnConsumeMultiFinishedListener() {
        public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
            // Failed consumptions are only logged; the new order is requested regardless.
            for (IabResult result : results) {

                if (!result.isSuccess()) {
                    Logger.e(TAG, "Consume failed :" + result + "," + result.getResponse());
                }
            }

            pDialog.dismiss();
            //Once the inventory cleared, can perform the purchase flow now.
            generateOrder();
            Logger.i(TAG, "Multi inventories consumed");
        }
    };

    /**
     * Posts the Play purchase JSON and its signature to the server. It then shows the result page
     * for orderId, whatever the server answered, and tells the callback: completed only for 100000.
     */
    private void verifyOrder(final Purchase purchase) {
        NetworkTask<ApiResponse> task = new NetworkTask<ApiResponse>(act) {

            @Override
            protected ApiResponse doInBackground(Void... voids) {
                return DefaultRestClient.createDefaultClient().path("/v1/pay/gp.do").param("appId", GumpSDK.appId).param("channelId", GumpSDK.channelId)
                        .param("purchase", purchase.getOriginalJson()).param("sig", purchase.getSignature()).execute();
            }

            @Override
            protected void onPostExecute(ApiResponse response) {

                Logger.i(TAG, "/v1/pay/gp.do response:" + response.getBody());
                JSONObject answer = (JSONObject) response.getData();
                if (web != null) {
                    web.loadUrl(ApiConfig.getBaseUrl() + "/v2/p/result.do?oid=" + orderId);
                }
                if (answer != null && answer.optInt("code") == 100000) {
                    report(orderId, 0, null);
                } else {
                    report(null, answer == null ? -1 : answer.optInt("code"), answer == null ? response.getMessage() : answer.optString("msg"));
                }
                super.onPostExecute(response);

            }

        };
        task.executeIfNetOk();
    }

    /**
     * The dialog may already have been dismissed, so its state is checked first.
     */
    private void payError() {
        if (pDialog != null && pDialog.isShowing()) {
            pDialog.dismiss();
        }
        Toast.makeText(act, ResourceUtils.getString(act, "pay_error"), Toast.LENGTH_SHORT).show();
        report(null, -1, ResourceUtils.getString(act, "pay_error"));
    }

    /**
     * Called by the receiver when Play reports changed purchases. It repeats the inventory check
     * on the shared mHelper.
     */
    @Override
    public void onPurchasesUpdated() {
        // Received a broadcast notification that the inventory of items has changed
        Logger.i(TAG, "Received broadcast notification. Querying inventory.");
        try {
            GooglePayHelper.mHelper.queryInventoryAsync(mGotInventoryListener);
        } catch (IabHelper.IabAsyncInProgressException e) {
            Logger.e(TAG, "Error querying inventory. Another async operation in progress.");
        }
    }
}
