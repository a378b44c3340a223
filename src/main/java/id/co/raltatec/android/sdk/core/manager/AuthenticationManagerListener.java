/*
 * One callback that gives authentication's TError result, a message and the SMember.
 */
package id.co.raltatec.android.sdk.core.manager;

import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.core.model.SMember;

public interface AuthenticationManagerListener {
	void onAuthenticated(TError aError, String aMessage, SMember aMember);
}
