/*
 * Abstract base for the main activity layer. It keeps flags for action mode, multi-select mode,
 * visibility, description view visibility and removed ads, and declares the description, category
 * and search operations that subclasses must supply. Most other hooks, including the rewarded
 * video callbacks here, are empty or return null, false or 0, so a subclass overrides only what it
 * uses. isActivityVisible reflects only what activityResumed and activityPaused last recorded.
 */
package com.bravolor.mainmodel.helper;

import android.widget.FrameLayout;

import com.bravolor.mainmodel.MainActivity;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.List;

public abstract class ComponentBox extends ActivityConnection implements RewardedVideoAdListener {
    public final int REQ_CODE_SPEECH_INPUT = 100;

    boolean multiSelectActionModeEnabled = false;
    boolean actionModeEnabled = false;
    /**
     * Public, and also set through activityResumed and activityPaused; it is false until the first
     * resume.
     */
    public boolean activityVisible = false;

    /**
     * Only a flag: setting it does not show or hide any view.
     */
    boolean descriptionViewVisible = false;

    boolean adsRemoved = false;

    public void setEnableActionMode(boolean value) {
        actionModeEnabled = value;
    }

    public boolean isEnabledActionMode() {
        return actionModeEnabled;
    }

    public void setEnabledMultiSelectActionMode(boolean value) {
        multiSelectActionModeEnabled = value;
    }

    public boolean isEnabledMultiSelectActionMode() {
        return multiSelectActionModeEnabled;
    }

    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void activityResumed() {
        activityVisible = true;
    }

    public void activityPaused() {
        activityVisible = false;
    }

    public boolean isDescriptionViewHidden() {
        return !descriptionViewVisible;
    }

    public boolean getDescriptionViewVisibility() {
        return descriptionViewVisible;
    }

    public void setDescriptionViewVisibility(boolean descriptionViewVisible) {
        this.descriptionViewVisible = descriptionViewVisible;
    }

    /**
     * Subclasses must provide this; the two-argument overload below does nothing unless
     * overridden.
     */
    public abstract void showDescription(int dictId);

    public void showDescription(int dictId, int sourcePageId) {

    }

    public abstract void showDescriptionTransitionFragment(int dictId);
    /**
     * The overload with an animation type is a no-op by default, unlike the abstract one-argument
     * form.
     */
    public void showDescriptionTransitionFragment(int dictId, MainActivity.ANIMATION_TYPE type) {}
    public abstract void descriptionViewMinimize();
    public abstract void descriptionViewMaximize();
    public abstract boolean isDescriptionViewMaximized();
    public abstract void descriptionViewUpdateSize();

    public abstract void hideDescriptionView(MainActivity.DescriptionAnimationListener listener);
    public abstract void forceHideDescriptionView(MainActivity.DescriptionAnimationListener listener);

    /**
     * Category stack defaults: no current category, null rather than an empty list, and no-op
     * changes.
     */
    public CategoryItem getLastCategory() {return null;}
    public List<CategoryItem> getCategories() {return null;}
    public void removeLastCategory() {}
    public abstract void showCategoryItems(CategoryItem categoryItem);

    public void addCategory(CategoryItem categoryItem) {}
    public void removeLastCategory(CategoryItem newCategoryItem) {}

    public boolean showAppAds() {
        return false;
    }

    public void setAppTitle(String text) {

    }

    public void setAppTitle(int resId) {

    }
    public void setAppBarExpanded(boolean value, boolean animate) {}
    public void setResizeIconListener(ResizeIconListener listener) {}
    public void hideKeyboard() {}

    /**
     * isAdsRemoved and isAdsRemovedWithIAP both read this one flag.
     */
    public void setAdsRemovedWithIAP(boolean value) {
        adsRemoved = value;
    }

    public boolean isAdsRemoved() {
        return adsRemoved;
    }

    public boolean isAdsRemovedWithIAP() {
        return adsRemoved;
    }

    public interface ResizeIconListener {
        void onMinimize();
        void onMaximize();
    }

    public boolean isRewardedVideoAdLoaded() {
        return false;
    }

    public void showRewardedVideoAd() {}

    public FrameLayout getDialogFrameLayout() {
        return null;
    }

    public String getDialogFrameLayoutTag() {
        return null;

    }

    /**
     * Rewarded video events are ignored here; a subclass that shows such ads overrides the ones it
     * needs.
     */
    @Override
    public void onRewardedVideoAdLoaded() {

    }

    @Override
    public void onRewardedVideoAdOpened() {

    }

    @Override
    public void onRewardedVideoStarted() {

    }

    @Override
    public void onRewardedVideoAdClosed() {

    }

    @Override
    public void onRewarded(RewardItem rewardItem) {

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {

    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int i) {

    }

    @Override
    public void onRewardedVideoCompleted() {

    }

    public void onDefaultStartPageChanged(int startPage) {

    }

    public int getCurrentPageId() {
        return 0;
    }

    public void pageTransactionCompleted() {

    }

    public abstract void smartSearch(String newText);

}
