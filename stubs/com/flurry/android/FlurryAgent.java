/* Stand-in for the Flurry Analytics SDK (Maven Central serves no version with init(Context, String),
 * onStartSession(Context, String) and setLogEvents): it records each call, one line each, in
 * sCalls and in the log, so a test or a run can see what the app reported. */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    /** What was asked, in order, e.g. "logEvent login {method=email}". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private FlurryAgent() {
    }

    private static void record(String aCall) {
        sCalls.add(aCall);
        Log.d(TAG, aCall);
    }

    /**
     * Only records; no session starts and no event is ever sent to Flurry.
     */
    public static void init(Context aContext, String aApiKey) {
        record("init " + aApiKey);
    }

    public static void setLogEnabled(boolean aEnabled) {
        record("setLogEnabled " + aEnabled);
    }

    public static void setLogEvents(boolean aLogEvents) {
        record("setLogEvents " + aLogEvents);
    }

    public static void setLogLevel(int aLevel) {
        record("setLogLevel " + aLevel);
    }

    public static void setCaptureUncaughtExceptions(boolean aCapture) {
        record("setCaptureUncaughtExceptions " + aCapture);
    }

    public static void setContinueSessionMillis(long aMillis) {
        record("setContinueSessionMillis " + aMillis);
    }

    public static void onStartSession(Context aContext, String aApiKey) {
        record("onStartSession " + aApiKey);
    }

    public static void onEndSession(Context aContext) {
        record("onEndSession");
    }

    public static void logEvent(String aEventId) {
        record("logEvent " + aEventId);
    }

    public static void logEvent(String aEventId, Map<String, String> aParameters) {
        record("logEvent " + aEventId + " " + aParameters);
    }
}
