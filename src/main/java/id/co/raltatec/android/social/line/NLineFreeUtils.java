/*
 * Starts a LINE login in another activity and turns the result that the host activity passes back
 * into one observer call. Login stores the request code and the observer in static fields, and
 * onActivityResult reads and clears them. The two must therefore be called in that order. A second
 * Login before the first result arrives replaces the first observer, and that observer then never
 * hears back.
 */
package id.co.raltatec.android.social.line;

import android.app.Activity;
import android.content.Intent;

import jp.line.sdk.LineLogin;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

/**
 * LINE login. The login runs in the LINE app and its result comes back through the host activity,
 * which must pass it to onActivityResult. Only one login is tracked at a time.
 */
public class NLineFreeUtils {

	private static final String TAG = "NLineFreeUtils";

	/**
	 * Compared with incoming request codes, and meaningful only while mObserver is set.
	 */
	private static int mRequestCode;
	private static ILineSessionObserver mObserver = null;

	private NLineFreeUtils() {
	}

	public static void Login(Activity aActivity, String aChannelId, int aRequestCode, ILineSessionObserver aObserver) {
		NLog.d(TAG, "Login()");

		mRequestCode = aRequestCode;
		mObserver = aObserver;
		aActivity.startActivityForResult(LineLogin.getLoginIntent(aActivity, aChannelId), aRequestCode);
	}

	/**
	 * Results of other requests are ignored, and so is any result when no login is waiting. The
	 * observer hears of each login once.
	 */
	public static void onActivityResult(int aRequestCode, int aResultCode, Intent aData) {
		if (mObserver == null || aRequestCode != mRequestCode) {
			return;
		}
		NLog.d(TAG, "onActivityResult()");

		// Clearing the field before any callback means a repeated result for the same code is
		// dropped, and an observer that starts a new login from its callback keeps the new
		// observer in place.
		ILineSessionObserver observer = mObserver;
		mObserver = null;

		if (aResultCode != Activity.RESULT_OK || aData == null) {
			observer.onAuthenticate(TError.KErrCancel, null, null);
			return;
		}

		String token = aData.getStringExtra(LineLogin.EXTRA_ACCESS_TOKEN);
		// An empty token counts as a failure and is reported with LINE's error extra, which may
		// itself be null.
		if (token != null && !token.isEmpty()) {
			observer.onAuthenticate(TError.KErrNone, null, token);
		} else {
			observer.onAuthenticate(TError.KErrGeneral, aData.getStringExtra(LineLogin.EXTRA_ERROR), null);
		}
	}
}
