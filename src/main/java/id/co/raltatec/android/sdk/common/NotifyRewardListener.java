/*
 * One callback that gives a TError result and the SReward concerned.
 */
package id.co.raltatec.android.sdk.common;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SReward;

public interface NotifyRewardListener {
	void onFinished(TError aError, SReward aReward);
}
