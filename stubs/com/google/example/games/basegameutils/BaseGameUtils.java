/* Stand-in for Google's BaseGameUtils sample library (not served by Maven Central): resolves a
 * failed Play Games connection, or shows the given message when it cannot. */
package com.google.example.games.basegameutils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public final class BaseGameUtils {

	private BaseGameUtils() {}

	/** true when a resolution was started (its result comes back as aRequestCode). */
	public static boolean resolveConnectionFailure(Activity aActivity, GoogleApiClient aClient,
			ConnectionResult aResult, int aRequestCode, String aFallbackMessage) {
		if (aResult.hasResolution()) {
			try {
				aResult.startResolutionForResult(aActivity, aRequestCode);
				return true;
			} catch (IntentSender.SendIntentException aException) {
				aClient.connect();
				return false;
			}
		}
		// This stub always shows the message. The sample library first tries the Play services
		// error dialog for the error code.
		new AlertDialog.Builder(aActivity).setMessage(aFallbackMessage).setPositiveButton(android.R.string.ok, null).show();
		return false;
	}
}
