/*
 * Stand-in for the Play Store's in-app billing service, version 3: the interface that is normally
 * generated from IInAppBillingService.aidl, with only the calls the app makes, and StandIn, a plain
 * in-process implementation that answers unpaid. No store is on this host: nothing is bought,
 * nothing is owned unless a test says so, and no purchase data is signed, so a purchase check
 * against the app's public key never passes.
 *
 * The app binds it with the intent "com.android.vending.billing.InAppBillingService.BIND" set to
 * the package "com.android.vending". The host registers a StandIn for that intent, for example
 * under Robolectric:
 *   shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
 *           IInAppBillingService.StandIn.bindIntent(), IInAppBillingService.StandIn.COMPONENT,
 *           new IInAppBillingService.StandIn());
 */
package com.android.vending.billing;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public interface IInAppBillingService extends IInterface {

    /** 0 if the billing API version and item type are supported. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** RESPONSE_CODE and DETAILS_LIST (JSON texts with productId and price) for ITEM_ID_LIST. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** RESPONSE_CODE and, when 0, BUY_INTENT: the store's purchase screen. */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * RESPONSE_CODE, INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST, INAPP_DATA_SIGNATURE_LIST
     * and INAPP_CONTINUATION_TOKEN of the owned items.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /** 0 when the purchase with that token was consumed. */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * The binder side, as the AIDL compiler makes it: asInterface turns the bound binder into the
     * interface.
     */
    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        /**
         * The AIDL-generated Stub also overrides onTransact to decode calls arriving over the
         * binder; this stub has no onTransact, so it can only be called directly in-process.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind the binder, or null when there is none. Only a service living in
         * this process (a StandIn) can be reached: there is no store to talk to across
         * processes.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;

            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IInAppBillingService) return (IInAppBillingService) iin;
            // The generated asInterface wraps a binder from another process in a Proxy; in this
            // stub, such a binder gives null.
            return null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Answers as a store would for a user who pays nothing: billing is supported, only items a
     * test gives a price with setPrice have details, buying ends as cancelled by the user (or
     * "already owned"), and only items a test marks with setOwned are owned, without a signature.
     */
    class StandIn extends Stub {
        public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
        public static final ComponentName COMPONENT = new ComponentName("com.android.vending", "com.android.vending.billing.InAppBillingService");

        private static final int RESULT_OK = 0;
        private static final int RESULT_USER_CANCELED = 1;
        private static final int RESULT_ITEM_ALREADY_OWNED = 7;
        private static final int RESULT_ITEM_NOT_OWNED = 8;

        /** owned sku to its purchase token */
        private final Map<String, String> owned = new LinkedHashMap<>();

        /** sku to its price text */
        private final Map<String, String> prices = new LinkedHashMap<>();

        /** The intent the app binds the service with. */
        public static Intent bindIntent() {
            return new Intent(BIND_ACTION).setPackage(COMPONENT.getPackageName());
        }

        /** For tests only: marks the item as owned (or not). */
        public synchronized void setOwned(String sku, boolean isOwned) {
            if (isOwned) {
                owned.put(sku, "token." + sku);
            } else {
                owned.remove(sku);
            }
        }

        /** For tests only: the price the store lists for the item. */
        public synchronized void setPrice(String sku, String price) {
            prices.put(sku, price);
        }

        public synchronized boolean isOwned(String sku) {
            return owned.containsKey(sku);
        }

        @Override
        public int isBillingSupported(int apiVersion, String packageName, String type) {
            // Answers 0 for every API version and item type, unlike the Play Store, which answers
            // a non-zero code for versions or types it does not support.
            return RESULT_OK;
        }

        @Override
        public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                if (prices.containsKey(sku)) {
                    details.add("{\"productId\":" + JSONObject.quote(sku) + ",\"price\":" + JSONObject.quote(prices.get(sku)) + "}");
                }
            }

            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("DETAILS_LIST", details);
            return bundle;
        }

        @Override
        public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", owned.containsKey(sku) ? RESULT_ITEM_ALREADY_OWNED : RESULT_USER_CANCELED);
            return bundle;
        }

        @Override
        public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                items.add(entry.getKey());
                data.add("{\"packageName\":\"" + packageName + "\",\"productId\":\"" + entry.getKey()
                        + "\",\"purchaseState\":0,\"purchaseToken\":\"" + entry.getValue() + "\"}");
                // The type and continuationToken are ignored and INAPP_CONTINUATION_TOKEN is never
                // put, unlike the store, which uses that token to split a long list of owned items
                // into pages.
                signatures.add("");
            }

            Bundle bundle = new Bundle();
            bundle.putInt("RESPONSE_CODE", RESULT_OK);
            bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return bundle;
        }

        @Override
        public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            for (Map.Entry<String, String> entry : owned.entrySet()) {
                if (entry.getValue().equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return RESULT_OK;
                }
            }
            return RESULT_ITEM_NOT_OWNED;
        }
    }
}
