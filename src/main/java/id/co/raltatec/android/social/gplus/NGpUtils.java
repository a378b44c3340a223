package id.co.raltatec.android.social.gplus;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.io.IOException;

@SuppressLint("NewApi")
public class NGpUtils {
	private static String TAG = "NGpUtils";
	
    /**
     * Id of the Google Play services error dialog
     */
    private static final int DIALOG_PLAY_SERVICES_ERROR = 0;

    /**
     * State for determining the current user activity
     */
    private static final int STATE_DEFAULT = 0;
    /**
     * STATE_IN_PROGRESS marks a started resolution intent. While it is set, later failures start
     * another resolution only for SIGN_IN_REQUIRED or RESOLUTION_REQUIRED.
     */
    private static final int STATE_SIGN_IN = 1;
    private static final int STATE_IN_PROGRESS = 2;

    /**
     * Request code for auto Google Play Services error resolution.
     */
    public static final int RC_SIGN_IN = 0;

    private static final String SAVED_PROGRESS = "sign_in_progress";

    private static String CLIENT_ID = "YOUR_CLIENT_ID.apps.googleusercontent.com";

    private static String SCOPE_BASE = "oauth2:server:client_id:";

    /**
     * Built once when the class loads. Reassigning CLIENT_ID afterwards does not change SCOPE.
     */
    private static String SCOPE = SCOPE_BASE + CLIENT_ID;

    private static Activity mActivity;
    private static GoogleApiClient mGoogleApiClient;
    private static boolean mLoggedIn = false;
    private static IGpObserver mObserver;
    private static int mSignInProgress;
    // Used to store the pending error PendingIntent to resolve the sign-in error.
    private static PendingIntent mSignInIntent;
    // Used to store the error code most recently returned by Google Play services.
    private static int mSignInError;

	private NGpUtils() {
		
	}
	
	@SuppressLint("NewApi")
	public static GoogleApiClient login(Activity aActivity, IGpObserver observer) {
		NLog.d(TAG,"start login...");
		
		mActivity 		= aActivity;
		mObserver 		= observer;
		mGoogleApiClient 		= buildGoogleApiClient(mActivity);
		
		// After we build a GoogleApiClient instance, we call connect() to start the process
		// of connecting to Google Play services.
		mGoogleApiClient.connect();

		return mGoogleApiClient;
	}
	
