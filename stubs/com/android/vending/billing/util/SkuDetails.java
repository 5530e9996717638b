/*
 * Stand-in for the Play billing library's product details (stubs/: not the real Play store).
 */
package com.android.vending.billing.util;

/**
 * Unlike Play's SkuDetails, this stub has no price, title or description.
 */
public class SkuDetails {
    private final String itemType;
    private final String sku;

    public SkuDetails(String itemType, String sku) {
        this.itemType = itemType;
        this.sku = sku;
    }

    public String getItemType() { return itemType; }
    public String getSku() { return sku; }
}
