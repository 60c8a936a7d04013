/*
 * Checks that the grid layout manager, built with three columns, switches to four columns only on
 * a large screen in landscape, and that this is decided when the list is laid out at the screen's
 * full width. It also checks that a span set by hand survives a relayout, and that attaching the
 * list again restores four columns. A last test checks that binding the checkbox preference lets
 * its title wrap.
 */
package com.dalterex.DakQalbi;

import static org.junit.Assert.*;

import android.app.Activity;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

public class ControlsTest extends Host {
    /**
     * JUnit builds a new test instance for each test, so each test starts from a manager with the
     * default of three columns.
     */
    final ColumnGridLayoutManager manager = new ColumnGridLayoutManager(context(), 3);

    /** Shows a list with the manager in a window as wide as the screen. */
    RecyclerView show() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        RecyclerView view = new RecyclerView(activity);
        view.setLayoutManager(manager);
        activity.setContentView(view);
        // Running the main looper performs the layout pass; before it the list has no width and
        // the span count has not been chosen.
        idle();
        return view;
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-large-land-mdpi")
    public void aLargeScreenHeldSidewaysWidensOnceLaidOutAndKeepsItOnReattach() {
        RecyclerView view = show();
        assertEquals(1600, view.getWidth());
        assertEquals(4, manager.getSpanCount());
        // A span set by hand holds through a later layout, so the widening does not run on every
        // layout pass.
        manager.setSpanCount(2);
        view.requestLayout();
        idle();
        assertEquals(2, manager.getSpanCount());
        ViewGroup parent = (ViewGroup) view.getParent();
        // Looping twice shows that each reattach restores four columns, not just the first.
        for (int i = 0; i < 2; i++) {
            parent.removeView(view);
            parent.addView(view);
            idle();
            assertEquals(4, manager.getSpanCount());
        }
    }

    @Test
    @Config(qualifiers = "w1200dp-h1600dp-large-port-mdpi")
    public void aLargeScreenHeldUprightKeepsTheDefault() {
        show();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    @Config(qualifiers = "w1600dp-h1200dp-normal-land-mdpi")
    public void aNormalScreenKeepsTheDefault() {
        show();
        assertEquals(3, manager.getSpanCount());
    }

    @Test
    public void theCheckboxPreferenceTitleWraps() {
        TextView title = new TextView(context());
        title.setId(android.R.id.title);
        title.setSingleLine(true);
        LinearLayout layout = new LinearLayout(context());
        layout.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(context());
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(layout));
        assertFalse(title.isSingleLine());
        // A holder without a title view must bind without throwing; the test fails only on an
        // exception.
        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(new LinearLayout(context())));
    }
}
