/*
 * Stand-in for the Play in-app billing helper (stubs/: not the real Play store). It keeps the
 * owned purchases of this process and answers every purchase flow as cancelled, so nothing is
 * paid; only a test's own call to setPurchasesApproved(true) lets a purchase go through.
 */
package com.android.vending.billing.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class IabHelper {
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final String ITEM_TYPE_INAPP = "inapp";

    private static final List<Purchase> owned = new ArrayList<Purchase>();
    private static boolean purchasesApproved = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean disposed = false;

    public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
    public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
    public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }
    public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
    public interface OnConsumeMultiFinishedListener { void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results); }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) { super(message); }
    }

    /** For tests only: whether the next purchase flows go through. */
    public static void setPurchasesApproved(boolean approved) {
        purchasesApproved = approved;
    }

    /** The purchases owned and not yet consumed. */
    public static synchronized List<Purchase> getOwnedPurchases() {
        return new ArrayList<Purchase>(owned);
    }

    /**
     * The key is ignored here, while the real helper keeps it to check each purchase's signature.
     */
    public IabHelper(Context context, String base64PublicKey) {
        this.context = context.getApplicationContext();
    }

    /**
     * Setup always reports OK here without binding any billing service. The real helper binds to
     * Google Play's service and reports an error when billing is unavailable.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() { public void run() {
            listener.onIabSetupFinished(new IabResult(ResponseCodes.OK, "Setup successful."));
        }});
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        final Inventory inventory = new Inventory();
        for (Purchase p : getOwnedPurchases()) {
            inventory.addPurchase(p);
        }
        post(new Runnable() { public void run() {
            listener.onQueryInventoryFinished(new IabResult(ResponseCodes.OK, "Inventory refresh successful."), inventory);
        }});
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode, final OnIabPurchaseFinishedListener listener,
                                   String extraData) throws IabAsyncInProgressException {
        IabResult result;
        Purchase purchase = null;
        if (!purchasesApproved) {
            result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
        } else {
            try {
                JSONObject json = new JSONObject()
                        .put("orderId", "GPA." + UUID.randomUUID())
                        .put("packageName", context.getPackageName())
                        .put("productId", sku)
                        .put("purchaseTime", System.currentTimeMillis())
                        .put("purchaseState", 0)
                        .put("developerPayload", extraData)
                        .put("purchaseToken", UUID.randomUUID().toString());
                String text = json.toString();
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes("UTF-8"));
                purchase = new Purchase(ITEM_TYPE_INAPP, text, Base64.encodeToString(digest, Base64.NO_WRAP));
                synchronized (IabHelper.class) {
                    owned.add(purchase);
                }
                result = new IabResult(ResponseCodes.OK, "Success");
            } catch (Exception e) {
                result = new IabResult(IABHELPER_BAD_RESPONSE, e.toString());
            }
        }
        final IabResult finalResult = result;
        final Purchase finalPurchase = purchase;
        post(new Runnable() { public void run() {
            listener.onIabPurchaseFinished(finalResult, finalPurchase);
        }});
    }

    /**
     * Always false here, because the flow result is posted directly. The real helper reads the
     * purchase from this activity result and returns true for its own request code.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) throws IabAsyncInProgressException {
        final IabResult result = consume(purchase);
        post(new Runnable() { public void run() {
            listener.onConsumeFinished(purchase, result);
        }});
    }

    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        final List<IabResult> results = new ArrayList<IabResult>();
        for (Purchase p : purchases) {
            results.add(consume(p));
        }
        post(new Runnable() { public void run() {
            listener.onConsumeMultiFinished(purchases, results);
        }});
    }

    private static synchronized IabResult consume(Purchase purchase) {
        return owned.remove(purchase) ? new IabResult(ResponseCodes.OK, "Successful consume of sku " + purchase.getSku())
                : new IabResult(ResponseCodes.ITEM_NOT_OWNED, "Not owned: " + purchase.getSku());
    }

    /**
     * Only stops pending callbacks here. The real helper also unbinds the service, and its later
     * calls throw IllegalStateException.
     */
    public void dispose() {
        disposed = true;
    }

    private void post(final Runnable r) {
        handler.post(new Runnable() { public void run() {
            if (!disposed) r.run();
        }});
    }
}
