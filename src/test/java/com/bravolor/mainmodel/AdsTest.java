/*
 * Launches the app through AppDriver and checks the ads when none ever loads. The banner AdView is
 * placed but its layout stays GONE, each opened description or card raises Configuration's
 * interstitial request count by one, and no activity is started for an interstitial. The main
 * screen is destroyed before the single-card screen is built from the launcher query.
 */
package com.bravolor.mainmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.view.View;
import android.view.ViewGroup;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.pages.PageAppsTest;
import com.bravolor.model.R;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Banner and interstitial ads on the main screen and the single-card screen, through the ad
 * stand-in: every request ends without an ad.
 */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {

    /** The banner was requested into the ad layout, which stays hidden. */
    private static void assertBannerHidden(ViewGroup adLayout) {
        // The AdView as first child shows the banner was added even though it never became
        // visible.
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
        assertEquals(View.GONE, adLayout.getVisibility());
    }

    @Test
    public void bannerAndInterstitial_neverLoad_adLayoutsStayHidden() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity main = controller.get();
        assertBannerHidden((ViewGroup) main.findViewById(R.id.main_ad_layout));

        // each description counts toward an interstitial, and none is loaded to show
        PageAppsTest.openFirstWord(main);
        // One opened description gives a count of one.
        assertEquals(1, Configuration.getInterstitialRequestCount(main));
        // With no interstitial loaded, nothing is started.
        assertNull(shadowOf(main).getNextStartedActivity());
        assertBannerHidden((ViewGroup) main.findViewById(R.id.main_ad_layout));
        // The main screen is torn down before the single-card screen is built.
        controller.pause().stop().destroy();

        // the single-card screen, from its launcher entry
        ActivityController<SinglePageActivity> single = Robolectric.buildActivity(SinglePageActivity.class,
                AppDriver.launcherQuery(main.getApplication()).setPackage(null)
                        .setComponent(new ComponentName(main, SinglePageActivity.class))).setup();
        // Gives the card time to load and the banner request time to run.
        AppDriver.idle(500);
        assertBannerHidden((ViewGroup) single.get().findViewById(R.id.ad_layout));
        assertEquals("the first card counts", 1, Configuration.getInterstitialRequestCount(single.get()));

        // Moving to the next card counts as one more request, 2 in all.
        single.get().findViewById(R.id.next).performClick();
        AppDriver.idle(500);
        assertEquals(2, Configuration.getInterstitialRequestCount(single.get()));
        assertNull(shadowOf(single.get()).getNextStartedActivity());
        assertBannerHidden((ViewGroup) single.get().findViewById(R.id.ad_layout));
        single.pause().stop().destroy();
    }
}
