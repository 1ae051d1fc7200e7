// Stand-in for Google Analytics (com.google.android.gms:play-services-analytics): a tracker that drops its hits.
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Sends hits built by {@link HitBuilders}; there is no analytics service here, so they are dropped.
 */
public class Tracker {

    Tracker() {
    }

    public void send(Map<String, String> params) {
    }
}
