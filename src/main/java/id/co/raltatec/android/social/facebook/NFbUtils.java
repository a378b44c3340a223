/*
 * Runs Facebook sign-in for an Activity and reports each outcome through the observer's
 * onAuthenticate, with a TError code and a token or null. Login first tries to refresh a
 * still-valid current token and falls back to doLogin, which logs out, registers callbacks on a
 * fresh CallbackManager and asks for read permissions. LoginAccountKit instead opens the Account
 * Kit screen for phone or email. The interactive flows finish in onActivityResult, which the host
 * Activity must forward to: Account Kit request codes go to the stored observer, and all other
 * codes go to the CallbackManager. Tokens are saved and read through JFbSharedPreferencesManager.
 */
package id.co.raltatec.android.social.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.accountkit.AccountKit;
import com.facebook.accountkit.AccountKitLoginResult;
import com.facebook.accountkit.ui.AccountKitActivity;
import com.facebook.accountkit.ui.AccountKitConfiguration;
import com.facebook.accountkit.ui.LoginType;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;

import java.util.Arrays;

public class NFbUtils {	
	
	/**
	 * These request codes also choose the Account Kit login type (999 for phone, 998 for email),
	 * and onActivityResult uses them to tell Account Kit results from Facebook login results.
	 */
	public static final int AccountKitPhoneRequestCode		= 999;
	public static final int AccountKitEmailRequestCode		= 998;
	
	private static final String TAG = "NFbUtils";
	private static boolean mLoggedIn = false;
	/**
	 * Each doLogin or doLoginToPublish replaces this, and onActivityResult sends non-Account-Kit
	 * results to the latest one.
	 */
	private static CallbackManager mCallbackManager;
	
	/**
	 * Only LoginAccountKit sets this, so the Account Kit branch of onActivityResult reports to the
	 * observer passed in the most recent LoginAccountKit call.
	 */
	private static IFbSessionObserver mObserver = null;
	
	public static void Login(final Activity aActivity, final IFbSessionObserver aObserver) {
		NLog.d(TAG, "login()");
		
		if (!FacebookSdk.isInitialized())
			FacebookSdk.sdkInitialize(aActivity);
		
		// Refresh an existing valid token instead of logging in again
		if (AccessToken.getCurrentAccessToken() != null && !AccessToken.getCurrentAccessToken().isExpired()) {
			NLog.d(TAG, "AccessToken already exist. Refreshing access token");
			// If the refresh fails, the full login runs again; if it succeeds, the refreshed
			// current token is saved and reported with KErrNone. Either way the observer is
			// reached through one of the two paths.
			AccessToken.refreshCurrentAccessTokenAsync(new AccessToken.AccessTokenRefreshCallback() {

				@Override
				public void OnTokenRefreshFailed(FacebookException pException) {
					NLog.d(TAG, "Login.AccessTokenRefreshCallback.OnTokenRefreshFailed");
					NLog.d(TAG, pException.getMessage());
					
					NLog.d(TAG, "Login.AccessTokenRefreshCallback.retryLogin");
					doLogin(aActivity, aObserver);
				}

				@Override
				public void OnTokenRefreshed(AccessToken pAccessToken) {
					NLog.d(TAG, "Login.AccessTokenRefreshCallback.OnTokenRefreshed");

					String pToken = AccessToken.getCurrentAccessToken().getToken();
					NLog.d(TAG, "accessToken refreshed");
					
					JFbSharedPreferencesManager.getInstance(aActivity).saveAccessToken(pToken);
					
			        NFbUtils.mLoggedIn = true;
			        aObserver.onAuthenticate(TError.KErrNone, pToken);
				}
				
			});
		} else {
			doLogin(aActivity, aObserver);
		}
	}
	
	private static void doLogin(final Activity aActivity, final IFbSessionObserver aObserver) {
		NLog.d(TAG, "Going to do normal facebook login.");
		
		// Logging out first drops any current token and its saved copy, so the new login does not
		// start from a stale session.
		NFbUtils.Logout(aActivity);
		
		// From here on, onActivityResult sends Facebook results to this new manager, so only the
		// callbacks registered below receive them.
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager,
			new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					NLog.d(TAG, "doLogin Login.FacebookCallback.onSuccess");

					String accessToken = loginResult.getAccessToken().getToken();
					NLog.d(TAG, "accessToken received");
					
					JFbSharedPreferencesManager.getInstance(aActivity).saveAccessToken(accessToken);
					
			        aObserver.onAuthenticate(TError.KErrNone, accessToken);
			        NFbUtils.mLoggedIn = true;
			    }

