/* Stand-in for Google AdMob (play-services-ads and firebase-ads are not served by Maven Central): an
 * ad service, not rebuilt. It plays no video. A rewarded video loads only when it is given an id,
 * and fails to load without one; shown, it grants the reward that a test put in sRewards for that
 * id, or closes without a reward when there is none. Each call is recorded, one line each, in
 * sCalls and in the log. */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MobileAds {
    private static final String TAG = "AdMob";
    /** AdMob's error code for a request it cannot serve. */
    private static final int ERROR_CODE_INVALID_REQUEST = 1;

    /** What was asked, in order, e.g. "loadAd ca-app-pub-0~1". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    /** Test only: the reward that a rewarded video of an id grants (none: it closes without one). */
    public static final Map<String, RewardItem> sRewards = new ConcurrentHashMap<>();

    private static void record(String aCall) {
        sCalls.add(aCall);
        Log.d(TAG, aCall);
    }

    public static void initialize(Context aContext, String aApplicationId) {
        record("initialize " + aApplicationId);
    }

    public static RewardedVideoAd getRewardedVideoAdInstance(Context aContext) {
        return new RewardedVideoAd() {
            private RewardedVideoAdListener mListener;
            private String mLoadedId;

            @Override
            public void setRewardedVideoAdListener(RewardedVideoAdListener aListener) {
                mListener = aListener;
            }

            @Override
            public void loadAd(String aId, AdRequest aRequest) {
                record("loadAd " + aId);
                if (aId == null || aId.isEmpty()) {
                    // The listener hears at once, inside loadAd, whereas AdMob answers later,
                    // after a network request.
                    mListener.onRewardedVideoAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
                    return;
                }
                mLoadedId = aId;
                mListener.onRewardedVideoAdLoaded();
            }

            @Override
            public void show() {
                record("show " + mLoadedId);
                if (mLoadedId == null) {
                    return;
                }
                // The reward and the close are reported synchronously within show, where AdMob
                // reports them as the user watches.
                RewardItem reward = sRewards.get(mLoadedId);
                mLoadedId = null;
                if (reward != null) {
                    mListener.onRewarded(reward);
                }
                mListener.onRewardedVideoAdClosed();
            }
        };
    }
}
