package com.lannevik.SENKOM2;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Lifecycle hooks every screen calls. The app attaches nothing to its screens (no banner goes into
 * the root layout), so each hook has nothing to do.
 */
final class ActivityLifecycleHelper {

    static void onCreate(Activity activity, LinearLayout rootLayout) {
    }

    static void onStart(Activity activity) {
    }

    static void onResume(Activity activity) {
    }

    static void onPause(Activity activity) {
    }

    static void onStop(Activity activity) {
    }

    static void onDestroy(Activity activity) {
    }

    static void onBackPressed(Activity activity) {
    }

    static void onRestart() {
    }
}
