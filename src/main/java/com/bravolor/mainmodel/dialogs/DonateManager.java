/*
 * Shows a full-screen donation dialog that lists in-app products plus a rewarded-video option,
 * buys products through an IabHelper and a directly bound billing service, and marks bought items
 * in the UI. onCreate binds the service and starts helper setup, whose success starts an inventory
 * query. That query's callback looks items up by SKU in ProductItems, which onCreateDialog fills
 * from the layout and from cached preferences. Clicks launch a purchase flow, show a rewarded ad
 * through the hosting activity, consume every owned purchase, or close the dialog. The hosting
 * activity is cast to both ComponentBox and Listener. ProductItems keeps its list and active item
 * in static fields shared by every instance, so init must run before the list is read.
 */
package com.bravolor.mainmodel.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.bravolor.mainmodel.helper.Ads.RewardedVideoHelper;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.model.R;
import com.example.android.trivialdrivesample.util.IabHelper;
import com.example.android.trivialdrivesample.util.IabResult;
import com.example.android.trivialdrivesample.util.Inventory;
import com.example.android.trivialdrivesample.util.Purchase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks on every button in the dialog and receives the rewarded-video callbacks; those
 * callbacks find the reward item by its SKU in ProductItems.
 */
public class DonateManager extends DialogFragment implements View.OnClickListener, RewardedVideoHelper.Listener
{
    public static final String SKU_SMALL  = "donate_small";
    public static final String SKU_MEDIUM = "donate_medium";
    public static final String SKU_LARGE  = "donate_large";
    public static final String SKU_XL     = "donate_xl";
    public static final String SKU_XXL    = "donate_xxl";
    public static final String SKU_REMOVE_ADS     = "remove_ads";
    public static final String SKU_REWARD_AD      = "reward_ad";

    /**
     * Event category passed to every Helper.trackEvent call made from this dialog.
     */
    private static String ANALYTICS_MAIN_TAG = "Advanced Donate";

    /**
     * Implemented by the hosting activity; the code here calls only onPurchaseSucceed, once the
     * user taps OK on a success or already-owned message.
     */
    public interface Listener
    {
        void onPurchaseCanceled();

        void onPurchaseSucceed();
    }

    public DonateManager()
    {
    }

    public static DonateManager newInstance()
    {
        // The open event is tracked when the fragment is created, before it is shown; no arguments
        // are attached to the fragment.
        Helper.trackEvent(ANALYTICS_MAIN_TAG, "click", "open");
        DonateManager fragment = new DonateManager();
        return fragment;
    }

