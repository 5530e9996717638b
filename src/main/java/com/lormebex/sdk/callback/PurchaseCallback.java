/*
 * A payment reports an order id on completion, a cancel, or an error code with a message.
 */
package com.lormebex.sdk.callback;

/**
 * Told how a payment ended.
 */
public interface PurchaseCallback {
    void onPurchaseCompleted(String orderId);

    void onPurchaseCanceled();

    void onPurchaseError(int code, String message);
}
