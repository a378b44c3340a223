/*
 * Reports sign-in with a TError, request code and message, and sign-out with a TError alone.
 */
package id.co.raltatec.android.gameservices;

import id.co.raltatec.android.common.TError;

public interface MGooglePlayGameServicesExecutorListener {
	void onSignedIn(TError aError, int aRequestCode, String aMessage);

	void onSignedOut(TError aError);
}
