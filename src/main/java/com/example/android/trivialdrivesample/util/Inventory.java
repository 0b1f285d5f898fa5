/*
 * Holds the verified purchases by sku. Only code in this package fills it, through the
 * package-private constructor and addPurchase; callers only read it.
 */
package com.example.android.trivialdrivesample.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the user owns, by sku, as found by IabHelper's inventory query.
 */
public class Inventory {

    Map<String, Purchase> purchaseMap = new HashMap<>();

    Inventory() {
    }

    public boolean hasPurchase(String sku) {
        return purchaseMap.containsKey(sku);
    }

    /**
     * The purchase of the item, null if it is not owned.
     */
    public Purchase getPurchase(String sku) {
        return purchaseMap.get(sku);
    }

    void addPurchase(Purchase purchase) {
        // A second purchase of the same sku replaces the first.
        purchaseMap.put(purchase.getSku(), purchase);
    }
}
