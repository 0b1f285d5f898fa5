/*
 * Stateless utilities; the search ones form a chain. clearSearchText normalizes a text,
 * generateSearchTitle pads it for storage, and the query builders escape the user's text and
 * splice it into caller-supplied SQL holding one %s placeholder. Locale, replacer map and
 * normalization are read from Configuration on every call, and the match criterion from the static
 * WordGenerator.SearchSourceGenerator.sourceItems, so results follow whatever those hold at that
 * moment.
 */
package com.bravolor.mainmodel.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.PopupMenu;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.bravolor.model.R;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Normalizer;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Static helpers shared by the pages, dialogs and the database: event logging, snackbars,
 * confirmation dialogs, sharing, search text cleaning and the search query builders, and a few
 * system and intent helpers.
 */
public class Helper {

    private static final String TAG = "Helper";

    /**
     * Clicks on the links of a text prepared by clickify.
     */
    public interface ClickSpanListener {
        /**
         * link is the address of the replaced URLSpan, as stored in the text.
         */
        void onClickUrlSpan(String link);
    }

    /**
     * No analytics library is part of the app, so an event is only written to the log as
     * "category / action / label". Safe to call from any thread.
     */
    public static void trackEvent(String category, String action, String label) {
        Log.v(TAG, "event: " + category + " / " + action + " / " + label);
    }

    public static void trackEvent(String category, String action, String label, long value) {
        Log.v(TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
    }

    /**
     * Shows the message in a long Snackbar with the close action, as the settings screen does.
     * A null action closes the Snackbar only. Nothing is shown when the view is gone.
     */
    public static void showSnackMessage(View view, int messageId, View.OnClickListener action) {
        if (view == null) return;

        showSnackbar(Snackbar.make(view, messageId, Snackbar.LENGTH_LONG), action);
    }

    public static void showSnackMessage(View view, String message, View.OnClickListener action) {
        if (view == null) return;

        showSnackbar(Snackbar.make(view, message, Snackbar.LENGTH_LONG), action);
    }

    private static void showSnackbar(Snackbar snackbar, View.OnClickListener action) {
        // Snackbar hides its action button when the listener is null, so an empty listener is put
        // in its place; tapping the button then only dismisses the Snackbar.
        snackbar.setAction(R.string.snackbar_close_text, action != null ? action : new View.OnClickListener() {
            public void onClick(View view) {
            }
        }).show();
    }

    /**
     * Runs onYes at once when skip is set (an action that needs no confirmation, such as adding a
     * favorite) or, unless alwaysAsk is set, when the user turned confirmation dialogs off.
     * Otherwise asks with a yes/no dialog and runs onYes on yes. titleId 0 means no title.
     */
    public static void promptConfirmationDialog(int messageId, int titleId, Context context, boolean alwaysAsk, boolean skip, DialogInterface.OnClickListener onYes) {
        // skip wins over alwaysAsk: with skip set, the dialog never shows, even when alwaysAsk is
        // set too.
        if (skip || (!alwaysAsk && !Configuration.isDisplayConfirmationDialogEnabled(context))) {
            // The callback gets a null dialog here, so onYes must not use its dialog argument; the
            // button code is the same one the dialog's yes button would pass.
            onYes.onClick(null, DialogInterface.BUTTON_POSITIVE);
            return;
        }

        // The no button has a null listener, so it only dismisses the dialog and nothing is run.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(messageId)
                .setPositiveButton(android.R.string.yes, onYes)
                .setNegativeButton(android.R.string.no, null);
        if (titleId != 0) builder.setTitle(titleId);
        builder.show();
    }

    /**
     * Item bodies are gzip-compressed UTF-8 text (see DatabaseHelper.decompress).
     */
    public static String decompress(byte[] data) throws IOException {
        return DatabaseHelper.decompress(data);
    }

    /**
     * Shares the text as plain text through the system chooser. The app name and its store link
     * are added when R.bool.include_app_name_on_share is set.
     */
    public static void share(String text, Activity activity) {
        if (activity == null) return;

        if (Configuration.includeAppLinkOnShareData(activity)) {
            // The link is built from the package name of the running app, so it always points at
            // that app's own store page.
            text += "\n\n" + activity.getString(R.string.app_name) +
                    "\nhttps://play.google.com/store/apps/details?id=" + activity.getPackageName();
        }

        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, text);
        activity.startActivity(Intent.createChooser(share, ""));
    }

