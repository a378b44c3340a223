/*
 * One callback that ends a Facebook authentication with a TError and the token.
 */
package id.co.raltatec.android.social.facebook;

import id.co.raltatec.android.common.TError;

public interface IFbSessionObserver {
	/** aToken is null unless aError is KErrNone. */
	void onAuthenticate(TError aError, String aToken);
}
