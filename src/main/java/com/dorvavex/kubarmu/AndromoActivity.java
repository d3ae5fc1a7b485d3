/*
 * Gives the app's screens one lifecycle order: onCreate starts connectivity checking, lets the
 * subclass set its content view and then shows or hides the action bar. onPostCreate then reports
 * the theme's primary colour and posts the ad load so it runs on a later pass of the main thread.
 * Subclasses answer the abstract questions that steer this, and NavigationHelper uses their parent
 * class names to decide whether Up can be offered.
 */
package com.dorvavex.kubarmu;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: sets the content and the action bar, then reports the action bar's
 * colour to the screen and, once the screen is shown, lets it load its ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        ConnectivityChecker.init(this);
        // getSupportActionBar is read only after the subclass's setContentView, so any action bar
        // installed by that layout is the one configured below.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        // A theme without an action bar gives null, and then neither the Up arrow nor hiding
        // applies.
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The Up arrow is shown only when the subclass reports a parent it can reach.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Runs after the screen's own onCreate, so the views it inflated are there to be coloured.
     */
    @Override
    protected void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
        // Posting to the decor view defers onDelayedAdLoad until the work already queued on the
        // main thread, such as the first layout, has run.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * The first colour is the action bar's, the second the text colour for the controls on it;
     * -1 means none.
     */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    public void onDelayedAdLoad() {
    }

    /**
     * The base screen adds no items of its own to the menu the screen inflated.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addOwnItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Finds whether a parent screen can be reached with Up.
     */
    public static class NavigationHelper {
        /**
         * True when a screen named in the activity's parent class names, other than the activity
         * itself, exists in the app.
         */
        public boolean isParentReachable(Activity activity, String theme) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            // Each name is qualified with the package, and the activity's own class is skipped so
            // a screen never counts as its own parent. The first name that loads as a class
            // answers true; for names {"Main", "Detail"} seen from Detail, only a loadable Main
            // gives true.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                String className = activity.getPackageName() + "." + name;
                if (!className.equals(activity.getClass().getName())) {
                    try {
                        Class.forName(className);
                        return true;
                    } catch (ClassNotFoundException e) {
                        // not a screen of this app
                    }
                }
            }
            return false;
        }
    }
}
