/*
 * Describes one training set by its type, source, ordering, item count, automatic text-to-speech
 * flag and title. Subclasses add data for their source: category ids and a language for random
 * sets, bookmark ids for bookmark sets, and a history range for history sets. Sets travel between
 * components as Parcelables, and each subclass writes the base fields first, then its own, and
 * reads them back in that same order. loadFromBundle rebuilds a set from flat Bundle keys and
 * picks the subclass from the stored type and source.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class Set implements Parcelable{

    /**
     * Source codes are negative values that loadFromBundle compares against the stored source to
     * choose a subclass.
     */
    public static final int SOURCE_FAVORITE = -1;
    public static final int SOURCE_BOOKMARK = -2;
    public static final int SOURCE_HISTORY = -3;
    public static final int SOURCE_RANDOM = -4;

    /**
     * Only TYPE_DYNAMIC leads loadFromBundle to build a subclass; any other type yields a plain
     * Set.
     */
    public static final int TYPE_DYNAMIC = 1;
    public static final int TYPE_STATIC = 2;

    public static final int ORDER_RANDOM = 1;
    public static final int ORDER_TOP_DOWN = 2;


    public int type;
    public int source;
    public int order;
    public int count;
    public boolean automaticallyTTS;
    private String title;

    public Set(int type, int source){
        this.type = type;
        this.source = source;
    }

    /**
     * Copies only the base fields, and the subclass copy constructors call this, so their own
     * lists and history values start at null or 0.
     */
    public Set(Set set){
        this.type = set.type;
        this.source = set.source;
        this.order = set.order;
        this.count = set.count;
        this.automaticallyTTS = set.automaticallyTTS;
        this.title = set.title;
    }

    /**
     * Leaves type and source at 0, which matches none of the TYPE_ or SOURCE_ constants; the
     * subclass no-argument constructors fill them in.
     */
    public Set(){

    }

    public int getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setAutomaticallyTTS(boolean automaticallyTTS){
        this.automaticallyTTS = automaticallyTTS;
    }

    public boolean isAutomaticallyTTSEnabled(){
        return automaticallyTTS;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }


    /**
     * Carries a language and category ids through the parcel after the base fields.
     */
    public static class RandomSet extends Set {
        int language;
        public List<Integer> categories;

        public RandomSet(int type, int source) {
            super(type, source);
        }
        /**
         * Makes a dynamic set with the random source; categories stays null until addCategoryId is
         * first called.
         */
        public RandomSet(){
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_RANDOM;
        }

        public RandomSet(Set set){
            super(set);
        }

        /**
         * Creates the list on first use, so categories is null until an id is added; ids keep call
         * order and duplicates are kept.
         */
        public void addCategoryId(int cat){
            if(categories == null){
                categories = new ArrayList<>();
            }
            categories.add(cat);
        }

        /**
         * Writes the base fields first, then language, then the category list, and the parcel
         * constructor below reads them in that order, so both must change together. A null list is
         * written as null and read back as null.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.language);
            dest.writeList(this.categories);
        }

        @SuppressWarnings("unchecked")
        protected RandomSet(Parcel in) {
            super(in);
            this.language = in.readInt();
            // readArrayList returns an untyped list, hence the unchecked suppression; the Integer
            // class loader lets it resolve the boxed elements.
            this.categories = in.readArrayList(Integer.class.getClassLoader());
        }

        /**
         * Lets the platform rebuild a RandomSet, rather than a plain Set, from a parcel.
         */
        public static final Parcelable.Creator<RandomSet> CREATOR = new Parcelable.Creator<RandomSet>() {
            @Override
            public RandomSet createFromParcel(Parcel source) {
                return new RandomSet(source);
            }

            @Override
            public RandomSet[] newArray(int size) {
                return new RandomSet[size];
            }
        };
    }


    /**
     * Holds an ordered list of bookmark ids, which is null until one is added or the set is
     * restored.
     */
    public static class BookmarkSet extends Set{
        public List<Integer> bookmarks;

        public BookmarkSet(int type, int source) {
            super(type, source);
        }
        public BookmarkSet(){
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_BOOKMARK;
        }
        /**
         * Creates the list on first use; ids are appended in call order and duplicates are kept.
         */
        public void addBookmarkId(int id){
            if(bookmarks == null){
                bookmarks = new ArrayList<>();
            }
            bookmarks.add(id);
        }
        public BookmarkSet(Set set){
            super(set);
        }

        /**
         * Writes the base fields first, then the bookmark list, matching the order
         * BookmarkSet(Parcel) reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeList(this.bookmarks);
        }

        @SuppressWarnings("unchecked")
        protected BookmarkSet(Parcel in) {
            super(in);
            this.bookmarks = in.readArrayList(Integer.class.getClassLoader());
        }

        public static final Parcelable.Creator<BookmarkSet> CREATOR = new Parcelable.Creator<BookmarkSet>() {
            @Override
            public BookmarkSet createFromParcel(Parcel source) {
                return new BookmarkSet(source);
            }

            @Override
            public BookmarkSet[] newArray(int size) {
                return new BookmarkSet[size];
            }
        };
    }


    /**
     * Only sets type and source; it adds no fields, parcel constructor or CREATOR of its own.
     */
    public static class FavoriteSet extends Set{

        public FavoriteSet(){
            type = TYPE_DYNAMIC;
            source = SOURCE_FAVORITE;
        }

    }



    /**
     * historyType takes one of the TYPE_DAY to TYPE_ALL codes, which are separate from the base
     * TYPE_ codes even though 1 and 2 appear in both; timeInterval is carried alongside it.
     */
    public static class HistorySet extends Set {

        public static final int TYPE_DAY = 1;
        public static final int TYPE_WEEK = 2;
        public static final int TYPE_MONTH = 3;
        public static final int TYPE_ALL = 4;

        public int historyType;
        public int timeInterval;


        public HistorySet(int type, int source) {
            super(type, source);
        }
        public HistorySet(){
            super();
            type = TYPE_DYNAMIC;
            source = SOURCE_HISTORY;
        }
        public HistorySet(Set set){
            super(set);
        }

        /**
         * Appends historyType and then timeInterval after the base fields, in the order
         * HistorySet(Parcel) reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(this.historyType);
            dest.writeInt(this.timeInterval);
        }

        protected HistorySet(Parcel in) {
            super(in);
            this.historyType = in.readInt();
            this.timeInterval = in.readInt();
        }

        public static final Parcelable.Creator<HistorySet> CREATOR = new Parcelable.Creator<HistorySet>() {
            @Override
            public HistorySet createFromParcel(Parcel source) {
                return new HistorySet(source);
            }

            @Override
            public HistorySet[] newArray(int size) {
                return new HistorySet[size];
            }
        };

    }


    /**
     * getInt and getBoolean return 0 or false for absent keys, so a Bundle without a type produces
     * a plain Set with type 0. The common fields are applied after the subclass is chosen, so
     * every branch gets them. A null Bundle fails on the first read.
     */
    public static Set loadFromBundle(Bundle savedInstanceState) {

        Set set = null;

        int type = savedInstanceState.getInt("type");
        int source = savedInstanceState.getInt("source");
        int order = savedInstanceState.getInt("order");
        int count = savedInstanceState.getInt("count");
        String title = savedInstanceState.getString("title");
        boolean automaticallyTTS = savedInstanceState.getBoolean("automatically_tts");

        if(type == TYPE_DYNAMIC){
            // Only history, bookmark and random sources get a subclass here; a dynamic favorite or
            // unknown source falls through to the plain Set below.
            if(source == SOURCE_HISTORY){
                HistorySet hs = new HistorySet(type, source);

                hs.historyType = savedInstanceState.getInt("history_type");
                hs.timeInterval = savedInstanceState.getInt("history_time_interval");

                set = hs;
            }else if(source == SOURCE_BOOKMARK){
                BookmarkSet bs = new BookmarkSet(type, source);

                // Bookmarks are stored flat, as bookmark_count followed by keys bookmark_0 up to
                // bookmark_(count-1); with a count of 3 it reads bookmark_0, bookmark_1 and
                // bookmark_2. A missing or zero count leaves an empty but non-null list.
                bs.bookmarks = new ArrayList<>();
                int bookmarkCount =savedInstanceState.getInt("bookmark_count", 0);
                if(bookmarkCount > 0){
                    for(int i=0; i<bookmarkCount; i++){
                        bs.bookmarks.add(savedInstanceState.getInt("bookmark_" + i));
                    }
                }

                set = bs;
            }else if(source == SOURCE_RANDOM){
                RandomSet rs = new RandomSet(type, source);

                // Uses 2 when the key is absent; category ids are not read from the Bundle, so
                // categories stays null.
                rs.language = savedInstanceState.getInt("language", 2);

                set = rs;
            }
        }

        // Covers static types, sources that get no subclass and any unrecognised codes.
        if(set == null) {
            set = new Set(type, source);
        }

        set.setOrder(order);
        set.setCount(count);
        set.setAutomaticallyTTS(automaticallyTTS);
        set.setTitle(title);

        return set;
    }


    /**
     * The read order must match writeToParcel exactly because Parcel fields are positional;
     * subclasses call this first and then read their own fields.
     */
    protected Set(Parcel in) {
        this.type = in.readInt();
        this.source = in.readInt();
        this.order = in.readInt();
        this.count = in.readInt();
        // The boolean is stored as one byte, 1 for true and 0 for false.
        this.automaticallyTTS = in.readByte() != 0;
        this.title = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.type);
        dest.writeInt(this.source);
        dest.writeInt(this.order);
        dest.writeInt(this.count);
        dest.writeByte(this.automaticallyTTS ? (byte) 1 : (byte) 0);
        dest.writeString(this.title);
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<Set> CREATOR = new Parcelable.Creator<Set>() {
        @Override
        public Set createFromParcel(Parcel source) {
            return new Set(source);
        }

        @Override
        public Set[] newArray(int size) {
            return new Set[size];
        }
    };
}
