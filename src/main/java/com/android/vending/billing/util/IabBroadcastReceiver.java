package com.android.vending.billing.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver that notifies its listener of in-app purchase updates.
 *
 * 用于购买更新 
 * 
 * <p>To use this in your code, instantiate it directly providing a 
 * {@link PurchaseUpdateListener} that will be notified of such updates.
 * Then register/unregister your instance with the android context.</p>
 *
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    //购买更新动作
    public static final String PURCHASES_UPDATED_ACTION =
            "com.android.vending.billing.PURCHASES_UPDATED";

    /**
     * May be null; onReceive then does nothing.
     */
    private final PurchaseUpdateListener listener;

    /**
     * The listener registered by the owner of this receiver.
     * 
     */
    public interface PurchaseUpdateListener {
        void onPurchasesUpdated();
    }

    /**
     * Constructor. It will be up to the caller to make sure that they handle 
     * the receiver appropriately, using the {@link Context}.registerReceiver and 
     * {@link Context}.unregisterReceiver methods.
     *
     *
     */
    public IabBroadcastReceiver(PurchaseUpdateListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Every broadcast that reaches this receiver triggers the listener. The intent's action
        // and extras are not checked, so the filter used at registration decides what arrives.
        if (listener != null) listener.onPurchasesUpdated();
    }
}
