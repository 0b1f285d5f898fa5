/*
 * Wraps the billing service in a call order the caller must keep: construct, call startSetup, wait
 * for a successful setup result, and only then buy, query or consume. dispose ends the helper for
 * good. Only one asynchronous operation runs at a time. flagStartAsync claims the slot and throws
 * IabAsyncInProgressException if it is taken; the slot is released when the worker ends or, for a
 * purchase, in handleActivityResult. Worker threads copy the service and package name before they
 * start, and post their results through mHandler, dropping them if the helper was disposed
 * meanwhile.
 */
package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * In-app billing (version 3) for one-time items, through the store's IInAppBillingService: binds
 * the service (startSetup), finds the owned items (queryInventoryAsync), buys an item
 * (launchPurchaseFlow, finished by handleActivityResult) and consumes purchases (consumeAsync).
 * Purchase data counts only when its signature verifies against the app's public key.
 * Listeners are called on the main thread.
 */
public class IabHelper {

    /**
     * Codes the billing service returns; getResponseDesc knows 0 to 8.
     */
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    /**
     * The helper's own codes lie at or below -1000, apart from the service's codes, so one
     * IabResult response field carries both kinds.
     */
    public static final int IABHELPER_ERROR_BASE = -1000;
    public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    public static final int IABHELPER_BAD_RESPONSE = -1002;
    public static final int IABHELPER_VERIFICATION_FAILED = -1003;
    public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    public static final int IABHELPER_USER_CANCELLED = -1005;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    public static final int IABHELPER_MISSING_TOKEN = -1007;
    public static final int IABHELPER_UNKNOWN_ERROR = -1008;

    public static final String ITEM_TYPE_INAPP = "inapp";

    /**
     * Passed with every service call; setup fails unless the service supports this version for
     * in-app items.
     */
    private static final int API_VERSION = 3;
    /**
     * Keys of the bundles and intent extras the service returns.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    private static final String TAG = "IabHelper";

    /**
     * Called from onServiceConnected, or at once from startSetup when binding fails.
     */
    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    /**
     * Called at once from launchPurchaseFlow when the store refuses, otherwise from
     * handleActivityResult. purchase is null except on success or failed verification.
     */
    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    /**
     * results holds one entry per purchase, in the same order.
     */
    public interface OnConsumeMultiFinishedListener {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    /**
     * Thrown when an asynchronous operation is asked for while another one runs.
     */
    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /**
     * Application context; null after dispose.
     */
    private Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog = false;

    /**
     * Set only after the service answered isBillingSupported with OK. Every operation but
     * startSetup checks it.
     */
    private boolean mSetupDone = false;
    private boolean mDisposed = false;
    /**
     * Read and written only inside the synchronized flagStartAsync and flagEndAsync, since workers
     * release it from their own threads.
     */
    private boolean mAsyncInProgress = false;
    /**
     * Used only in the message of IabAsyncInProgressException.
     */
    private String mAsyncOperation = "";

    /**
     * Set in onServiceConnected and cleared on disconnection or dispose.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * dispose unbinds only when bindService returned true.
     */
    private boolean mServiceBound = false;

