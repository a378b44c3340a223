/*
 * One callback that gives an invite's TError result and a message.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;

public interface AppInviteListener {
	void onFinished(TError aError, String aMessage);
}
