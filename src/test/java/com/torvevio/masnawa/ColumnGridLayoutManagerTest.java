/*
 * Checks that the grid's column count follows the screen width under Robolectric. At a 360dp
 * screen the count stays at the basic 2, and at 720dp it becomes 4. The 4 must also survive
 * detaching and reattaching the RecyclerView. Each test attaches the view through show and then
 * drains the main looper, so layout has run before the span count is read.
 */
package com.torvevio.masnawa;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** A RecyclerView in an Activity, laid out by a ColumnGridLayoutManager with a basic count of 2. */
@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    private final FrameLayout content = new FrameLayout(activity);
    private final RecyclerView recyclerView = new RecyclerView(activity);
    private final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(activity, 2);

    private int columnsOnceLaidOut() {
        // Runs every task queued on the paused main looper, so any pending layout has happened
        // before the count is read; without it the constructor's 2 would come back.
        shadowOf(Looper.getMainLooper()).idle();
        return manager.getSpanCount();
    }

    private void show() {
        recyclerView.setLayoutManager(manager);
        // MATCH_PARENT makes the RecyclerView as wide as the screen named in the test's
        // qualifiers.
        content.addView(recyclerView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        activity.setContentView(content);
    }

    @Test
    @Config(qualifiers = "w360dp-mdpi")
    public void keepsTheBasicCountAtTheReferenceWidth() {
        show();
        assertEquals(2, columnsOnceLaidOut());
    }

    @Test
    @Config(qualifiers = "w720dp-mdpi")
    public void doublesTheColumnsAtTwiceTheReferenceWidth_andKeepsThemOnReattach() {
        show();
        // At mdpi one dp is one pixel, so 720dp gives 720 pixels; this pins down the width the
        // count is worked out from.
        assertEquals(720, activity.getResources().getDisplayMetrics().widthPixels);
        assertEquals(4, columnsOnceLaidOut());

        // Removing and re-adding the view detaches and reattaches it; after the next layout the
        // count must still be 4.
        content.removeView(recyclerView);
        content.addView(recyclerView);
        assertEquals(4, columnsOnceLaidOut());
    }
}
