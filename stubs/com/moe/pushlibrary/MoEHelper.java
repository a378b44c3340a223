/* Stand-in for the MoEngage SDK's helper (not served by Maven Central): it records each user
 * attribute, event and lifecycle call, one line each, in sCalls and in the log, so a test or a run
 * can see what the app reported. */
package com.moe.pushlibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class MoEHelper {
    private static final String TAG = "MoEHelper";
    private static MoEHelper sInstance;

    /** What was asked, in order, e.g. "trackEvent login {"event":"login"}". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    public static synchronized MoEHelper getInstance(Context aContext) {
        if (sInstance == null) {
            sInstance = new MoEHelper();
        }
        return sInstance;
    }

    private void record(String aCall) {
        sCalls.add(aCall);
        Log.d(TAG, aCall);
    }

    public void setUserAttribute(Map<String, Object> aAttributes) {
        record("setUserAttribute " + aAttributes);
    }

    public void setExistingUser(boolean aExisting) {
        record("setExistingUser " + aExisting);
    }

    public void trackEvent(String aName, JSONObject aAttributes) {
        record("trackEvent " + aName + " " + aAttributes);
    }

    public void logoutUser() {
        record("logoutUser");
    }

    public void onStart(Activity aActivity) {
        record("onStart " + aActivity.getClass().getSimpleName());
    }

    public void onResume(Activity aActivity) {
        record("onResume " + aActivity.getClass().getSimpleName());
    }

    public void onStop(Activity aActivity) {
        record("onStop " + aActivity.getClass().getSimpleName());
    }

    public void onNewIntent(Activity aActivity, Intent aIntent) {
        record("onNewIntent " + aActivity.getClass().getSimpleName() + " " + aIntent.getAction());
    }

    public void onSaveInstanceState(Bundle aOutState) {
        record("onSaveInstanceState");
    }

    public void onRestoreInstanceState(Bundle aSavedInstanceState) {
        record("onRestoreInstanceState");
    }
}
