/* Stand-in for the TalkingData Game Analytics SDK (not served by Maven Central): it records each
 * call of TalkingDataGA, TDGAAccount, TDGAItem, TDGAMission and TDGAVirtualCurrency, one line each,
 * in TalkingDataGA.sCalls and in the log, so a test or a run can see what the app reported. */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class TalkingDataGA {
    /** What was asked, in order, e.g. "onEvent login {method=email}". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private TalkingDataGA() {
    }

    /**
     * Nothing leaves the device here, unlike the TalkingData SDK, which uploads the reported
     * sessions and events to its analytics service.
     */
    static void record(String aCall) {
        sCalls.add(aCall);
        Log.d("TalkingDataGA", aCall);
    }

    public static void init(Context aContext, String aAppId, String aChannelId) {
        record("init " + aAppId + " " + aChannelId);
    }

    public static void onResume(Activity aActivity) {
        record("onResume " + aActivity.getClass().getSimpleName());
    }

    public static void onPause(Activity aActivity) {
        record("onPause " + aActivity.getClass().getSimpleName());
    }

    public static void onEvent(String aEventId, Map<String, Object> aData) {
        record("onEvent " + aEventId + " " + aData);
    }
}
