/* Stand-in for the ValuePotion SDK (not served by Maven Central): an ad and analytics service, not
 * rebuilt. It records each call, one line each, in sCalls and in the log. It has no ads to show:
 * an interstitial asked for before init fails, and after init it opens and closes at once, each
 * step told to the listener. */
package com.valuepotion.sdk;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ValuePotion {
    private static final String TAG = "ValuePotion";
    private static final ValuePotion sInstance = new ValuePotion();

    /** What was asked, in order, e.g. "trackEvent achieve_level 5.0". */
    public static final List<String> sCalls = Collections.synchronizedList(new ArrayList<String>());

    private String mClientId;
    private ValuePotionListener mListener;

    public interface ValuePotionListener {
        void onCachedInterstitial(ValuePotion valuePotion, String placement);

        void onClosedInterstitial(ValuePotion valuePotion, String placement);

        void onCompleteConversion(ValuePotion valuePotion, String placement);

        void onFailedToCacheInterstitial(ValuePotion valuePotion, String placement, String errorMessage);

        void onFailedToOpenInterstitial(ValuePotion valuePotion, String placement, String errorMessage);

        void onReadyToOpenInterstitial(ValuePotion valuePotion, String placement);

        void onRequestedOpen(ValuePotion valuePotion, String placement, String url);

        void onRequestedPurchase(ValuePotion valuePotion, String placement, VPPurchase purchase);

        void onRequestedReward(ValuePotion valuePotion, String placement, ArrayList<VPReward> rewards);
    }

    private static void record(String aCall) {
        sCalls.add(aCall);
        Log.d(TAG, aCall);
    }

    public static void init(Activity aActivity, String aClientId, String aSecretKey) {
        sInstance.mClientId = aClientId;
        record("init " + aClientId);
    }

    public static void initGCM(Activity aActivity, String aSenderId) {
        record("initGCM " + aSenderId);
    }

    public static ValuePotion getInstance() {
        return sInstance;
    }

    public void onStart(Activity aActivity) {
        record("onStart " + aActivity.getClass().getSimpleName());
    }

    public void onStop(Activity aActivity) {
        record("onStop " + aActivity.getClass().getSimpleName());
    }

    public void onNewIntent(Activity aActivity, Intent aIntent) {
        record("onNewIntent " + aActivity.getClass().getSimpleName() + " " + aIntent.getAction());
    }

    /**
     * Only recorded here; the ValuePotion SDK sends tracked events to its analytics service.
     */
    public void trackEvent(String aName) {
        record("trackEvent " + aName);
    }

    public void trackEvent(String aName, double aValue) {
        record("trackEvent " + aName + " " + aValue);
    }

    public void trackPurchaseEvent(String aName, double aAmount, String aCurrency, String aProductId, String aCategory) {
        record("trackPurchaseEvent " + aName + " " + aAmount + " " + aCurrency + " " + aProductId + " " + aCategory);
    }

    public void setListener(ValuePotionListener aListener) {
        mListener = aListener;
    }

    public void setInterstitialPlacement(Activity aActivity, String aPlacement) {
        record("setInterstitialPlacement " + aPlacement);
        if (mListener == null) {
            return;
        }
        if (mClientId == null) {
            mListener.onFailedToOpenInterstitial(this, aPlacement, "ValuePotion is not initialised");
            return;
        }
        mListener.onReadyToOpenInterstitial(this, aPlacement);
        mListener.onClosedInterstitial(this, aPlacement);
    }
}