    /**
     * Shares the part of the text between the two selection ends, in either order. Negative ends
     * share the whole text.
     */
    public static void share(String text, int start, int end, Activity activity) {
        if (text == null) return;

        if (start >= 0 && end >= 0) {
            // For "hello world" with ends 7 and 3 this is substring(3, 7), giving "lo w"; the
            // upper end is cut to the text length, so an end past the text stops at its last
            // character.
            text = text.substring(Math.min(start, end), Math.min(Math.max(start, end), text.length()));
        }
        share(text, activity);
    }

    /**
     * Full-text query: fills the single %s of the SQL (the right side of "i_title MATCH %s") with a
     * quoted FTS phrase whose last word is a prefix, so "walki" finds "walking" and "big ca" finds
     * "big cat".
     */
    public static String getQueryFts3(Context context, String sql, String searchText) {
        // Trace: "big ca" becomes "big ca*" in double quotes, then sqlLiteral adds single quotes
        // and doubles any apostrophe, so "it's" is spliced in as '"it''s*"'.
        return sql.replace("%s", sqlLiteral(ftsPhrase(searchText)));
    }

    /**
     * LIKE query: fills the single %s of the SQL (the right side of "ii_col_text_1 LIKE %s") with a
     * pattern that matches the text at the start of any word of the search title (see
     * generateSearchTitle).
     */
    public static String getQuery(Context context, String sql, String searchText) {
        // With "ca" the pattern is '% ca%': it matches " big cat " at the start of "cat" but not "
        // scat ", because a space must come right before the text.
        return sql.replace("%s", likePattern("% " + likeEscape(searchText) + "%"));
    }

    /**
     * As getQueryFts3, with the search page's match criterion. "Ends with" cannot be put as a full
     * text query, so the MATCH becomes a LIKE on the same column, which holds the search title.
     */
    public static String getQueryFts3_v2(Context context, String sql, String searchText) {
        if (isMatchEndWith()) {
            // The keyword swap has to run first, since once %s is filled the text "MATCH %s" no
            // longer exists. With "cat" the pattern '%cat %' matches " big cat " and " wildcat ".
            return sql.replace("MATCH %s", "LIKE %s").replace("%s", likePattern("%" + likeEscape(searchText) + " %"));
        }
        return getQueryFts3(context, sql, searchText);
    }

    /**
     * As getQuery, with the search page's match criterion: "ends with" matches the text at the end
     * of any word of the search title.
     */
    public static String getQuery_v2(Context context, String sql, String searchText) {
        if (isMatchEndWith()) {
            // Same word-end pattern as the full-text branch: '%cat %' finds "cat" and "wildcat"
            // but not "cats".
            return sql.replace("%s", likePattern("%" + likeEscape(searchText) + " %"));
        }
        return getQuery(context, sql, searchText);
    }

    /**
     * The criterion chosen in the search settings (WordGenerator.FilterSourceItem); starts-with
     * when none is set.
     */
    private static boolean isMatchEndWith() {
        // Static state shared with the search page; null until that page has filled it.
        List<WordGenerator.SourceItem> sourceItems = WordGenerator.SearchSourceGenerator.sourceItems;
        if (sourceItems == null) return false;

        for (WordGenerator.SourceItem sourceItem : sourceItems) {
            // The first FilterSourceItem decides; any later ones are never looked at.
            if (sourceItem instanceof WordGenerator.FilterSourceItem) {
                return ((WordGenerator.FilterSourceItem) sourceItem).matchCriteriaType == WordGenerator.SearchSourceGenerator.MATCH_CRITERIA_TYPE.END_WITH;
            }
        }
        return false;
    }

    /**
     * The words in one quoted phrase, the last one a prefix: "big ca" gives "big ca*". Quotes and
     * stars are dropped from the words, so the text cannot change the query's syntax.
     */
    private static String ftsPhrase(String text) {
        // Double quotes would close the phrase early and stars would add wildcards, so both become
        // spaces before the words are squeezed; the star after the last word is then the only
        // prefix operator in the result.
        String words = text.replace("\"", " ").replace("*", " ").trim().replaceAll("\\s+", " ");
        return "\"" + words + "*\"";
    }

    private static String likeEscape(String text) {
        // The backslash must be doubled first; doing it later would also double the backslashes
        // just put before % and _, breaking those escapes. "50%" becomes "50\%".
        return text.trim().replaceAll("\\s+", " ")
                .replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_");
    }

    private static String likePattern(String pattern) {
        // ESCAPE '\' tells SQLite that a backslash in the pattern makes the next %, _ or \
        // literal.
        return sqlLiteral(pattern) + " ESCAPE '\\'";
    }

