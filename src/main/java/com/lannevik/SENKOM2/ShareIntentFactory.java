package com.lannevik.SENKOM2;

import android.content.Context;
import android.content.Intent;

/**
 * The dashboard's share intent: plain text saying the user listens to this app.
 */
final class ShareIntentFactory {

    static Intent createShareIntent(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.listening_to, context.getString(R.string.app_name)));
        return intent;
    }
}
