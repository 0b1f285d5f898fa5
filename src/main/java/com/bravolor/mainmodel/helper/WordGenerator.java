/*
 * Holds process-wide static state that picks where generated word ids come from and hands it to
 * DatabaseHelper.generateId. In AUTO mode, get builds a one-item source list from the page last
 * used for descriptions. In MANUAL mode, it passes the static sourceItems list filled through
 * addSourceItem. The SourceItem subclasses add parameters such as ids, a search keyword, a history
 * range or a match criterion. SearchSourceGenerator keeps its own separate static list, seeded
 * lazily with a keyboard item, and reset on either class clears only that class's state.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.util.Log;

import com.bravolor.mainmodel.dialogs.WordGeneratorManager;

import java.util.ArrayList;
import java.util.List;

public class WordGenerator {
    public static final String TAG = "Generator";

    public enum GENERATOR_TYPE {
        AUTO,
        MANUAL;
    }

    public enum SOURCE_TYPE {
        ALL,
        SEARCH,
        FAVORITE,
        BOOKMARK,
        HISTORY,
        NOTE,
        CATEGORY,
        FILTER,
        KEYBOARD,
    }

    public enum HISTORY_SELECT_TYPE {
        HOUR,
        DAY,
        WEEK,
        MONTH,
        ALL;
    }

    /**
     * Base source descriptor; equality and hash use sourceType alone.
     */
    public static class SourceItem {
        public SOURCE_TYPE sourceType;

        public SourceItem() {
        }

        public SourceItem(SOURCE_TYPE sourceType) {
            this.sourceType = sourceType;
        }

        /**
         * Subclass fields are ignored, so two CustomSourceItem(BOOKMARK) with different sets are
         * equal, as are SourceItem(HISTORY) and a new HistorySourceItem.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (!(o instanceof SourceItem)) return false;

            SourceItem that = (SourceItem) o;

            if (sourceType != that.sourceType) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return sourceType.hashCode();
        }
    }

    public static class CustomSourceItem extends SourceItem {
        /**
         * Ids for the chosen source; get puts the last bookmark id here.
         */
        public List<Integer> set = new ArrayList<>();

        public CustomSourceItem(SOURCE_TYPE sourceType) {
            super(sourceType);
        }
    }

    public static class HistorySourceItem extends SourceItem {
        public HISTORY_SELECT_TYPE historySelectType;

        public HistorySourceItem() {
            sourceType = SOURCE_TYPE.HISTORY;
            historySelectType = HISTORY_SELECT_TYPE.ALL;
        }

        /**
         * Whatever type is passed, the item ends up as HISTORY with the ALL range.
         */
        public HistorySourceItem(SOURCE_TYPE sourceType) {
            super(sourceType);
            this.sourceType = SOURCE_TYPE.HISTORY;
            historySelectType = HISTORY_SELECT_TYPE.ALL;
        }
    }

    public static class SearchSourceItem extends SourceItem {
        public String searchKeyword;
        public boolean isCategoryModeEnabled;
        public List<Integer> set = new ArrayList<>();

        public SearchSourceItem() {
            sourceType = SOURCE_TYPE.SEARCH;
            this.searchKeyword = "";
            this.isCategoryModeEnabled = false;
        }

        public SearchSourceItem(String searchKeyword) {
            sourceType = SOURCE_TYPE.SEARCH;
            this.searchKeyword = searchKeyword;
            this.isCategoryModeEnabled = false;
        }
    }

    public static class KeyboardSourceItem extends SourceItem {
        public boolean isShown;

        public KeyboardSourceItem() {
            sourceType = SOURCE_TYPE.KEYBOARD;
            this.isShown = false;
        }

        public KeyboardSourceItem(boolean isShown) {
            sourceType = SOURCE_TYPE.KEYBOARD;
            this.isShown = isShown;
        }

        /**
         * Persists isShown through the same Configuration keyboard status that load and
         * SearchSourceGenerator.init read.
         */
        public void save(Context context){
            Configuration.setKeyboardStatus(context, isShown);
        }

        public void load(Context context){
            isShown = Configuration.getKeyboardStatus(context);
        }
    }

    public static class FilterSourceItem extends SourceItem {
        /**
         * An instance field, set before the constructor bodies run, so the no-argument constructor
         * can copy it.
         */
        public final SearchSourceGenerator.MATCH_CRITERIA_TYPE defaultMatchCriteriaType = SearchSourceGenerator.MATCH_CRITERIA_TYPE.START_WITH;
        public SearchSourceGenerator.MATCH_CRITERIA_TYPE matchCriteriaType;

        public FilterSourceItem() {
            sourceType = SOURCE_TYPE.FILTER;
            this.matchCriteriaType = defaultMatchCriteriaType;
        }

        public FilterSourceItem(SearchSourceGenerator.MATCH_CRITERIA_TYPE matchCriteriaType) {
            sourceType = SOURCE_TYPE.FILTER;
            this.matchCriteriaType = matchCriteriaType;
        }
    }

    /**
     * Mode read by get; reset returns it to AUTO.
     */
    public static GENERATOR_TYPE generatorType = GENERATOR_TYPE.AUTO;
    /**
     * Manual source list; null until the first addSourceItem, and null again after reset.
     */
    public static List<SourceItem> sourceItems;

    /**
     * clear runs before the reference is dropped, so anything still holding the old list sees it
     * empty.
     */
    public static void reset() {
        generatorType = GENERATOR_TYPE.AUTO;
        if (sourceItems != null) {
            sourceItems.clear();
            sourceItems = null;
        }
        Log.v(TAG, "reset");
    }

    public static void setGeneratorType(GENERATOR_TYPE generatorType) {
        WordGenerator.generatorType = generatorType;
    }

    public static GENERATOR_TYPE getGeneratorType() {
        return WordGenerator.generatorType;
    }

    public static void addSourceItem(SourceItem sourceItem) {
        if (sourceItems == null) {
            sourceItems = new ArrayList<>();
        }
        sourceItems.add(sourceItem);
    }

    /**
     * Returns whatever id DatabaseHelper.generateId picks for the built source list, the action
     * and the type.
     */
    public static int get(Context context, int type, WordGeneratorManager.ACTION_TYPE action_type) {
        // The static mode is copied once, so the branch taken is fixed for this call.
        GENERATOR_TYPE generatorType = WordGenerator.generatorType;

        List<SourceItem> sourceItems = new ArrayList<>();

        if (generatorType == GENERATOR_TYPE.AUTO) {
            int lastSource = Configuration.getLastDescriptionSource(context);

            // Each known page id maps to one source; the search page and any unknown id both fall
            // back to ALL.
            if (lastSource == Configuration.FAVORITE_PAGE_ID) {
                sourceItems.add(new SourceItem(SOURCE_TYPE.FAVORITE));
            } else if (lastSource == Configuration.BOOKMARK_PAGE_ID) {
                CustomSourceItem customSourceItem = new CustomSourceItem(SOURCE_TYPE.BOOKMARK);
                int bookmarkId = Configuration.getLastBookmarkSource(context);
                customSourceItem.set.add(bookmarkId);
                sourceItems.add(customSourceItem);
            } else if (lastSource == Configuration.HISTORY_PAGE_ID) {
                sourceItems.add(new HistorySourceItem());
            } else if (lastSource == Configuration.SEARCH_PAGE_ID){
                sourceItems.add(new SourceItem(SOURCE_TYPE.ALL));
            } else if (lastSource == Configuration.NOTE_PAGE_ID) {
                sourceItems.add(new SourceItem(SOURCE_TYPE.NOTE));
            } else {
                sourceItems.add(new SourceItem(SOURCE_TYPE.ALL));
            }
        } else {
            // The static list is passed as is, without a copy, so it is null if nothing was added
            // since the last reset.
            sourceItems = WordGenerator.sourceItems;
        }

        return DatabaseHelper.newInstance(context, null).generateId(sourceItems, action_type, type);
    }

    /**
     * Its static sourceItems, addSourceItem and reset hide the outer class's, so the two lists
     * never share items and WordGenerator.reset leaves this one alone.
     */
    public static class SearchSourceGenerator extends WordGenerator{
        public static final String TAG = "SearchSource";

        public enum MATCH_CRITERIA_TYPE {
            START_WITH,
            END_WITH,
        }

        public static List<SourceItem> sourceItems;

        /**
         * Returns the live list itself, so changes by the caller or by reset show through.
         */
        public static List<SourceItem> getSourceItems(Context context) {
            init(context);
            return sourceItems;
        }

        private static void init(Context context) {
            // Seeding happens only while the list is null, so after reset the next call rebuilds
            // it with the current keyboard status. When keyboard search is supported, the keyboard
            // item comes first.
            if (sourceItems == null) {
                sourceItems = new ArrayList<>();

                if (Configuration.isSupportKeyboardForSearch(context)) {
                    KeyboardSourceItem keyboardSourceItem = new KeyboardSourceItem(Configuration.getKeyboardStatus(context));
                    sourceItems.add(keyboardSourceItem);
                }
            }
        }

        public static void addSourceItem(SourceItem sourceItem) {
            if (sourceItems == null) {
                sourceItems = new ArrayList<>();
            }
            sourceItems.add(sourceItem);
        }

        public static void reset() {
            if (sourceItems != null) {
                sourceItems.clear();
                sourceItems = null;
            }
            Log.v(TAG, "reset");
        }
    }
}
