/*
 * Gives the app's screens one lifecycle. onCreate has the subclass set its layout, colours the
 * status bar and installs the toolbar as action bar, with the up arrow shown only when a parent is
 * reachable. It also schedules an ad load half a second later on a Handler that onDestroy cancels.
 * onPostCreate passes the theme's primary colour to onToolbarSwatchReady, and a home press
 * finishes the screen when a parent is reachable. Subclasses steer all this through overridable
 * hooks whose defaults turn the toolbar and status-bar colouring on and up navigation off, and
 * ParentChecker resolves the parent names a subclass lists against the app's declared activities.
 */
package com.jalnobex.msaddiq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view, the toolbar with its title and theme, up
 * navigation to a reachable parent screen, and a delayed ad load.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    private static final long AD_LOAD_DELAY_MILLIS = 500;
    /**
     * Built with the looper of the constructing thread, the main thread for an activity, so the
     * delayed ad load runs on the UI thread.
     */
    private final Handler adHandler = new Handler();
    /**
     * One Runnable instance, so that onDestroy removes exactly the callback that onCreate posted.
     */
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /**
     * Tells whether one of a screen's parent screens is declared in the app, so up navigation
     * can reach it.
     */
    public static class ParentChecker {
        /**
         * Returns true at the first listed name that resolves to a declared activity other than
         * this one. A name equal to the screen's own class is skipped, so a screen is never its
         * own parent. Activities that are not AndromoActivity, and an empty list, give false.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) return false;
            // Parent names are relative to the package: for package p and name Foo the class
            // looked up is p.Foo.
            String prefix = activity.getPackageName() + ".";
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = prefix + name;
                if (className.equals(activity.getClass().getName())) continue;
                try {
                    // getActivityInfo throws NameNotFoundException for a class the app does not
                    // declare, and the loop then moves on to the next name.
                    activity.getPackageManager().getActivityInfo(
                            new ComponentName(activity, className), 0);
                    return true;
                } catch (PackageManager.NameNotFoundException e) {
                    // not a screen of this app
                }
            }
            return false;
        }
    }

    /**
     * Sets the screen's layout; called from onCreate before anything looks up its views.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // setStatusBarColor exists only from API 21, hence the version check.
        if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark));
        }
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout with no R.id.toolbar view keeps the default action bar, and no up arrow is
            // set.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
                ActionBar actionBar = getSupportActionBar();
                if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            }
        }
        // Posted on every creation, including recreation after a configuration change. onDestroy
        // removes it, so a screen closed within the delay never gets its ad load.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The toolbar has the colour of the theme's colorPrimary; the screen styles itself to match
     * once its views exist.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            // Passing -1 for color leaves the subclass to take the text colour from the toolbar
            // theme.
            onToolbarSwatchReady(ThemeUtils.getAttrColor(this, R.attr.colorPrimary), -1);
        }
    }

    @Override
    protected void onDestroy() {
        // Removing the pending callback keeps onDelayedAdLoad from running on a destroyed
        // activity.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * Falls back to the activity title when no support action bar is installed, as when
     * isToolbarEnabled is false or the layout has no toolbar.
     */
    protected void setToolbarTitle(int titleId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleId);
        } else {
            setTitle(titleId);
        }
    }

    /**
     * Whether this base colours the status bar from the theme's colorPrimaryDark.
     */
    protected boolean getHandleCustomWindowColor() {
        return true;
    }

    /**
     * Runs shortly after the screen is created, so ads do not slow its first frame.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * A subclass that returns true gets the up arrow, and its home press finishes the screen; with
     * the default false, both are off.
     */
    protected boolean isParentReachable() {
        return false;
    }

    /**
     * Names relative to the app's package, read by ParentChecker.isReachable; the default empty
     * array makes it return false.
     */
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * swatch is the toolbar's background colour, or -1 when unknown; color is the colour for
     * text and icons on it, or -1 to take it from the toolbar theme.
     */
    protected void onToolbarSwatchReady(int swatch, int color) {
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Finishes the options menu after the screen has inflated its own items into it.
     * addsOwnItems tells whether this base adds items of its own; this app's screens have none.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addsOwnItems) {
        // Returns what the framework's onCreateOptionsMenu returns for the menu, which decides
        // whether the menu is shown.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen and returns to whatever is beneath it on the back stack, rather
        // than starting the parent. Other items, and home without a reachable parent, go to the
        // framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
