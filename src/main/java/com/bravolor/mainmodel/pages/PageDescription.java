/*
 * Shows one dictionary entry inside a fragment and hosts the actions that work on it. The entry,
 * its note and its bookmarks are read from DatabaseHelper in onCreateView. The body is decoded and
 * turned into styled, clickable text on a background thread. When descriptionViewAnimationFinished
 * is called, that text is appended chunk by chunk. A horizontal toolbar, an overflow popup and a
 * text-selection action mode all dispatch into the same private action methods (favorite,
 * bookmark, note, share, next, previous and random, font size, speech, edit, history, copy, smart
 * search). Changes made here are reported to the host through ComponentBox. Changes reported from
 * other fragments arrive through the FragmentConnection overrides, which ignore events whose
 * source id equals getFragmentId(). A reload detaches and reattaches the same instance, so
 * onCreateView runs again on fresh database data while onCreate does not.
 */
package com.bravolor.mainmodel.pages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.MainActivity;
import com.bravolor.mainmodel.appads.AppAds;
import com.bravolor.mainmodel.appads.AppAdsLayout;
import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.custom.JellyBeanSpanFixTextView;
import com.bravolor.mainmodel.dialogs.BookmarkManager;
import com.bravolor.mainmodel.dialogs.DescriptionToolbarManager;
import com.bravolor.mainmodel.dialogs.EditManager;
import com.bravolor.mainmodel.dialogs.HistoryManager;
import com.bravolor.mainmodel.dialogs.NoteManager;
import com.bravolor.mainmodel.dialogs.WordGeneratorManager;
import com.bravolor.mainmodel.helper.Bookmark;
import com.bravolor.mainmodel.helper.BookmarkItem;
import com.bravolor.mainmodel.helper.ComponentBox;
import com.bravolor.mainmodel.helper.Configuration;
import com.bravolor.mainmodel.helper.DatabaseHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarAdapter;
import com.bravolor.mainmodel.helper.DescriptionToolbarBookmarkItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarFavoriteItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarHelper;
import com.bravolor.mainmodel.helper.DescriptionToolbarItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarNoteItem;
import com.bravolor.mainmodel.helper.DescriptionToolbarTTSItem;
import com.bravolor.mainmodel.helper.DictItem;
import com.bravolor.mainmodel.helper.FragmentConnection;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.HistoryItem;
import com.bravolor.mainmodel.helper.NoteItem;
import com.bravolor.mainmodel.helper.WordGenerator;
import com.bravolor.mainmodel.others.GetItemsAsysn;
import com.bravolor.mainmodel.others.MyTagHandler;
import com.bravolor.mainmodel.others.SpanHolder;
import com.bravolor.mainmodel.tts.SpeechEngine;
import com.bravolor.mainmodel.tts.SpeechHelperButton;
import com.bravolor.mainmodel.tts.SpeechProcessListener;
import com.bravolor.model.R;
import com.squareup.picasso.Picasso;

import it.sephiroth.android.library.tooltip.Tooltip;

import ja.lingo.readers.dsl.DslConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single entry. It also receives the callbacks of the edit and note dialogs, the
 * toolbar adapter, clickable spans in the body and the speech engine, so each of those components
 * calls straight back into this instance.
 */
public class PageDescription extends FragmentConnection implements View.OnClickListener, View.OnLongClickListener, EditManager.EditDialogListener, NoteManager.Listener, DescriptionToolbarAdapter.DescriptionToolbarAdapterListener, Helper.ClickSpanListener, SpeechProcessListener {

    /**
     * Argument key for the entry id that newInstance stores and onCreate reads.
     */
    private static String KEY_ID = "item_id";
    /**
     * Saved-state key for animationFinished, so a recreated fragment knows the enter animation
     * already ran.
     */
    private static String KEY_ANIM_FINISHED = "key_anim_finished";
    private static final String TAG = "pagedescription";
    ImageView closeIcon, resizeIcon, optionsIcon, langIcon, appAdsInfoIcon;
    TextView titleView, additionalTitleView, categoryTitleView, noteTopText, noteBottomText, appTitleView, appDescriptionView;
    View categoryLayout, hiddenButton;
    LinearLayout footerToolbar, footerLayout, noteTopLayout, noteBottomLayout;
    RecyclerView toolbarRecyclerView;
    DescriptionToolbarAdapter toolbarAdapter;
    DescriptionToolbarFavoriteItem favoriteToolbarItem;
    DescriptionToolbarBookmarkItem bookmarkToolbarItem;
    DescriptionToolbarNoteItem noteToolbarItem;
    JellyBeanSpanFixTextView descriptionView;
    DescriptionToolbarTTSItem ttsTitleToolbarItem, ttsDescriptionToolbarItem;
    DictItem dictItem;
    HistoryItem historyItem;
    NoteItem noteItem;
    List<DescriptionToolbarItem> toolbarItems;
    DatabaseHelper databaseHelper;
    private int itemId;
    ComponentBox componentBox;
    /**
     * Last touch-up and touch-down positions in descriptionView's own coordinates. smartSearch
     * anchors its result popup at the up point, then at the down point, then at the origin.
     */
    private Point lastUpTouchPoint, lastDownTouchPoint;
    /**
     * firstLoad stays true until the first onCreateView completes. reloading is set by reload()
     * and cleared at the end of the next onCreateView. Together they decide whether the slide-in
     * and footer animations run, and whether the resize icon rotation takes zero time.
     */
    boolean firstLoad, reloading;
    /**
     * The text view's movement method from before link handling was installed. StyleCallback puts
     * it back while text is selected, because link movement interferes with selection.
     */
    MovementMethod defaultMovementMethod;
    StyleCallback selectionCallback;
    WebView webView;
    SmartSearchListener smartSearchListener;
    SpeechEngine speechEngine;
    /**
     * Styled body built by the background task in onCreateView. null means it has not been built
     * yet or was cleared on purpose before navigating away. onCreateView starts the build only
     * while it is null, and the next, previous and random handlers navigate only while it is
     * non-null.
     */
    SpannableString descriptionSpannable;
    /**
     * Set when descriptionViewAnimationFinished runs or when state is saved, and restored from the
     * saved bundle in onCreate.
     */
    boolean animationFinished;
    ImageView appIcon;
    AppAdsLayout appAdsLayout;
    /**
     * Static slots holding the latest activity and description view. The background DSL conversion
     * and the selection actions read them instead of instance fields. Because the slots are
     * static, the most recently created view overwrites them for every instance.
     */
    private static class PageDescriptionHolder {
        static Activity holderActivity;
        static TextView holderTextView;
    }

    /**
     * Overflow popup, built lazily on first use. It is set back to null after toolbar
     * customisation so the next showWindowOptions rebuilds it from the new item set.
     */
    PopupMenu optionsMenu = null;

    /**
     * Factory that passes the entry id through fragment arguments, so the id survives recreation
     * by the fragment manager.
     */
    public static PageDescription newInstance(int itemId) {
        PageDescription frag = new PageDescription();
        Bundle args = new Bundle();
        args.putInt(KEY_ID, itemId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
        reloading = false;
        databaseHelper = DatabaseHelper.newInstance(getActivity(), null);
        animationFinished = false;

        if (savedInstanceState != null) {
            animationFinished = savedInstanceState.getBoolean(KEY_ANIM_FINISHED);
        }

        if (getArguments() != null) {
            itemId = getArguments().getInt(KEY_ID);
            // A history row is written only when history is enabled and the last description
            // source is not the history page. createdDate is in whole seconds since the epoch.
            if (Configuration.getHistoryStatus(getContext())) {
                if (Configuration.getLastDescriptionSource(getContext()) != Configuration.HISTORY_PAGE_ID) {
                    // updateHistory returns a long row id, which is narrowed to int here. The
                    // HistoryItem is only attached to the entry data and announced later, in
                    // onCreateView.
                    int historyItemId = (int) databaseHelper.updateHistory(itemId);
                    historyItem = new HistoryItem();
                    historyItem.historyId = historyItemId;
                    historyItem.createdDate = (int) (System.currentTimeMillis() / 1000);
                }
            }
        }

        // The shared speech engine is obtained with both configured languages, and the helper
        // button status is reset to STOP, so nothing carries over as playing from a previous page.
        if (Configuration.isTtsSupport(getActivity())) {
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()), Configuration.getTtsSecondLang(getActivity()), this);
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }

