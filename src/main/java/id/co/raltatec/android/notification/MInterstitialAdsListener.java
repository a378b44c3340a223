/*
 * Every callback names the placement it concerns; onFailed also carries the error message.
 */
package id.co.raltatec.android.notification;

/**
 * Told by JInterstitialAds what became of the interstitial ad of a placement.
 */
public interface MInterstitialAdsListener {
    void onOpened(String placement);

    void onClosed(String placement);

    void onFailed(String placement, String errorMessage);
}
