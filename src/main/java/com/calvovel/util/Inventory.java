/*
 * Two maps keyed by sku, filled by IabHelper.queryInventory through the package-private adders and
 * read by callers afterwards. A second entry with the same sku replaces the first, so each sku
 * holds at most one purchase and one details record.
 */
package com.calvovel.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What a queryInventoryAsync call found: product details and the owned purchases that verified.
 */
public class Inventory {
    Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    /** Returns the details of a product, or null when the store doesn't list it. */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // A fresh list on every call, so changing it leaves the inventory unchanged; its order
        // follows the HashMap and is not specified.
        return new ArrayList<Purchase>(mPurchaseMap.values());
    }

    void addSkuDetails(SkuDetails d) {
        mSkuMap.put(d.getSku(), d);
    }

    void addPurchase(Purchase p) {
        mPurchaseMap.put(p.getSku(), p);
    }
}
