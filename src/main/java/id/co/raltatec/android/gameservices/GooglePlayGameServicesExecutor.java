/*
 * Wraps one process-wide GoogleApiClient for Play Games sign-in, achievements, leaderboards and
 * player stats, and reports sign-in results to an optional listener. getInstance must be called
 * before anything else, since it sets the context that signIn and the display methods use. That
 * context is cast to Activity for the resolution and display paths. signIn builds the client
 * lazily and connects, and the client then calls back onConnected or onConnectionFailed. A
 * resolution activity's result comes back through onActivityResult, which the host activity has to
 * forward. mRequestCode records which action started sign-in, so the listener can tell what to
 * resume.
 */
package id.co.raltatec.android.gameservices;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.stats.PlayerStats;
import com.google.android.gms.games.stats.Stats;
import com.google.example.games.basegameutils.BaseGameUtils;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

public class GooglePlayGameServicesExecutor implements GoogleApiClient.ConnectionCallbacks,
GoogleApiClient.OnConnectionFailedListener {

	/**
	 * Receives null when the player is not connected or the stats load fails.
	 */
	public static interface CheckGPGSPlayerStatsCallback {
		public void onResult(MgPlayerStats stats);
	}
	
	private static final String KTag = "MGSDK.GPGSE";

	/**
	 * Shared by every caller; each getInstance call overwrites its context.
	 */
	private static GooglePlayGameServicesExecutor mInstance = null;
	private Context mContext;
	private GoogleApiClient mGoogleApiClient;
	private MGooglePlayGameServicesExecutorListener mListener;

	public static final int RC_DISPLAY_ACHIEVEMENTS = 9002;
	public static final int RC_DISPLAY_LEADERBOARDS = 9003;

	private boolean mResolvingConnectionFailure = false;
	private boolean mSignInClicked = false;

	/**
	* Request code for the Sign-In activity.
	*/
	private static final int RC_SIGN_IN = 9001;

	/**
	 * Set only in onConnected. It is cleared by signOut and by a resolvable connection failure,
	 * and it decides how onConnectionFailed and onResume react.
	 */
	private boolean mHasSignedIn;

	/**
	 * Passed back unchanged in every onSignedIn report. Only signIn() and the display methods
	 * change it, so later connects, such as a reconnect from onResume, report the last code that
	 * was set.
	 */
	private int mRequestCode = RC_SIGN_IN;

	private GooglePlayGameServicesExecutor() {}

	public static GooglePlayGameServicesExecutor getInstance(Context aContext) {
		NLog.d(KTag, "getInstance()");
		if (mInstance == null) {
			mInstance = new GooglePlayGameServicesExecutor();
		}

		// Replaced on every call, so later Activity casts use the most recent caller's context.
		mInstance.mContext = aContext;

		return mInstance;
	}

	/**
	 * Also replaces the listener. A null listener silences sign-in and sign-out reports and also
	 * keeps the mHasSignedIn field from being set in onConnected.
	 */
	public static GooglePlayGameServicesExecutor getInstance(
		Context aContext,
	MGooglePlayGameServicesExecutorListener aListener) {
		// The one-argument overload creates the instance and sets the context before the listener
		// is swapped in.
		GooglePlayGameServicesExecutor.getInstance(aContext);
		mInstance.mListener = aListener;

		return mInstance;
	}
	
	public boolean isSignedIn() {
		NLog.d(KTag, "isSignedIn() called");
		return ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected()));
	}

	/**
	 * Stores the action that triggered sign-in for later reports and always marks the attempt as
	 * user-initiated.
	 */
	private void signIn(int aRequestCode) {
		mRequestCode = aRequestCode;
		signIn(true);
	}

	public void signIn() {
		// start the asynchronous sign in flow
		signIn(RC_SIGN_IN);
	}

	/**
	 * The client is built only on the first call and registers this object for both connection
	 * callbacks; later calls reuse it. aSignInClicked decides whether onConnectionFailed may
	 * launch the sign-in flow for errors that have no resolution.
	 */
	public void signIn(boolean aSignInClicked) {
		NLog.d(KTag, "signIn() called");
  
		if (mGoogleApiClient == null) {
			// Create the Google API Client with access to Games
			NLog.d(KTag,"mGoogleApiClient init");
			mGoogleApiClient = new GoogleApiClient.Builder(mContext, this, this)
			.addApi(Games.API)
			.addScope(Games.SCOPE_GAMES)
			.build();
			mResolvingConnectionFailure = false;
		}

		mSignInClicked = aSignInClicked;

		Games.GamesOptions.builder().setShowConnectingPopup(true);

		mGoogleApiClient.connect();
	}

	/**
	 * Reconnects only when a sign-in was confirmed through the listener and the client is still
	 * connected; a client that was never built or is disconnected is left alone.
	 */
	public void onResume() {
		NLog.d(KTag, "onResume() called");
		// Since the state of the signed in user can change when the activity is not active
		// it is recommended to try and sign in silently from when the app resumes.
		if ((mHasSignedIn) && (isSignedIn())) {
			NLog.d(KTag, "is signed in, reconnect");
			mGoogleApiClient.reconnect();
		} else {
			NLog.d(KTag,"not signed in");
		}
	}

	public void signOut() {
		NLog.d(KTag, "signOut() called");

		if ((mGoogleApiClient != null) && (mGoogleApiClient.isConnected())) {
			mSignInClicked = false;
			Games.signOut(mGoogleApiClient);
			mGoogleApiClient.disconnect();

			mHasSignedIn = false;
		}

		// The listener hears KErrNone even when nothing was connected.
		if (mListener != null) {
			mListener.onSignedOut(TError.KErrNone);
		}
	}

	/**
	 * Ignored when not connected; the unlock is not queued for later.
	 */
	public void unlockAchievement(String aId) {
		if (isSignedIn()) {
			Games.Achievements.unlock(mGoogleApiClient, aId);
		}
	}

	public void unlockIncrementalAchievement(String aId, int aStep) {
		if (isSignedIn()) {
			Games.Achievements.increment(mGoogleApiClient, aId, aStep);
		}
	}

	/**
	 * When disconnected, this only starts sign-in tagged RC_DISPLAY_ACHIEVEMENTS and returns, so
	 * the achievements screen opens only if it is called again after onSignedIn.
	 */
	public void displayAchievements() {
		if (!isSignedIn()) {
			signIn(RC_DISPLAY_ACHIEVEMENTS);
			return;
		}

		((Activity)mContext).startActivityForResult(Games.Achievements.getAchievementsIntent(mGoogleApiClient), RC_DISPLAY_ACHIEVEMENTS);
	}

	public void setLeaderboard(String aId, int aScore) {
		if (isSignedIn()) {
			Games.Leaderboards.submitScore(mGoogleApiClient, aId, aScore);
		}
	}

	/**
	 * The sign-in path does not keep aId, so the caller must pass it again once signed in.
	 */
	public void displayLeaderboards(String aId) {
		if (!isSignedIn()) {
			signIn(RC_DISPLAY_LEADERBOARDS);
			return;
		}

		((Activity)mContext).startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, aId), RC_DISPLAY_LEADERBOARDS);
	}

	/**
	 * Only RC_SIGN_IN results are handled; results for the display request codes are ignored.
	 */
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aIntent) {
		NLog.d(KTag, "onActivityResult, aRequestCode: " + aRequestCode);

		if (aRequestCode == RC_SIGN_IN) {
			mSignInClicked = false;
			mResolvingConnectionFailure = false;
			if (aResultCode == Activity.RESULT_OK) {
				// Connecting again after a successful resolution leads to onConnected, which
				// reports success.
				mGoogleApiClient.connect();
			} else {
				if (aResultCode == Activity.RESULT_CANCELED) {
					NLog.d(KTag, "User canceled login, need to save this");
					if (mListener != null) {
						mListener.onSignedIn(TError.KErrCancel, mRequestCode, "User cancaled login");
					}
				} else if (mListener != null) {
					mListener.onSignedIn(TError.KErrGeneral, mRequestCode, "Failed to sign in, Please try again");
				}
			}
		}
	}

	/**
	 * Resolvable errors are checked first. If a sign-in had already been confirmed, the failure is
	 * reported as KErrAccessDenied and no UI is shown. Otherwise the resolution is started with
	 * RC_SIGN_IN, so its result returns through onActivityResult.
	 */
	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		NLog.d(KTag, "onConnectionFailed :: error code: " + connectionResult.getErrorCode());
		NLog.d(KTag, "onConnectionFailed :: error message: " + connectionResult.getErrorMessage());
		if (connectionResult.hasResolution()) {
			NLog.d(KTag, "onConnectionFailed :: hasResolution");
			if (mHasSignedIn) {
				NLog.d(KTag, "onConnectionFailed :: has signed in, but signed out inapp is not clicked");
				if (mListener != null) {
					mListener.onSignedOut(TError.KErrAccessDenied);
				}
				mHasSignedIn = false;
				return;
			} else {
				try {
					connectionResult.startResolutionForResult((Activity)mContext, RC_SIGN_IN);
				} catch (IntentSender.SendIntentException aException) {
					NLog.d(KTag, "onConnectionFailed :: startResolutionForResult :: Intent Exception");
					aException.printStackTrace();
				}
			}
		} else if (mResolvingConnectionFailure) {
			NLog.d(KTag, "onConnectionFailed :: Already resolving");
		} else if (mSignInClicked) {
			// Both flags are set before launching, so another failure during the flow falls into
			// the already-resolving branch. A failure that has no resolution and was not
			// user-initiated is not reported at all.
			mSignInClicked = false;
			mResolvingConnectionFailure = true;
			NLog.d(KTag, "onConnectionFailed :: launch the sign-in flow");
			// launch the sign-in flow
    		if (!BaseGameUtils.resolveConnectionFailure((Activity)mContext, mGoogleApiClient, connectionResult, RC_SIGN_IN, "There was an issue with sign in, please try again later.")) {
				NLog.d(KTag, "onConnectionFailed :: resolveConnectionFailure() called");
				// When no resolution could be started, the flag is cleared so a later failure is
				// handled again.
				mResolvingConnectionFailure = false;
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		NLog.d(KTag, "onConnected()");

		if (connectionHint != null) {
			NLog.d(KTag, "Bundle: " + connectionHint.toString());
		}

		if (mListener != null) {
			mListener.onSignedIn(TError.KErrNone, mRequestCode, "");
			mHasSignedIn = true;
		}
	}

	@Override
	public void onConnectionSuspended(int status) {
		NLog.d(KTag, "onConnectionSuspended() - status="+status);
		// Reconnects at once without any limit on retries.
		mGoogleApiClient.connect();
	}


	/**
	 * When not connected, the callback runs synchronously with null. Otherwise it runs later from
	 * the PendingResult, with false passed as the force-reload flag.
	 */
	public void checkPlayerStats(final CheckGPGSPlayerStatsCallback callback) {
		NLog.d(KTag, "checkPlayerStats() Called");

		if (!isSignedIn()) {
			NLog.d(KTag, "Player haven't logged google play yet. Immediately return null stats");
			callback.onResult(null);
			return;
		}

		PendingResult<Stats.LoadPlayerStatsResult> result = Games.Stats.loadPlayerStats(
			mGoogleApiClient, false);

		result.setResultCallback(new ResultCallback<Stats.LoadPlayerStatsResult>() {
			@Override
			public void onResult(Stats.LoadPlayerStatsResult aResult) {
				
				NLog.d(KTag, "checkPlayerStats()onResult");

				Status status = aResult.getStatus();

				if (status.isSuccess()) {
					// the status returned true, the data was loaded successfully.
					PlayerStats playerStats = aResult.getPlayerStats();

					if (playerStats != null) {
						NLog.d(KTag, "Player stats loaded");

						// These checks only log and do not change what the callback receives.
						if (playerStats.getDaysSinceLastPlayed() > 7) {
							NLog.d(KTag, "It's been longer than a week");
						}
						if (playerStats.getNumberOfSessions() > 1000) {
							NLog.d(KTag, "Veteran player");
						}
						if (playerStats.getChurnProbability() == 1) {
				 			NLog.d(KTag, "Player is at high risk of churn");
						}
					}

					// On success the callback gets a wrapper even when getPlayerStats returned
					// null.
					callback.onResult(new MgPlayerStats(playerStats));
				} else {
					NLog.d(KTag, "Failed to fetch Stats Data status: " + status.getStatusMessage());
					callback.onResult(null);
				}
			}
		});
	}

}