	/***
	 * Set up the GoogleApiClient object for Google Plus with connection callbacks,
	 * a connection failure listener, the Google Plus API and the login scope.
	 */
	private static GoogleApiClient buildGoogleApiClient(Activity aActivity) {
		// Build a new connection request object, using its builder
		return new GoogleApiClient.Builder(aActivity)
				// onConnected(), onConnectionSuspended()
				.addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
					@Override
					public void onConnected(Bundle connectionHint) {
						NLog.i(TAG, "onConnected");
						
				        // With the GoogleApiClient object connected to Google Play services, 
						// you can access the current user's data:
						// Get user's information
						Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
						String emailAddress = Plus.AccountApi.getAccountName(mGoogleApiClient);
			    		
			    		if (currentPerson != null) {
			    			NLog.i(TAG, "onConnected: Display Name = " + currentPerson.getDisplayName());
			    			NLog.i(TAG, "onConnected: Email = " + emailAddress);
			    		} else {
			    			// Without a profile, the default account is cleared and the client
			    			// reconnects. The method returns without fetching a token or setting
			    			// mLoggedIn.
			    			logout(mActivity);
			    			mGoogleApiClient.connect();
 			    			return;
			    		}
			    		
			    		// The token is fetched asynchronously, so mLoggedIn becomes true before
			    		// any token is known.
			    		getAndUseAuthTokenInAsyncTask(emailAddress);
			    		mSignInProgress = STATE_DEFAULT;
			    		
			    		mLoggedIn = true;
					}

					@Override
					public void onConnectionSuspended(int cause) {
						NLog.i(TAG, "onConnectionSuspended: " + cause);
					}
				}) // addOnConnectionFailedListener()
				.addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {

					@Override
					public void onConnectionFailed(ConnectionResult result) {
						NLog.i(TAG, "onConnectionFailed: ConnectionResult.getErrorCode() = "
								+ result.getErrorCode());
						// API_UNAVAILABLE is only logged. The observer is never told.
						if (result.getErrorCode() == ConnectionResult.API_UNAVAILABLE) {
							// An API requested for GoogleApiClient is not available; nothing is done.
						} else if (mSignInProgress != STATE_IN_PROGRESS) {
							NLog.i(TAG, "onConnectionFailed: mSignInProgress != STATE_IN_PROGRESS");
							
		                    // We do not have an intent in progress so we store the latest
		                    // error resolution intent and try to resolve it.
		                    mSignInIntent = result.getResolution();
		                    // Kept so that resolveSignInError acts on the most recent failure.
		                    mSignInError = result.getErrorCode();
		                    
		                    resolveSignInError();
						} else {
							// Sign-in is already in progress: only retry for these error codes.
							if (result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED) {
								// SIGN_IN_REQUIRED: The client attempted to connect to the service but the user is not signed in.
							    mSignInIntent = result.getResolution();
							    resolveSignInError();
							} else if (result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
								// RESOLUTION_REQUIRED: Completing the connection requires some form of resolution.
							    mSignInIntent = result.getResolution();
							    resolveSignInError();
							}
						}
					}
					
				})
				// API Add the Google Plus Api.
				.addApi(Plus.API, Plus.PlusOptions.builder().build())
				
				// SCOPE Get access to user's basic profile info, like name and photo.
				.addScope(Plus.SCOPE_PLUS_LOGIN)
				
				.build();
	}

	/**
	 * The client is kept after disconnecting, so reconnect can reuse it.
	 */
	public static void stop() {
		// Disconnect the client if it is connected.
		if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
		}
	}

	public static void reconnect() {
		// Skipped while a connection attempt is already running, to avoid overlapping connects.
		if (mGoogleApiClient != null && !mGoogleApiClient.isConnecting()) {
			mGoogleApiClient.connect();
		}
	}

	/**
	 * GoogleAuthUtil.getToken blocks, so this runs on the AsyncTask background thread.
	 */
	private static String getAndUseToken(String emailAddress) {
		// An empty string means failure. Every exception path leaves it empty, and onPostExecute
		// checks for that.
		String token = "";
		try {
	    	String scopes = "oauth2:https://www.googleapis.com/auth/plus.login " +
	    					"profile " +
	    					"https://www.googleapis.com/auth/plus.me"; 
	    	
			token = GoogleAuthUtil.getToken(mActivity, emailAddress, scopes);
			NLog.i(TAG, "onConnected: Token retrieved");
		} catch (UserRecoverableAuthException e) {
			// This error can be resolved by calling startActivityForResult() with the Intent that's found 
			// in UserRecoverableAuthException.getIntent().
			try {
				// The consent activity reports back with RC_SIGN_IN, the same code as sign-in
				// resolution. This call still returns an empty token, so the client gets
				// disconnected and the observer told of the failure.
				mActivity.startActivityForResult(e.getIntent(), RC_SIGN_IN);
			} catch (Throwable t) {
				// the token stays empty
				NLog.e(TAG, "getToken: consent could not be asked", t);
			}
		} catch (IOException e) {
			// the token stays empty
			NLog.e(TAG, "getToken failed", e);
		} catch (GoogleAuthException e) {
			// the token stays empty
			NLog.e(TAG, "getToken failed", e);
		} catch (Throwable e) {
			// the token stays empty
			NLog.e(TAG, "getToken failed", e);
		}
		
		return token;
	}
	
	/***
	 * Retrieves the auth token of the signed-in account in the background and
	 * passes it to the observer; disconnects the client and tells the observer of the failure if
	 * no token was retrieved.
	 */
 	static void getAndUseAuthTokenInAsyncTask(String emailAddress) {
 		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
 			@Override
 			protected String doInBackground(Void... params) {
 				String token = getAndUseToken(emailAddress);
	    		return token;
	    	}
  
	    	@Override
	    	protected void onPostExecute(String token) {
	    		// Logs only whether a token exists, never the token itself.
	    		NLog.i(TAG, "Access token retrieved:" + !token.isEmpty());
	    		
	    		if (token.isEmpty()) {
	    			// On failure the client is disconnected and the observer told.
	    			mGoogleApiClient.disconnect();
	    			mObserver.onAuthenticate(TError.KErrGeneral, null);
	    		} else {
 		        	mObserver.onAuthenticate(TError.KErrNone, token);
	    		}
	    	}
 		};
 		
 		task.execute();
   }
 	
	public static void logout(Activity aActivity) {
		NLog.d(TAG, "logout");
		if(mGoogleApiClient != null) {
			// Clearing the default account goes through the client, so it comes before disconnect.
			// The next connect then asks for an account again.
			Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
			mGoogleApiClient.disconnect();
			// With no client, mLoggedIn stays as it was.
			mLoggedIn = false;
		}
	}
	
	/***
	 * Google Play Service Error Handling
	 * 
	 * If the error includes a PendingIntent, its intent sender is started for the result.
	 * Otherwise the Google Play services error dialog is shown.
	 */
	private static void resolveSignInError() {
		// PendingIntent to indicate that your request to connect to Google services should be retried. 
		if (mSignInIntent != null) {
            try {
            	NLog.d(TAG, mSignInIntent.getIntentSender().toString());
            	
                // Set before starting, so failures that arrive meanwhile do not start a second
                // resolution.
                mSignInProgress = STATE_IN_PROGRESS;
                mActivity.startIntentSenderForResult(mSignInIntent.getIntentSender(), RC_SIGN_IN, null, 0, 0, 0);
            } catch (IntentSender.SendIntentException e) {
                // The intent was canceled before it was sent. Return to the sign-in state and attempt to connect
                // to get an updated ConnectionResult.
            	NLog.i(TAG, "Sign in intent could not be sent: "
                        + e.getLocalizedMessage());
            	mSignInProgress = STATE_SIGN_IN;
                mGoogleApiClient.connect();
            }
        } else {
            // Google Play services wasn't able to provide an intent for some
            // error types, so we show the Google Play services error dialog.
        	NLog.d(TAG, "Google Play services wasn't able to provide an intent for some error types");
        	
            mActivity.showDialog(DIALOG_PLAY_SERVICES_ERROR);
        }
	}
	
	public static boolean isLoggedIn() {
		// True from onConnected with a profile until logout, whether or not a token was obtained.
		return mLoggedIn;
	}
}
