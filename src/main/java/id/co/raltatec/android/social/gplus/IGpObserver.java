/*
 * Callback that receives the outcome of an authentication as an error code and a token.
 */
package id.co.raltatec.android.social.gplus;

import id.co.raltatec.android.common.TError;

public interface IGpObserver {
	void onAuthenticate(TError aError, String aToken);
}
