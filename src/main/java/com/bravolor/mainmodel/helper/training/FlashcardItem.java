/*
 * Holds the per-card state of a flashcard session: the item id, whether the card was opened, shown
 * and answered positively, and which side faces up. It can be written to and read from a Parcel.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

public class FlashcardItem implements Parcelable {

    private boolean opened;
    private boolean isPositive;

    private boolean showed = false;
    /**
     * Public, so callers can change the side directly as well as through setShowBack and
     * backStateChanged.
     */
    public boolean showBack = false;

    private int id;

    public FlashcardItem(int id) {
        this.id = id;
        this.opened = false;
    }


    /**
     * Reads fields in the exact order writeToParcel writes them: opened, id, isPositive, showBack,
     * showed. Booleans travel as one byte, and any non-zero byte means true.
     */
    protected FlashcardItem(Parcel in) {
        opened = in.readByte() != 0;
        id = in.readInt();
        isPositive = in.readByte() != 0;
        showBack = in.readByte() != 0;
        showed = in.readByte() != 0;
    }

    public int getId() {
        return id;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public void setPositive() {
        isPositive = true;
    }

    public void setNegative() {
        isPositive = false;
    }


    public boolean isPositive() {
        return isPositive;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public boolean isShowed() {
        return showed;
    }

    public boolean isShowBack() {
        return showBack;
    }

    /**
     * Clears every flag but keeps the id, so the item starts over for the same entry.
     */
    public void reset() {
        opened = false;
        isPositive = false;

        showed = false;
        showBack = false;
    }

    public void backStateChanged() {
        showBack = !showBack;
    }

    public void setShowBack(boolean showBack) {
        this.showBack = showBack;
    }

    public boolean getShowBack() {
        return showBack;
    }

    /**
     * Any change to this order must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (opened ? 1 : 0));
        dest.writeInt(id);
        dest.writeByte(((byte) (isPositive ? 1 : 0)));
        dest.writeByte((byte) (showBack ? 1 : 0));
        dest.writeByte((byte) (showed ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FlashcardItem> CREATOR = new Creator<FlashcardItem>() {
        @Override
        public FlashcardItem createFromParcel(Parcel in) {
            return new FlashcardItem(in);
        }

        @Override
        public FlashcardItem[] newArray(int size) {
            return new FlashcardItem[size];
        }
    };
}