    /**
     * handleActivityResult ignores results whose request code differs from the last one
     * launchPurchaseFlow was given.
     */
    private int mRequestCode;
    /**
     * Held between starting the store's screen and handleActivityResult. That method clears it
     * before calling, so each purchase flow reports once.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    /**
     * Carries worker results to the main thread, where listeners run.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /**
     * @param base64PublicKey the app's public key (Base64 X.509), which every purchase's signature
     *                        must verify against
     */
    public IabHelper(Context context, String base64PublicKey) {
        // The application context outlives any activity, so the binding holds no activity.
        mContext = context.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    /**
     * Binds the billing service and checks that it supports in-app items. The listener learns the
     * result; it is a failure when no billing service is there.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        checkNotDisposed();
        if (mSetupDone) throw new IllegalStateException("IAB helper is already set up.");

        logDebug("Starting in-app billing setup.");
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected.");
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // A connection that arrives after dispose is ignored, and the listener is never
                // called.
                if (mDisposed) return;

                mService = IInAppBillingService.Stub.asInterface(service);
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
                    return;
                }

                try {
                    // Any code other than OK is handed to the listener unchanged, and setup stays
                    // unfinished.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "Error checking for billing v3 support."));
                        return;
                    }
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing."));
                    return;
                }

                // Marked before the listener is called, so the listener may start an operation at
                // once.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
            }
        };

        // The intent names both the bind action and the store's package, so only that package's
        // service is bound.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // On true the result comes later through onServiceConnected. On false the listener is
        // called at once with BILLING_UNAVAILABLE.
        mServiceBound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        if (!mServiceBound) {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
        }
    }

    /**
     * Unbinds the service. The helper cannot be used afterwards, and pending listeners are not
     * called.
     */
    public void dispose() {
        logDebug("Disposing.");
        // Clearing both flags makes every later public call fail checkNotDisposed or
        // checkSetupDone with IllegalStateException.
        mSetupDone = false;
        if (mServiceBound && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceBound = false;
        mDisposed = true;
        mContext = null;
        mServiceConn = null;
        // Workers already started keep their own copy of the service; their results are dropped by
        // the mDisposed check.
        mService = null;
        mPurchaseListener = null;
    }

    /**
     * Asks the store to buy the item. The store answers through the activity's
     * onActivityResult, which must hand the result to handleActivityResult; when the store
     * refuses at once, the listener is called right away.
     */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        checkNotDisposed();
        // The checks throw before the async slot is claimed, so a failed check leaves the slot
        // free.
        checkSetupDone("launchPurchaseFlow");
        flagStartAsync("launchPurchaseFlow");

        try {
            logDebug("Constructing buy intent for " + sku);
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            // A bundle without RESPONSE_CODE counts as OK.
            int response = buyIntentBundle.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                // The slot is freed before each failure reaches the listener, so the listener may
                // retry at once.
                flagEndAsync();
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
            // Saved before the store's screen starts, so the answer that arrives in
            // onActivityResult can be matched and reported. The slot stays claimed until then.
            mRequestCode = requestCode;
            mPurchaseListener = listener;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
        } catch (RemoteException e) {
            flagEndAsync();
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Finishes a purchase flow with the store's answer.
     *
     * @return false if the result does not belong to the purchase flow
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Checked before anything else, so the activity can pass every result here and handle
        // those that return false itself.
        if (requestCode != mRequestCode) return false;

        checkNotDisposed();
        checkSetupDone("handleActivityResult");
        // The slot is freed first, so the listener may start another operation.
        flagEndAsync();

        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        if (listener == null) return true;

        if (data == null) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
            return true;
        }

        // A missing RESPONSE_CODE counts as OK here too. Success needs RESULT_OK from the activity
        // and OK from the store.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);

        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR, "IAB returned null purchaseData or dataSignature"), null);
                return true;
            }

