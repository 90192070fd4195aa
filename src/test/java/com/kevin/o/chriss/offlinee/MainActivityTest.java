/*
 * Builds MainActivity under Robolectric and checks its grid of entries. The tests cover the view
 * and layout manager types, the three labels in order, and what a click on each entry opens. They
 * also check that a wider display gets more columns, and that these survive the grid being
 * detached and attached again.
 */
package com.kevin.o.chriss.offlinee;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void gridOpensEachItem() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.items);
        assertTrue(items instanceof DetachingRecyclerView);
        assertTrue(items.getLayoutManager() instanceof ColumnGridLayoutManager);
        // The grid is counted after setup().visible(), which lays it out so that all three entries
        // are bound.
        assertEquals(3, items.getChildCount());
        String[] expected = {"Audio Player", "Audio Player 2", "Rate this app"};
        for (int i = 0; i < 3; i++) {
            assertEquals(expected[i], ((TextView) items.getChildAt(i)).getText().toString());
        }

        // The next started activity is read right after each click, so each check sees only what
        // that click opened.
        items.getChildAt(0).performClick();
        assertEquals(Audioplayer_1622437443_badd7a05ab.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        items.getChildAt(1).performClick();
        assertEquals(Audioplayer_1622436997_d365219355.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // The last entry opens the app's store page through a view intent instead of a screen of
        // the app.
        items.getChildAt(2).performClick();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("http://play.google.com/store/apps/details?id=com.kevin.o.chriss.offlinee"), store.getData());
    }

    @Test
    @Config(qualifiers = "w800dp-h400dp")
    public void wideDisplayGetsMoreColumnsOfTheSameWidth() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the work the activity posted to the main looper before the column count is read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView items = (RecyclerView) activity.findViewById(R.id.items);
        // Two columns are made for the upright width of 400dp; 800dp holds four of them.
        assertEquals(4, ((GridLayoutManager) items.getLayoutManager()).getSpanCount());
        // Attached again, as after a screen change, the grid keeps its four columns.
        ViewGroup parent = (ViewGroup) items.getParent();
        // Removing the view and adding it back detaches it from its parent and attaches it again.
        parent.removeView(items);
        parent.addView(items);
        assertEquals(4, ((GridLayoutManager) items.getLayoutManager()).getSpanCount());
    }
}
