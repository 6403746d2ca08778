/*
 * Gives every station screen the same lifecycle: onCreate sets the layout before it looks up the
 * toolbar, and onStart and onStop open and close the analytics session around each visible period.
 * Subclasses answer the abstract questions about layout, toolbar, Up and analytics names.
 * ParentChecker and the Up handling both rely on the class names a screen returns from
 * getParentClassNamesArray. Up always leads to Activity000 and finishes the current screen.
 */
package com.mivorio.dev689882.app761068;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import java.util.Arrays;

/**
 * Base of the station screens: sets their content and toolbar, offers Up to the home screen that
 * lists them, reports the page view within an analytics session from start to stop, and tells
 * AdManager of each stop.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Decides whether a screen can navigate up to its parent: the parent (the home screen) lists
     * the screen, and the named style is available ("material" from Android 5.0 on).
     */
    public static class ParentChecker {
        /**
         * Example: asked with "material" on Android 4.4, a screen whose array holds its own class
         * name gets false; on 5.0 it gets true. Any other style skips the version test.
         */
        public boolean canReach(Activity activity, String style) {
            // Anything that isn't a MivorioActivity has no parent list, so the answer is always
            // false.
            if (!(activity instanceof MivorioActivity)) return false;
            if ("material".equals(style) && Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;
            String[] parentClasses = ((MivorioActivity) activity).getParentClassNamesArray();
            // A null array means no parent lists the screen. Entries are compared with the
            // screen's full class name.
            return parentClasses != null && Arrays.asList(parentClasses).contains(activity.getClass().getName());
        }
    }

    /** Sets the screen's layout. */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /** Whether Up to the parent is offered. */
    protected abstract boolean isParentReachable();

    /** The classes the parent screen lists. */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    /**
     * The name reported as a page view on every onStart.
     */
    protected abstract String getActivityTypeForAnalytics();

    /** Told the toolbar's colours: background (-1 for none) and foreground (-1 for the theme's). */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before the toolbar lookup, because R.id.toolbar exists only once the layout is
        // set.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // With no toolbar in the layout, the theme's own action bar is used instead, which may
            // be none.
            if (toolbar != null) setSupportActionBar(toolbar);
            ActionBar actionBar = getSupportActionBar();
            // The Up arrow appears only on screens for which onOptionsItemSelected handles Up.
            if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    protected void setToolbarTitle(int titleResId) {
        ActionBar actionBar = getSupportActionBar();
        // Falls back to the window title when the screen has no action bar.
        if (actionBar != null) actionBar.setTitle(titleResId);
        else setTitle(titleResId);
    }

    /** Ends the options menu a screen inflated; the base adds no items of its own. */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
        // Returns the framework's answer for the menu, which decides whether it is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            // CLEAR_TOP finishes any screens above an existing home screen in the task, so Up
            // doesn't pile another home screen onto the back stack.
            startActivity(new Intent(this, Activity000.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
            // Finishing this screen as well keeps it off the back stack even when the home screen
            // was not already in the task.
            finish();
            return true;
        }
        // A home press on a screen that doesn't offer Up falls through to the framework.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The session starts before the page view is reported, so the view falls inside it; onStop
        // ends the session.
        AnalyticsTracker.startSession();
        AnalyticsTracker.trackPageView(getActivityTypeForAnalytics());
    }

    @Override
    protected void onStop() {
        super.onStop();
        // AdManager is told of the stop before the analytics session ends.
        AdManager.onActivityStopped(this);
        AnalyticsTracker.endSession();
    }
}
