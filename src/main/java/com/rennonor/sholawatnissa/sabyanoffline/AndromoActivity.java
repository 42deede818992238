/*
 * Base activity for the app's screens. onCreate calls the subclass's setContentView() and then
 * sets up the support action bar: the bar is hidden when the toolbar is off, and Up is shown for
 * detail or parent-reachable screens. onCreate also posts a one-shot runnable that calls
 * onDelayedAdLoad after create has returned. onPostCreate reads the theme's primary colour and
 * hands it to onToolbarSwatchReady, and onDestroy withdraws the pending runnable. ParentChecker
 * answers whether any of a screen's parent class names is an activity of this package, but only
 * for the "material" navigation style.
 */
package com.rennonor.sholawatnissa.sabyanoffline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens. It sets up the screen's content and action bar and calls the
 * hooks a screen overrides at their moments: setContentView() at create, onToolbarSwatchReady()
 * once the screen's views exist, and onDelayedAdLoad() once after create.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * A no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread, so whatever it runs waits for a later turn of that loop.
     */
    private final Handler handler = new Handler();
    private final Runnable delayedAdLoad = new Runnable() {
        @Override
        public void run() {
            onDelayedAdLoad();
        }
    };

    /** Sets the screen's layout with setContentView(int). */
    protected abstract void setContentView();

    /** False hides the action bar. */
    protected abstract boolean isToolbarEnabled();

    /** A detail screen, like a screen with a parent, shows Up in the action bar. */
    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /** Class names of the screens that may stand above this one. */
    public abstract String[] getParentClassNamesArray();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout goes in first so that getSupportActionBar sees the screen's decor. A null
        // bar, from a theme without one, skips the whole bar setup.
        setContentView();
        ActionBar bar = getSupportActionBar();
        if (bar != null) {
            if (isToolbarEnabled()) {
                // Up appears when either hook says so. Both are asked only when the toolbar is
                // enabled.
                bar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
            }
            else {
                bar.hide();
            }
        }
        // The hook is posted rather than called, so it runs after the subclass's own onCreate code
        // has finished, on the next turn of the main loop.
        handler.post(delayedAdLoad);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The screen's views exist now. The bar is one plain colour, which is its swatch; -1 as
        // the text colour leaves the screen to take it from the toolbar theme.
        int barColor = isToolbarEnabled() ? ThemeUtils.getColor(this, R.attr.colorPrimary) : 0;
        // A disabled toolbar gives 0, and so does a theme colour that resolves to 0. Both reach
        // the screen as -1.
        onToolbarSwatchReady((barColor != 0) ? barColor : -1, -1);
    }

    @Override
    protected void onDestroy() {
        // Drops the post if the screen is destroyed before its turn came, so onDelayedAdLoad never
        // runs on a finished activity.
        handler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /** Called with the action bar's colour and its text colour; -1 means no colour. */
    protected void onToolbarSwatchReady(int color, int textColor) {
    }

    /** Called once, after create, to load the screen's ad. */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleId) {
        // The action bar shows the activity's title.
        setTitle(titleId);
    }

    /**
     * Ends a screen's onCreateOptionsMenu(Menu) once it has inflated its items. Returns true: the
     * menu is shown.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether a screen can go up to a parent: in the "material" navigation style, the one
     * that goes up through the action bar, when one of the screen's parent class names is an
     * activity of this app.
     */
    public static class ParentChecker {

        public boolean isReachable(Activity activity, String navigationStyle) {
            // Any other style, or an activity not built on this base, has no parent to reach.
            if (!"material".equals(navigationStyle) || !(activity instanceof AndromoActivity)) {
                return false;
            }
            PackageManager packageManager = activity.getPackageManager();
            for (String name : ((AndromoActivity)activity).getParentClassNamesArray()) {
                try {
                    // The ComponentName pairs this app's package with the class name.
                    // getActivityInfo throws NameNotFoundException when no such activity is
                    // declared, and the first name that resolves is enough to answer true.
                    packageManager.getActivityInfo(new ComponentName(activity, name), 0);
                    return true;
                }
                catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next name.
                }
            }
            // Also the answer when the parent array is empty.
            return false;
        }
    }
}
