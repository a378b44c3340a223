package id.co.raltatec.android.sdk.core.manager;

/**
 * Hears about a rewarded ad video. RewardManager.showAd shows none yet, so nothing is reported.
 */
public interface RewardManagerAdVideoListener {
}
