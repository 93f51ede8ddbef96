/*
 * Base screen that runs the content hook, then shows the action bar's Up arrow only when the
 * toolbar is enabled and a parent screen is reachable. Pressing Up asks ParentNavigator for the
 * first class in getParentClassNamesArray that the package manager knows as an activity of this
 * app. It brings that screen to the front and finishes this one. Subclasses steer all of this by
 * overriding the boolean and array hooks; with the defaults the parent list is empty and
 * isParentReachable is false, so Up stays hidden and unhandled.
 */
package com.ralvitro.tidur;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content through the {@link #setContentView()} hook, keeps
 * the action bar's title and Up navigation to the parent screen named by
 * {@link #getParentClassNamesArray()}.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view; called from {@link #onCreate(Bundle)}.
     */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // Looked up after the content hook, so it finds whatever bar that hook's layout and the
        // theme leave in place; a theme without an action bar gives null, and the Up setup is
        // skipped.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isToolbarEnabled() && isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // No header image gives a swatch here, so the screens keep their theme colours.
        onToolbarSwatchReady(-1, -1);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Called once the content exists. -1 stands for "no colour".
     */
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    /**
     * @return the class names of the screens that Up leads to, the first reachable one wins
     */
    public String[] getParentClassNamesArray() {
        // A new empty array on each call, so findParent finds nothing unless a subclass overrides
        // this.
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected String getActivityTypeForAnalytics() {
        return getClass().getSimpleName();
    }

    /**
     * The screens' menu hook, called through super from their own onCreateOptionsMenu.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean hasOwnItems) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Other items, and Home when no parent is reachable, fall through to the framework.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentNavigator.findParent(this);
            if (parent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a parent already on the back stack and drops
                // the screens above it, instead of stacking a fresh copy; finishing this screen
                // keeps it from staying behind the parent.
                Intent intent = new Intent().setClassName(this, parent)
                        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Answers whether a screen has a parent to go Up to: one of its parent classes is an
     * activity of this app.
     */
    public static class ParentNavigator {
        public ParentNavigator() {
        }

        /**
         * @param activity the screen
         * @param style the screens' theme family; every theme of this app shows the Up arrow,
         *              so only the parent decides
         */
        boolean isReachable(Activity activity, String style) {
            return findParent(activity) != null;
        }

        static String findParent(Activity activity) {
            if (!(activity instanceof AndromoActivity)) {
                return null;
            }
            // Tried in array order and the first declared one wins: for names {A, B} where A is
            // not a declared activity, B is returned; an empty array or no match gives null.
            for (String name : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    activity.getPackageManager().getActivityInfo(new ComponentName(activity, name), 0);
                    return name;
                } catch (PackageManager.NameNotFoundException e) {
                    // Not an activity of this app; try the next one.
                }
            }
            return null;
        }
    }
}
