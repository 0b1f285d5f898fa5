/*
 * Shows one database entry at a time as a fragment card and lets the user move through entries in
 * random order or through their favorites, like or share them, while banner and interstitial ads
 * run beside it. In random mode, each new id is appended to randomList, and the current card is
 * always its last element. In favorite mode, the current card is favoriteList at favoriteIndex.
 * next(), previous() and the like flow change that state first and then call openCard(), which
 * reads getCurrentId(). next() also counts toward the interstitial, which is shown only after
 * enough cards and enough time have passed.
 */
package com.bravolor.mainmodel;

import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.training.Card;
import com.bravolor.mainmodel.helper.training.ImageCard;
import com.bravolor.model.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.kobakei.ratethisapp.RateThisApp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import ja.lingo.readers.dsl.DslConverter;

public class SinglePageActivity extends AppCompatActivity implements View.OnClickListener, ImageCard.Listener {
    private FrameLayout frameLayout;
    private TextView favoriteCountText;
    private ImageView favoriteCountImage;
    private ImageView favoriteButton;
    // Ad layout included with main layout file
    private LinearLayout adLayout;
    // Actual google admob banner
    private AdView adView;
    /**
     * History of random ids shown, oldest first; the last element is the card on screen, and
     * previous() pops it to step back.
     */
    private List<Integer> randomList;
    // Interstitial Ad
    private InterstitialAd interstitialAd;
    /**
     * showInterstitialAd() requires more than this many counted requests since the last reset
     * before an interstitial may be shown.
     */
    private static final int showCountInterval = 10;
    /**
     * Together with showCountInterval, an interstitial also needs more than this many milliseconds
     * since the last recorded show time.
     */
    private static final long showTimeInterval = 10 * 60 * 1000;//10 minutes
    /**
     * Set in onResume and cleared in onStop, so a failed banner load does not schedule a retry
     * while the activity is not visible.
     */
    private boolean isActivityLive;
    /**
     * When true, navigation walks favoriteList instead of drawing random ids; it is saved and
     * restored across recreation.
     */
    boolean favoriteMode = false;
    /**
     * Position in favoriteList of the card on screen; -1 means "before the first item", so the
     * next call to next() lands on index 0.
     */
    private int favoriteIndex;
    /**
     * Favorite ids from the database, reversed so the list runs in the opposite order from how the
     * database returns them; entries are removed here when a favorite is undone in favorite mode.
     */
    private List<Integer> favoriteList;
    /**
     * Set by the database error listener; showDatabaseErrorMessage() shows its dialog only once
     * this has been set.
     */
    private boolean showDatabaseErrorMessage = false;
    private Integer itemsCount = null;// Items count of main database, dont instantiate this here or later
    DatabaseHelper databaseHelper;

