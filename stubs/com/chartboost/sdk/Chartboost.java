/* Stand-in for the Chartboost SDK (not served by Maven Central): an ad service, not rebuilt. It
 * records the start and each lifecycle call, one line each, in sCalls and in the log, so a test or
 * a run can see what the app asked. */
package com.chartboost.sdk;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Chartboost {
    private static final String TAG = "Chartboost";

    /** What was asked, in order, e.g. "onStart MainActivity". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private Chartboost() {
    }

    private static void record(String aCall, Activity aActivity) {
        String call = aCall + " " + aActivity.getClass().getSimpleName();
        sCalls.add(call);
        Log.d(TAG, call);
    }

    /**
     * Only records the call; no SDK session starts and no ad is ever cached or shown.
     */
    public static void startWithAppId(Activity aActivity, String aAppId, String aAppSignature) {
        record("startWithAppId " + aAppId, aActivity);
    }

    public static void onStart(Activity aActivity) {
        record("onStart", aActivity);
    }

    public static void onResume(Activity aActivity) {
        record("onResume", aActivity);
    }

    public static void onPause(Activity aActivity) {
        record("onPause", aActivity);
    }

    public static void onStop(Activity aActivity) {
        record("onStop", aActivity);
    }

    public static void onDestroy(Activity aActivity) {
        record("onDestroy", aActivity);
    }
}
