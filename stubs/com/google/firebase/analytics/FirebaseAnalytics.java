/* Stand-in for Firebase Analytics: the served firebase-analytics (17.0.0) compiles but cannot run
 * beside Play services 15.0.1 (its worker thread fails on com.google.android.gms.common.R and it
 * brings firebase-iid 19, which cannot load either). It records the user id, each user property
 * and each event, one line each, in sCalls and in the log, so a test or a run can see them. */
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

public final class FirebaseAnalytics {
    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics sInstance;

    /** What was asked, in order, e.g. "logEvent level_up {value=3.0}". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    public static final class Event {
        public static final String SIGN_UP = "sign_up";
        public static final String TUTORIAL_COMPLETE = "tutorial_complete";
        public static final String LEVEL_UP = "level_up";
        public static final String UNLOCK_ACHIEVEMENT = "unlock_achievement";
        public static final String SPEND_VIRTUAL_CURRENCY = "spend_virtual_currency";
    }

    public static final class Param {
        public static final String CURRENCY = "currency";
        public static final String SIGN_UP_METHOD = "sign_up_method";
        public static final String CONTENT_TYPE = "content_type";
        public static final String SEARCH_TERM = "search_term";
        public static final String QUANTITY = "quantity";
        public static final String PRICE = "price";
        public static final String LEVEL = "level";
        public static final String VALUE = "value";
    }

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new FirebaseAnalytics();
        }
        return sInstance;
    }

    private static void record(String aCall) {
        sCalls.add(aCall);
        Log.d(TAG, aCall);
    }

    public void setUserId(String aId) {
        record("setUserId " + aId);
    }

    public void setUserProperty(String aName, String aValue) {
        record("setUserProperty " + aName + "=" + aValue);
    }

    public void logEvent(String aName, Bundle aParams) {
        // Any name and parameters are recorded, with keys sorted by the TreeMap so the line is
        // stable. The real logEvent rejects names that break its naming rules and uploads the
        // events it keeps; this stub sends nothing.
        TreeMap<String, Object> params = new TreeMap<>();
        if (aParams != null) {
            for (String key : aParams.keySet()) {
                params.put(key, aParams.get(key));
            }
        }
        record("logEvent " + aName + " " + params);
    }
}
