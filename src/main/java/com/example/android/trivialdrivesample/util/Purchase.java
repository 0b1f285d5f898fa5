/*
 * Keeps the received JSON and signature as they came, and reads the sku and consume token from the
 * JSON once, in the constructor. The constructor throws JSONException on text that is not a JSON
 * object.
 */
package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase of an in-app item, read from the purchase data (JSON) the billing service returns.
 */
public class Purchase {

    String itemType;
    String originalJson;
    String signature;
    String sku;
    String token;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
        this.itemType = itemType;
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;

        JSONObject o = new JSONObject(jsonPurchaseInfo);
        // optString gives "" rather than null when the key is missing.
        sku = o.optString("productId");
        // "token" is preferred and "purchaseToken" is the fallback; "" results when both are
        // absent.
        token = o.optString("token", o.optString("purchaseToken"));
    }

    public String getSku() {
        return sku;
    }

    /**
     * The token that consumes the purchase.
     */
    public String getToken() {
        return token;
    }

    @Override
    public String toString() {
        return "PurchaseInfo(type:" + itemType + "):" + originalJson;
    }
}
