/*
 * One callback that gives a reward request's TError and the reward as a string.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface RewardManagerListener {
	void onFinished(TError aError, String aReward);
}
