package com.lannevik.SENKOM2;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts a dashboard entry's activity by its fully qualified class name. No activity reads the
 * title, so it is not passed on.
 */
final class ActivityLauncher {

    static void launch(Activity activity, String className, String title) {
        Intent intent = new Intent();
        intent.setClassName(activity, className);
        activity.startActivity(intent);
    }
}
