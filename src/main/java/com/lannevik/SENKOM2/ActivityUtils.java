package com.lannevik.SENKOM2;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.view.MenuItem;

/**
 * Action bar, theme and shared options menu code used by the dashboard and the players.
 */
final class ActivityUtils {

    /**
     * The app has one theme, the manifest's, at index 0.
     */
    static int getThemeIndex(Context context) {
        return 0;
    }

    static void configureActionBar(ActionBar actionBar, boolean isMainScreen, boolean homeAsUp) {
        actionBar.setHomeButtonEnabled(!isMainScreen);
        actionBar.setDisplayHomeAsUpEnabled(!isMainScreen && homeAsUp);
    }

    /**
     * The window has already applied the manifest's theme when onCreate runs; nothing is left to set.
     */
    static void applyTheme(Activity activity, ActionBar actionBar, int themeIndex) {
    }

    /**
     * Same as applyTheme, for onStart.
     */
    static void applyActionBarTheme(ActionBar actionBar, int themeIndex) {
    }

    static String getAppTitle(Context context, int themeIndex) {
        return context.getString(R.string.app_name);
    }

    /**
     * Handles the default_options_menu items and the home button; false for any other item.
     */
    @SuppressWarnings("deprecation")
    static boolean handleOptionsItem(Activity activity, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.about:
                activity.showDialog(0);
                return true;
            case android.R.id.home:
                activity.startActivity(Dashboard_000.createIntent(activity));
                return true;
            default:
                return false;
        }
    }

    static void setActionBarTitle(ActionBar actionBar, String title) {
        actionBar.setTitle(title);
    }

    /**
     * The dashboard has no sections, so the default is the first.
     */
    static int getDefaultSectionIndex(Activity activity) {
        return 0;
    }

    /**
     * The dashboard has no sections, so there are no tabs to add.
     */
    static void configureSectionTabs(Activity activity, ActionBar actionBar, int sectionIndex) {
    }

    static void selectSection(ActionBar actionBar, int sectionIndex) {
        if (sectionIndex >= 0 && sectionIndex < actionBar.getNavigationItemCount()) {
            actionBar.setSelectedNavigationItem(sectionIndex);
        }
    }

    /**
     * The manifest's parentActivityName of the activity, or null.
     */
    static String getParentActivityName(Activity activity) {
        try {
            return activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).parentActivityName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