				@Override
				public void onCancel()
				{
					NLog.d(TAG, "doLogin Login.FacebookCallback.onCancel");
					aObserver.onAuthenticate(TError.KErrCancel, null);
				}

				@Override
				public void onError(FacebookException e)
				{
					NLog.d(TAG, "doLogin Login.FacebookCallback.onError");
					NLog.d(TAG, e.getMessage());
					aObserver.onAuthenticate(TError.KErrGeneral, null);
				}
			});
		// This starts the login UI. Its result comes back through the host Activity's
		// onActivityResult, which must call NFbUtils.onActivityResult for the callbacks above to
		// run.
		LoginManager.getInstance().logInWithReadPermissions(aActivity, 
			Arrays.asList("email", "user_photos", "public_profile"));
	}   
	
	/**
	 * Follows the same callback pattern as doLogin but does not log out first. On success it also
	 * starts an asynchronous post of a fixed message to the feed before it reports the token.
	 */
	private static void doLoginToPublish(final Activity aActivity, final IFbSessionObserver aObserver) {
		NLog.d(TAG, "Going to ask publish permissions");
		
		mCallbackManager = CallbackManager.Factory.create();
		LoginManager.getInstance().registerCallback(mCallbackManager,
			new FacebookCallback<LoginResult>()
			{
				@Override
				public void onSuccess(LoginResult loginResult)
				{
					NLog.d(TAG, "doLoginToPublish Login.FacebookCallback.onSuccess");

					String accessToken = loginResult.getAccessToken().getToken();
					NLog.d(TAG, "accessToken received");
					
					JFbSharedPreferencesManager.getInstance(aActivity).saveAccessToken(accessToken);
					
					GraphRequest.Callback callback = new GraphRequest.Callback()
					{
						@Override
						public void onCompleted(GraphResponse graphResponse)
						{
							// The Graph response is only logged and does not change what the
							// observer receives.
							NLog.e(TAG, graphResponse.toString());
						}
					};
					Bundle params = new Bundle();
					params.putString("message", "test automatic posts");
					new GraphRequest(loginResult.getAccessToken(), "feed", params, HttpMethod.POST, callback).executeAsync();
					
			        aObserver.onAuthenticate(TError.KErrNone, accessToken);
			        NFbUtils.mLoggedIn = true;
			    }

				@Override
				public void onCancel()
				{
					NLog.d(TAG, "doLoginToPublish Login.FacebookCallback.onCancel");
					aObserver.onAuthenticate(TError.KErrCancel, null);
				}

				@Override
				public void onError(FacebookException e)
				{
					NLog.d(TAG, "doLoginToPublish Login.FacebookCallback.onError");
					NLog.d(TAG, e.getMessage());
					aObserver.onAuthenticate(TError.KErrGeneral, null);
				}
			});
		LoginManager.getInstance().logInWithPublishPermissions(aActivity, Arrays.asList("publish_actions"));
	}
	
	/**
	 * Returns early when there is no current token, and in that case neither the saved token nor
	 * mLoggedIn changes. Otherwise it logs out of the SDK, stores "" as the token and resets
	 * mLoggedIn.
	 */
	public static void Logout(Activity activity)
	{
		if (!FacebookSdk.isInitialized())
			FacebookSdk.sdkInitialize(activity);
		
		if (AccessToken.getCurrentAccessToken() == null)
		{
			NLog.d(TAG, "Facebook already logged out.");
			return;
		}
		else
		{
			NLog.d(TAG, "Facebook is going to be logged out.");
			LoginManager.getInstance().logOut();
			JFbSharedPreferencesManager.getInstance(activity).clearAccessToken();
		}
        
        NFbUtils.mLoggedIn = false;
    }
	
	/**
	 * Reads the saved copy, not the SDK's current token, so the result is "" after Logout and null
	 * if the read throws.
	 */
	public static String getAccessToken(Activity activity)
	{
		return JFbSharedPreferencesManager.getInstance(activity).loadAccessToken();
	}
	
	/**
	 * Decides only by whether the saved token is non-empty, without checking mLoggedIn or the
	 * token's expiry.
	 */
	public static boolean isLoggedIn(Activity activity) {
		String pLastAccessToken = NFbUtils.getAccessToken(activity);
		return !pLastAccessToken.isEmpty();
    }
	
	/**
	 * The observer is stored first so that onActivityResult can reach it after the Account Kit
	 * screen returns.
	 */
	public static void LoginAccountKit(final Activity aActivity, final int aRequestCode, final IFbSessionObserver aObserver, final String aEmail) {
		NLog.d(TAG, "LoginAccountKit()");
		
		mObserver = aObserver;
		
		if (!AccountKit.isInitialized()) {
			AccountKit.initialize(aActivity, new AccountKit.InitializeCallback() {
				
				@Override
				public void onInitialized() {
					// Account Kit calls back before it counts as initialized, so the login goes on
					// once initialize has returned.
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						
						@Override
						public void run() {
							doLoginAccountKit(aActivity, aRequestCode, aObserver, aEmail);
						}
					});
				}
			});
	    } else {
	    	doLoginAccountKit(aActivity, aRequestCode, aObserver, aEmail);
	    }
	}
	
	/**
	 * An existing Account Kit token is reported at once with KErrNone. Otherwise the request code
	 * picks the login type, and any code other than 999 or 998 reports KErrGeneral without
	 * starting an activity.
	 */
	public static void doLoginAccountKit(final Activity aActivity, final int aRequestCode, final IFbSessionObserver aObserver, final String aEmail) {
		com.facebook.accountkit.AccessToken pAccessToken = AccountKit.getCurrentAccessToken();
        if (pAccessToken != null) {
        	aObserver.onAuthenticate(TError.KErrNone, pAccessToken.getToken());
        } else {
        	final Intent pIntent = new Intent(aActivity, AccountKitActivity.class);
        	
        	LoginType pLoginType = null;
        	if (aRequestCode == AccountKitPhoneRequestCode) {
        		pLoginType = LoginType.PHONE;
        	} else if (aRequestCode == AccountKitEmailRequestCode) {
        		pLoginType = LoginType.EMAIL;
        	} else {
        		aObserver.onAuthenticate(TError.KErrGeneral, null);
        		return;
        	}
        	
        	// ResponseType.CODE makes the result carry an authorization code rather than a token,
        	// which is why onActivityResult reports getAuthorizationCode().
        	AccountKitConfiguration.AccountKitConfigurationBuilder pAccountKitConfig = new AccountKitConfiguration.AccountKitConfigurationBuilder(pLoginType, AccountKitActivity.ResponseType.CODE);
        	
        	if (aEmail != null && !aEmail.isEmpty()) {
        		pAccountKitConfig.setInitialEmail(aEmail);
        	}
        	
        	pIntent.putExtra("com.facebook.accountkit.sdk.ACCOUNT_KIT_ACTIVITY_CONFIGURATION", pAccountKitConfig.build());
        	aActivity.startActivityForResult(pIntent, aRequestCode);
        }  
	}
	
	public static void onActivityResult(int requestCode, int resultCode, android.content.Intent data) {
		NLog.d(TAG, "onActivityResult()");
		
		if (requestCode == AccountKitPhoneRequestCode || requestCode == AccountKitEmailRequestCode) {
			// Account Kit results that arrive before any LoginAccountKit call are dropped.
			if (mObserver == null)
				return;
			
			AccountKitLoginResult pLoginResult = data.getParcelableExtra(AccountKitLoginResult.RESULT_KEY);
			// An error is checked first, then cancellation, then the code itself; a null or empty
			// code counts as KErrGeneral.
			if (pLoginResult.getError() != null) {
				mObserver.onAuthenticate(TError.KErrGeneral, null);
			} else if (pLoginResult.wasCancelled()) {
				mObserver.onAuthenticate(TError.KErrCancel, null);
			} else {
				if (pLoginResult.getAuthorizationCode() != null && false == pLoginResult.getAuthorizationCode().isEmpty() ) {
					mObserver.onAuthenticate(TError.KErrNone, pLoginResult.getAuthorizationCode());
				} else {
					NLog.d(TAG, "authorizationCode: null");
					mObserver.onAuthenticate(TError.KErrGeneral, null);
				}
			}
		} else {
			// Facebook login results are ignored until a login flow has created mCallbackManager.
			if (mCallbackManager == null)
				return;
			
	        mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
    }
}
