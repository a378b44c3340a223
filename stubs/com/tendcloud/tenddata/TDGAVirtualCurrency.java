/* Stand-in for the TalkingData Game Analytics SDK (not served by Maven Central): charges and
 * rewards of virtual currency, recorded in TalkingDataGA.sCalls. */
package com.tendcloud.tenddata;

public final class TDGAVirtualCurrency {
    private TDGAVirtualCurrency() {
    }

    public static void onChargeRequest(String aOrderId, String aIapId, double aCurrencyAmount, String aCurrencyType, double aVirtualCurrencyAmount, String aPaymentType) {
        TalkingDataGA.record("charge request " + aOrderId + " " + aIapId + " " + aCurrencyAmount + " " + aCurrencyType + " for " + aVirtualCurrencyAmount + " via " + aPaymentType);
    }

    public static void onChargeSuccess(String aOrderId) {
        TalkingDataGA.record("charge success " + aOrderId);
    }

    public static void onReward(double aVirtualCurrencyAmount, String aReason) {
        TalkingDataGA.record("reward " + aVirtualCurrencyAmount + " " + aReason);
    }
}