        // Stops any speech still running from an earlier page. On a new instance toolbarAdapter is
        // still null here, so stopTTSItems only logs.
        if (speechEngine != null) {
            speechEngine.stop();
            Log.v("tts", "oncreate");
            stopTTSItems(1);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Forced to true before saving, so a restored fragment starts with animationFinished set,
        // whether or not the animation finished.
        animationFinished = true;
        outState.putBoolean(KEY_ANIM_FINISHED, animationFinished);
        super.onSaveInstanceState(outState);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        dictItem = databaseHelper.getItem(itemId, true, true);
        noteItem = databaseHelper.getItemNote(itemId);

        View v;

        // One specific application package gets an alternative layout that contains a WebView.
        // Every other package uses the standard layout, where the lookup of
        // item_description_web_view may return null; every later use of webView checks for that.
        if (getActivity() != null && getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageName().equals("com.ttdictionary.russiancities")) {
            v = inflater.inflate(R.layout.page_description_v2_russian_cities, container, false);
        } else {
            v = inflater.inflate(R.layout.page_description_v2, container, false);
        }


        toolbarRecyclerView = (RecyclerView) v.findViewById(R.id.toolbar_item_recycler_view);
        hiddenButton = (View) v.findViewById(R.id.hidden_button);
        closeIcon = (ImageView) v.findViewById(R.id.item_description_close);
        resizeIcon = (ImageView) v.findViewById(R.id.item_description_resize);
        optionsIcon = (ImageView) v.findViewById(R.id.item_description_options);
        langIcon = (ImageView) v.findViewById(R.id.item_description_lang_icon);
        titleView = (TextView) v.findViewById(R.id.item_title);
        descriptionView = (JellyBeanSpanFixTextView) v.findViewById(R.id.item_description);
        additionalTitleView = (TextView) v.findViewById(R.id.item_additional_title);
        webView = (WebView) v.findViewById(R.id.item_description_web_view);
        // JavaScript is turned off for the web view that renders entry HTML.
        if (webView != null) webView.getSettings().setJavaScriptEnabled(false);
        footerToolbar = (LinearLayout) v.findViewById(R.id.footer_toolbar);
        footerLayout = (LinearLayout) v.findViewById(R.id.footer_layout);
        categoryLayout = (View) v.findViewById(R.id.dict_item_category_layout);
        categoryTitleView = (TextView) v.findViewById(R.id.dict_item_category_title);
        noteTopLayout = (LinearLayout) v.findViewById(R.id.item_note_top_layout);
        noteBottomLayout = (LinearLayout) v.findViewById(R.id.item_note_bottom_layout);
        noteTopText = (TextView) v.findViewById(R.id.item_note_top_text);
        noteBottomText = (TextView) v.findViewById(R.id.item_note_bottom_text);
        appAdsLayout = (AppAdsLayout) v.findViewById(R.id.native_ad_layout);
        appIcon = (ImageView) v.findViewById(R.id.desc_app_icon);
        appTitleView = (TextView) v.findViewById(R.id.desc_app_title);
        appDescriptionView = (TextView) v.findViewById(R.id.desc_app_description);
        appAdsInfoIcon = (ImageView) v.findViewById(R.id.desc_app_ads_info);
        // The ad click listeners are attached before the null-entry check, so they work even when
        // the entry could not be loaded.
        appAdsLayout.setOnClickListener(this);
        appAdsInfoIcon.setOnClickListener(this);

        // If the id no longer resolves to an entry, the rest of setup is skipped. The inflated
        // view is returned with only the ad listeners attached, and no toolbar or text.
        if (dictItem == null) return v;

        // The host activity must implement ComponentBox. Otherwise this cast throws a
        // ClassCastException.
        componentBox = (ComponentBox) getActivity();

        // set history
        if (historyItem != null && firstLoad) {
            historyItem.copyFrom(dictItem);

            if (componentBox != null) componentBox.addHistoryItem(-1, historyItem);
        }


        // set On Long Click Listener
        noteTopLayout.setOnLongClickListener(this);
        noteBottomLayout.setOnLongClickListener(this);

        // set app ads
        if (componentBox.showAppAds()) {
            // The ad block appears only when the host allows ads and AppAds has a promoted app.
            // Its icon is loaded with Picasso, with a fallback drawable if loading fails. In every
            // other case the block is hidden.
            AppAds appAds = AppAds.getInstance(getContext());
            appAds.initializeAndUpdateEachRequest(10);
            AppItem appItem = appAds.getPromotedApp();
            if (appItem != null) {
                appAdsLayout.setAppItem(appItem);
                appTitleView.setText(appItem.title);
                appDescriptionView.setText(appItem.description);
                Picasso.with(getContext()).load(appItem.icon).error(R.drawable.ic_android_grey600_48dp).into(appIcon);
                appAdsLayout.setVisibility(View.VISIBLE);
            } else {
                appAdsLayout.setVisibility(View.GONE);
            }
        } else {
            appAdsLayout.setVisibility(View.GONE);
        }

        // On the first build the toolbar items do not exist yet, so this call only sets the note
        // panels. configureFooterToolBar calls updateNote again once the note toolbar item is
        // known.
        updateNote();

        // set title && category
        if (Configuration.isCategoryModeEnabled(getActivity()) && dictItem != null && dictItem.categoryItem != null) {
            categoryLayout.setVisibility(View.VISIBLE);
            categoryLayout.setOnClickListener(this);
            categoryTitleView.setText(dictItem.categoryItem.title);
        } else {
            categoryLayout.setVisibility(View.GONE);
        }

        // API 23 added setTextAppearance(int). Older devices need the overload that takes a
        // Context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (descriptionView != null) descriptionView.setTextAppearance(Configuration.getTextAppearance(getActivity()));
        } else {
            if (descriptionView != null) descriptionView.setTextAppearance(getActivity(), Configuration.getTextAppearance(getActivity()));
        }

