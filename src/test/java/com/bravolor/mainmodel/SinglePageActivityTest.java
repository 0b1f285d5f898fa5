/*
 * Drives the single-card screen through Robolectric the way a user would. Each test runs the app's
 * first start once, opens the screen from its own launcher entry, clicks its buttons and reads the
 * shown card back from the fragment tagged flashcard_fragment. The fields hold the controller, the
 * activity and a database helper opened on that activity. That helper lets tests check or set
 * favorites directly against what the screen shows. Card text is compared with the entry's body
 * rendered as the dictionary renders it, and every click is followed by idle time so transitions
 * finish before assertions.
 */
package com.bravolor.mainmodel;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.Card;
import com.bravolor.mainmodel.helper.training.ImageCard;
import com.bravolor.model.R;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ja.lingo.readers.dsl.DslConverter;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * The single-card screen, opened from its own launcher entry once the app's first start has put
 * the database in place (the screen opens the database but does not wait for its copy).
 */
@RunWith(RobolectricTestRunner.class)
public class SinglePageActivityTest {

    /**
     * Set only by open(); it stays null when a test fails before the screen is built, which
     * leave() checks for.
     */
    private ActivityController<SinglePageActivity> controller;
    private SinglePageActivity single;
    private DatabaseHelper db;
    /**
     * Whether firstStart() has run in this test. The rate test runs it itself so it can change the
     * launch counters afterwards, and open() then skips it.
     */
    private boolean started;

