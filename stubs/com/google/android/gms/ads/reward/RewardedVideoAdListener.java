/* Stand-in for Google AdMob's rewarded video listener (see MobileAds): the steps it reports. */
package com.google.android.gms.ads.reward;

public interface RewardedVideoAdListener {
    void onRewardedVideoAdLoaded();

    void onRewarded(RewardItem aReward);

    void onRewardedVideoAdClosed();

    void onRewardedVideoAdFailedToLoad(int aErrorCode);
}
