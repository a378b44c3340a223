/* Stand-in for the MobileAppTracker (MAT/TUNE) SDK (not served by Maven Central): one tracker per
 * advertiser id and conversion key; it records each session and event it is asked to measure, one
 * line each, in sCalls and in the log, so a test or a run can see them. */
package com.mobileapptracker;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MobileAppTracker {
    private static final String TAG = "MobileAppTracker";

    /** What was measured, in order, e.g. "measureEvent login 12/key". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private final String mAdvertiser;

    private MobileAppTracker(String aAdvertiserId, String aConversionKey) {
        mAdvertiser = aAdvertiserId + "/" + aConversionKey;
    }

    private void record(String aCall) {
        String call = aCall + " " + mAdvertiser;
        sCalls.add(call);
        Log.d(TAG, call);
    }

    public static MobileAppTracker init(Context aContext, String aAdvertiserId, String aConversionKey) {
        MobileAppTracker tracker = new MobileAppTracker(aAdvertiserId, aConversionKey);
        tracker.record("init");
        return tracker;
    }

    public void measureSession() {
        record("measureSession");
    }

    public void measureEvent(MATEvent aEvent) {
        record("measureEvent " + aEvent.mName);
    }
}
