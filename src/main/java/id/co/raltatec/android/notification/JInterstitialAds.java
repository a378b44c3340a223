/*
 * Keeps one process-wide ValuePotion interstitial wrapper. On first creation it reads the client
 * id and secret key through JNotificationConfig, initializes the SDK when both are present, and
 * registers itself as the SDK listener. Callers get it through getInstance, attach one
 * MInterstitialAdsListener, then call openInterstitial with a placement name. Of the SDK
 * callbacks, only ready-to-open, closed and failed-to-open are forwarded to that listener; the
 * rest are ignored.
 */
package id.co.raltatec.android.notification;

import android.app.Activity;

import com.valuepotion.sdk.VPPurchase;
import com.valuepotion.sdk.VPReward;
import com.valuepotion.sdk.ValuePotion;

import id.co.raltatec.android.common.NLog;

import java.util.ArrayList;

/**
 * <p>
 * {@link ValuePotion} Interstitial Ads notification wrapper.
 * </p>
 */
public class JInterstitialAds implements ValuePotion.ValuePotionListener {

    private static final String TAG = JInterstitialAds.class.getSimpleName();

    /**
     * Created by the first getInstance call and shared by all later callers.
     */
    private static JInterstitialAds mInstance;
    private Activity mActivity;
    private MInterstitialAdsListener mListener;

    private JInterstitialAds(Activity activity) {
        mActivity = activity;

        String clientId = null;
        String secretKey = null;
        try {
            clientId = JNotificationConfig.getInstance(mActivity).getClientId();
            secretKey = JNotificationConfig.getInstance(mActivity).getSecretKey();
        } catch (IllegalArgumentException e) {
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
        }

        if (clientId == null || clientId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
            NLog.e(TAG, String.format("The ValuePotion initialization settings is null or missing."));
        } else {
            ValuePotion.init(mActivity, clientId, secretKey);
            NLog.d(TAG, String.format("ValuePotion initialization successful"));
        }

        ValuePotion.getInstance().setListener(this);
    }

    public static JInterstitialAds getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new JInterstitialAds(activity);
        }

        // Each caller's activity replaces the stored one, so openInterstitial always uses the
        // activity from the most recent getInstance call.
        if (mInstance.mActivity != activity) {
            mInstance.mActivity = activity;
        }

        return mInstance;
    }

    /**
     * The SDK is handed the activity stored by the latest getInstance call together with this
     * placement.
     */
    public void openInterstitial(String placement) {
        NLog.d(TAG, String.format("Set Interstitial Ads for placement: %s", placement));
        ValuePotion.getInstance().setInterstitialPlacement(mActivity, placement);
    }

    public JInterstitialAds setListener(MInterstitialAdsListener listener) {
        // Writes through the shared instance, which is what the callbacks below read; a later call
        // replaces the earlier listener.
        mInstance.mListener = listener;
        return mInstance;
    }

    @Override
    public void onCachedInterstitial(ValuePotion valuePotion, String placement) {

    }

    @Override
    public void onClosedInterstitial(ValuePotion valuePotion, String placement) {
        if (mInstance.mListener != null) {
            mInstance.mListener.onClosed(placement);
        }
    }

    @Override
    public void onCompleteConversion(ValuePotion valuePotion, String placement) {

    }

    @Override
    public void onFailedToCacheInterstitial(ValuePotion valuePotion, String placement, String errorMessage) {

    }

    @Override
    public void onFailedToOpenInterstitial(ValuePotion valuePotion, String placement, String errorMessage) {
        if (mInstance.mListener != null) {
            mInstance.mListener.onFailed(placement, errorMessage);
        }
    }

    /**
     * The SDK's ready-to-open event is reported to the listener as onOpened.
     */
    @Override
    public void onReadyToOpenInterstitial(ValuePotion valuePotion, String placement) {
        if (mInstance.mListener != null) {
            mInstance.mListener.onOpened(placement);
        }
    }

    @Override
    public void onRequestedOpen(ValuePotion valuePotion, String placement, String url) {

    }

    @Override
    public void onRequestedPurchase(ValuePotion valuePotion, String placement, VPPurchase purchase) {

    }

    @Override
    public void onRequestedReward(ValuePotion valuePotion, String placement, ArrayList<VPReward> rewards) {

    }
}