            Purchase purchase;
            try {
                purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
            } catch (JSONException e) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
                return true;
            }

            // On a bad signature the listener still gets the parsed purchase, with
            // IABHELPER_VERIFICATION_FAILED, so it can name the sku.
            if (!verifyPurchase(mSignatureBase64, purchaseData, dataSignature)) {
                listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }

            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        } else if (resultCode == Activity.RESULT_OK) {
            listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response."), null);
        }
        return true;
    }

    /**
     * Finds the owned items on a worker thread.
     */
    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("queryInventory");
        flagStartAsync("refresh inventory");

        // dispose may clear the fields while the worker runs
        final IInAppBillingService service = mService;
        // mContext is null after dispose, so the package name is read here on the caller's thread.
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
                Inventory inventory = null;
                try {
                    inventory = queryInventory(service, packageName);
                } catch (IabException e) {
                    result = e.getResult();
                }
                // Freed on the worker before posting, so another operation may start before this
                // listener has run.
                flagEndAsync();

                final IabResult finalResult = result;
                final Inventory finalInventory = inventory;
                mHandler.post(new Runnable() {
                    public void run() {
                        // Results of a worker that outlives dispose are dropped.
                        if (!mDisposed && listener != null) {
                            listener.onQueryInventoryFinished(finalResult, finalInventory);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * The owned in-app items. Items whose signature does not verify are left out, and the query
     * then fails with IABHELPER_VERIFICATION_FAILED.
     */
    private Inventory queryInventory(IInAppBillingService service, String packageName) throws IabException {
        // Reads the owned items page by page. Each getPurchases call returns paired data and
        // signature lists and a continuation token, and the loop ends when the token is absent or
        // empty. The first call passes a null token.
        Inventory inventory = new Inventory();
        boolean verificationFailed = false;
        String continueToken = null;

        try {
            do {
                Bundle ownedItems = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, continueToken);
                int response = ownedItems.getInt(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
                if (response != BILLING_RESPONSE_RESULT_OK) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }

                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
                ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
                // The lists are paired by index, so a length mismatch makes the whole response
                // unusable.
                if (purchaseDataList == null || signatureList == null || purchaseDataList.size() != signatureList.size()) {
                    throw new IabException(IABHELPER_BAD_RESPONSE, "Bundle returned from getPurchases() doesn't contain required fields.");
                }

                for (int i = 0; i < purchaseDataList.size(); i++) {
                    String purchaseData = purchaseDataList.get(i);
                    String signature = signatureList.get(i);
                    // The signature is checked before the JSON is parsed, so only verified data
                    // reaches the Purchase constructor. A failed item is skipped, and the
                    // remaining pages are still read.
                    if (verifyPurchase(mSignatureBase64, purchaseData, signature)) {
                        inventory.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData, signature));
                    } else {
                        logDebug("Purchase signature verification failed. Not adding item.");
                        verificationFailed = true;
                    }
                }

                continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            } while (!TextUtils.isEmpty(continueToken));
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.", e);
        } catch (JSONException e) {
            throw new IabException(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory.", e);
        }

        // The items that did verify are discarded along with the rest: the exception makes
        // queryInventoryAsync report a null inventory.
        if (verificationFailed) {
            throw new IabException(IABHELPER_VERIFICATION_FAILED, "Error refreshing inventory (verifying purchases).");
        }
        return inventory;
    }

    /**
     * Consumes the purchases one by one on a worker thread, so the items can be bought again. The
     * listener gets one result per purchase.
     */
    public void consumeAsync(final List<Purchase> purchases, final OnConsumeMultiFinishedListener listener) throws IabAsyncInProgressException {
        checkNotDisposed();
        checkSetupDone("consume");
        flagStartAsync("consume");

        final IInAppBillingService service = mService;
        final String packageName = mContext.getPackageName();
        new Thread(new Runnable() {
            public void run() {
                // One result is added per purchase whatever happens, so results.get(i) belongs to
                // purchases.get(i). A failure does not stop the later consumes, and an empty list
                // still reaches the listener with empty results.
                final List<IabResult> results = new ArrayList<>();
                for (Purchase purchase : purchases) {
                    try {
                        consume(service, packageName, purchase);
                        results.add(new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku()));
                    } catch (IabException e) {
                        results.add(e.getResult());
                    }
                }
                flagEndAsync();

                mHandler.post(new Runnable() {
                    public void run() {
                        if (!mDisposed && listener != null) {
                            listener.onConsumeMultiFinished(purchases, results);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Consumes one purchase. Success returns silently, and every failure is an IabException
     * carrying the code.
     */
    private static void consume(IInAppBillingService service, String packageName, Purchase purchase) throws IabException {
        String token = purchase.getToken();
        // An empty token fails with IABHELPER_MISSING_TOKEN without calling the service; Purchase
        // yields an empty token when its JSON has none.
        if (TextUtils.isEmpty(token)) {
            throw new IabException(IABHELPER_MISSING_TOKEN, "PurchaseInfo is missing token for sku: " + purchase.getSku());
        }

        try {
            int response = service.consumePurchase(API_VERSION, packageName, token);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                throw new IabException(response, "Error consuming sku " + purchase.getSku());
            }
        } catch (RemoteException e) {
            throw new IabException(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming. PurchaseInfo: " + purchase, e);
        }
    }

    /**
     * A readable description of a response code, "code:description".
     */
    public static String getResponseDesc(int code) {
        // Helper codes map to index -1000 - code, and service codes to their own value. For
        // example, -1003 gives index 3, "-1003:Purchase signature verification failed", and 7
        // gives "7:Item Already Owned". 9 or -1 give "...:Unknown", and -1010 gives index 10, past
        // the end, so "-1010:Unknown IAB Helper Error".
        String[] iabMessages = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] helperMessages = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");

        if (code <= IABHELPER_ERROR_BASE) {
            int index = IABHELPER_ERROR_BASE - code;
            if (index < helperMessages.length) return helperMessages[index];
            return code + ":Unknown IAB Helper Error";
        } else if (code < 0 || code >= iabMessages.length) {
            return code + ":Unknown";
        }
        return iabMessages[code];
    }

    /**
     * True only when the signature (Base64, SHA1withRSA) of the data verifies against the public
     * key; false for any missing part or unreadable key.
     */
    static boolean verifyPurchase(String base64PublicKey, String signedData, String signature) {
        // A null or empty key, data or signature fails at once, before any crypto class is used.
        if (TextUtils.isEmpty(base64PublicKey) || TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature)) {
            return false;
        }

        try {
            // The key is decoded again on every call.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(base64PublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            // The data string is verified exactly as received, so it must not be altered before
            // this check.
            verifier.update(signedData.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    private void checkNotDisposed() {
        if (mDisposed) throw new IllegalStateException("IabHelper was disposed of, so it cannot be used.");
    }

    private void checkSetupDone(String operation) {
        if (!mSetupDone) throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
    }

    /**
     * synchronized because flagEndAsync runs on worker threads. Checking and claiming in one
     * locked call keeps two callers from both starting.
     */
    private synchronized void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncInProgress) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        mAsyncInProgress = true;
    }

    private synchronized void flagEndAsync() {
        mAsyncOperation = "";
        mAsyncInProgress = false;
    }

    /**
     * Silent unless enableDebugLogging(true) was called; verifyPurchase logs its errors
     * regardless.
     */
    private void logDebug(String message) {
        if (mDebugLog) Log.d(TAG, message);
    }
}
