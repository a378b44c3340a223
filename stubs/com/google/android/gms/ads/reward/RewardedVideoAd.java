/* Stand-in for Google AdMob's rewarded video (see MobileAds, which makes it). */
package com.google.android.gms.ads.reward;

import com.google.android.gms.ads.AdRequest;

public interface RewardedVideoAd {
    void setRewardedVideoAdListener(RewardedVideoAdListener aListener);

    void loadAd(String aId, AdRequest aRequest);

    void show();
}
