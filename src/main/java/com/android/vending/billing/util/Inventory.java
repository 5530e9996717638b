package com.android.vending.billing.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents an inventory of SKU details and purchases.
 *
 *
 */
public class Inventory {
    /**
     * Both maps are keyed by SKU, so a second purchase or details entry for the same SKU replaces
     * the earlier one.
     */
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /**
     * Package-private, so only classes in this package build inventories.
     */
    Inventory() { }

    /** Returns the listing details for an in-app product. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    /** Returns purchase information for a given product, or null if there is no purchase. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    /** Returns whether or not there exists a purchase of the given product. */
    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

  
    public boolean hasSkuDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Erase the details of a product (locally) from the inventory. 
     *
     */
    public void eraseSkuDetails(String sku) {
        // Removes only the details; any purchase for the same SKU stays.
        if (mSkuMap.containsKey(sku)) mSkuMap.remove(sku);
    }
    

    /** Returns a list of all product IDs that have details. */
    List<String> getAllSkus() {
        // The list is a copy, and its order follows the HashMap, so it is unspecified.
        return new ArrayList<String>(mSkuMap.keySet());
    }

    /** Returns the product IDs whose details are of the given type. */
    List<String> getSkusByType(String type) {
        List<String> result = new ArrayList<String>();
        for (SkuDetails d : mSkuMap.values()) {
            // Every stored SkuDetails needs a non-null item type, since equals is called on it.
            if (d.getItemType().equals(type)) result.add(d.getSku());
        }
        return result;
    }

    /** Returns a list of all purchases. */
    public List<Purchase> getAllPurchases() {
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    /** Returns a list of all product details. */
    public List<SkuDetails> getAllSkuDetails() {
        return new ArrayList<SkuDetails>(mSkuMap.values());
    }

    
    /** Adds a purchase to the current inventory. */
    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }
}
