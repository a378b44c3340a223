/* Stand-in for the TalkingData Game Analytics SDK (not served by Maven Central): mission begin and
 * end, recorded in TalkingDataGA.sCalls. */
package com.tendcloud.tenddata;

public final class TDGAMission {
    private TDGAMission() {
    }

    public static void onBegin(String aMissionId) {
        TalkingDataGA.record("mission begin " + aMissionId);
    }

    public static void onCompleted(String aMissionId) {
        TalkingDataGA.record("mission completed " + aMissionId);
    }

    public static void onFailed(String aMissionId, String aCause) {
        TalkingDataGA.record("mission failed " + aMissionId + " " + aCause);
    }
}
