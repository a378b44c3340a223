/* Stand-in for the TalkingData Game Analytics SDK (not served by Maven Central): item purchases and
 * uses, recorded in TalkingDataGA.sCalls. */
package com.tendcloud.tenddata;

public final class TDGAItem {
    private TDGAItem() {
    }

    public static void onPurchase(String aItem, int aCount, double aPrice) {
        TalkingDataGA.record("item purchase " + aItem + " x" + aCount + " at " + aPrice);
    }

    public static void onUse(String aItem, int aCount) {
        TalkingDataGA.record("item use " + aItem + " x" + aCount);
    }
}
