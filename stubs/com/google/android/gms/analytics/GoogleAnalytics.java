/* Stand-in for Google Analytics for Android: the served play-services-analytics 8.4.0 compiles but
 * cannot run beside Play services 15.0.1 (it needs basement 8.4.0 classes such as
 * common.internal.zzx), and 16.0.1/17.0.0 are empty shells. It records each activity report and,
 * through its trackers, each hit, one line each, in sCalls and in the log. */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleAnalytics {
    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics sInstance;

    /** What was asked, in order, e.g. "send UA-1 All {action=login, category=All, type=event}". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private final Logger mLogger = new Logger();

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    static void record(String aCall) {
        sCalls.add(aCall);
        Log.d(TAG, aCall);
    }

    public void reportActivityStart(Activity aActivity) {
        record("reportActivityStart " + aActivity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity aActivity) {
        record("reportActivityStop " + aActivity.getClass().getSimpleName());
    }

    /**
     * Opt-out and dry run are only recorded; hits from trackers are recorded regardless and never
     * sent.
     */
    public void setAppOptOut(boolean aOptOut) {
        record("setAppOptOut " + aOptOut);
    }

    public void setDryRun(boolean aDryRun) {
        record("setDryRun " + aDryRun);
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(String aTrackingId) {
        return new Tracker(aTrackingId);
    }
}
