/*
 * Checks the ad-free period a rewarded video grants in two ways: through the donate dialog's
 * reward row on a launched main screen, and by writing reward times straight into the default
 * shared preferences. rewardedAgo stores a reward time encoded with a Blabla built for this
 * package, so isAdsRemoved can be checked at chosen ages without waiting. Remote intervals are
 * written with RemoteConfigs open, put and save, and only then is a new helper created to read
 * them.
 */
package com.bravolor.mainmodel.helper.Ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.bravolor.mainmodel.AppDriver;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.dialogs.DonateManagerTest;
import com.bravolor.mainmodel.helper.Blabla;
import com.bravolor.mainmodel.utilities.RemoteConfigs;
import com.bravolor.model.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Ads removed for a while by watching a rewarded video: the donate dialog's reward row, and the
 * period RewardedVideoHelper keeps (the reward time, stored through Blabla).
 */
@RunWith(RobolectricTestRunner.class)
public class RewardedVideoHelperTest {

    /** Where RewardedVideoHelper stores the reward time. */
    private static final String KEY_REWARD_TIME = "key_lkdlskdls";
    /**
     * Milliseconds, matching System.currentTimeMillis, from which every reward time here is
     * derived.
     */
    private static final long MINUTE = 60_000;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    /**
     * Built with the app's own package name; text made by a Blabla for another package is refused,
     * as the last test shows.
     */
    private final Blabla blabla = new Blabla(context.getPackageName());

    /** What saveState() leaves when the reward came the given time ago. */
    private long rewardedAgo(long millis) {
        // For example, rewardedAgo(MINUTE) stores now minus 60 000 ms.
        long rewardTime = System.currentTimeMillis() - millis;
        // commit rather than apply, so the write is finished when this returns. The second key is
        // removed as well, leaving only the fresh reward time in place.
        prefs.edit().putString(KEY_REWARD_TIME, blabla.erteblah(rewardTime)).remove("key_lkdlskdlswewesd").commit();
        // Returned so a test can derive a slightly earlier or later time from the exact value
        // stored.
        return rewardTime;
    }

    @Test
    public void rewardRow_hiddenWhileNoVideoIsLoaded_rewardStartsTheAdFreePeriod() throws Exception {
        ActivityController<MainActivity> controller = AppDriver.launch();
        MainActivity main = controller.get();
        // The reward row lives in the donate dialog, so it is reached through DonateManagerTest's
        // menu helper.
        View row = DonateManagerTest.openFromMenu(main).findViewById(R.id.show_rewarded_ad);

        // the ad stand-in never loads a video
        assertFalse(main.isRewardedVideoAdLoaded());
        assertEquals(View.GONE, row.getVisibility());
        assertFalse(prefs.contains(KEY_REWARD_TIME));

        // what the ad service reports once a video is loaded, and once it was watched to the end
        main.onRewardedVideoAdLoaded();
        // Calling the activity's onRewardedVideoAdLoaded directly, in place of the ad service, is
        // what makes the row visible.
        assertEquals(View.VISIBLE, row.getVisibility());
        // Taken before the reward so the stored time can be bounded on both sides.
        long before = System.currentTimeMillis();
        main.onRewarded(null);
        // Idling lets UI updates posted by the reward run before the row and the ad layout are
        // checked.
        AppDriver.idle(100);

        assertFalse("the row shows the reward as used", row.isClickable());
        // Decoded with the same Blabla; aopdblah would throw on text it cannot read back.
        long rewardTime = blabla.aopdblah(prefs.getString(KEY_REWARD_TIME, ""));
        assertTrue(rewardTime >= before && rewardTime <= System.currentTimeMillis());
        assertTrue(new RewardedVideoHelper(main).isAdsRemoved());
        // The banner area is hidden as soon as the period starts, without restarting the activity.
        assertEquals(View.GONE, main.findViewById(R.id.main_ad_layout).getVisibility());
        controller.pause().stop().destroy();
    }

    @Test
    public void period_startsAfterTheRewardAndLastsTheInterval_remoteSettingOnlyShortensIt() {
        RewardedVideoHelper helper = new RewardedVideoHelper(context);
        assertFalse("no reward yet", helper.isAdsRemoved());

        // With the default 12 h interval, the ads stay off 1 min and 11 h 59 min after the reward,
        // and come back at 12 h 1 min.
        rewardedAgo(MINUTE);
        assertTrue(helper.isAdsRemoved());
        rewardedAgo(12 * 60 * MINUTE - MINUTE);
        assertTrue(helper.isAdsRemoved());
        rewardedAgo(12 * 60 * MINUTE + MINUTE);
        assertFalse("12 h (ads_disable_interval) are over", helper.isAdsRemoved());

        // rewarded_ad_time_interval is in seconds here: 10 * 60 is the 10 min and 24 * 60 * 60 the
        // 24 h named in the messages below.
        RemoteConfigs remoteConfigs = new RemoteConfigs(context);
        remoteConfigs.open();
        remoteConfigs.put("rewarded_ad_time_interval", 10 * 60);
        remoteConfigs.save();
        rewardedAgo(11 * MINUTE);
        // The helper is created after save so it reads the new remote value; 11 min is past a 10
        // min period.
        assertFalse("a remote 10 min shortens the period", new RewardedVideoHelper(context).isAdsRemoved());

        remoteConfigs.open();
        remoteConfigs.put("rewarded_ad_time_interval", 24 * 60 * 60);
        remoteConfigs.save();
        // 13 h is past the 12 h default but inside the remote 24 h; the period has still ended, so
        // the shorter of the two applies.
        rewardedAgo(13 * 60 * MINUTE);
        assertFalse("a remote 24 h does not lengthen it", new RewardedVideoHelper(context).isAdsRemoved());
    }

    @Test
    public void period_endsWhenTheClockGoesBack_andATamperedTimeCountsForNothing() {
        RewardedVideoHelper helper = new RewardedVideoHelper(context);
        // Ten minutes in, well inside the period.
        long rewardTime = rewardedAgo(10 * MINUTE);
        assertTrue(helper.isAdsRemoved());

        // the clock goes back 5 minutes: less time has passed since the reward than last time
        prefs.edit().putString(KEY_REWARD_TIME, blabla.erteblah(rewardTime + 5 * MINUTE)).commit();
        // Moving the stored time 5 min later shrinks the elapsed time from 10 to 5 min between two
        // checks on the same helper. The helper treats this as the clock going back: it ends the
        // period and removes the stored time.
        assertFalse(helper.isAdsRemoved());
        assertFalse("the reward is dropped", prefs.contains(KEY_REWARD_TIME));
        // Checked again to show that the dropped reward does not return on a later call.
        assertFalse(helper.isAdsRemoved());

        // a reward time written by hand, or for another package, is not taken
        prefs.edit().putString(KEY_REWARD_TIME, Long.toString(System.currentTimeMillis() - MINUTE)).commit();
        // A plain decimal time written by hand is not Blabla's encoding, so it grants nothing.
        assertFalse(helper.isAdsRemoved());
        // Text encoded for another package is refused by this package's Blabla.
        prefs.edit().putString(KEY_REWARD_TIME, new Blabla("other.package").erteblah(System.currentTimeMillis() - MINUTE)).commit();
        assertFalse(helper.isAdsRemoved());
    }
}