    @After
    public void leave() {
        // Takes the screen through the rest of its lifecycle so no activity is left running after
        // the test.
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void opensOnARandomCardAndStepsNextAndBack() throws Exception {
        open();
        int first = shownId();
        assertEquals(body(first), cardText());
        assertEquals("0", text(R.id.favorite_count));
        ViewGroup adLayout = (ViewGroup) single.findViewById(R.id.ad_layout);
        assertTrue(adLayout.getChildAt(0) instanceof AdView);
        assertEquals("no ad loads, so the banner stays hidden", View.GONE, adLayout.getVisibility());

        List<Integer> shown = new ArrayList<>(asList(first));
        // Six readings in all: the first card, two new cards, then three steps back. The third
        // previous checks that history stops at the first card.
        for (int id : new int[]{R.id.next, R.id.next, R.id.previous, R.id.previous, R.id.previous}) {
            click(id);
            shown.add(shownId());
        }
        assertNotEquals(shown.get(0), shown.get(1));
        assertNotEquals(shown.get(1), shown.get(2));
        assertEquals("back to the second, then the first, where previous stops",
                asList(shown.get(1), shown.get(0), shown.get(0)), shown.subList(3, 6));
        // Previous steps only revisit history, so the count is the first card plus the two nexts.
        assertEquals("each card opened counts toward the interstitial", 3, Configuration.getInterstitialRequestCount(single));
    }

    @Test
    public void likeAndUnlikeShowTheHeartAndCountTheFavorites() throws Exception {
        open();
        ShadowChoreographer.setPaused(true); // frames only as time passes, so the heart can be seen
        int liked = shownId();
        single.findViewById(R.id.like).performClick();
        // Runs pending main-thread work while the choreographer stays paused, so the heart card is
        // still the shown fragment and has not yet been replaced by the next card.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_heart_grey_276, heartShown());
        assertEquals(asList(liked), db.getFavoriteItemsId(0, 0));
        assertEquals("1", text(R.id.favorite_count));
        AppDriver.idle(1500); // the heart turns and the next card comes
        assertNotEquals(liked, shownId());

        click(R.id.previous);
        assertEquals(liked, shownId());
        // Back on a liked card, the like button itself shows the filled heart, so the next click
        // unlikes.
        assertEquals(R.drawable.ic_heart_24dp, shadowOf(((ImageView) single.findViewById(R.id.like)).getDrawable()).getCreatedFromResId());
        single.findViewById(R.id.like).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(R.drawable.ic_heart_broken_276, heartShown());
        assertTrue(db.getFavoriteItemsId(0, 0).isEmpty());
        assertEquals("0", text(R.id.favorite_count));
    }

    @Test
    public void shareSendsTheCardText() throws Exception {
        open();
        int card = shownId();
        click(R.id.share);
        // The share click starts a chooser that wraps the actual send intent, which is unwrapped
        // from EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // Only the start of the shared text must match the trimmed body, so anything appended
        // after it passes.
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).startsWith(body(card).trim()));
    }

    /**
     * Favorites mode walks the favorites newest first; past the last one it ends and opens one
     * random card, after the card seen before the mode.
     */
    @Test
    public void favoritesModeWalksTheFavoritesThenReturnsToRandomCards() throws Exception {
        open();
        int before = shownId();
        click(R.id.favorites);
        assertEquals("no favorites: the mode stays off", before, shownId());
        assertEquals(Color.parseColor("#767676"), ((TextView) single.findViewById(R.id.favorite_count)).getCurrentTextColor());

        // Marks ids 5, 6 and 7 as favorites in that order, so 7 is the newest and the walk starts
        // there.
        for (int id : new int[]{5, 6, 7}) db.updateFavorite(id, false);
        click(R.id.favorites);
        assertEquals(Color.parseColor("#ff592b"), ((TextView) single.findViewById(R.id.favorite_count)).getCurrentTextColor());
        List<Integer> walk = new ArrayList<>(asList(shownId()));
        for (int id : new int[]{R.id.next, R.id.previous, R.id.previous, R.id.next, R.id.next}) {
            click(id);
            walk.add(shownId());
        }
        // Trace: starts at 7; next goes to 6; previous returns to 7; previous stays at 7, the
        // walk's start; next goes to 6 and then to 5, the last favorite.
        assertEquals(asList(7, 6, 7, 7, 6, 5), walk);

        int requests = Configuration.getInterstitialRequestCount(single);
        // Next past 5 ends the mode: the count colour turns grey again and one random card opens,
        // adding one interstitial request.
        click(R.id.next);
        assertEquals(Color.parseColor("#767676"), ((TextView) single.findViewById(R.id.favorite_count)).getCurrentTextColor());
        assertEquals("one card opened", requests + 1, Configuration.getInterstitialRequestCount(single));
        click(R.id.previous);
        // Previous from that random card lands on the card seen before the mode, so the favorites
        // walk is not part of the history.
        assertEquals(before, shownId());
    }

    /** The screen counts its launches and offers the rate dialog from the fifth, a day after install. */
    @Test
    public void rateDialogOnTheFifthLaunchADayAfterInstall() throws Exception {
        firstStart();
        // Written after firstStart, so whatever that launch recorded is replaced. The install date
        // two days back clears the one-day wait, and the count of 4 becomes the fifth launch when
        // open() starts the screen.
        RuntimeEnvironment.getApplication().getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit()
                .putLong("rta_install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2))
                .putInt("rta_launch_times", 4).commit();
        open();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        // Not cancelable, so the back key cannot dismiss the dialog.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    /** The app's first start copies the database; then the user leaves the app. */
    private void firstStart() throws Exception {
        // Runs the app's launch through AppDriver and takes it through its whole lifecycle, as if
        // the user left the app.
        AppDriver.launch().pause().stop().destroy();
        started = true;
    }

    /** Taps the single-card screen's own launcher entry. */
    private void open() throws Exception {
        if (!started) firstStart();
        Application application = RuntimeEnvironment.getApplication();
        Intent entry = null;
        // Searches the launcher activities for the one whose class is this screen and builds the
        // intent a launcher tap would send.
        for (ResolveInfo info : application.getPackageManager().queryIntentActivities(AppDriver.launcherQuery(application), 0)) {
            if (info.activityInfo.name.equals(SinglePageActivity.class.getName())) {
                entry = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(new ComponentName(application, info.activityInfo.name)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        assertNotNull("the single-card screen has its own launcher entry", entry);
        controller = Robolectric.buildActivity(SinglePageActivity.class, entry).setup();
        single = controller.get();
        // A separate helper on the activity's context, used to read and change favorites
        // independently of the screen.
        db = DatabaseHelper.newInstance(single, null);
        // Lets the screen settle after setup so the first card fragment is in place before tests
        // read it.
        AppDriver.idle(500);
    }

    private Fragment shownFragment() {
        return single.getSupportFragmentManager().findFragmentByTag("flashcard_fragment");
    }

    private int shownId() {
        // Every card fragment is a Card, so its item id identifies what is shown.
        return ((Card) shownFragment()).getItem().id;
    }

    private String cardText() {
        return ((TextView) shownFragment().getView().findViewById(R.id.text_view)).getText().toString();
    }

    private int heartShown() {
        // Valid only while the shown fragment is the heart ImageCard that a like click puts up;
        // any other card fails the cast.
        ImageView heart = (ImageView) ((ImageCard) shownFragment()).getView().findViewById(R.id.image_view);
        // Compares drawables by the resource id they were created from, as recorded by
        // Robolectric's shadow.
        return shadowOf(heart.getDrawable()).getCreatedFromResId();
    }

    /** The entry's text, as the dictionary shows it. */
    private String body(int id) throws Exception {
        // Fetches the item by id, decompresses its stored body, converts the markup together with
        // the title and renders the resulting HTML to plain text.
        return Html.fromHtml(new DslConverter(single).convertBody(db.getRandomItem(id).title, Helper.decompress(db.getRandomItem(id).body))).toString();
    }

    private String text(int id) {
        return ((TextView) single.findViewById(id)).getText().toString();
    }

    private void click(int id) throws InterruptedException {
        single.findViewById(id).performClick();
        // The 600 ms of idle time lets the click's card change finish before the next reading.
        AppDriver.idle(600);
    }
}