        // A stored size above zero is in pixels and overrides the size from the text appearance.
        // It is the value that increaseFontSize and decreaseFontSize persist.
        if (Configuration.getDescriptionTextSize(getActivity()) > 0) {
            if (descriptionView != null) descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, Configuration.getDescriptionTextSize(getActivity()));
        }

        // In two-language dictionaries the flag shows the entry's language: lang 0 selects the
        // first flag and lang 1 the second. Any other value keeps the layout's default image.
        if (Configuration.isTwoLanguageSupport(getActivity())) {
            langIcon.setVisibility(View.VISIBLE);
            if (dictItem != null) {
                if (dictItem.lang == 0) {
                    langIcon.setImageResource(R.drawable.ic_flag_1);
                } else if (dictItem.lang == 1) {
                    langIcon.setImageResource(R.drawable.ic_flag_2);
                }
            }
        }

        closeIcon.setOnClickListener(this);
        resizeIcon.setOnClickListener(this);
        optionsIcon.setOnClickListener(this);

        // The toolbar scrolls horizontally. DescriptionToolbarHelper.init supplies the item list,
        // and that same list object is later cleared and refilled in place when the user
        // customises the toolbar.
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        toolbarRecyclerView.setLayoutManager(mLayoutManager);

        toolbarItems = DescriptionToolbarHelper.init(getActivity());
        toolbarAdapter = new DescriptionToolbarAdapter(getContext(), this, toolbarItems);
        toolbarRecyclerView.setAdapter(toolbarAdapter);

        // These static slots are filled before the body task starts, because that task reads
        // holderActivity for DslConverter.
        PageDescriptionHolder.holderActivity = getActivity();
        PageDescriptionHolder.holderTextView = descriptionView;

        configureFooterToolBar();

        // If the host is already maximised, the resize icon is turned to its maximised angle.
        // During a reload the rotation takes zero time.
        if (componentBox.isDescriptionViewMaximized()) {
            onMaximize();
        }

        // The original movement method is kept before link movement is installed, so selection
        // mode can swap back to it.
        if (descriptionView != null) defaultMovementMethod = descriptionView.getMovementMethod();
        if (descriptionView != null) descriptionView.setMovementMethod(LinkMovementMethod.getInstance());

        if (dictItem != null) {
            // The title is hidden until after layout. The posted runnable reads getLineCount
            // first, then caps the view at two lines. For example, a title that wraps to three
            // lines is shown in two, and the full title also appears in the additional title view
            // if the resource flag allows it.
            titleView.setText(Html.fromHtml(dictItem.title, null, new MyTagHandler()));
            titleView.setVisibility(View.INVISIBLE);
            titleView.post(new Runnable() {
                @Override
                public void run() {
                    if (titleView == null || additionalTitleView == null || getActivity() == null) return;
                    int lineCount = titleView.getLineCount();
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setMaxLines(2);
                    if (lineCount > 2 && getActivity().getResources().getBoolean(R.bool.settings_show_additional_title)) {
                        additionalTitleView.setVisibility(View.VISIBLE);
                        additionalTitleView.setText(Html.fromHtml(dictItem.title, null, new MyTagHandler()));
                    }
                }
            });

            // Background build of the body. It decompresses or copies the stored bytes, runs the
            // DSL converter, and then either sends a JSON field to the WebView (alternative
            // package) or parses HTML into spans. Views are only touched through runOnUiThread.
            AsyncTask<String, Integer, Void> createSpannableStringAsysncTask = new AsyncTask<String, Integer, Void>() {
                @Override
                protected Void doInBackground(String... strings) {
                    if (getActivity() == null) {
                        cancel(true);
                        return null;
                    }
                    boolean compressorSupport = getActivity().getResources().getBoolean(R.bool.compressor_support);
                    String htmldata = "";
                    // Only original entries are stored compressed. Edited or user-added entries
                    // keep a plain body and are converted directly. A failed decompression is
                    // logged and leaves htmldata empty.
                    if (compressorSupport && !dictItem.isEdited && !dictItem.isAdded) {
                        try {
                            htmldata = Helper.decompress(dictItem.body);
                        } catch (Exception e) {
                            e.printStackTrace();
                            Crashlytics.logException(e);
                        }
                    } else {
                        htmldata = new String(dictItem.body);
                    }

                    // convert to dsl
                    try {
                        // DSL conversion errors are swallowed, so the unconverted text goes on to
                        // parsing. Blank text skips the converter.
                        DslConverter dslConverter = new DslConverter(PageDescriptionHolder.holderActivity);
                        if (!htmldata.trim().isEmpty()) htmldata = dslConverter.convertBody(dictItem.title, htmldata);
                    } catch (Exception e) {}

                    // set initial data
                    if (getActivity() != null && getActivity().getApplicationContext() != null && getActivity().getApplicationContext().getPackageName().equals("com.ttdictionary.russiancities")) {
                        try {
                            JSONObject jsonData = new JSONObject(htmldata);
                            final String data = jsonData.getString("description");
                            dictItem.description = jsonData.getString("share_description");
                            descriptionSpannable = new SpannableString(dictItem.description);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        if (webView != null) webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
                                    } catch (Exception e) {Crashlytics.logException(e);e.printStackTrace();}
                                }
                            });
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The raw HTML is kept on the entry. Helper.clickify receives this
                        // fragment as its ClickSpanListener, so link taps come back through
                        // onClickUrlSpan. The plain string form becomes dictItem.description.
                        dictItem.rawDescription = htmldata;
                        if (getActivity() == null) return null;
                        Spanned result = Html.fromHtml(htmldata, null, new MyTagHandler());
                        descriptionSpannable = Helper.clickify(descriptionView, result, PageDescription.this);
                        dictItem.description = descriptionSpannable.toString();

                        if (getActivity() == null) return null;
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    descriptionView.setText(descriptionSpannable);
                                } catch (Exception e) {Crashlytics.logException(e);e.printStackTrace();}
                            }
                        });
                        if (animationFinished) {}
                    }
                    return null;
                }
            };

            // The build starts only when no styled body exists. If one is already held, only a
            // missing plain description is filled in from it.
            if (descriptionSpannable == null) {
                createSpannableStringAsysncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
            } else if (dictItem.description == null || dictItem.description.isEmpty()) {
                dictItem.description = descriptionSpannable.toString();
            }
        }

        // The slide-in from the left over 200 ms runs only when the view is rebuilt for neither
        // the first load nor a reload.
        if (!firstLoad && !reloading) {
            AnimatorSet set = new AnimatorSet();

            ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(v, "translationX", -400f, 0f);
            ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(v, "alpha", .0f, 1f);

            set.play(translationAnimator).with(alphaAnimator);
            set.setDuration(200);
            set.start();
        }

        // The flags are cleared last, because the resize animation and the footer setup above both
        // read them during this build.
        reloading = false;
        firstLoad = false;

        selectionCallback = new StyleCallback();
        if (descriptionView != null) descriptionView.setCustomSelectionActionModeCallback(selectionCallback);

        // on touch listener only on descrription view
        if (descriptionView != null) descriptionView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    lastUpTouchPoint = new Point(x, y);

                    descriptionViewActionUpEvent();

                } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    int x = (int) event.getX();
                    int y = (int) event.getY();
                    lastDownTouchPoint = new Point(x, y);
                }
                return false;
            }
        });

        // Speech progress for this page comes back through the SpeechProcessListener methods
        // below.
        if (speechEngine != null) speechEngine.setProcessListener(this);

        return v;
    }

    @Override
    public int getFragmentId() {
        return Configuration.DESCRIPTION_PAGE_ID;
    }

    @Override
    public void descriptionViewAnimationFinished() {

        Log.v(TAG, "descriptionViewAnimationFinished");

        animationFinished = true;

        new AsyncTask<String, Integer, Void>() {

            List<SpanHolder> spanHolders = new ArrayList<>();

            @Override
            protected Void doInBackground(String... params) {

                if (descriptionSpannable == null) {
                    Helper.trackEvent("Description", "Error", "descriptionSpannableString is null");
                    return null;
                }

                Object[] spans = descriptionSpannable.getSpans(0, descriptionSpannable.length(), Object.class);
                for (Object o : spans) {
                    int start = descriptionSpannable.getSpanStart(o);
                    int end = descriptionSpannable.getSpanEnd(o);
                    int flag = descriptionSpannable.getSpanFlags(o);
                    if (start < 0) start = 0;
                    if (end > descriptionSpannable.length()) end = descriptionSpannable.length();
                    SpanHolder spanHolder = new SpanHolder(start, end, flag, o);
                    spanHolders.add(spanHolder);
                }

                // Worked trace for a 2500-character body: the task publishes (0,1000), sleeps,
                // publishes (1000,2000), sleeps, then publishes the remainder (2000,2500). The
                // third value is always parts (1000). For a 600-character body the single range is
                // (0,600).
                int step = 1;
                int parts = 1000;
                int count = descriptionSpannable.length();
                while (count > 0 && !isCancelled()) {
                    if (count / parts > 0) {
                        publishProgress((step - 1) * parts, (step * parts), parts);
                        count -= parts;
                        step++;
                        try {Thread.sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                    } else if (count % parts > 0) {
                        publishProgress((step - 1) * parts, ((step - 1) * parts) + (count % parts), parts);
                        count -= count % parts;
                    }
                }

                return null;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                appendSpans(values);
            }

            // Runs on the UI thread because onProgressUpdate calls it. It copies the plain text of
            // [start,end), then clips each recorded span to that range and shifts it by start. For
            // example, a span over 950–1050 in the chunk 1000–2000 is set on 0–50 of the part.
            protected void appendSpans(Integer... parameters) {
                super.onProgressUpdate(parameters);

                int start = parameters[0];
                int end = parameters[1];
                int length = parameters[2];

                // If the fragment has been detached, the rest of the chunk work is cancelled.
                if (getActivity() == null) {
                    cancel(true);
                    return;
                }

                // A null body gets one 500 ms wait on the UI thread, to give a concurrent build
                // time to finish, before giving up on this chunk.
                if (descriptionSpannable == null) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                // the spannable may have been cleared in the meantime
                if (descriptionSpannable == null) return;

                SpannableStringBuilder part = new SpannableStringBuilder(descriptionSpannable.subSequence(start, end).toString());

                for (SpanHolder holder : spanHolders) {
                    int realStart = Math.max(start, holder.start);
                    int realEnd = Math.min(end, holder.end);
                    if (realEnd <= realStart) continue;

                    // The span type is taken from toString() text before '@', which is the class
                    // name under Object's default toString. Only exact framework classes match the
                    // named cases. Subclasses and other span types take the default branch, which
                    // reuses the original span object with flags 0.
                    String tagName = holder.span.toString();
                    if (tagName.contains("@")) tagName = tagName.substring(0, tagName.indexOf("@"));
                    switch (tagName) {
                        case "android.text.style.ClickableSpan":
                            final ClickableSpan clickableSpan = (ClickableSpan) holder.span;
                            // Clickable spans are re-created as a wrapper that forwards clicks to
                            // the original span, so the handler built by clickify still runs.
                            ClickableSpan cSpan = new ClickableSpan() {
                                @Override
                                public void onClick(View widget) {
                                    clickableSpan.onClick(widget);
                                }
                            };
                            // A failed setSpan, for example one caused by bounds outside the part,
                            // is ignored so the rest of the spans and the chunk itself are still
                            // applied.
                            try {part.setSpan(cSpan, realStart - start, realEnd - start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);} catch (Exception e) {}
                            break;
                        case "android.text.style.StyleSpan":
                            try {part.setSpan(new StyleSpan(((StyleSpan) holder.span).getStyle()), realStart - start, realEnd - start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);} catch (Exception e) {}
                            break;
                        case "android.text.style.StrikethroughSpan":
                            try {part.setSpan(new StrikethroughSpan(), realStart - start, realEnd - start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);} catch (Exception e) {}
                            break;
                        case "android.text.style.UnderlineSpan":
                            try {part.setSpan(new UnderlineSpan(), realStart - start, realEnd - start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);} catch (Exception e) {}
                            break;
                        default:
                            try {part.setSpan(holder.span, realStart - start, realEnd - start, 0);} catch (Exception e) {}
                            break;
                    }
                }

                try {descriptionView.append(part);} catch (Exception e) {e.printStackTrace();Helper.trackEvent("Description", "Error", "Spanned");}

                // The third parameter is always 1000, so the fade-in and small upward slide run
                // only when the first chunk is also the whole body, meaning the body is shorter
                // than 1000 characters.
                if (start == 0 && end < length) {
                    descriptionView.setAlpha(0f);
                    AnimatorSet set = new AnimatorSet();
                    ObjectAnimator translYAnim = ObjectAnimator.ofFloat(descriptionView, "translationY", 2f, 0f);
                    ObjectAnimator alphaAnim = ObjectAnimator.ofFloat(descriptionView, "alpha", .0f, 1f);
                    set.play(alphaAnim)
                            .with(translYAnim);
                    set.setDuration(250);
                    set.start();
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == optionsIcon.getId()) {
            showWindowOptions();
        } else if (v.getId() == resizeIcon.getId()) {
            resizeWindow();
        } else if (v.getId() == closeIcon.getId()) {
            closeWindow();
        } else if (v.getId() == appAdsLayout.getId()) {
            // Tapping the promoted-app block calls request on the layout and then hides the block.
            appAdsLayout.request();
            appAdsLayout.close();
        } else if (v.getId() == appAdsInfoIcon.getId()) {
            showAppAdsInfo();
        } else if (v.getId() == categoryLayout.getId()) {
            showCategoryItems();
        }
    }

    /**
     * Rebinds the typed toolbar items after the list is created or replaced, syncs their favorite,
     * note, bookmark and speech states with the entry, and shows the footer. The footer slides up
     * on the first build and appears at once on later ones.
     */
    private void configureFooterToolBar() {
        if (Configuration.isTtsSupport(getActivity()) && dictItem != null) {
            // The engine is fetched again here, so a toolbar rebuilt after customisation is tied
            // to the current shared instance.
            speechEngine = SpeechEngine.getInstance(Configuration.getTtsFirstLang(getActivity()), Configuration.getTtsSecondLang(getActivity()), this);
            SpeechHelperButton.status = SpeechHelperButton.STATUS.STOP;
        }

        // These ids must match the dispatch in onToolbarItemClick.
        favoriteToolbarItem = (DescriptionToolbarFavoriteItem) findToolbarItem(DescriptionToolbarHelper.ID_FAVORITE, DescriptionToolbarFavoriteItem.class.getName());
        bookmarkToolbarItem = (DescriptionToolbarBookmarkItem) findToolbarItem(DescriptionToolbarHelper.ID_BOOKMARK, DescriptionToolbarBookmarkItem.class.getName());
        noteToolbarItem = (DescriptionToolbarNoteItem) findToolbarItem(DescriptionToolbarHelper.ID_NOTE, DescriptionToolbarNoteItem.class.getName());
        ttsTitleToolbarItem = (DescriptionToolbarTTSItem) findToolbarItem(DescriptionToolbarHelper.ID_TTS_TITLE, DescriptionToolbarTTSItem.class.getName());
        ttsDescriptionToolbarItem = (DescriptionToolbarTTSItem) findToolbarItem(DescriptionToolbarHelper.ID_TTS_DESCRIPTION, DescriptionToolbarTTSItem.class.getName());

        if (favoriteToolbarItem != null) {
            favoriteToolbarItem.setState(dictItem.favorite == 1);
            toolbarAdapter.notifyDataSetChanged();
        }
        if (speechEngine != null) {
            // Speech buttons are reset to idle only when nothing is being spoken, so a reload
            // during speech keeps showing progress.
            if (ttsTitleToolbarItem != null && !speechEngine.isSpeaking()) ttsTitleToolbarItem.setRunning(false);
            if (ttsDescriptionToolbarItem != null && !speechEngine.isSpeaking()) ttsDescriptionToolbarItem.setRunning(false);
        }

        updateNote();
        updateToolBarBookmark();

        // On the first build the footer rises 200 px over 600 ms after a 100 ms delay. It is made
        // visible only when the animation starts, so it does not flash in its final place during
        // the delay.
        if (firstLoad) {
            ObjectAnimator anim = ObjectAnimator.ofFloat(footerToolbar, "translationY", 200f, 0f);
            anim.setStartDelay(100);
            anim.setDuration(600);
            anim.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationStart(Animator animation) {
                    footerToolbar.setVisibility(View.VISIBLE);
                }
            });
            anim.start();
        } else {
            footerToolbar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up a toolbar item by id and returns it only if it is an instance of the named class,
     * so callers can cast safely. The lookup builds a probe item from the id and relies on
     * DescriptionToolbarItem.equals inside indexOf. A missing list, a missing id or a class
     * mismatch returns null.
     */
    private DescriptionToolbarItem findToolbarItem(int index, String className) {
        if (toolbarItems == null) return null;

        int itemIndex = toolbarItems.indexOf(new DescriptionToolbarItem(index));
        if (itemIndex < 0) return null;

        try {
            if (Class.forName(className).isInstance(toolbarItems.get(itemIndex))) {
                return toolbarItems.get(itemIndex);
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onToolbarItemClick(DescriptionToolbarItem item, View view) {
        // show tooltip
        if (item.showTooltip() && !item.isTooltipShowed(getActivity()) && view != null) {
            showTooltip(view, item.getTooltipTextId());
            item.setTooltipShowed(getActivity());
        } else {
            if (item.id == DescriptionToolbarHelper.ID_FAVORITE) {
                addFavorite();
            } else if (item.id == DescriptionToolbarHelper.ID_BOOKMARK) {
                showBookmarkDialog();
            } else if (item.id == DescriptionToolbarHelper.ID_SHARE) {
                sharebutton();
            } else if (item.id == DescriptionToolbarHelper.ID_NOTE) {
                showNoteDialog();
            } else if (item.id == DescriptionToolbarHelper.ID_RANDOM) {
                random();
            } else if (item.id == DescriptionToolbarHelper.ID_NEXT) {
                next();
            } else if (item.id == DescriptionToolbarHelper.ID_PREVIOUS) {
                previous();
            } else if (item.id == DescriptionToolbarHelper.ID_TEXT_SIZE_INCREASE) {
                increaseFontSize();
            } else if (item.id == DescriptionToolbarHelper.ID_TEXT_SIZE_DECREASE) {
                decreaseFontSize();
            } else if (item.id == DescriptionToolbarHelper.ID_TTS_TITLE) {
                listenTitle();
            } else if (item.id == DescriptionToolbarHelper.ID_TTS_DESCRIPTION) {
                listenDescription();
            } else if (item.id == DescriptionToolbarHelper.ID_EDIT) {
                edit();
            } else if (item.id == DescriptionToolbarHelper.ID_SETTING) {
                toolbarSettings();
            } else if (item.id == DescriptionToolbarHelper.ID_HISTORY) {
                history();
            } else if (item.id == DescriptionToolbarHelper.ID_CLIPBOARD) {
                copying();
            }
        }
    }

    @Override
    public void onToolbarItemProgressBarClick(DescriptionToolbarItem item) {
        if (item.id == DescriptionToolbarHelper.ID_TTS_TITLE) {
            listenTitle();
        } else if (item.id == DescriptionToolbarHelper.ID_TTS_DESCRIPTION) {
            listenDescription();
        }
    }

    @Override
    public void onToolbarItemLongClick(DescriptionToolbarItem item) {
        if (getContext() == null) return;

        if (item.id == DescriptionToolbarHelper.ID_PREVIOUS) {
            showPreviousWordGeneratorManager();
        } else if (item.id == DescriptionToolbarHelper.ID_NEXT) {
            showNextWordGeneratorManager();
        } else if (item.id == DescriptionToolbarHelper.ID_RANDOM) {
            showRandomWordGeneratorManager();
        } else if (item.id == DescriptionToolbarHelper.ID_CLIPBOARD) {
            copyingManager();
        }
    }

    /**
     * Shows a one-off tooltip above the toolbar item, with an overlay. Any touch closes it and
     * consumes that touch.
     */
    private void showTooltip(View v, int textRes) {
        Activity activity = getActivity();
        if (activity == null) return;

        Tooltip.make(activity,
                new Tooltip.Builder(101)
                        .anchor(v, Tooltip.Gravity.TOP)
                        .closePolicy(Tooltip.ClosePolicy.TOUCH_ANYWHERE_CONSUME, 0)
                        .text(getResources(), textRes)
                        .maxWidth(500)
                        .withArrow(true)
                        .withOverlay(true)
                        .withStyleId(R.style.ToolTipLayoutCustomStyle)
                        .build()
        ).show();

    }

    /**
     * Opens the word generator dialog for the previous direction, starting from this entry. The
     * dialog is not shown while the activity is missing or finishing, and a failed show is only
     * logged.
     */
    private void showPreviousWordGeneratorManager() {
        WordGeneratorManager manager = WordGeneratorManager.newInstance(dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS);
        if (getActivity() == null || getActivity().isFinishing()) return;
        try {
            manager.show(getFragmentManager(), "word_generator_manager");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void showNextWordGeneratorManager() {
        WordGeneratorManager manager = WordGeneratorManager.newInstance(dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT);
        if (getActivity() == null || getActivity().isFinishing()) return;
        try {
            manager.show(getFragmentManager(), "word_generator_manager");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    private void showRandomWordGeneratorManager() {
        WordGeneratorManager manager = WordGeneratorManager.newInstance(dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM);
        if (getActivity() == null || getActivity().isFinishing()) return;
        try {
            manager.show(getFragmentManager(), "word_generator_manager");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Marks the title speech item as running and the description item as idle, then finds the
     * title item's view to use as a popup anchor. Title text is spoken in the first language for
     * entries with lang 0 and in the second language otherwise.
     */
    private void listenTitle() {
        View progressView = null;
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(true);
                int itemTitleIndex = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (itemTitleIndex > -1) {
                    toolbarAdapter.notifyItemChanged(itemTitleIndex);
                    RecyclerView.ViewHolder holder = toolbarRecyclerView.findViewHolderForAdapterPosition(itemTitleIndex);
                    // findViewHolderForAdapterPosition returns null when the item is scrolled out
                    // of view. Here its result is used directly.
                    progressView = holder.itemView;
                }
            }
            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(false);
                int itemDescriptionIndex = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (itemDescriptionIndex > -1) toolbarAdapter.notifyItemChanged(itemDescriptionIndex);
            }
        }
        listen(dictItem.title, dictItem.lang == 0 ? SpeechEngine.Lang.FIRST_LANG : SpeechEngine.Lang.SECOND_LANG, progressView);
        Helper.trackEvent("TTS", "start", "title");
    }

    private void listenDescription() {
        View progressView = null;
        if (toolbarAdapter != null) {
            if (ttsTitleToolbarItem != null) {
                ttsTitleToolbarItem.setRunning(false);
                int itemTitleIndex = toolbarItems.indexOf(ttsTitleToolbarItem);
                if (itemTitleIndex > -1) toolbarAdapter.notifyItemChanged(itemTitleIndex);
            }
            if (ttsDescriptionToolbarItem != null) {
                ttsDescriptionToolbarItem.setRunning(true);
                int itemDescriptionIndex = toolbarItems.indexOf(ttsDescriptionToolbarItem);
                if (itemDescriptionIndex > -1) {
                    toolbarAdapter.notifyItemChanged(itemDescriptionIndex);
                    RecyclerView.ViewHolder holder = toolbarRecyclerView.findViewHolderForAdapterPosition(itemDescriptionIndex);
                    progressView = holder.itemView;
                }
            }
        }
        // The description is spoken in the language opposite to the entry's: lang 0 reads the body
        // in the second language, and any other lang reads it in the first.
        listen(descriptionView.getText().toString(), dictItem.lang == 0 ? SpeechEngine.Lang.SECOND_LANG : SpeechEngine.Lang.FIRST_LANG, progressView);
        Helper.trackEvent("TTS", "start", "description");
    }

    /**
     * Resets both speech toolbar items to idle and refreshes only their rows. The argument appears
     * only in the log line. Nothing happens until the toolbar adapter exists.
     */
    private void stopTTSItems(int state) {

        Log.v("tts", "stop tts item: " + state);

        if (toolbarAdapter == null) return;

        if (ttsTitleToolbarItem != null) {
            ttsTitleToolbarItem.setRunning(false);
            int itemTitleIndex = toolbarItems.indexOf(ttsTitleToolbarItem);
            if (itemTitleIndex > -1) toolbarAdapter.notifyItemChanged(itemTitleIndex);
        }
        if (ttsDescriptionToolbarItem != null) {
            ttsDescriptionToolbarItem.setRunning(false);
            int itemDescriptionIndex = toolbarItems.indexOf(ttsDescriptionToolbarItem);
            if (itemDescriptionIndex > -1) toolbarAdapter.notifyItemChanged(itemDescriptionIndex);
        }
    }

    /**
     * Acts as a toggle. If speech is running it is stopped. Otherwise, with no selection the given
     * text is spoken in the given language. With a selection, a monolingual dictionary speaks the
     * selected text in the first language, and a bilingual one offers a language popup at the
     * toolbar item. Without an anchor view, the full given text is spoken in the first language.
     */
    private void listen(String text, SpeechEngine.Lang lang, View progressView) {
        if (speechEngine != null && speechEngine.isSpeaking()) {
            Helper.trackEvent("TTS", "stop", "");
            speechEngine.stop();
            stopTTSItems(2);
        } else {
            if (descriptionView.getSelectionStart() == descriptionView.getSelectionEnd()) {
                startTts(null, lang, text);
            } else {
                if (Configuration.isMonolingual(getActivity())) {
                    text = descriptionView.getText().toString().substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
                    startTts(null, SpeechEngine.Lang.FIRST_LANG, text);
                } else {
                    if (progressView == null) {
                        startTts(null, SpeechEngine.Lang.FIRST_LANG, text);
                    } else {
                        final PopupMenu popup = new PopupMenu(getActivity(), progressView);
                        popup.getMenuInflater().inflate(R.menu.speech_recognize_menu, popup.getMenu());
                        Helper.setForceShowIcon(popup);
                        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                // The selection is read again when a language is picked, so a
                                // change made while the popup was open is respected. For example,
                                // selecting characters 5 to 12 speaks substring(5, 12).
                                String text = descriptionView.getText().toString().substring(descriptionView.getSelectionStart(), descriptionView.getSelectionEnd());
                                if (item.getItemId() == R.id.sr_lang_1) {
                                    Helper.trackEvent("TTS", "start", "description lang1");
                                    startTts(null, SpeechEngine.Lang.FIRST_LANG, text);
                                    popup.dismiss();
                                } else {
                                    Helper.trackEvent("TTS", "start", "description lang2");
                                    startTts(null, SpeechEngine.Lang.SECOND_LANG, text);
                                    popup.dismiss();
                                }
                                return false;
                            }
                        });

                        popup.show();
                    }
                }
            }
        }
    }

    /**
     * Explains the promoted-app block. Confirming also hides the block.
     */
    private void showAppAdsInfo() {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(R.string.app_ads_info_message);
        builder.setCancelable(true);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (appAdsLayout != null) appAdsLayout.close();
            }
        });
        builder.show();
    }

    /**
     * Without a toolbar item the favorite is toggled in the database and the host is notified
     * directly. With one, the item handles the change and the flag and host are updated only in
     * its callbacks.
     */
    private void addFavorite() {
        // updateFavorite's result decides the new flag: FAV_UPDATE means it is now a favorite (1)
        // and anything else means it is not (0). The host is then told to add or remove the entry.
        if (favoriteToolbarItem == null) {
            if (dictItem != null) {
                dictItem.favorite = databaseHelper.updateFavorite(dictItem.id, false) == DatabaseHelper.FAV_UPDATE ? 1 : 0;

                if (dictItem.favorite == 1) {
                    if (componentBox != null) componentBox.addFavorite(getFragmentId(), dictItem);
                } else {
                    if (componentBox != null) componentBox.deleteFavorite(getFragmentId(), dictItem.id);
                }
            }
        } else {
            favoriteToolbarItem.updateState(dictItem.favorite == 1, dictItem.id, getContext(), new DescriptionToolbarFavoriteItem.Listener() {
                @Override
                public void onAdded() {
                    if (dictItem != null) dictItem.favorite = 1;
                    if (toolbarAdapter != null) toolbarAdapter.notifyDataSetChanged();
                    if (componentBox != null) componentBox.addFavorite(getFragmentId(), dictItem);
                }

                @Override
                public void onRemoved() {
                    if (dictItem != null) dictItem.favorite = 0;
                    if (toolbarAdapter != null) toolbarAdapter.notifyDataSetChanged();
                    if (componentBox != null) componentBox.deleteFavorite(getFragmentId(), dictItem.id);
                }
            });
        }
    }

    /**
     * Refreshes the note toolbar icon and shows the note text above the body when its position is
     * 0, or below it for any other position. The note is shown only while the note page is enabled
     * and a note exists; otherwise both panels are hidden and their text cleared.
     */
    public void updateNote() {
        if (noteToolbarItem != null) {
            noteToolbarItem.setState(noteItem != null, getContext());
        }

        if (toolbarAdapter != null) {
            toolbarAdapter.notifyDataSetChanged();
        }

        if (Configuration.getPageVisibility(getContext(), Configuration.NOTE_PAGE_ID) && noteItem != null) {
            if (noteItem.getPosition() == 0) {
                noteTopLayout.setVisibility(View.VISIBLE);
                noteBottomLayout.setVisibility(View.GONE);
                noteTopText.setText(noteItem.getNote());
            } else {
                noteTopLayout.setVisibility(View.GONE);
                noteBottomLayout.setVisibility(View.VISIBLE);
                noteBottomText.setText(noteItem.getNote());
            }
        } else {
            noteTopLayout.setVisibility(View.GONE);
            noteBottomLayout.setVisibility(View.GONE);
            noteTopText.setText("");
            noteBottomText.setText("");
        }
    }

    /**
     * Opens the history dialog for this entry. It is not shown while the activity is missing or
     * finishing.
     */
    public void history() {
        HistoryManager manager = HistoryManager.newInstance(dictItem.id);
        if (getActivity() == null || getActivity().isFinishing()) return;
        try {
            manager.show(getFragmentManager(), "history_manager");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public void noteAdded(NoteItem note) {
        this.noteItem = note;
        this.noteItem.dictItem = dictItem;
        updateNote();

        if (componentBox != null) componentBox.noteAdded(getFragmentId(), noteItem);

        Helper.trackEvent("Note", "Added", "");
    }

    @Override
    public void noteUpdated(NoteItem note) {
        this.noteItem = note;
        this.noteItem.dictItem = dictItem;
        updateNote();

        if (componentBox != null) componentBox.noteUpdated(getFragmentId(), noteItem);

        Helper.trackEvent("Note", "Updated", "");
    }

    @Override
    public void noteRemoved(NoteItem note) {
        if (componentBox != null) componentBox.noteDeleted(getFragmentId(), noteItem);

        noteItem = null;
        updateNote();

        Helper.trackEvent("Note", "Removed", "");
    }

    @Override
    public void noteDeleted(int fromFragmentId, NoteItem noteItem) {
        if (getFragmentId() != fromFragmentId && noteItem != null) {
            this.noteItem = null;
            updateNote();
        }
    }

    @Override
    public void itemEdited(DictItem dictItem) {
        reload();
        if (componentBox != null) componentBox.itemDescriptionEdited(getFragmentId(), dictItem);
    }

    @Override
    public void itemRestored(DictItem dictItem) {
        reload();
        if (componentBox != null) componentBox.itemDescriptionRestored(getFragmentId(), dictItem);
    }

    @Override
    public void itemDeleted(int dictItemId) {
        if (componentBox != null) componentBox.itemDeleted(getFragmentId(), dictItemId);
    }

    /**
     * The word shown here was deleted, here or elsewhere: the window closes.
     */
    @Override
    public void itemDeleted(int fromFragmentId, int dictItemId) {
        if (dictItem != null && dictItem.id == dictItemId) closeWindow();
    }

    @Override
    public void itemUpdated(DictItem dictItem) {
        reload();
        if (componentBox != null) componentBox.itemDescriptionUpdated(getFragmentId(), dictItem);
    }

    /**
     * Clears the shown text and the styled body, so the next onCreateView starts a new build. The
     * detach and attach on the same instance re-run onCreateView but not onCreate, so no second
     * history row is written. The reloading flag skips the slide-in animation.
     */
    private void reload() {
        descriptionView.setText("");
        descriptionSpannable = null;
        reloading = true;
        getFragmentManager().beginTransaction().detach(PageDescription.this).attach(PageDescription.this).commit();
    }

    @Override
    public void itemDescriptionEdited(int fromFragmentId, DictItem dictItem) {
        if (getFragmentId() != fromFragmentId && dictItem != null) {
            reload();
        }
    }

    @Override
    public void itemDescriptionRestored(int fromFragmentId, DictItem dictItem) {
        if (getFragmentId() != fromFragmentId && dictItem != null) {
            reload();
        }
    }

    @Override
    public void itemDescriptionUpdated(int fromFragmentId, DictItem dictItem) {
        if (getFragmentId() != fromFragmentId && dictItem != null) {
            reload();
        }
    }

    /**
     * The popup lists every enabled toolbar item that is not active, sorted by
     * DescriptionToolbarHelper.sort, plus the resource's customise entry. Each menu id equals the
     * toolbar item id, so a click is turned back into an item and dispatched through
     * onToolbarItemClick.
     */
    private void showWindowOptions() {
        if (optionsMenu == null) {
            optionsMenu = new PopupMenu(getContext(), optionsIcon, Gravity.CENTER);
            optionsMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    if (item.getItemId() == R.id.action_description_toolbar_customize) {
                        toolbarSettings();
                    } else {
                        onToolbarItemClick(new DescriptionToolbarItem(item.getItemId()), null);
                    }
                    return false;
                }
            });
            MenuInflater inflater = optionsMenu.getMenuInflater();
            inflater.inflate(R.menu.description_options_popupmenu_v2, optionsMenu.getMenu());

            List<DescriptionToolbarItem> toolbarItems = DescriptionToolbarHelper.getAll(getActivity());
            DescriptionToolbarHelper.sort(toolbarItems);
            for (int i = 0; i < toolbarItems.size(); i++) {
                DescriptionToolbarItem item = toolbarItems.get(i);
                // The setting item is left out because the menu resource already has its own customize entry.
                // The index steps back after each removal so the next item is not skipped.
                if (!item.isEnabled() || item.isActive() || item.id == DescriptionToolbarHelper.ID_SETTING) {
                    toolbarItems.remove(i);
                    i--;
                }
            }
            for (int i = 0; i < toolbarItems.size(); i++) {
                // The loop index is used as the menu order, so the popup keeps the sorted order.
                optionsMenu.getMenu().add(Menu.FIRST, toolbarItems.get(i).id, i, toolbarItems.get(i).titleResourceId).setIcon(toolbarItems.get(i).imageResourceId);
            }
            Helper.setForceShowIcon(optionsMenu);
        }
        optionsMenu.show();
    }

    /**
     * Each tap changes the size by one pixel and stores the new pixel size. onCreateView applies
     * that stored size again on the next build while it is above zero.
     */
    private void increaseFontSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() + 1);
        Configuration.updateDescriptionTextSize(getActivity(), descriptionView.getTextSize());
    }

    private void decreaseFontSize() {
        descriptionView.setTextSize(TypedValue.COMPLEX_UNIT_PX, descriptionView.getTextSize() - 1);
        Configuration.updateDescriptionTextSize(getActivity(), descriptionView.getTextSize());
    }

    /**
     * This fragment listens to the note dialog, so noteAdded, noteUpdated and noteRemoved arrive
     * here. The tracking event is sent even when the dialog is not shown.
     */
    private void showNoteDialog() {
        NoteManager manager = NoteManager.newInstance(dictItem.id);
        manager.setListener(this);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                manager.show(getFragmentManager(), "note_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        Helper.trackEvent("Note", "showed", "");
    }

    /**
     * Opens the editor in UPDATE mode for this entry. Its result comes back through itemEdited,
     * itemRestored, itemDeleted or itemUpdated.
     */
    private void edit() {
        EditManager manager = EditManager.newInstance(dictItem.id, null, -1, EditManager.ACTION_TYPE.UPDATE);
        manager.setListener(this);
        if (getActivity() == null || getActivity().isFinishing()) return;

        try {
            manager.show(getFragmentManager(), "show_edit_manager");
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * After a save or a restore the toolbar list is refilled in place, so the adapter keeps its
     * reference. The typed item fields are then rebound, the cached overflow popup is dropped, and
     * the list scrolls back to the start. A null list from init leaves everything as it was.
     */
    private void toolbarSettings() {
        DescriptionToolbarManager manager = DescriptionToolbarManager.newInstance();
        manager.setListener(new DescriptionToolbarManager.Listener() {
            @Override
            public void onSaved() {
                List<DescriptionToolbarItem> list = DescriptionToolbarHelper.init(getActivity());
                if (list == null) return;
                toolbarItems.clear();
                toolbarItems.addAll(list);
                toolbarAdapter.notifyDataSetChanged();
                toolbarRecyclerView.scrollToPosition(0);
                configureFooterToolBar();
                optionsMenu = null;
            }

            @Override
            public void onRestored() {
                List<DescriptionToolbarItem> list = DescriptionToolbarHelper.init(getActivity());
                if (list == null) return;
                toolbarItems.clear();
                toolbarItems.addAll(list);
                toolbarAdapter.notifyDataSetChanged();
                toolbarRecyclerView.scrollToPosition(0);
                configureFooterToolBar();
                optionsMenu = null;
            }

            @Override
            public void onCanceled() {}
        });
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                manager.show(getFragmentManager(), "description_toolbar_manager");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        Helper.trackEvent("ToolbarManager", "showed", "");
    }

    /**
     * Uses reflection to find the PopupMenu field named mPopup and call setForceShowIcon(true) on
     * the helper it holds, so menu icons are shown. Any failure only prints a stack trace.
     */
    private static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * With text selected, the selection offsets are applied to dictItem.description. Otherwise the
     * text is built from the settings. With category mode on and title included, the title "cat",
     * category "Animals" and description "Small pet" become "cat\nAnimals\n\nSmall pet".
     */
    private void sharebutton() {
        if (descriptionView != null && descriptionView.getSelectionStart() != descriptionView.getSelectionEnd()) {
            Helper.share(dictItem.description, descriptionView.getSelectionStart(), descriptionView.getSelectionEnd(), getActivity());
            Helper.trackEvent("Sharing", "text", "selection");
        } else {
            String text = "";
            if (Configuration.isCategoryModeEnabled(getActivity()) && dictItem.categoryItem != null) {
                if (Configuration.includeTitleOnShareData(getActivity())) {
                    text = dictItem.title + "\n" + dictItem.categoryItem.title + "\n\n" + dictItem.description;
                } else {
                    text = dictItem.description;
                }
            } else {
                if (Configuration.includeTitleOnShareData(getActivity())) {
                    text = dictItem.title + "\n\n" + dictItem.description;
                } else {
                    text = dictItem.description;
                }
            }
            Helper.share(text, -1, -1, getActivity());
            Helper.trackEvent("Sharing", "text", "full");
        }
    }

    /**
     * The host owns the description container, so closing only asks it to hide the view.
     */
    private void closeWindow() {
        if (componentBox != null) componentBox.hideDescriptionView(null);
    }

    /**
     * Refuses a language that is disabled in the configuration or unavailable on the device,
     * showing a snack message and resetting the speech items. Otherwise it speaks non-blank text
     * when idle, or stops speech that is running.
     */
    private void startTts(View v, SpeechEngine.Lang lang, String text) {

        if (getActivity() == null || getActivity().getResources() == null) return;

        // check for first language
        if (lang == SpeechEngine.Lang.FIRST_LANG) {
            if (!Configuration.isTtsSupportFirstLang(getActivity()) || !speechEngine.isFirstLangAvailable(getContext())) {
                String firstLang = getActivity().getResources().getString(R.string.first_lang_desc);
                String message = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, firstLang);
                Helper.showSnackMessage(footerLayout, message, null);
                stopTTSItems(3);
                return;
            }
        } else if (lang == SpeechEngine.Lang.SECOND_LANG) {
            if (!Configuration.isTtsSupportSecondLang(getActivity()) || !speechEngine.isSecondLangAvailable(getContext())) {
                String secondLang = getActivity().getResources().getString(R.string.second_lang_desc);
                String message = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, secondLang);
                Helper.showSnackMessage(footerLayout, message, null);
                stopTTSItems(4);
                return;
            }
        }

        if (!speechEngine.isSpeaking()) {
            if (text.trim().isEmpty()) return;
            speechEngine.speak(lang, text, getActivity());
        } else {
            Helper.trackEvent("TTS", "stop", "");
            if (speechEngine != null) speechEngine.stop();
            stopTTSItems(5);
        }

    }

    /**
     * Opens the bookmark dialog in add mode for this single entry. Its changes reach this page
     * through the bookmark callbacks below.
     */
    private void showBookmarkDialog() {
        BookmarkManager bookmarkManager = BookmarkManager.newInstance(new int[]{dictItem.id}, BookmarkManager.ACTION_TYPE.ADD_ITEM);
        if (getActivity() != null && !getActivity().isFinishing()) {
            try {
                bookmarkManager.show(getFragmentManager(), "bookmark_dialog");
            } catch (Exception e) {
                Crashlytics.logException(e);
            }
        }
        Helper.trackEvent("Bookmark", "ShowDialog", "from description");
    }

    /**
     * Switches the host between maximised and minimised, and turns the resize icon to match.
     */
    private void resizeWindow() {
        if (componentBox == null) return;
        if (componentBox.isDescriptionViewMaximized()) {
            componentBox.descriptionViewMinimize();
            onMinimize();
        } else {
            componentBox.descriptionViewMaximize();
            onMaximize();
        }
    }

    @Override
    public void addFavorite(int fromComponentId, DictItem dictItem) {
        if (getFragmentId() != fromComponentId && this.dictItem != null && this.dictItem.id == dictItem.id) {
            this.dictItem.favorite = 1;
            if (favoriteToolbarItem != null)
                favoriteToolbarItem.setState(true);
            if (toolbarAdapter != null)
                toolbarAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void deleteFavorite(int fromComponentId, int dictItemId) {
        if (getFragmentId() != fromComponentId && this.dictItem != null && this.dictItem.id == dictItemId) {
            this.dictItem.favorite = 0;
            if (favoriteToolbarItem != null) {
                favoriteToolbarItem.setState(false);
            }
            if (toolbarAdapter != null)
                toolbarAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void updateViews() {
        if (selectionCallback != null) selectionCallback.finish();

        if (dictItem == null) return;
        if (favoriteToolbarItem == null) return;
        if (toolbarAdapter == null) return;

        favoriteToolbarItem.setState(dictItem.favorite == 1);
        toolbarAdapter.notifyDataSetChanged();
        updateToolBarBookmark();

        updateNote();

        if (descriptionView != null) {
            ColorStateList colors = descriptionView.getTextColors();
            if (Configuration.getDescriptionTextSize(getActivity()) < 0) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    descriptionView.setTextAppearance(Configuration.getTextAppearance(getActivity()));
                } else {
                    descriptionView.setTextAppearance(getActivity(), Configuration.getTextAppearance(getActivity()));
                }
            }
            descriptionView.setTextColor(colors);
        }
    }

    /**
     * An empty bookmark list turns the icon off. Otherwise the icon shows the count and the colour
     * of the first bookmark. A null list returns before changing anything, so the icon keeps its
     * previous state.
     */
    public void updateToolBarBookmark() {
        if (bookmarkToolbarItem == null) return;
        if (dictItem == null) return;
        if (dictItem.bookmarkList == null) return;
        if (toolbarAdapter == null) return;

        if (dictItem.bookmarkList.size() == 0) {
            bookmarkToolbarItem.setState(false);
        } else {
            int color = dictItem.bookmarkList.get(0).color;
            bookmarkToolbarItem.setState(dictItem.bookmarkList.size(), color);
        }
        toolbarAdapter.notifyDataSetChanged();
    }

    @Override
    public void addBookmarkItem(int fromFragment, BookmarkItem bookmarkItem) {
        if (getFragmentId() != fromFragment && dictItem != null && ((DictItem) bookmarkItem.item).id == dictItem.id) {
            if (dictItem.bookmarkList == null) {
                dictItem.bookmarkList = new ArrayList<>();
            }
            dictItem.bookmarkList.add(0, bookmarkItem.bookmark);
            updateToolBarBookmark();
        }
    }

    @Override
    public void deleteBookmarkItem(int fromFragment, int bookmarkId, int dictItemId) {
        if (getFragmentId() != fromFragment && dictItem != null && dictItem.id == dictItemId) {
            if (dictItem.bookmarkList == null) return;

            if (dictItem.bookmarkList.contains(new Bookmark((float) bookmarkId))) {
                int index = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
                dictItem.bookmarkList.remove(index);
                updateToolBarBookmark();
            }
        }
    }

    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == R.anim.fragment_enter_from_right) {
            Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            return  animation;
        }
        return super.onCreateAnimation(transit, enter, nextAnim);
    }

    @Override
    public void onClickUrlSpan(String link) {
        if (link.startsWith("http://") || link.startsWith("https://")) {
            Helper.openLink(getActivity(), link);
        } else {
            final DictItem item = databaseHelper.getItem(link, false, false);
            if (item != null) {
                descriptionSpannable = null;
                if (componentBox != null) componentBox.showDescriptionTransitionFragment(item.id);
            }
        }
    }

    /**
     * Fades the view out while sliding it 400 px to the right over 200 ms. The caller's listener
     * gets the end event, so removal can wait for the animation.
     */
    public void removeFragmentWithAnimation(Animator.AnimatorListener listener) {
        AnimatorSet set = new AnimatorSet();
        ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(getView(), "alpha", 1f, 0f);
        set.setDuration(200);
        set.addListener(listener);
        ObjectAnimator translationAnimator = ObjectAnimator.ofFloat(getView(), "translationX", 0f, 400f);
        set.play(alphaAnimator).with(translationAnimator);
        set.start();
    }

    @Override
    public void clearBookmarkItems(int fromComponentId) {
        if (fromComponentId == getFragmentId()) return;
        if (dictItem == null) return;
        if (dictItem.bookmarkList != null) {
            dictItem.bookmarkList.clear();
            dictItem.bookmarkList = null;
        }
        updateToolBarBookmark();
    }

    @Override
    public void clearBookmarks(int fromFragmentId) {
        if (fromFragmentId == getFragmentId()) return;
        if (dictItem.bookmarkList != null) {
            dictItem.bookmarkList.clear();
            dictItem.bookmarkList = null;
        }
        updateToolBarBookmark();
    }

    @Override
    public void clearFavorites(int fromFragmentId) {
        if (fromFragmentId == getFragmentId()) return;
        if (dictItem != null) dictItem.favorite = 0;
        if (favoriteToolbarItem != null) favoriteToolbarItem.setState(false);
        if (toolbarAdapter != null) toolbarAdapter.notifyDataSetChanged();
    }

    @Override
    public void clearNotes(int fromFragmentId) {
        if (fromFragmentId == getFragmentId()) return;
        if (noteItem != null) noteItem = null;
        updateNote();
    }

    @Override
    public void clearBookmarkItems(int fragmentId, int bookmarkId) {
        if (getFragmentId() != fragmentId && dictItem != null && dictItem.bookmarkList != null) {

            if (dictItem.bookmarkList.contains(new Bookmark((float) bookmarkId))) {
                int index = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
                dictItem.bookmarkList.remove(index);
                updateToolBarBookmark();
            }
        }
    }

    @Override
    public void removeBookmark(int fromFragment, int bookmarkId) {
        if (getFragmentId() != fromFragment && dictItem != null && dictItem.bookmarkList != null) {
            int index = dictItem.bookmarkList.indexOf(new Bookmark((float) bookmarkId));
            if (index > -1) {
                dictItem.bookmarkList.remove(index);
                updateToolBarBookmark();
            }
        }
    }

    @Override
    public void updateBookmark(int fromFragment, Bookmark bookmark) {
        if (getFragmentId() != fromFragment && dictItem != null && dictItem.bookmarkList != null) {
            int index = dictItem.bookmarkList.indexOf(bookmark);
            if (index > -1) {
                dictItem.bookmarkList.get(index).color = bookmark.color;
                dictItem.bookmarkList.get(index).title = bookmark.title;
                dictItem.bookmarkList.get(index).createDate = bookmark.createDate;
                updateToolBarBookmark();
            }
        }
    }

    @Override
    public boolean checkTtsRunning() {
        if (speechEngine == null) return false;
        if (speechEngine.isSpeaking()) return true;
        return false;
    }


    @Override
    public void onDestroy() {
        Log.v("description", "onDestroy");
        Log.v("tts", "ondestroy");
        if (speechEngine != null) {
            speechEngine.stop();
            stopTTSItems(6);
        }
        super.onDestroy();
    }

    /**
     * A touch-up inside the body makes the host re-measure the description area, but only while
     * selection mode is active.
     */
    private void descriptionViewActionUpEvent() {
        if (componentBox == null || !componentBox.isEnabledActionMode()) return;

        componentBox.descriptionViewUpdateSize();
    }

    @Override
    public void onStart(String string) {
    }

    @Override
    public void onError(String string) {
        onCompleted(string);
    }

    @Override
    public void onError(String string, final int errorCode) {
        Log.v("tts", "tts : onError: " + string + " : " + errorCode);
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(7);
                }
            });
        }
    }

    @Override
    public void onCompleted(final String string) {
        Log.v("tts", "tts : onCompleted: " + string + " : " + (getActivity() != null));
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(8);
                }
            });
        }

    }

    @Override
    public void mainActivityStopped() {

    }

    @Override
    public void mainActivityDestroyed() {
        if (speechEngine != null) {
            speechEngine.stop();
            speechEngine.shutdown();
            stopTTSItems(10);
        }
        super.mainActivityDestroyed();
    }

    @Override
    public void onSpeakingStart(String string) {
    }

    @Override
    public void onInit(final int status, final String lan) {
        Log.v("tts", "tts : onInit: " + lan + " : " + status);

        if (getActivity() == null || getActivity().getResources() == null) return;

        if (status == TextToSpeech.LANG_NOT_SUPPORTED) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(11);
                    }
                });
            }
            if (getActivity() != null && getActivity().getResources() != null) {
                // The reported language is compared with the part of the second-language tag
                // before the first '-'. For example, "en-US" gives "en". A match names the second
                // language in the message, and anything else names the first.
                String secondLang = lan.equals(Configuration.getTtsSecondLang(getActivity()).split("-")[0]) ? getActivity().getResources().getString(R.string.second_lang_desc) : getActivity().getResources().getString(R.string.first_lang_desc);
                String message = getActivity().getResources().getString(R.string.activity_tts_not_supported_for_language, secondLang);
                Helper.showSnackMessage(footerLayout, message, null);
            }
        } else if (status == TextToSpeech.LANG_MISSING_DATA) {

            if (getActivity() != null) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stopTTSItems(12);
                    }
                });
            }

            try {
                Intent installIntent = new Intent();
                installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
                startActivity(installIntent);
            } catch (Exception e) {}

        } else if (status == TextToSpeech.ERROR && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopTTSItems(13);
                }
            });
        }

    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == noteTopLayout.getId()) {
            showNoteDialog();
        } else if (v.getId() == noteBottomLayout.getId()) {
            showNoteDialog();
        }
        return false;
    }

    @Override
    public void onAvailable(boolean available, String lang) {

    }

    /**
     * Asks WordGenerator for a random entry off the UI thread. A result below 1 shows a toast. Any
     * other result is passed to the host as the next entry id, but only while the styled body is
     * still held; clearing it first makes a second tap do nothing until the new page replaces this
     * one.
     */
    @SuppressLint("StaticFieldLeak")
    public void random() {
        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            int resultCount;

            @Override
            protected String doInBackground(String... params) {
                resultCount = WordGenerator.get(getContext(), dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_RANDOM);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                showResult(s);
            }

            protected void showResult(String s) {
                if (resultCount < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(),  R.string.toolbar_random_not_result, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // clear building spanned string
                    if (descriptionSpannable != null) {
                        descriptionSpannable = null;
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(resultCount);
                        }
                    }
                }
            }
        };
        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Same flow as random but moves to the following entry. The host shows it with its default
     * transition.
     */
    @SuppressLint("StaticFieldLeak")
    private void next() {
        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            int resultCount;

            @Override
            protected String doInBackground(String... params) {
                resultCount = WordGenerator.get(getContext(), dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_NEXT);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                showResult(s);
            }

            protected void showResult(String s) {
                if (resultCount < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.toolbar_next_not_result, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // clear building spanned string
                    if (descriptionSpannable != null) {
                        descriptionSpannable = null;
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(resultCount);
                        }
                    }
                }
            }
        };
        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * The copy type decides the text. TITLE copies the title. The other types copy the optional
     * category line and the description, and BOTH also puts the title on top. For example, BOTH
     * with category "Animals" gives "cat\nAnimals\n\nSmall pet". The clipboard listener shows one
     * toast and then unregisters itself.
     */
    private void copying() {
        if (getContext() == null || dictItem == null) return;

        String text = "";

        // set text to copy
        int copyingType = Configuration.getDescriptionToolbarCopyingType(getContext());
        if (copyingType == Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_TITLE) {
            text = dictItem.title;
        } else {

            // category
            if (Configuration.isCategoryModeEnabled(getActivity()) && dictItem.categoryItem != null) {
                text = dictItem.categoryItem.title + "\n\n";
            }

            // description
            text += dictItem.description;

            // title with description
            if (copyingType == Configuration.DESCRIPTION_TOOLBAR_COPYING_TYPE_BOTH) {
                text = dictItem.title + "\n" + text;
            }

        }

        // coping to clipboard
        try {
            final ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return;

            // The listener is kept in a field, so every copy registers and removes the same
            // object.
            if (clipboardListener == null) {
                clipboardListener = new ClipboardManager.OnPrimaryClipChangedListener() {
                    @Override
                    public void onPrimaryClipChanged() {
                        if (getContext() == null) return;
                        Toast.makeText(getContext(), R.string.copying_message, Toast.LENGTH_SHORT).show();
                        clipboard.removePrimaryClipChangedListener(clipboardListener);
                    }
                };
            }

            ClipData clip = ClipData.newPlainText("text", text);
            clipboard.addPrimaryClipChangedListener(clipboardListener);
            clipboard.setPrimaryClip(clip);
        } catch (Exception e) {}
    }

    ClipboardManager.OnPrimaryClipChangedListener clipboardListener = null;

    /**
     * The checked position is the stored copy type, and picking an entry stores its index as the
     * new type and closes the dialog.
     */
    private void copyingManager() {
        if (getContext() == null) return;

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.search_in_clipboard);
        builder.setSingleChoiceItems(R.array.description_toolbar_clipboard_types, Configuration.getDescriptionToolbarCopyingType(getContext()), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int key) {
                Configuration.setDescriptionToolbarCopyingType(key, getActivity());
                try {
                    dialogInterface.dismiss();
                } catch (Exception e) {}
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Same flow as next but moves to the preceding entry, and asks the host for the
     * enter-from-left transition so navigation direction is visible.
     */
    @SuppressLint("StaticFieldLeak")
    private void previous() {
        GetItemsAsysn getItemsAsysn = new GetItemsAsysn() {
            int resultCount;

            @Override
            protected String doInBackground(String... params) {
                resultCount = WordGenerator.get(getContext(), dictItem.id, WordGeneratorManager.ACTION_TYPE.TYPE_PREVIOUS);
                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                showResult(s);
            }

            protected void showResult(String s) {
                if (resultCount < 1) {
                    if (getContext() != null) {
                        Toast.makeText(getContext(), R.string.toolbar_previous_not_result, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // clear building spanned string
                    if (descriptionSpannable != null) {
                        descriptionSpannable = null;
                        if (componentBox != null) {
                            componentBox.showDescriptionTransitionFragment(resultCount, MainActivity.ANIMATION_TYPE.ENTER_FROM_LEFT);
                        }
                    }
                }
            }
        };
        getItemsAsysn.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Opens the list for this entry's category in the host, then closes this page.
     */
    public void showCategoryItems() {
        if (dictItem == null || dictItem.categoryItem == null) return;
        if (componentBox == null) return;

        componentBox.showCategoryItems(dictItem.categoryItem);
        closeWindow();
    }

    /**
     * Turns the resize icon from 180 to 360 degrees over 500 ms, or at once during a reload.
     * onMaximize turns it from 0 to 180.
     */
    public void onMinimize() {
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(resizeIcon, "rotation", 180f, 360f);
        rotateAnimation.setDuration(reloading ? 0 : 500);
        rotateAnimation.start();
    }

    public void onMaximize() {
        ObjectAnimator rotateAnimation = ObjectAnimator.ofFloat(resizeIcon, "rotation", 0f, 180f);
        rotateAnimation.setDuration(reloading ? 0 : 500);
        rotateAnimation.start();
    }

    /**
     * Moves the invisible anchor button to the last touch point, converted into fragment
     * coordinates. For example, a touch at (30,40) in a text view placed at (100,300) in the
     * window, inside a fragment at (0,200), gives a translation of (130,140). The selected text is
     * then reduced to its first word after trimming, replacing hyphens and removing non-letters.
     */
    public void smartSearch(String inputText, MenuItem item) {

        int[] fragmentLocation = new int[2];
        int[] viewLocation = new int[2];
        getView().getLocationInWindow(fragmentLocation);
        descriptionView.getLocationInWindow(viewLocation);
        Point pointDefault = new Point(0, 0);
        Point anchorPoint = lastUpTouchPoint == null ? (lastDownTouchPoint == null ? pointDefault : lastDownTouchPoint) : lastUpTouchPoint;

        hiddenButton.setTranslationX(anchorPoint.x + (viewLocation[0] - fragmentLocation[0]));
        hiddenButton.setTranslationY(anchorPoint.y + (viewLocation[1] - fragmentLocation[1]));

        inputText = Helper.clearNonAlpha(inputText.trim().replace("-", " ").trim(), getActivity()).trim();

        if (inputText.isEmpty()) return;

        // get first word
        int indexOfEndOfWord = inputText.indexOf(" ");
        if (indexOfEndOfWord > 0) inputText = inputText.substring(0, indexOfEndOfWord);

        final String query = inputText;
        // The first search tries an exact title match and navigates to it if one is found. If
        // there is no match and no candidates, the query is cut one character shorter each round.
        // For example, "running" is retried as "runnin", then "runni". Once the trimmed input is
        // no longer than the minimum length and shorter than the query, a no-result toast is
        // shown. Candidates appear in a popup whose item ids are entry ids.
        smartSearchListener = new SmartSearchListener() {
            @Override
            public void onResult(List<DictItem> items, String input, DictItem targetDictItem) {
                if (targetDictItem != null) {
                    if (componentBox != null) componentBox.showDescriptionTransitionFragment(targetDictItem.id);
                } else {
                    if (input.length() <= Configuration.SMART_SEARCH_MIN_SEARCH_WORD_LENGHT && input.length() != query.length()) {
                        if (getContext() != null) Toast.makeText(getContext(), R.string.no_result_for_search, Toast.LENGTH_SHORT).show();
                    } else {
                        if (items.size() > 0) {
                            PopupMenu menu = new PopupMenu(getActivity(), hiddenButton);
                            for (int i = 0; i < items.size(); i++) {
                                DictItem dictItem = items.get(i);
                                menu.getMenu().add(Menu.FIRST, dictItem.id, i, dictItem.title);
                            }
                            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                                @Override
                                public boolean onMenuItemClick(MenuItem item) {
                                    if (componentBox != null) componentBox.showDescriptionTransitionFragment(item.getItemId());
                                    return true;
                                }
                            });
                            menu.show();
                        } else {
                            getSmartSearch(query, query.length() - input.length() + 1, smartSearchListener);
                        }
                    }
                }
            }
        };

        getSmartSearch(inputText, 0, smartSearchListener);
    }

    /**
     * Result of one search round: the candidate list, the trimmed text that was searched, and the
     * exact match, which is null when none was found.
     */
    interface SmartSearchListener {
        void onResult(List<DictItem> items, String searchingText, DictItem dictItem);
    }

    @SuppressLint("StaticFieldLeak")
    public void getSmartSearch(final String querySearchText, final int numberToRemoveEndChar, final SmartSearchListener listener) {
        new AsyncTask<String, Integer, String>() {

            DictItem dictItem;
            List<DictItem> items;
            String searchText;

            @Override
            protected String doInBackground(String... strings) {
                searchText = querySearchText.substring(0, querySearchText.length() - numberToRemoveEndChar);

                if (isCancelled()) return null;
                if (numberToRemoveEndChar == 0) dictItem = databaseHelper.getItem(querySearchText, false, false);
                if (dictItem == null) items = databaseHelper.getSmartSearchItems(Helper.clearSearchText(searchText, getActivity()));

                return null;
            }

            @Override
            protected void onPostExecute(String s) {
                super.onPostExecute(s);
                deliverResult(s);
            }

            protected void deliverResult(String s) {
                if (isCancelled()) return;

                listener.onResult(items, searchText, dictItem);
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
    }

    /**
     * Action mode for text selection in the body. It keeps only the select-all and copy system
     * items and adds its own share, search, add and speech items according to the configuration.
     * While it is open, the host knows that selection is active and the default movement method
     * replaces link handling.
     */
    private class StyleCallback implements ActionMode.Callback {

        ActionMode actionMode;

        @Override
        public boolean onCreateActionMode(ActionMode mode, final Menu menu) {
            actionMode = mode;
            Log.v("description", "setEnableActionMode");
            if (componentBox != null) componentBox.setEnableActionMode(true);

            // System items are collected first and then removed by id, because removing while
            // walking the menu by index would shift the positions and skip items.
            List<Integer> actionIds = new ArrayList<>();
            actionIds.add(android.R.id.selectAll);
            actionIds.add(android.R.id.copy);

            List<Integer> menuItemIds = new ArrayList<>();
            for (int i = 0; i < menu.size(); i++) {
                menuItemIds.add(menu.getItem(i).getItemId());
            }

            for (int i = 0; i < menuItemIds.size(); i++) {
                if (!actionIds.contains(menuItemIds.get(i))) {
                    menu.removeItem(menuItemIds.get(i));
                }
            }

            if (descriptionView != null && defaultMovementMethod != null) descriptionView.setMovementMethod(defaultMovementMethod);

            mode.getMenuInflater().inflate(R.menu.textview_selection_mode_two_language_v2, menu);

            // Only one speech entry stays in the menu: the single-language item for monolingual
            // dictionaries or the two-language item otherwise. Neither stays when speech is not
            // supported.
            if (!Configuration.isTtsSupport(getActivity())) {
                menu.removeItem(R.id.textview_selection_tts);
                menu.removeItem(R.id.textview_selection_tts_two_language);
            } else {
                if (Configuration.isMonolingual(getActivity())) {
                    menu.removeItem(R.id.textview_selection_tts_two_language);
                } else {
                    menu.removeItem(R.id.textview_selection_tts);
                }
            }

            // if add word not enabled
            if (!Configuration.isSupportAddWord(getContext())) menu.removeItem(R.id.textview_selection_add);

            return true;
        }

        public void finish() {
            if (actionMode != null) {
                actionMode.finish();
            }
        }

        @Override
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
            // Returning false tells the framework that the menu was not changed during
            // preparation.
            return false;
        }

        @Override
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            int start = descriptionView.getSelectionStart();
            int end = descriptionView.getSelectionEnd();

            final int id = item.getItemId();
            Log.v("description", "id: " + item.getItemId() + "; title:" + item.getTitle() + "; groupId: " + item.getGroupId());
            if (id == R.id.textview_selection_add) {
                if (PageDescriptionHolder.holderTextView != null && PageDescriptionHolder.holderTextView.getText().length() > 0 && end > start && PageDescriptionHolder.holderTextView.getText().length() >= end) {
                    EditManager manager = EditManager.newInstance(-1, PageDescriptionHolder.holderTextView.getText().toString().substring(start, end), -1, EditManager.ACTION_TYPE.ADD);
                    manager.setListener(new EditManager.AddDialogListener() {
                        @Override
                        public void itemAdded(DictItem newDictItem) {
                            if (componentBox != null) componentBox.showDescription(newDictItem.id, getFragmentId());
                        }

                        @Override
                        public void itemExists(final DictItem dictItem) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                            builder.setMessage(R.string.edit_dialog_alert_dialog_word_exists_message);
                            if (Configuration.isSupportEditWord(getContext())) {
                                builder.setPositiveButton(R.string.edit_dialog_alert_dialog_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        Fragment addDialog = getFragmentManager().findFragmentByTag("show_add_manager");
                                        if (addDialog != null) {
                                            ((DialogFragment) addDialog).dismiss();
                                        }

                                        EditManager manager = EditManager.newInstance(dictItem.id, null, -1, EditManager.ACTION_TYPE.UPDATE);
                                        manager.setListener(PageDescription.this);
                                        if (getActivity() == null || getActivity().isFinishing()) return;
                                        try {
                                            manager.show(getFragmentManager(), "edit_dialog");
                                        } catch (Exception e) {
                                            Crashlytics.logException(e);
                                        }
                                    }
                                });
                                builder.setNegativeButton(android.R.string.no, null);
                            } else {
                                builder.setPositiveButton(android.R.string.ok, null);
                            }
                            builder.create().show();
                        }

                        @Override
                        public void itemRemoved() {}
                    });
                    try {
                        manager.show(getFragmentManager(), "show_add_manager");
                    } catch (Exception e) {}
                    Helper.trackEvent("Description", "add", "");
                }
            } else if (id == R.id.textview_selection_share) {
                // Share works on the plain description with the selection offsets, then closes
                // selection mode.
                Helper.share(dictItem.description, start, end, getActivity());
                mode.finish();
            } else if (id == R.id.textview_selection_search) {
                if (PageDescriptionHolder.holderActivity != null && PageDescriptionHolder.holderTextView != null && PageDescriptionHolder.holderTextView.getText().length() > 0 && end > start && PageDescriptionHolder.holderTextView.getText().length() >= end) {
                    smartSearch(PageDescriptionHolder.holderTextView.getText().toString().substring(start, end), item);
                    Helper.trackEvent("Description", "search", "");
                }
            } else if (id == R.id.textview_selection_tts) {
                Helper.trackEvent("TTS", "start", "toolbar");
                String text = descriptionView.getText().toString().substring(start, end);
                startTts(null, SpeechEngine.Lang.FIRST_LANG, text);
            } else if (id == R.id.textview_selection_tts_lang_1) {
                Helper.trackEvent("TTS", "start", "toolbar lang 1");
                String text = descriptionView.getText().toString().substring(start, end);
                startTts(null, SpeechEngine.Lang.FIRST_LANG, text);
            } else if (id == R.id.textview_selection_tts_lang_2) {
                Helper.trackEvent("TTS", "start", "toolbar lang 2");
                String text = descriptionView.getText().toString().substring(start, end);
                startTts(null, SpeechEngine.Lang.SECOND_LANG, text);
            } else {
                return false;
            }
            return true;
        }

        @Override
        public void onDestroyActionMode(ActionMode mode) {
            descriptionView.setMovementMethod(LinkMovementMethod.getInstance());
            if (componentBox != null) {
                componentBox.setEnableActionMode(false);
                componentBox.descriptionViewUpdateSize();
            }
        }
    }
}
