/*
 * Robolectric tests for the column grid layout manager and the sliding panel view. The grid tests
 * show a `RecyclerView` in an activity under different screen qualifiers. On large landscape
 * screens they expect the span count to rise from 2 to the count whose column width is nearest
 * half the reference width, and to stay there after the view is detached and attached again. The
 * panel tests read private fields by reflection to check the duration attribute, its default, and
 * the fade animation.
 */
package com.renverix.YoungBoy.Never.Broke.Again;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

    /** A RecyclerView shown in an activity; the grid is set before or after the first layout. */
    private static ColumnGridLayoutManager showGrid(boolean afterLayout) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager grid = new ColumnGridLayoutManager(activity, 2);
        // When `afterLayout` is false, the manager is attached before the first layout, while the
        // width is still unknown.
        if (!afterLayout)
            recyclerView.setLayoutManager(grid);
        activity.setContentView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        if (afterLayout) {
            // Attaching after layout checks the case where the width is already known.
            assertTrue(recyclerView.getWidth() > 0);
            recyclerView.setLayoutManager(grid);
        }
        int width = recyclerView.getWidth();
        // These tests rely on the list being wider than the reference width.
        assertTrue(width > ScreenUtils.getReferenceWidth(activity));
        return grid;
    }

    /** The span count, from 2 up, whose column width comes closest to half the reference width. */
    private static int expectedSpanCount(ColumnGridLayoutManager grid) {
        RecyclerView recyclerView = grid.recyclerViewRef.get();
        // The target column width is half the reference width.
        int cell = ScreenUtils.getReferenceWidth(recyclerView.getContext()) / 2;
        int best = 2;
        // Only a strictly closer count replaces the best one, so a tie keeps the smaller count;
        // with integer division, a width of 1280 and a target of 300 give 320 for four columns
        // against 256 for five, so 4 wins.
        for (int count = 3; count <= 10; count++)
            if (Math.abs(recyclerView.getWidth() / count - cell) < Math.abs(recyclerView.getWidth() / best - cell))
                best = count;
        return best;
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenRaisesSpanCountOnceWidthIsKnown() {
        ColumnGridLayoutManager grid = showGrid(true);
        int expected = expectedSpanCount(grid);
        // Guards that this layout really raises the count above 2, so the check below is
        // meaningful.
        assertTrue(expected > 2);
        assertEquals(expected, grid.getSpanCount());
        // Shown again, as after a tab switch: the grid keeps its columns.
        RecyclerView recyclerView = grid.recyclerViewRef.get();
        ViewGroup parent = (ViewGroup) recyclerView.getParent();
        // Removing and re-adding the view triggers a new attach and layout, like a tab switch.
        parent.removeView(recyclerView);
        parent.addView(recyclerView);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(expected, grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "large-land")
    public void largeScreenRaisesSpanCountAfterFirstLayout() {
        ColumnGridLayoutManager grid = showGrid(false);
        assertEquals(expectedSpanCount(grid), grid.getSpanCount());
    }

    @Test
    @Config(qualifiers = "normal-land")
    public void normalScreenKeepsColumnCount() {
        // On a normal-size screen the count stays at the 2 passed to the constructor.
        assertEquals(2, showGrid(true).getSpanCount());
    }

    @Test
    public void slidingPanelReadsDurationAndLoadsFade() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // An attribute set that gives the custom duration attribute the value 500.
        AttributeSet withDuration = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(activity, withDuration);
        assertEquals(500, field(panel, "duration"));
        assertTrue(field(panel, "fadeAnimation") instanceof AlphaAnimation);
        // With no attributes given, the duration falls back to 300.
        assertEquals(300, field(new SlidingPanel(activity, Robolectric.buildAttributeSet().build()), "duration"));
    }

    private static Object field(Object owner, String name) throws Exception {
        // Reads a private field declared on the owner's own class; fields inherited from
        // superclasses are not found this way.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
