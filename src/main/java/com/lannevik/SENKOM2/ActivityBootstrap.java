package com.lannevik.SENKOM2;

import android.app.Activity;

/**
 * Called at the end of every screen's onCreate. The app starts no add-on library, so there is
 * nothing to set up.
 */
final class ActivityBootstrap {

    static void init(Activity activity) {
    }
}
