/* Stand-in for Google AdMob's reward (see MobileAds): a type and an amount, as a test sets them. */
package com.google.android.gms.ads.reward;

public class RewardItem {
    private final String mType;
    private final int mAmount;

    public RewardItem(String aType, int aAmount) {
        mType = aType;
        mAmount = aAmount;
    }

    public String getType() {
        return mType;
    }

    public int getAmount() {
        return mAmount;
    }
}