    /**
     * Set and cleared by the connection callbacks below; the inventory listener reads prices
     * through it, and onDestroy unbinds only while it is non-null.
     */
    IInAppBillingService mService;
    ServiceConnection serviceConnection  = new ServiceConnection()
    {
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mService = IInAppBillingService.Stub.asInterface(service);
        }
    };


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Binds to the billing service by its action and package; any exception from binding is
        // swallowed, which leaves mService null.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        try
        {
            getContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }
        catch (Exception ex)
        {

        }

        // The helper is built with the public key from Configuration; its setup result decides
        // whether the inventory is queried.
        mHelper = new IabHelper(this.getContext(), Configuration.getIapPublicKey(getActivity()));
        mHelper.enableDebugLogging(true);

        try
        {
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
            {
                @Override
                public void onIabSetupFinished(IabResult result)
                {
                    // On setup failure a toast is shown and no inventory query runs, so items keep
                    // the state that load read from preferences.
                    if (!result.isSuccess())
                    {
                        Toast.makeText(getContext(), R.string.donate_dialog_purchase_setup_error, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // mHelper can already be null here if onDestroy disposed it before setup
                    // finished.
                    if (mHelper == null) return;

                    try
                    {
                        // If another helper operation is still running, the helper throws instead
                        // of queueing; the query is then skipped and only the stack trace is
                        // printed.
                        mHelper.queryInventoryAsync(inventoryListener);
                    }
                    catch (IabHelper.IabAsyncInProgressException e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch (Exception ex)
        {
            Helper.trackEvent(ANALYTICS_MAIN_TAG, "purchase", "setup error");
        }
    }


    /**
     * Kept as fields because onClick tells the consume and close buttons apart by comparing view
     * ids.
     */
    private View consumeAll;
    private View closeButton;

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View content = inflater.inflate(R.layout.donate_advanced_dialog_v2, null);

        consumeAll = content.findViewById(R.id.consume);
        closeButton = content.findViewById(R.id.button2);

        // From API 24 the Html.fromHtml overload with mode flags is used; older versions only have
        // the single-argument form.
        if (Build.VERSION.SDK_INT >= 24)
        {
            ((TextView)content.findViewById(R.id.dialog_body)).setText(Html.fromHtml(getString(R.string.donate_dialog_body_with_ads), Html.FROM_HTML_MODE_LEGACY));
        }
        else
        {
            ((TextView)content.findViewById(R.id.dialog_body)).setText(Html.fromHtml(getString(R.string.donate_dialog_body_with_ads)));
        }

        // Replaces the shared static list, so items left from an earlier dialog instance are
        // dropped before this dialog's items are added.
        ProductItems.init();

        // The reward item gets no price, remove-ad text or checkbox views, and the remove-ads item
        // gets no remove-ad text; ProductItem methods null-check each view, so calls on these
        // items skip the missing ones.
        RewardVideoProductItem rewardAd = new RewardVideoProductItem();
        ProductItem donateSmallItem = new ProductItem(SKU_SMALL, "small");
        ProductItem donateMediumItem = new ProductItem(SKU_MEDIUM, "medium");
        ProductItem donateLargeItem = new ProductItem(SKU_LARGE, "large");
        ProductItem donateXLItem = new ProductItem(SKU_XL, "xl");
        ProductItem donateXXLItem = new ProductItem(SKU_XXL, "xxl");
        ProductItem removeAdsItem = new ProductItem(SKU_REMOVE_ADS, "remove ads");

        rewardAd.button = content.findViewById(R.id.show_rewarded_ad);
        rewardAd.buttonText = (TextView) content.findViewById(R.id.show_rewarded_ad_text);
        rewardAd.icon = (ImageView) content.findViewById(R.id.show_rewarded_ad_image);
        rewardAd.rewardLabel = getString(R.string.show_rewarded_ad);
        rewardAd.rewardNote = getString(R.string.donate_remove_ads_addition);

        donateSmallItem.button = content.findViewById(R.id.donate_button_small);
        donateSmallItem.buttonText = (TextView) content.findViewById(R.id.donate_button_small_text);
        donateSmallItem.removeAdText = (TextView) content.findViewById(R.id.donate_button_small_remove_ad_text);
        donateSmallItem.priceText = (TextView) content.findViewById(R.id.donate_small_price);
        donateSmallItem.checkBox = content.findViewById(R.id.donate_small_checkbox);
        donateSmallItem.icon = (ImageView) content.findViewById(R.id.donate_button_small_image);

        donateMediumItem.button = content.findViewById(R.id.donate_button_medium);
        donateMediumItem.buttonText = (TextView) content.findViewById(R.id.donate_button_medium_text);
        donateMediumItem.removeAdText = (TextView) content.findViewById(R.id.donate_button_medium_remove_ad_text);
        donateMediumItem.priceText = (TextView) content.findViewById(R.id.donate_medium_price);
        donateMediumItem.checkBox = content.findViewById(R.id.donate_medium_checkbox);
        donateMediumItem.icon = (ImageView) content.findViewById(R.id.donate_button_medium_image);

        donateLargeItem.button = content.findViewById(R.id.donate_button_large);
        donateLargeItem.buttonText = (TextView) content.findViewById(R.id.donate_button_large_text);
        donateLargeItem.removeAdText = (TextView) content.findViewById(R.id.donate_button_large_remove_ad_text);
        donateLargeItem.priceText = (TextView) content.findViewById(R.id.donate_large_price);
        donateLargeItem.checkBox = content.findViewById(R.id.donate_large_checkbox);
        donateLargeItem.icon = (ImageView) content.findViewById(R.id.donate_button_large_image);

        donateXLItem.button = content.findViewById(R.id.donate_button_xl);
        donateXLItem.buttonText = (TextView) content.findViewById(R.id.donate_button_xl_text);
        donateXLItem.removeAdText = (TextView) content.findViewById(R.id.donate_button_xl_remove_ad_text);
        donateXLItem.priceText = (TextView) content.findViewById(R.id.donate_xl_price);
        donateXLItem.checkBox = content.findViewById(R.id.donate_xl_checkbox);
        donateXLItem.icon = (ImageView) content.findViewById(R.id.donate_button_xl_image);

        donateXXLItem.button = content.findViewById(R.id.donate_button_xxl);
        donateXXLItem.buttonText = (TextView) content.findViewById(R.id.donate_button_xxl_text);
        donateXXLItem.removeAdText = (TextView) content.findViewById(R.id.donate_button_xxl_remove_ad_text);
        donateXXLItem.priceText = (TextView) content.findViewById(R.id.donate_xxl_price);
        donateXXLItem.checkBox = content.findViewById(R.id.donate_xxl_checkbox);
        donateXXLItem.icon = (ImageView) content.findViewById(R.id.donate_button_xxl_image);

        removeAdsItem.button = content.findViewById(R.id.button_remove_ads);
        removeAdsItem.buttonText = (TextView) content.findViewById(R.id.button_remove_ads_text);
        removeAdsItem.priceText = (TextView) content.findViewById(R.id.remove_ads_price);
        removeAdsItem.checkBox = content.findViewById(R.id.remove_ads_checkbox);
        removeAdsItem.icon = (ImageView) content.findViewById(R.id.button_remove_ads_image);

        // The reward item joins the list only when configuration supports removing ads by reward;
        // otherwise its button is hidden, and ProductItems.get(SKU_REWARD_AD) later returns a
        // blank item with no views.
        if (Configuration.isSupportRemoveAdsWithReward(getActivity()))
        {
            ProductItems.add(rewardAd);

            boolean rewardedVideoAdLoaded = ((ComponentBox)getActivity()).isRewardedVideoAdLoaded();
            boolean adsRemoved = ((ComponentBox)getActivity()).isAdsRemoved();
            // Visible when a rewarded ad is loaded or ads are already removed; for example, no ad
            // loaded but ads removed still shows the button.
            rewardAd.setButtonVisible(rewardedVideoAdLoaded || adsRemoved);
        }
        else
        {
            rewardAd.hideButton();
        }

        ProductItems.add(donateSmallItem);
        ProductItems.add(donateMediumItem);
        ProductItems.add(donateLargeItem);
        ProductItems.add(donateXLItem);
        ProductItems.add(donateXXLItem);
        ProductItems.add(removeAdsItem);

        // load runs each item's loadState, so regular items read their cached flag and price while
        // the reward item asks RewardedVideoHelper; update then redraws them all.
        ProductItems.load(getContext());

        ProductItems.update();

        consumeAll.setOnClickListener(this);
        closeButton.setOnClickListener(this);

        donateSmallItem.iconColor = Color.parseColor("#F38F19");
        donateMediumItem.iconColor = Color.parseColor("#43A047");
        donateLargeItem.iconColor = Color.parseColor("#B36AE2");
        donateXLItem.iconColor = Color.parseColor("#EC5D57");
        donateXXLItem.iconColor = Color.parseColor("#51A7F9");
        removeAdsItem.iconColor = Color.GRAY;

        // Only listed items get this click listener, so a reward button left out of the list has
        // none.
        for (ProductItem productItem : ProductItems.items())
        {
            productItem.button.setOnClickListener(this);
            productItem.setIconColor(productItem.iconColor);
        }

        // A plain untitled dialog that fills the screen and closes on an outside touch.
        Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(content);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return dialog;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Dispose errors are ignored; setting mHelper to null makes the pending helper callbacks,
        // which check it first, return early.
        if (mHelper != null)
        {
            try
            {
                mHelper.dispose();
            } catch (Exception ex){}
            mHelper = null;
        }

        if (mService != null)
        {
            getContext().unbindService(serviceConnection);
        }
    }

    private IabHelper mHelper;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // With no helper the result is dropped and not passed to super.
        if (mHelper == null) return;

        try
        {
            // The helper returns false for results it did not start; those, and any exception, go
            // to the default handling.
            if (!mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
        }
        catch (Exception ex)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onClick(View v)
    {
        if (v.getId() == closeButton.getId())
        {
            getDialog().dismiss();
            Helper.trackEvent(ANALYTICS_MAIN_TAG, "click", "close");
        }
        else if (v.getId() == consumeAll.getId())
        {
            Helper.trackEvent(ANALYTICS_MAIN_TAG, "click", "consume");
            consumeAll();
        }
        else
        {
            for (ProductItem productItem : ProductItems.items())
            {
                // only the item whose button was clicked is handled
                if (v.getId() != productItem.button.getId()) continue;

                // A reward item shows the ad through the hosting activity; the outcome comes back
                // later via onRewarded.
                if (productItem instanceof RewardVideoProductItem)
                {
                    if (getActivity() != null)
                    {
                        ((ComponentBox)getActivity()).showRewardedVideoAd();
                    }
                }
                else
                {
                    makeDonation(productItem);
                }
                Helper.trackEvent(ANALYTICS_MAIN_TAG, "click", productItem.name);
            }
        }
    }

    /**
     * Items with a blank SKU are ignored. The item is stored as active so the purchase callback
     * can mark it on an already-owned response; the flow starts with request code 10001 and an
     * empty developer payload, and any exception message is shown in an alert.
     */
    private void makeDonation(ProductItem item)
    {
        if (!item.SKU.isEmpty())
        {
            ProductItems.setActiveItem(item);
            try
            {
                mHelper.launchPurchaseFlow(getActivity(), item.SKU, 10001,
                        purchaseFinishedListener, "");
            }
            catch (Exception ex)
            {
                showMessage(ex.getMessage());
            }
        }
    }

    /**
     * Both message helpers do nothing once the fragment has no context.
     */
    void showMessage(String message)
    {
        if (getContext() == null) return;

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());

        dlgAlert.setMessage(message);
        dlgAlert.setPositiveButton(android.R.string.ok, null);
        dlgAlert.create().show();
    }

    void showMessageWithAction(int messageId, DialogInterface.OnClickListener action)
    {
        if (getContext() == null) return;

        AlertDialog.Builder dlgAlert  = new AlertDialog.Builder(getContext());

        dlgAlert.setMessage(messageId);
        dlgAlert.setPositiveButton(android.R.string.ok, action);
        dlgAlert.create().show();
    }

    /**
     * Owned purchases found by the last inventory query; consumeAll hands this list to
     * consumeAsync.
     */
    List<Purchase> purchases = new ArrayList<>();

    /**
     * When purchases exist they are consumed asynchronously, and the callback clears the list and
     * resets item state. Without waiting for that, the rewarded-ad state and every item's cached
     * state are reset at once; with an empty list only these resets run.
     */
    private void consumeAll()
    {
        Log.v("donate", "consume all: " + purchases.size());

        if (purchases.size() > 0)
        {
            try
            {
                mHelper.consumeAsync(purchases, new IabHelper.OnConsumeMultiFinishedListener()
                {
                    @Override
                    public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results)
                    {
                        Log.v("donate", "consume result");
                        for (IabResult result : results)
                        {
                            Log.v("donate", "consume result:" + result.getMessage() + ":" + result.getResponse());
                        }

                        DonateManager.this.purchases.clear();
                        ProductItems.reset(getContext());
                    }
                });
            } catch (IabHelper.IabAsyncInProgressException e)
            {
                e.printStackTrace();
            }
        }

        new RewardedVideoHelper(getContext()).reset();
        ProductItems.reset(getContext());
    }

    /**
     * Rebuilds purchased flags and the purchases list from the inventory, then fetches live prices
     * through the bound service, caches flags and prices, and redraws.
     */
    IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener()
    {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inv)
        {
            if (mHelper == null) return;
            if (result.isFailure())
            {
                return;
            }

            // Both are cleared first so that only products in this inventory end up marked or
            // listed.
            purchases.clear();

            ProductItems.reset(getContext());

            if (inv.hasPurchase(SKU_SMALL))
            {
                ProductItems.get(SKU_SMALL).setPurchased(true);
                purchases.add(inv.getPurchase(SKU_SMALL));
            }

            if (inv.hasPurchase(SKU_MEDIUM))
            {
                ProductItems.get(SKU_MEDIUM).setPurchased(true);
                purchases.add(inv.getPurchase(SKU_MEDIUM));
            }

            if (inv.hasPurchase(SKU_LARGE))
            {
                ProductItems.get(SKU_LARGE).setPurchased(true);
                purchases.add(inv.getPurchase(SKU_LARGE));
            }

            if (inv.hasPurchase(SKU_XL))
            {
                ProductItems.get(SKU_XL).setPurchased(true);
                purchases.add(inv.getPurchase(SKU_XL));
            }

            if (inv.hasPurchase(SKU_XXL))
            {
                ProductItems.get(SKU_XXL).setPurchased(true);
                purchases.add(inv.getPurchase(SKU_XXL));
            }

            if (inv.hasPurchase(SKU_REMOVE_ADS))
            {
                ProductItems.get(SKU_REMOVE_ADS).setPurchased(true);
                purchases.add(inv.getPurchase(SKU_REMOVE_ADS));
            }

            // Owning any product also marks remove-ads as purchased; for example, owning only
            // donate_small leaves remove_ads marked too.
            if (purchases.size() > 0 ) ProductItems.get(SKU_REMOVE_ADS).setPurchased(true);

            // Prices are requested for the six store products; the reward item has no store price.
            ArrayList<String> skuList = new ArrayList<> ();
            skuList.add(SKU_SMALL);
            skuList.add(SKU_MEDIUM);
            skuList.add(SKU_LARGE);
            skuList.add(SKU_XXL);
            skuList.add(SKU_XL);
            skuList.add(SKU_REMOVE_ADS);

            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", skuList);


            try
            {
                // Uses billing API version 3 with the "inapp" item type, on the service bound in
                // onCreate rather than through the helper.
                Bundle skuDetails = mService.getSkuDetails(3, getContext().getPackageName(), "inapp", query);

                int response = skuDetails.getInt("RESPONSE_CODE");
                // A response code of 0 means OK; each DETAILS_LIST entry is a JSON object whose
                // productId and formatted price string are stored as-is.
                if (response == 0)
                {
                    ArrayList<String> responseList
                            = skuDetails.getStringArrayList("DETAILS_LIST");

                    if(responseList != null)
                    {
                        for (String thisResponse : responseList)
                        {
                            JSONObject object = new JSONObject(thisResponse);
                            String sku = object.getString("productId");
                            String price = object.getString("price");
                            // A SKU not in the list resolves to a blank placeholder, so its price
                            // is discarded.
                            ProductItems.get(sku).setPrice(price);
                        }
                    }
                }
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            } catch (JSONException e)
            {
                e.printStackTrace();
            }
            // Persists each item's flag as "1" or "0" under SKU + "_state" and its price under the
            // SKU key.
            ProductItems.save(getContext());
            ProductItems.update();
        }
    };

    /**
     * Handles the purchase result; in every branch the purchased item is not added to purchases,
     * so consumeAll covers it only after the next inventory query.
     */
    IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener()
    {
        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            if (mHelper == null) return;

            if (result.isFailure())
            {
                // 7: item already owned
                if (result.getResponse() == 7)
                {
                    // For an already-owned item only the display changes here; the purchased flags
                    // of the active and remove-ads items are not set.
                    ProductItems.getActiveItem().showPurchased();
                    ProductItems.get(SKU_REMOVE_ADS).showPurchased();

                    showMessageWithAction(R.string.activity_purchase_already_owned, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            if (getActivity() != null)
                                ((Listener) getActivity()).onPurchaseSucceed();
                        }
                    });

                    ProductItems.update();

                    // The active item comes from makeDonation; if none was set, getActiveItem
                    // yields a placeholder whose SKU is empty.
                    Helper.trackEvent(ANALYTICS_MAIN_TAG, "restored", ProductItems.getActiveItem().SKU);
                }
                else
                {
                    Toast.makeText(DonateManager.this.getContext(), "Error purchasing: " + result, Toast.LENGTH_SHORT).show();
                    Helper.trackEvent(ANALYTICS_MAIN_TAG, "purchase", "error purchasing");
                }
                return;
            }
            else if (purchase.getSku().equals(SKU_SMALL) || purchase.getSku().equals(SKU_MEDIUM) ||
                    purchase.getSku().equals(SKU_LARGE) || purchase.getSku().equals(SKU_XL) || purchase.getSku().equals(SKU_XXL) ||
                    purchase.getSku().equals(SKU_REMOVE_ADS))
            {
                // anyItemPurchased is checked before the new item is marked, so a first purchase
                // gets the with-ads message; if anything was already purchased, including the
                // reward item, the other message is used and the event gets the " twice" suffix.
                int purchaseSuccess = R.string.donate_dialog_purchase_with_ads_success;
                if (ProductItems.anyItemPurchased())
                    purchaseSuccess = R.string.donate_dialog_purchase_success;
                Helper.trackEvent(ANALYTICS_MAIN_TAG, "success" + (ProductItems.anyItemPurchased() ? " twice": ""), purchase.getSku());

                // Any product purchase also counts as removing ads, matching the rule in the
                // inventory listener.
                ProductItems.get(purchase.getSku()).setPurchased(true);
                ProductItems.get(SKU_REMOVE_ADS).setPurchased(true);
                ProductItems.get(purchase.getSku()).showPurchased();
                ProductItems.get(SKU_REMOVE_ADS).showPurchased();

                ProductItems.update();

                showMessageWithAction(purchaseSuccess, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        if (getActivity() != null)
                            ((Listener) getActivity()).onPurchaseSucceed();
                    }
                });
            }
        }
    };

    @Override
    public void onRewardedAdLoaded()
    {
        // get never returns null; when the reward item is not listed, the blank placeholder has no
        // button, so nothing changes.
        ProductItem rewardAd = ProductItems.get(SKU_REWARD_AD);
        if (rewardAd != null)
        {
            rewardAd.setButtonVisible(true);
        }
    }

    @Override
    public void onRewarded()
    {
        ProductItem rewardAd = ProductItems.get(SKU_REWARD_AD);
        if (rewardAd != null)
        {
            // Nothing is saved here; on the next load the reward item's state comes from
            // RewardedVideoHelper instead.
            rewardAd.setPurchased(true);
            // With the reward now purchased, update strikes the remove-ad text on every item.
            ProductItems.update();
        }
    }

    /**
     * Ad-driven item whose purchased state comes from RewardedVideoHelper instead of cached
     * preferences, and whose button label is reset on each load.
     */
    static class RewardVideoProductItem extends ProductItem
    {
        RewardVideoProductItem()
        {
            super(SKU_REWARD_AD, "reward");
        }
        String rewardLabel;
        String rewardNote;

        @Override
        void loadState(Context context)
        {
            boolean isRemoved = new RewardedVideoHelper(context).isAdsRemoved();
            setPurchased(isRemoved);
            buttonText.setText(rewardLabel);
        }

        /**
         * Once any item is purchased, update calls this, which disables and fades the whole reward
         * button instead of striking text.
         */
        @Override
        void strikeRemoveAdText()
        {
            showPurchased();
        }
    }

    /**
     * Static registry of the dialog's items; get returns a fresh blank item that is not in the
     * list when a SKU is missing, so callers never receive null.
     */
    static class ProductItems
    {
        static List<ProductItem> items;
        static ProductItem activeItem;
        public static void init()
        {
            items = new ArrayList<>();
        }

        public static void setActiveItem(ProductItem p)
        {
            activeItem = p;
        }

        /**
         * Lazily stores a blank placeholder as the active item, so later calls return that same
         * placeholder.
         */
        public static ProductItem getActiveItem()
        {
            if (activeItem == null)
                activeItem = new ProductItem("", "");
            return activeItem;
        }

        public static ProductItem get(String SKU)
        {
            for (ProductItem product : items)
            {
                if (product.SKU.equals(SKU))
                {
                    return product;
                }
            }
            return new ProductItem("", "");
        }

        /**
         * ORs every item's flag, including the reward item's; an empty list yields false.
         */
        public static boolean anyItemPurchased()
        {
            boolean anyPurchased = false;
            for (ProductItem i : items)
            {
                anyPurchased |= i.isPurchased();
            }
            return anyPurchased;
        }

        public static List<ProductItem> items()
        {
            return items;
        }

        public static void add(ProductItem item)
        {
            items.add(item);
        }

        /**
         * Removes both cached keys of each item and clears its flag; price fields in memory are
         * kept.
         */
        public static void reset(Context context)
        {
            if (context == null) return;
            for (ProductItem item : items)
            {
                Configuration.removeString(context, item.SKU + "_state");
                Configuration.removeString(context, item.SKU);
                item.setPurchased(false);
            }
            update();
        }

        public static void save(Context context)
        {
            if (context == null) return;
            for (ProductItem item : items)
            {
                Configuration.putString(context, item.SKU + "_state", item.isPurchased() ? "1" : "0");
                Configuration.putString(context, item.SKU, item.getPrice());
            }
        }

        public static void load(Context context)
        {
            if (context == null) return;
            for (ProductItem item : items)
            {
                item.loadState(context);
            }
        }

        /**
         * loadStatus and loadPrices do separately what ProductItem.loadState does in one call,
         * with the same keys and defaults.
         */
        public static void loadStatus(Context context)
        {
            if (context == null) return;
            for (ProductItem item : items)
            {
                item.setPurchased(Configuration.getString(context, item.SKU + "_state", "0").equals("1"));
            }
        }

        public static void loadPrices(Context context)
        {
            if (context == null) return;
            for (ProductItem item : items)
            {
                item.setPrice(Configuration.getString(context, item.SKU, ""));
            }
        }

        /**
         * For example, if only the reward item is purchased, every item still gets its remove-ad
         * text struck, and the reward button itself is disabled.
         */
        public static void update()
        {
            for (ProductItem item : items) item.refresh();
            if (anyItemPurchased())
            {
                for (ProductItem item : items) item.strikeRemoveAdText();
            }
        }
    }

    /**
     * One product row; SKU is also the preference key, with "_state" appended for the purchased
     * flag.
     */
    static class ProductItem
    {
        private String SKU;
        private String name;
        private boolean purchased;
        private String price;

        public View button;
        public ImageView icon;
        TextView buttonText;
        TextView removeAdText;
        TextView priceText;
        View checkBox;
        /**
         * Tint applied to the icon by onCreateDialog; items never assigned a color keep the
         * default 0.
         */
        int iconColor;

        ProductItem(String SKU, String name)
        {
            this.SKU = SKU;
            this.name = name;
            purchased = false;
        }

        boolean isPurchased()
        {
            return purchased;
        }

        void setPurchased(boolean purchased)
        {
            this.purchased = purchased;
        }

        void setPrice(String price)
        {
            this.price = price;
        }

        String getPrice()
        {
            return price;
        }

        void setIconColor(int color)
        {
            if (icon != null) icon.setColorFilter(color);
        }

        /**
         * Disables and fades the button to 30% opacity, strikes its texts, hides the price and
         * shows the checkbox; each view is optional. Nothing here reverses these changes, and
         * refresh only resets the price and checkbox.
         */
        void showPurchased()
        {
            if (button != null)
            {
                button.setClickable(false);
                button.setAlpha(0.3f);
            }

            if (buttonText != null)
            {
                buttonText.setPaintFlags(buttonText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (removeAdText != null)
            {
                removeAdText.setPaintFlags(removeAdText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }

            if (priceText != null)
            {
                priceText.setVisibility(View.GONE);
            }

            if (checkBox != null)
            {
                checkBox.setVisibility(View.VISIBLE);
            }
        }

        void hideButton()
        {
            if (button != null)
            {
                button.setVisibility(View.GONE);
            }
        }

        void setButtonVisible(boolean visible)
        {
            if (button != null)
            {
                button.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        }

        void strikeRemoveAdText()
        {
            if (removeAdText != null)
            {
                removeAdText.setPaintFlags(removeAdText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            }
        }

        /**
         * Unpurchased items show their current price and hide the checkbox.
         */
        void refresh()
        {
            if (isPurchased())
            {
                showPurchased();
            }
            else
            {
                if (priceText != null) priceText.setText(price);
                if (checkBox != null) checkBox.setVisibility(View.GONE);
            }
        }

        void loadState(Context context)
        {
            // A stored "1" means purchased; missing keys fall back to "0" and an empty price.
            setPurchased(Configuration.getString(context, SKU + "_state", "0").equals("1"));
            setPrice(Configuration.getString(context, SKU, ""));
        }
    }
}
