/* Stand-in for Google Analytics for Android (see GoogleAnalytics): a tracker of one property. Each
 * hit it is sent is recorded in GoogleAnalytics.sCalls with the tracking id and the screen name
 * set at the time. */
package com.google.android.gms.analytics;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {
    private final String mTrackingId;
    private String mScreenName;

    Tracker(String aTrackingId) {
        mTrackingId = aTrackingId;
    }

    public void setSessionTimeout(long aSeconds) {
        GoogleAnalytics.record("setSessionTimeout " + mTrackingId + " " + aSeconds);
    }

    public void enableAutoActivityTracking(boolean aEnabled) {
        GoogleAnalytics.record("enableAutoActivityTracking " + mTrackingId + " " + aEnabled);
    }

    public void enableAdvertisingIdCollection(boolean aEnabled) {
        GoogleAnalytics.record("enableAdvertisingIdCollection " + mTrackingId + " " + aEnabled);
    }

    public void setScreenName(String aScreenName) {
        mScreenName = aScreenName;
    }

    public void send(Map<String, String> aHit) {
        GoogleAnalytics.record("send " + mTrackingId + " " + mScreenName + " " + new TreeMap<>(aHit));
    }
}
