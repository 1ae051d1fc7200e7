// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics): hands out trackers that send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * There is no analytics service in this build; the trackers drop every hit.
 */
public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GoogleAnalytics();
        return sInstance;
    }

    /** The tracker configuration xml is not read, since nothing is sent. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