    /**
     * Selects the fragment transition that openCard() applies; NO_ANIMATION and any value without
     * a branch there replace the card without custom animations.
     */
    private enum ANIMATION_TYPE {
        FLIP_ANIMATION,
        SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT,
        SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT,
        SLIDE_ANIMATION_FROM_RIGHT_TO_UP,
        SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN,
        NO_ANIMATION
    }
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the layout inflates with the night
        // or day theme.
        Configuration.setTheme(Configuration.isNightModeEnabled(getApplicationContext()), this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.single_activity_main);
        adLayout = (LinearLayout) findViewById(R.id.ad_layout);
        frameLayout = (FrameLayout) findViewById(R.id.frame_layout);
        favoriteCountText = (TextView) findViewById(R.id.favorite_count);
        favoriteCountImage = (ImageView) findViewById(R.id.favorite_image);
        favoriteButton = (ImageView) findViewById(R.id.like);

        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.next).setOnClickListener(this);
        favoriteButton.setOnClickListener(this);
        findViewById(R.id.previous).setOnClickListener(this);
        findViewById(R.id.favorites).setOnClickListener(this);

        // The interstitial counter starts from zero each time this activity is created, so the
        // ten-card threshold applies again from here.
        Configuration.resetInterstitialRequestCount(this);//Reset interstitial request count
        databaseHelper = DatabaseHelper.newInstance(this, null);
        // The helper reports failures in two steps: first it marks that an error happened, then it
        // asks for the message, which the dialog shows only if the mark was set.
        databaseHelper.databaseErrorListener = new MainActivity.DatabaseErrorListener() {
            @Override
            public void onErrorOccured() {
                SinglePageActivity.this.databaseErrorOccured();
            }

            @Override
            public void onShowErrorMessage() {
                SinglePageActivity.this.showDatabaseErrorMessage();
            }
        };
        // On Android 5.0 or higher, color the status bar with the theme's dark primary color
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            Window window = this.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Configuration.getPrimaryDarkColor(this));
        }
        // Restore state when the activity is recreated, otherwise show the first card
        if(savedInstanceState != null){
            randomList = savedInstanceState.getIntegerArrayList("random_list");
            favoriteMode = savedInstanceState.getBoolean("favorite_mode_enabled");
            favoriteIndex = savedInstanceState.getInt("favorite_index");
        }
        else{
            randomList = new ArrayList<>();
            next(ANIMATION_TYPE.NO_ANIMATION);
        }
        // Runs on both paths, so the counter and the mode colours match the state, including a
        // favorite mode restored from the bundle.
        updateFavoriteCount();
        checkMode();
        initWhatsNewDialog();
        initAds();
    }
    private void initWhatsNewDialog() {
        // Passes 1 and 5 to the RateThisApp configuration; RateThisApp decides from those values
        // and its own stored launch data whether the dialog is due.
        RateThisApp.Config config = new RateThisApp.Config(1, 5);
        config.setCancelable(false);
        RateThisApp.init(config);
        RateThisApp.setCallback(new RateThisApp.Callback() {
            @Override public void onYesClicked() {
                Helper.trackEvent("RateThisApp","Yes","");
            }

            @Override public void onNoClicked() {
                Helper.trackEvent("RateThisApp","No","");
            }

            @Override public void onCancelClicked() {
                Helper.trackEvent("RateThisApp","Cancel","");
            }
        });
        RateThisApp.onCreate(this);
        // Any exception from showing the dialog is logged to Crashlytics so that it cannot stop
        // onCreate before initAds() runs.
        try {
            RateThisApp.showRateDialogIfNeeded(this);
        }
        catch (Exception exception){
            exception.printStackTrace();
            Crashlytics.logException(exception);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The cast holds because randomList is only ever assigned ArrayList instances in this
        // class: new lists or the list from getIntegerArrayList. favoriteList is not saved.
        outState.putIntegerArrayList("random_list", (ArrayList<Integer>) randomList);
        outState.putBoolean("favorite_mode_enabled",favoriteMode);
        outState.putInt("favorite_index",favoriteIndex);
    }
    /**
     * Only records the error; the dialog comes later through onShowErrorMessage.
     */
    private void databaseErrorOccured() {
        showDatabaseErrorMessage = true;
    }

    /**
     * The dialog cannot be cancelled, and its only button finishes the activity; exceptions from
     * building or showing it are ignored.
     */
    private void showDatabaseErrorMessage() {
        if(showDatabaseErrorMessage){
            try{
                new AlertDialog.Builder(this)
                    .setMessage(R.string.database_file_not_found)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showDatabaseErrorMessage = true;
                            SinglePageActivity.this.finish();
                        }
                    })
                    .setCancelable(false)
                    .show();
            }
            catch (Exception ignored){}
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If the ad exists but is not shown to the user, request a new ad
        if(adView != null && ! adView.isShown()){
            AdRequest adRequest = new AdRequest.Builder().addTestDevice("8E9D418CC3638DAFD8CE426BC716242B").addTestDevice("06523556C5DE07821307B8D313852736").addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E").addTestDevice("0F241F178D139A970FB38862A417613D").build();
            adView.loadAd(adRequest);
        }
        // Read by the banner retry logic in initAds().
        isActivityLive = true;
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the database through the helper's static newInstance accessor rather than the
        // databaseHelper field.
        DatabaseHelper.newInstance(this, null).closeDatabase();
    }
    @Override
    protected void onStop() {
        super.onStop();
        // Stops pending network retries from reloading the banner once the activity is in the
        // background.
        isActivityLive = false;
    }
    //Initialize banner ads and interstitial ad
    public void initAds(){
        // Banner ads
        adView = new AdView(this);
        adView.setAdSize(AdSize.SMART_BANNER);
        adView.setAdUnitId(Configuration.getAdUnitId(this));
        // Set an an ad listener in order to hide unused ad banner in case of unavailable ad to show
        adView.setAdListener(new AdListener(){

            @Override
            public void onAdFailedToLoad(int i) {
                super.onAdFailedToLoad(i);
                // The container is hidden on any failure; onAdLoaded shows it again once a banner
                // arrives.
                adLayout.setVisibility(View.GONE);
                // On a network error, try another request after 10 seconds
                if(i== AdRequest.ERROR_CODE_NETWORK_ERROR && isActivityLive){
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Skips the delayed reload if the banner became visible in the
                            // meantime, for example because onResume already reloaded it.
                            if(adView == null || adView.isShown()) return;
                            AdRequest adRequest = new AdRequest.Builder()
                                    .addTestDevice("074460DAF7B37E5BC6D4B5697438DC6D")
                                    .addTestDevice("06523556C5DE07821307B8D313852736")
                                    .addTestDevice("9D2601F3717CD44C5B436965084AE80F")
                                    .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                                    .addTestDevice("0F241F178D139A970FB38862A417613D")
                                    .build();
                            adView.loadAd(adRequest);
                        }
                    },10000);
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                adLayout.setVisibility(View.VISIBLE);
            }

        });
        // Add the adView to it main linear layout
        adLayout.addView(adView);

        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice("074460DAF7B37E5BC6D4B5697438DC6D")
                .addTestDevice("06523556C5DE07821307B8D313852736")
                .addTestDevice("9D2601F3717CD44C5B436965084AE80F")
                .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                .addTestDevice("0F241F178D139A970FB38862A417613D")
                .build();
        adView.loadAd(adRequest);

        // Interstitial Ads
        interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));
        // Set an ad listener on interstitial ad for reloading ad on closed
        interstitialAd.setAdListener(new AdListener() {
            //User pressed on ad
            @Override
            public void onAdOpened() {
                resetInterstitialAdCache();
            }
            @Override
            public void onAdClosed() {
                resetInterstitialAdCache();
                //request for a new ad
                requestNewInterstitial();
            }
            @Override
            public void onAdFailedToLoad(int errorCode) {
            }
        });
        requestNewInterstitial();
    }
    /**
     * Starts a load only when no interstitial is loading or already loaded, so repeated calls from
     * showInterstitialAd() do not stack requests.
     */
    private void requestNewInterstitial() {
        if (interstitialAd != null) {
            if(! interstitialAd.isLoading() && ! interstitialAd.isLoaded()) {
                AdRequest adRequest = new AdRequest.Builder()
                        .addTestDevice("074460DAF7B37E5BC6D4B5697438DC6D")
                        .addTestDevice("06523556C5DE07821307B8D313852736")
                        .addTestDevice("9D2601F3717CD44C5B436965084AE80F")
                        .addTestDevice("9ADBE302FCDFF3803D23E8D0D254D76E")
                        .addTestDevice("0F241F178D139A970FB38862A417613D")
                        .build();
                interstitialAd.loadAd(adRequest);
            }
        }
    }
    /**
     * Called when an interstitial opens or closes: the counter restarts from zero and the
     * last-shown time becomes now, which restarts both thresholds.
     */
    private void resetInterstitialAdCache() {
        Configuration.resetInterstitialRequestCount(this);
        Configuration.updateInterstitialRequestLastTime(this);
    }
    /**
     * Called on every next(). The count is read before it is incremented, so with count 11 and a
     * last show 12 minutes ago both checks pass, and a loaded ad is shown. With count 11 and 5
     * minutes, or count 10 at any time, no ad is shown and a load is requested instead.
     */
    private void showInterstitialAd() {
        int showCount = Configuration.getInterstitialRequestCount(this);
        long lastShownTimeStamp = Configuration.getInterstitialLastShowedTime(this);//In milliseconds
        Configuration.updateInterstitialRequestCount(this);
        boolean requestNewAd = false;
        if(showCount > showCountInterval){
            if(System.currentTimeMillis() - lastShownTimeStamp > showTimeInterval){
                requestNewAd = true;
            }
        }
        if(interstitialAd != null && interstitialAd.isLoaded() && requestNewAd) {
            try {
                interstitialAd.show();
            }
            catch (Exception exception){
                Crashlytics.logException(exception);
            }
        }
        else{
            requestNewInterstitial();
        }
    }
    // Show next card
    public void next(ANIMATION_TYPE animationType)
    {
        // Favorite mode advances the index; reaching the end of the list, or having no list,
        // leaves favorite mode, and disableFavoriteMode() then shows a random card itself.
        if(isFavoriteModeEnabled()){
            // Clamps any index below -1 up to -1 so the increment that follows yields at least 0.
            favoriteIndex = Math.max(favoriteIndex,-1);
            favoriteIndex++;
            if(favoriteList == null || favoriteIndex >= favoriteList.size()){
                disableFavoriteMode();
                return;
            }
        }
        // Checked again rather than using else, because disableFavoriteMode() may have switched
        // the mode above; the early return covers that case.
        if(!isFavoriteModeEnabled()){
            generateRandomId();
        }
        openCard(animationType);
        showInterstitialAd();
    }
    // Returns either current random card id or current favorite card id
    public int getCurrentId(){
        // A favorite id is returned only when the index lies in 0..size-1; otherwise the method
        // falls through to the random history.
        if(isFavoriteModeEnabled() && favoriteList != null && favoriteList.size() > 0 && favoriteIndex < favoriteList.size()){
            if(favoriteIndex > -1){
                return favoriteList.get(favoriteIndex);
            }
        }
        // An empty history gets a fresh random id so there is always a current card.
        if(randomList == null || randomList.size() == 0) {
            generateRandomId();
        }
        // Reached when the item count is zero or less, because generateRandomId() then adds
        // nothing; id 1 is returned as the fallback.
        if(randomList.size() == 0){
            return 1;
        }
        return randomList.get(randomList.size() - 1);
    }
    // Shows the card of the current id with the given animation
    private void openCard(ANIMATION_TYPE animationType){

        try{
            // The card id is taken from getCurrentId(), so callers must update randomList or
            // favoriteIndex before calling this method.
            Card flashCardFragment = Card.newInstance(getCurrentId());
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            if(animationType == ANIMATION_TYPE.FLIP_ANIMATION){
                fragmentTransaction.setCustomAnimations(R.animator.card_flip_right_in,R.animator.card_flip_right_out,R.animator.card_flip_left_in,R.animator.card_flip_left_out);
            }
            else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT){
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right,R.anim.flashcard_fragment_exit_to_left);
            }
            else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN){
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right,R.anim.flashcard_fragment_exit_to_down);
            }
            else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP){
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_right,R.anim.flashcard_fragment_exit_to_up);
            }
            else if(animationType == ANIMATION_TYPE.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT){
                fragmentTransaction.setCustomAnimations(R.anim.flashcard_fragment_enter_from_left,R.anim.flashcard_fragment_exit_to_right);
            }
            // Replacing under the fixed tag keeps exactly one card fragment in the frame.
            fragmentTransaction.replace(frameLayout.getId(),flashCardFragment,"flashcard_fragment").commit();
        }
        catch (Exception e){
            e.printStackTrace();
        }
        // Runs even if the transaction failed, so the heart icon follows the current id.
        updateFavoriteButtonState();
    }
    /**
     * Appends a random id in 1..itemsCount that is not yet in randomList; for example, with 100
     * items, nextInt(100) + 1 gives 1 to 100.
     */
    private void generateRandomId()
    {
        if(randomList == null)
        {
            randomList = new ArrayList<>();
        }
        // Once every id has been used, or the history passes 500 entries, it restarts empty so
        // that a new unused id always exists.
        if(randomList.size() == getItemsCount() || randomList.size() > 500)
        {
            randomList.clear();
        }
        // With no items there is no id to pick, so the list stays as it is.
        if(getItemsCount() <= 0)
        {
            return;
        }
        int id;
        int whileLoopCounter = 0;
        do
        {
            int itemsCount = getItemsCount();
            Random random = new Random();
            // The bound itemsCount - 1 + 1 is itemsCount, so the result lies in 1..itemsCount
            // inclusive.
            id = random.nextInt(itemsCount - 1 + 1) + 1;

            Log.v("single","random: " + id);
            whileLoopCounter++;
            // After 500 attempts, the history is cleared so the contains() check succeeds on the
            // next draw and the loop ends.
            if(whileLoopCounter == 500){
                randomList.clear();
            }
        }
        while(randomList.contains(id));

        randomList.add(id);
    }
    // Items count of main database
    private int getItemsCount() {
        // If itemsCount is still null, first time we get a value from database
        if(itemsCount == null) {
            itemsCount = databaseHelper.getItemsCount();
        }
        // If itemsCount is not null already, don't request count repeatedly instead use cached value
        return itemsCount;
    }
    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.share){
            share();
            Helper.trackEvent("home","share","");
        }
        else if(view.getId() == R.id.next){
            next(ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
            Helper.trackEvent("home","next","");
        }
        else if(view.getId() == R.id.like){
            like();
            Helper.trackEvent("home","like","");
        }
        else if(view.getId() == R.id.previous){
            previous();
            Helper.trackEvent("home","previous","");
        }
        else if(view.getId() == R.id.favorites){
            if(isFavoriteModeEnabled()){
                disableFavoriteMode();
            }
            else{
                enableFavoriteMode();
            }
            Helper.trackEvent("home","favorites","");
        }
    }
    private void share() {
        DictItem dictItem = databaseHelper.getRandomItem(getCurrentId());

        if(dictItem!=null){
            String content = "";
            boolean compressSupport = getResources().getBoolean(R.bool.compressor_support);
            if(compressSupport){
                try {
                    content = Helper.decompress(dictItem.body);
                }
                catch (Exception e){
                    e.printStackTrace();
                    Crashlytics.logException(e);
                }
            }
            else{
                content = new String(dictItem.body);
            }
            if(!content.trim().isEmpty()){
                content = new DslConverter(this).convertBody(dictItem.title, content);
            }
            Helper.share(Html.fromHtml(content).toString(),this);
        }
    }
    /**
     * Toggles the current item's favorite state in the database and flips the card to a heart
     * image; the heart icon is set from the state before the toggle.
     */
    private void like() {
        DictItem dictItem = databaseHelper.getRandomItem(getCurrentId());
        ImageCard flashCardFragment = ImageCard.newInstance(R.drawable.ic_heart_grey_276);
        if(dictItem != null) {
            // If favorite, then show broken heart
            if(dictItem.favorite == 1){
                flashCardFragment = ImageCard.newInstance(R.drawable.ic_heart_broken_276);
                favoriteButton.setImageResource(R.drawable.ic_heart_outline_24dp);
            }
            // If not favorite, then show heart
            else{
                flashCardFragment = ImageCard.newInstance(R.drawable.ic_heart_grey_276);
                favoriteButton.setImageResource(R.drawable.ic_heart_24dp);
            }
            // Runs after the icon was chosen from the old favorite value, so the icon shows the
            // state after the toggle.
            databaseHelper.updateFavorite(dictItem.id,false);
        }
        try
        {
            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // The same flip animation as FLIP_ANIMATION in openCard(); the ImageCard fragment
            // replaces the text card under the same tag.
            fragmentTransaction.setCustomAnimations(R.animator.card_flip_right_in,R.animator.card_flip_right_out,R.animator.card_flip_left_in,R.animator.card_flip_left_out);
            fragmentTransaction.replace(frameLayout.getId(),flashCardFragment,"flashcard_fragment").commit();

        }
        catch (Exception e){
            e.printStackTrace();
        }
        // The database was updated above, so the counter now shows the new total.
        updateFavoriteCount();
    }

    @Override
    public void onLikeAnimationEnd(boolean favoriteChanged) {// Called when the heart or broken heart card animation ends
        if(isFavoriteModeEnabled()){
            if(!favoriteChanged) {
                if(favoriteList != null) {
                    // Remove the current item from the favorite list
                    int favoriteItemIndex = favoriteList.indexOf(getCurrentId());
                    if(favoriteItemIndex > -1){
                        favoriteList.remove(favoriteItemIndex);
                    }
                }
            }
            // Step back, since next() advances the index again
            if(favoriteIndex >= 0){
                favoriteIndex--;
            }
            // Example: for list [7,3,9] at index 1, removing 3 gives [7,9], stepping back gives 0,
            // and next() moves to index 1, which shows 9. When nothing was removed, the same card
            // is shown again.
            next(favoriteChanged ? ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP : ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
        }
        else{
            next(favoriteChanged ? ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_UP : ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_DOWN);
        }
    }
    private void previous(){
        // In favorite mode, the index steps back one place; stepping before the first item resets
        // the index to 0 and leaves the shown card unchanged.
        if(isFavoriteModeEnabled()){
            favoriteIndex--;
            if(favoriteList != null && favoriteList.size() > 0){
                if(favoriteIndex > -1 && favoriteIndex < favoriteList.size()){
                    openCard(ANIMATION_TYPE.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT);
                    return;
                }
            }
            favoriteIndex = 0;
        }
        else{
            // Drop the current id so the one before it becomes the last
            if (randomList != null && randomList.size() >= 2) {
                randomList.remove(randomList.size() - 1);
                openCard(ANIMATION_TYPE.SLIDE_ANIMATION_FROM_LEFT_TO_RIGHT);
            }
        }
    }
    // We show count of all favorites
    private void updateFavoriteCount() {
        // The count comes from the database, not from favoriteList, so it stays correct in both
        // modes.
        int favoriteCount = databaseHelper.getFavoritesCount();
        if(favoriteCountText != null) {
            favoriteCountText.setText("" + favoriteCount);
        }
    }
    private void updateFavoriteButtonState(){
        if(favoriteButton == null){
            return;
        }
        // A null item leaves the icon unchanged.
        DictItem dictItem = databaseHelper.getRandomItem(getCurrentId());
        if(dictItem == null) return;
        favoriteButton.setImageResource(dictItem.favorite == 1 ? R.drawable.ic_heart_24dp : R.drawable.ic_heart_outline_24dp);
    }

    private void checkMode() {
        // Only the colours change here; switching cards is left to the callers.
        if(favoriteCountText == null || favoriteCountImage == null) return;
        if(isFavoriteModeEnabled()){
            favoriteCountImage.setColorFilter(Color.parseColor("#ff592b"));
            favoriteCountText.setTextColor(Color.parseColor("#ff592b"));
        }
        else{
            favoriteCountImage.clearColorFilter();
            favoriteCountText.setTextColor(Color.parseColor("#767676"));
        }
    }

    private boolean isFavoriteModeEnabled() {
        return favoriteMode;
    }

    /**
     * Leaving an active favorite mode also clears the list and shows a random card; if the mode
     * was already off, only the colours are refreshed.
     */
    private void disableFavoriteMode(){
        if(favoriteMode){
            // The list is not restored after recreation, so it may be null
            if(favoriteList != null){
                favoriteList.clear();
            }
            favoriteIndex = 0;
            favoriteMode = false;
            checkMode();
            next(ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        }
        else{
            favoriteMode = false;
            checkMode();
        }
    }
    /**
     * With no favorites, the mode stays off. Otherwise the list is loaded and reversed, and the
     * index is set to -1 so that next() opens its first entry.
     */
    private void enableFavoriteMode(){
        int favoritesCount = databaseHelper.getFavoritesCount();
        if(favoritesCount == 0){
            favoriteMode = false;
            checkMode();
        }
        else{
            favoriteMode = true;
            checkMode();
            favoriteIndex = -1;
            favoriteList = databaseHelper.getFavoriteItemsId(0, 0);
            Collections.reverse(favoriteList);
            next(ANIMATION_TYPE.SLIDE_ANIMATION_FROM_RIGHT_TO_LEFT);
        }
    }
}
