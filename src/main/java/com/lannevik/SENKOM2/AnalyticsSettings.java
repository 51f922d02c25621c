package com.lannevik.SENKOM2;

/**
 * The app collects no analytics.
 */
final class AnalyticsSettings {

    static boolean isEnabled() {
        return false;
    }
}
