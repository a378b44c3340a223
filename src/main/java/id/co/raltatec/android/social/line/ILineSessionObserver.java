/*
 * Callback through which both the LINE login and the session check report their outcome: an error
 * code with an optional message and token.
 */
package id.co.raltatec.android.social.line;

import id.co.raltatec.android.common.TError;

public interface ILineSessionObserver {
	/** aErrorMsg is LINE's own text for a failure, or null; aToken is null unless aError is KErrNone. */
	void onAuthenticate(TError aError, String aErrorMsg, String aToken);
}