    private static String sqlLiteral(String value) {
        // A single quote inside an SQL literal is written twice: "it's" becomes 'it''s'.
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Renders a title's HTML, in the legacy mode from API 24 on.
     */
    public static Spanned fromHtml(String html) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // The legacy mode renders as the one-argument form did; that form is deprecated from
            // API 24.
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        }
        return Html.fromHtml(html);
    }

    /**
     * The form of a text that search compares: lower case, characters mapped by
     * R.array.replacer_maps, accents dropped when R.bool.normalize_text is set, and only letters,
     * digits, the characters of R.string.special_character (anywhere) and of
     * R.string.special_character_begining (first character only) kept, words separated by one
     * space. For example "  Big, CAT! " gives "big cat".
     */
    public static String clearSearchText(String text, Context context) {
        // Lower casing comes before the replacer map, so the map only ever sees lower-case text.
        String lowerText = clearTextWithReplaceMap(text.toLowerCase(Configuration.getLocale(context)), context);
        if (Configuration.isNormalizeText(context)) {
            // NFD splits "é" into "e" and a combining accent, and \p{M} removes the accent, so
            // "café" becomes "cafe".
            lowerText = Normalizer.normalize(lowerText, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        }

        String specialCharacter = Configuration.getSpecialCharacter(context);
        String specialCharacterBegining = Configuration.getSpecialCharacterBegining(context);

        StringBuilder builder = new StringBuilder();
        for (char c : lowerText.toCharArray()) {
            // The begin-only characters count only while nothing has been appended yet: with '#'
            // in that list alone, "#tag" keeps the '#' but "a#b" gives "ab".
            if (Character.isLetterOrDigit(c) || specialCharacter.indexOf(c) > -1
                    || (builder.length() == 0 && specialCharacterBegining.indexOf(c) > -1)) {
                builder.append(c);
            } else if (Character.isWhitespace(c) && builder.length() > 0) {
                builder.append(' ');
            }
        }
        // Dropped punctuation can leave spaces side by side: "a , b" is "a  b" before the collapse
        // and "a b" after; trim removes a trailing space.
        return builder.toString().trim().replaceAll(" +", " ");
    }

    /**
     * Keeps the letters and the whitespace of the text and drops every other character:
     * "it's 5 o'clock" gives "its  oclock".
     */
    public static String clearNonAlpha(String text, Context context) {
        StringBuilder builder = new StringBuilder();
        for (char c : text.toCharArray()) {
            if (Character.isLetter(c) || Character.isWhitespace(c)) {
                builder.append(c);
            }
        }
        return builder.toString();
    }

    /**
     * Replaces each character that R.array.replacer_maps maps by its replacement.
     */
    public static String clearTextWithReplaceMap(String text, Context context) {
        Map<Character, Character> replacerMaps = Configuration.getReplacerMaps(context);
        if (replacerMaps.isEmpty()) return text;

        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            // A single char-for-char pass, so the length never changes and replacements do not
            // chain: with a→b and b→c, "ab" gives "bc".
            Character replacement = replacerMaps.get(chars[i]);
            if (replacement != null) chars[i] = replacement;
        }
        return new String(chars);
    }

    /**
     * The stored search title of an entry: its cleaned text (clearSearchText) between two spaces,
     * so that LIKE '% text%' finds a word start and LIKE '%text %' a word end. "Big Cat" gives
     * " big cat ".
     */
    public static String generateSearchTitle(Context context, String text) {
        return " " + clearSearchText(text, context) + " ";
    }

    /**
     * Shows the icons of the popup's menu items, through its private popup helper. On failure
     * the menu shows without icons.
     */
    public static void setForceShowIcon(PopupMenu popupMenu) {
        try {
            // mPopup is a private field of the support PopupMenu; if it is missing, the lookup
            // throws and the catch below handles it.
            Field field = PopupMenu.class.getDeclaredField("mPopup");
            field.setAccessible(true);
            Object menuPopupHelper = field.get(popupMenu);
            Method setForceIcons = menuPopupHelper.getClass().getMethod("setForceShowIcon", boolean.class);
            setForceIcons.invoke(menuPopupHelper, true);
        } catch (Throwable e) {
            // Catching Throwable also covers a null field value and errors raised by the
            // reflective call itself; the popup then shows as usual.
            e.printStackTrace();
        }
    }

    /**
     * The colour the theme gives the attribute, also when it refers to a colour resource.
     */
    public static int getColorFromAttr(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        // A non-zero resourceId means the theme pointed at a colour resource, which ContextCompat
        // resolves; otherwise data holds the colour itself as ARGB.
        if (typedValue.resourceId != 0) {
            return ContextCompat.getColor(context, typedValue.resourceId);
        }
        return typedValue.data;
    }

    /**
     * The resource id (for example a drawable) the theme gives the attribute, 0 if none.
     */
    public static int getAttrItem(Context context, int attr) {
        TypedValue typedValue = new TypedValue();
        context.getTheme().resolveAttribute(attr, typedValue, true);
        // A literal value, such as a colour written directly in the theme, has no resource and so
        // gives 0 too.
        return typedValue.resourceId;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo gives null when there is no default network, which counts as
        // offline; a network that is still connecting also gives false.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean externalStorageAvailable() {
        // Only MEDIA_MOUNTED counts; storage mounted read-only gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Manufacturer and model, for example "Google Pixel 7"; the model alone when it already
     * starts with the manufacturer.
     */
    public static String getDeviceName() {
        // The check ignores case, so manufacturer "abc" with model "ABC 1" gives "ABC 1" and not
        // "abc ABC 1".
        if (Build.MODEL.toLowerCase().startsWith(Build.MANUFACTURER.toLowerCase())) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static void openLink(Activity activity, String url) {
        if (activity == null) return;

        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the app's store page: the market scheme first, then the web page if no activity
     * handles it.
     */
    public static void rateApp(Activity activity) {
        try {
            // The market scheme needs an installed store app; without one, startActivity throws
            // ActivityNotFoundException and the web page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + activity.getPackageName())));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
        }
    }

    /**
     * An e-mail to the developer (R.string.contact_email); the subject names the app and where
     * the user wrote from.
     */
    public static void contact(Activity activity, String source) {
        sendMail(activity, activity.getString(R.string.app_name) + " - " + source);
    }

    /**
     * An e-mail to the developer with an idea for an app.
     */
    public static void submitIdea(Context context) {
        sendMail(context, context.getString(R.string.app_name) + " - idea");
    }

    private static void sendMail(Context context, String subject) {
        // ACTION_SENDTO with a mailto address limits the chooser to apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + context.getString(R.string.contact_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * A copy of the text whose links (URLSpan) call the listener with their address instead of
     * opening it. Does not touch the view, so it may run off the UI thread.
     */
    public static SpannableString clickify(TextView view, Spanned text, final ClickSpanListener listener) {
        SpannableString spannable = new SpannableString(text);
        // getSpans returns an array up front, so removing and adding spans inside the loop does
        // not disturb the iteration.
        for (URLSpan urlSpan : spannable.getSpans(0, spannable.length(), URLSpan.class)) {
            int start = spannable.getSpanStart(urlSpan);
            int end = spannable.getSpanEnd(urlSpan);
            int flags = spannable.getSpanFlags(urlSpan);
            final String link = urlSpan.getURL();
            spannable.removeSpan(urlSpan);
            // The new span takes the old one's range and flags, so it covers the same characters
            // and behaves the same when text is inserted next to it.
            spannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View widget) {
                    // With a null listener the link stays clickable but does nothing.
                    if (listener != null) listener.onClickUrlSpan(link);
                }
            }, start, end, flags);
        }
        return spannable;
    }

    /**
     * Order of a bookmark's items, with the sort codes of Configuration: SORT_BY_NAME_ASC (3) and
     * SORT_BY_NAME_DESC (2) by title ignoring case, SORT_BY_DATE_ASC (1) and any other code
     * (SORT_BY_DATE_DESC, 0) by the bookmark item id, which grows as items are added.
     */
    public static Comparator<DictItem> getComparator(final int orderType) {
        return new Comparator<DictItem>() {
            @Override
            public int compare(DictItem item, DictItem other) {
                if (orderType == Configuration.SORT_BY_NAME_ASC) {
                    return item.title.compareToIgnoreCase(other.title);
                } else if (orderType == Configuration.SORT_BY_NAME_DESC) {
                    return other.title.compareToIgnoreCase(item.title);
                } else if (orderType == Configuration.SORT_BY_DATE_ASC) {
                    // Integer.compare avoids the overflow that subtracting two ids could give.
                    return Integer.compare(item.bookmarkItemId, other.bookmarkItemId);
                }
                return Integer.compare(other.bookmarkItemId, item.bookmarkItemId);
            }
        };
    }

    /**
     * False when the developer option "Animator duration scale" is off.
     */
    public static boolean areSystemAnimationsDurationEnabled(Context context) {
        float scale;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // From API 17 the setting lives in Settings.Global, before that in Settings.System; a
            // missing setting reads as 1, so animations count as on.
            scale = Settings.Global.getFloat(context.getContentResolver(), Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } else {
            scale = Settings.System.getFloat(context.getContentResolver(), Settings.System.ANIMATOR_DURATION_SCALE, 1f);
        }
        return scale != 0f;
    }
}
