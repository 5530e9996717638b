/*
 * Stand-in for the Play billing library's purchase (stubs/: not the real Play store).
 */
package com.android.vending.billing.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    private final String itemType;
    private final String originalJson;
    private final String signature;
    private final JSONObject json;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
        this.json = new JSONObject(jsonPurchaseInfo);
    }

    public String getItemType() { return itemType; }
    public String getOrderId() { return json.optString("orderId"); }
    public String getSku() { return json.optString("productId"); }
    public String getDeveloperPayload() { return json.optString("developerPayload"); }
    /**
     * Reads only purchaseToken, while Play's Purchase reads a token field first and falls back to
     * purchaseToken.
     */
    public String getToken() { return json.optString("purchaseToken"); }
    public String getOriginalJson() { return originalJson; }
    public String getSignature() { return signature; }

    @Override
    public String toString() { return "PurchaseInfo(type:" + itemType + "):" + originalJson; }
}
