/*
 * Checks synchronously whether LINE still accepts the token from the last login, and reports the
 * answer through the same observer type the login uses.
 */
package id.co.raltatec.android.social.line;

import jp.line.sdk.LineLogin;

import id.co.raltatec.android.common.TError;

/**
 * LINE session checks that need no activity.
 */
public class NLineUtils {

	private NLineUtils() {
	}

	/**
	 * KErrNone with the token while LINE still accepts the token of the last login; KErrAccessDenied
	 * when there was no login or the token is no longer valid.
	 */
	public static void isAuthValid(ILineSessionObserver aObserver) {
		// The observer is called on the caller's thread before this method returns.
		String token = LineLogin.getCurrentToken();
		if (LineLogin.verifyToken(token)) {
			aObserver.onAuthenticate(TError.KErrNone, null, token);
		} else {
			aObserver.onAuthenticate(TError.KErrAccessDenied, null, null);
		}
	}
}
