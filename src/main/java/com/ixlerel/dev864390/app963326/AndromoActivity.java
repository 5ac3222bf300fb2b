/*
 * Subclasses supply the layout, title and parent names through the abstract hooks. onCreate
 * applies the detail theme overlay, calls the framework, then the subclass's setContentView.
 * setToolbarTitle shows Up only when isParentReachable is true, and selecting Up starts the first
 * parent class that loads and finishes this screen.
 */
package com.ixlerel.dev864390.app963326;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the app's screens: content, toolbar title and Up to the parent screen. */
public abstract class AndromoActivity extends AppCompatActivity {

    /** Tells whether a screen's parent, named by getParentClassNamesArray(), is in the app. */
    public static class NavigationHelper {
        public boolean isParentReachable(AndromoActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * Tries the names in order and returns the first that Class.forName can load, skipping
         * unknown ones; null when the array is null, empty or no name loads.
         */
        static Class<?> findParent(AndromoActivity activity) {
            String[] names = activity.getParentClassNamesArray();
            if (names != null) {
                for (String name : names) {
                    try {
                        return Class.forName(name);
                    } catch (ClassNotFoundException ignored) {
                    }
                }
            }
            return null;
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    /**
     * Subclasses override this to pick another overlay for their detail screens.
     */
    protected int getDetailOverridesResId() {
        return R.style.DetailOverrides_UnpinnedNoImage;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The overlay goes on before super.onCreate so the window and views created afterwards
        // already see the overridden attributes; true lets it replace values the theme already
        // sets.
        if (isDetailActivity())
            getTheme().applyStyle(getDetailOverridesResId(), true);
        super.onCreate(savedInstanceState);
        setContentView();
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int derivedColor) {
    }

    /**
     * True only when both the framework's menu result and the caller's value are true.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean returnVal) {
        return super.onCreateOptionsMenu(menu) && returnVal;
    }

    void setToolbarTitle(int stringResId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(stringResId);
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent intent = new Intent(this, NavigationHelper.findParent(this));
            // With CLEAR_TOP, a parent already in the task has the screens above it closed rather
            // than getting a new copy stacked on top; finish removes this screen in any case.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
