package com.bravolor.mainmodel.helper.training;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A training set restored from saved state keeps its source's own settings. */
@RunWith(RobolectricTestRunner.class)
public class SetTest {

    @Test
    public void restoresBookmarkSetWithItsFoldersAndCommonFields() {
        Bundle state = new Bundle();
        state.putInt("type", Set.TYPE_DYNAMIC);
        state.putInt("source", Set.SOURCE_BOOKMARK);
        state.putInt("count", 7);
        state.putInt("bookmark_count", 2);
        state.putInt("bookmark_0", 4);
        state.putInt("bookmark_1", 9);

        Set set = Set.loadFromBundle(state);

        assertTrue(set instanceof Set.BookmarkSet);
        assertEquals(Arrays.asList(4, 9), ((Set.BookmarkSet) set).bookmarks);
        assertEquals(7, set.count);
    }
}
