/*
 * Drives the donate dialog through a launched main screen. Each test first sets prices or
 * ownership on AppDriver.billingService, then opens the dialog with openFromMenu, clicks its
 * buttons, and checks the views, the values kept through Configuration and the activity's ads
 * state. launch and close give every test a fresh activity and tear it down afterwards.
 * openFromMenu is public and static so other tests can reach the same dialog. Store answers arrive
 * asynchronously, so AppDriver.idle or waitUntil runs before anything is checked.
 */
package com.bravolor.mainmodel.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.model.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Donations and ad removal by purchase (DonateManager, from the main screen's menu), with the
 * billing stand-in bound by the start: it answers unpaid and signs nothing, and the app's public
 * key is empty, so no purchase verifies.
 */
@RunWith(RobolectricTestRunner.class)
public class DonateManagerTest {

    private ActivityController<MainActivity> controller;
    private MainActivity main;

    @Before
    public void launch() throws Exception {
        // Each test gets its own launched activity, and close ends it again, so no dialog or view
        // carries over between tests.
        controller = AppDriver.launch();
        main = controller.get();
    }

    @After
    public void close() {
        // Pause, stop and destroy run in lifecycle order, so the activity's teardown code runs
        // after every test.
        controller.pause().stop().destroy();
    }

    /** Picks "Donate" in the main screen's menu and returns the dialog it opens. */
    public static View openFromMenu(MainActivity main) throws Exception {
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.main_toolbar);
        MenuItem donate = toolbar.getMenu().findItem(R.id.main_donate);
        // Fails here, before the click, if the menu hides donations, rather than later on a
        // missing fragment.
        assertTrue("the menu offers donations", donate.isVisible());
        toolbar.getMenu().performIdentifierAction(R.id.main_donate, 0);
        // The menu action only schedules the fragment transaction; idling lets it commit so the
        // tag lookup below can find the dialog.
        AppDriver.idle(300);
        // If no fragment was added under this tag this is null, and the next line throws.
        DialogFragment donateManager = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("donate_manager");
        // The decor view is returned so callers can find any of the dialog's views by id.
        return donateManager.getDialog().getWindow().getDecorView();
    }

    /**
     * Returns null when the key is absent, which the consume-all checks rely on.
     */
    private String stored(String key) {
        return Configuration.getString(main, key, null);
    }

    private static String text(View dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void donate_storePricesThenUnpaidPurchaseIsCancelledAndConsumeAllClears() throws Exception {
        AppDriver.billingService.setPrice(DonateManager.SKU_SMALL, "0,99 €");
        AppDriver.billingService.setPrice(DonateManager.SKU_REMOVE_ADS, "1,99 €");
        final View dialog = openFromMenu(main);

        // setup, then the owned purchases (none) and the prices the store lists
        assertTrue(AppDriver.waitUntil(() -> "0,99 €".equals(text(dialog, R.id.donate_small_price)), 5_000));
        // Once the small price is shown, the remove-ads price from the same listing is checked
        // without another wait. The medium item was given no price, so its field stays empty.
        assertEquals("1,99 €", text(dialog, R.id.remove_ads_price));
        assertEquals("", text(dialog, R.id.donate_medium_price));
        assertEquals(View.GONE, dialog.findViewById(R.id.remove_ads_checkbox).getVisibility());
        // The listed price is also kept under its SKU, and each item's state is kept as "0"
        // because nothing is owned.
        assertEquals("0,99 €", stored(DonateManager.SKU_SMALL));
        assertEquals("0", stored("donate_small_state"));
        assertEquals("0", stored("remove_ads_state"));

        // buying: the store answers that the user cancelled
        dialog.findViewById(R.id.donate_button_small).performClick();
        AppDriver.idle(300);
        // The latest toast's text doubles as the failure message, so a mismatch shows what the
        // store reported.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("Error purchasing")
                && ShadowToast.getTextOfLatestToast().contains("User Canceled"));
        // A cancelled purchase leaves the item unmarked: its checkbox stays hidden, its state
        // stays "0" and the ads remain.
        assertEquals(View.GONE, dialog.findViewById(R.id.donate_small_checkbox).getVisibility());
        assertEquals("0", stored("donate_small_state"));
        assertFalse(main.isAdsRemoved());

        // consume all: nothing owned to consume, the stored flags and prices are cleared
        dialog.findViewById(R.id.consume).performClick();
        AppDriver.idle(300);
        // Consume all removes the kept keys rather than setting them to "0", so they read back as
        // null.
        assertNull(stored(DonateManager.SKU_SMALL));
        assertNull(stored("donate_small_state"));
        assertNull(stored("remove_ads_state"));
    }

    /**
     * The stand-in marks the item owned (this test's own call) but cannot sign it: the signature
     * check refuses the purchase when the owned items are restored, so nothing shows or is kept as
     * owned and the ads stay.
     */
    @Test
    public void restore_ownedItemWithoutValidSignatureIsRefused() throws Exception {
        // Set before the dialog opens, so the owned-items query made during the dialog's setup
        // already sees the item.
        AppDriver.billingService.setOwned(DonateManager.SKU_REMOVE_ADS, true);
        View dialog = openFromMenu(main);
        // The wait is longer than the other steps, giving the restore pass time to query the item
        // and reject it.
        AppDriver.idle(1_000);

        View removeAds = dialog.findViewById(R.id.button_remove_ads);
        // The remove-ads button stays clickable and fully opaque, the look of an item not yet
        // bought.
        assertEquals(View.GONE, dialog.findViewById(R.id.remove_ads_checkbox).getVisibility());
        assertTrue(removeAds.isClickable());
        assertEquals(1f, removeAds.getAlpha(), 0f);
        // Asserting "not 1", rather than equality with "0", passes whether the state is kept as
        // "0" or not kept at all.
        assertFalse("1".equals(stored("remove_ads_state")));
        assertFalse(main.isAdsRemoved());

        // a refused purchase is not consumed either
        dialog.findViewById(R.id.consume).performClick();
        AppDriver.idle(300);
        // Ownership is read back from the billing service itself, which shows no consume request
        // reached it for the refused item.
        assertTrue(AppDriver.billingService.isOwned(DonateManager.SKU_REMOVE_ADS));
    }
}
