/*
 * Reads the stored audio source from the default shared preferences and gives STREAM when nothing
 * is stored or the stored name matches no SourceType constant.
 */
package com.lannevik.SENKOM2;

import android.content.Context;
import android.preference.PreferenceManager;

/** The app's stored choice of audio source; STREAM unless another was stored. */
public final class PodcastPreferences {

    static final String KEY_SOURCE_TYPE = "SOURCE_TYPE";

    private PodcastPreferences() {
    }

    public static SourceType getSourceType(Context context) {
        String name = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_SOURCE_TYPE, SourceType.STREAM.name());
        try {
            // valueOf throws IllegalArgumentException for a name that no constant has.
            return SourceType.valueOf(name);
        } catch (IllegalArgumentException e) {
            // In that case STREAM is returned, the same as when no value is stored.
            return SourceType.STREAM;
        }
    }
}
