/*
 * A single callback ends each ad video; callers should read the TError first, since the type and
 * amount mean something only with KErrNone.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

/**
 * Hears how a rewarded ad video shown by RewardManager.showAd ended: KErrNone with the reward's
 * type and amount when it was rewarded, KErrCancel when it closed without a reward, KErrGeneral
 * when no video could be loaded (the type null and the amount 0 for the last two).
 */
public interface RewardManagerAdVideoListener {
	void onFinished(TError aError, String aRewardType, int aRewardAmount);
}
