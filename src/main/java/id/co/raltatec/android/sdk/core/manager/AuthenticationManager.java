/*
 * Authenticates the player with the platform and records the member the server returns. The token
 * comes from the stored token, then a stored play-now token, or from a Smart Lock credential
 * password. authenticateForLogin, authenticateMgTokenL and the credential callback all call
 * doAuthenticate. Its reply, and any later profile picture reply, go through OnComplete with a
 * request index, and the login success path runs in handleAuthenticateMgToken. Each outcome
 * reaches the caller through the wrapping listener built in the constructor. The success handler
 * sets mMember, and the picture handler reads it, so a download is only started after mMember has
 * been set.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.auth.api.credentials.Credential;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.gameservices.GooglePlayGameServicesExecutor;
import id.co.raltatec.android.gameservices.MgPlayerStats;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SAccount;
import id.co.raltatec.android.sdk.core.model.SMember;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AuthenticationResponse;

import java.nio.channels.NotYetBoundException;

public class AuthenticationManager implements SmartlockManagerListener {
	private static final String KTag = "MGSDK.AuthenticationManager";

	/**
	 * Request indices passed to OnComplete so it can pick the handler: 0 for the token login and 1
	 * for the profile picture download.
	 */
	private static final int KHttpTaskIndexAuthenticateMgToken = 0;
	private static final int KHttpTaskIndexDownloadProfilePicture = 1;

	private Activity mActivity;
	/**
	 * Set to "smartlock" by the credential callback. Otherwise handleAuthenticateMgToken fills it
	 * from preferences, or with "unknown" when nothing was stored. Once set, it is kept for later
	 * logins on this instance.
	 */
	private String mLoginSource;

	private SharedPreferencesManager mPrefsManager;
	private SharedSettingsManager mSharedSettingsMgr;
	private AuthenticationManagerListener mAuthListener;
	/**
	 * Holds the token that authenticateMgTokenL sends: the stored token, or the play-now token
	 * when the stored one is null or empty.
	 */
	private String mFirstMgToken = "";

	private SMember mMember;
	/**
	 * Only authenticateForLogin sets this, and it is never reset. After the first call, every
	 * later result on this instance also hides the loading dialog.
	 */
	private boolean mForLogin = false;

	public AuthenticationManager(Activity aActivity,
			AuthenticationManagerListener aListener) {
		mActivity = aActivity;
		mAuthListener = aListener;

		mPrefsManager = SharedPreferencesManager.getInstance(mActivity);
		mSharedSettingsMgr = SharedSettingsManager.getInstance(mActivity);
		
		// Every result from this class goes through this wrapper, which hides the loading dialog
		// first when mForLogin is set. It then forwards the error, message and member unchanged to
		// the caller's aListener.
		mAuthListener = new AuthenticationManagerListener()
		{
			@Override
			public void onAuthenticated(TError aError, String aMessage,
					SMember aMember) {
				if (mForLogin)
					SdkUtils.hideLoadingDialog(mActivity);
				aListener.onAuthenticated(aError, aMessage, aMember);
			}
		};
	}

	/**
	 * Shows the connecting dialog, then posts the token. The reply comes back through OnComplete
	 * with index 0, which ends in handleAuthenticateMgToken or in a KErrBadDescriptor result.
	 */
	private void doAuthenticate(String mgToken) {
		NLog.d(KTag, "authenticateMgTokenL - sending request");
		SdkUtils.showConnectingToPlatformDialog(mActivity, true);
		MgSdkOkHttp3RequestFactory.getInstance(mActivity)
				.postMgTokenAuthenticationRequestPckg(
						mgToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
							@Override
							public void OnOkComplete(int responseCode,
									byte[] responseBody) {
								OnComplete(KHttpTaskIndexAuthenticateMgToken,
										responseCode, responseBody);
							}
						});
	}

	public void authenticateForLogin() {
		mForLogin = true;

		String loginSource = mPrefsManager.loadLoginSource();
		ManifestData.getLineAppId(mActivity);
		// A stored login source of "line" ends at once with KErrGeneral and sends no request. Any
		// other value, including null, goes on to the token path.
		if (loginSource != null && loginSource.equals("line"))
		{
			mAuthListener.onAuthenticated(TError.KErrGeneral, "", null);
		}
		else
			authenticateMgTokenL();
	}

	public void authenticateMgTokenL() {
		if (mAuthListener == null) {
			NLog.d(KTag, "authenticateMgTokenL - mAuthListener is null");
			throw new NotYetBoundException();
		}

		// Example: the stored token is "" and the play-now token is "abc", so "abc" is sent. If
		// both are null or empty, the listener gets KErrAccessDenied and no request is made.
		mFirstMgToken = mPrefsManager.loadMgToken();
		NLog.d(KTag, "authenticateMgTokenL - mFirstMgToken is set: "
				+ (mFirstMgToken != null && !mFirstMgToken.isEmpty()));
		if (mFirstMgToken == null || (mFirstMgToken != null && mFirstMgToken.isEmpty()))
		{
			String playNowToken = mPrefsManager.loadPlayNowToken();
			NLog.d(KTag, "authenticateMgTokenL - playNowToken is set: "
					+ (playNowToken != null && !playNowToken.isEmpty()));
			if (playNowToken != null && !playNowToken.isEmpty()) 
				mFirstMgToken = playNowToken;
		}

		if (mFirstMgToken == null || (mFirstMgToken != null && mFirstMgToken.length() == 0)) {
			NLog.d(KTag, "authenticateMgTokenL - mg_token is null");
			mAuthListener.onAuthenticated(TError.KErrAccessDenied, "", null);
		}
		else
			doAuthenticate(mFirstMgToken);
	}

	/**
	 * A validation failure of the login request becomes KErrBadDescriptor and its message text is
	 * dropped; a failed picture download, which comes after the login was reported, is only dropped.
	 */
	public void OnComplete(int requestIndex, int responseCode, byte[] contents) {
		NLog.d(KTag, "OnComplete");
		String errorMessage = SdkUtils.validateResponse(mActivity,
				responseCode, contents);

		if (errorMessage != null) {
			if (requestIndex == KHttpTaskIndexAuthenticateMgToken)
				mAuthListener.onAuthenticated(TError.KErrBadDescriptor, "", null);
			return;
		}

		// Unknown indices fall to default and are ignored with no listener call.
		switch (requestIndex) {
			case KHttpTaskIndexAuthenticateMgToken:
				handleAuthenticateMgToken(contents);
				break;
			case KHttpTaskIndexDownloadProfilePicture:
				handleDownloadProfilePictureRequest(contents);
				break;
			default:
				break;
		}
	}

	private void handleAuthenticateMgToken(byte[] contents) {
		NLog.d(KTag, "handleAuthenticateMgToken()");
		AuthenticationResponse authResponse = MgSdkResponseParser.ToResponse(
				contents, AuthenticationResponse.class);
		NLog.d(KTag, "authResponse=" + authResponse);

		// A body that does not parse is reported the same way as a failed validation.
		if (authResponse == null) {
			mAuthListener.onAuthenticated(TError.KErrBadDescriptor, "", null);
			return;
		}

		NLog.d(KTag, "authResponse.error=" + authResponse.getError());

		int error = authResponse.getError();

		// Only KErrAccessDenied and KErrUnknown are passed through as they are. Any other
		// non-success number from the server is reported as KErrGeneral.
		if (error != TError.KErrNone.Number()) {
			if (error == TError.KErrAccessDenied.Number())
				mAuthListener.onAuthenticated(TError.KErrAccessDenied, "", null);
			else if (error == TError.KErrUnknown.Number())
				mAuthListener.onAuthenticated(TError.KErrUnknown, "", null);
			else
				mAuthListener.onAuthenticated(TError.KErrGeneral, "", null);
			return;
		}

		NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - error: " + authResponse.getError());
		NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - message: " + authResponse.getMessage());
		SMember member = authResponse.getMember();
	    if (member == null)
		{
			NLog.d(KTag, "member==null");
			mAuthListener.onAuthenticated(TError.KErrCorrupt, "", null);
			return;
		}
		
		// For a play-now login, the stored temporary-guest flag replaces the one the server sent.
		// Without that login flag, the server value is kept.
		if (mPrefsManager.loadIsLoginFromPlayNow())
		{
			member.setIsTemporaryGuest(mPrefsManager.loadPlayNowIsTemporaryGuest());
		}
		
		String source = mPrefsManager.loadLoginSource();
		if (mLoginSource == null && source != null)
			mLoginSource = source;
		else if (mLoginSource == null)
			mLoginSource = "unknown";
		
		NLog.d(KTag, "handleAuthenticateMgToken::OnComplete = login_source: " + mLoginSource);
		
		member.setLoginSource(mLoginSource);

		NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - member.id: " + member.getId());
		NLog.d(KTag, "handleAuthenticateMgToken::OnComplete - member.token is set: " + (member.getToken() != null));
		// The previous session's end event fires before clearUserData. The new member is then
		// saved, and only after that is the login event fired with the resolved source.
		RaltatecAndroidSdk.getInstance(mActivity).events().onFinishUserSession();
		
		mPrefsManager.clearUserData();
		mPrefsManager.saveMember(member);
		mPrefsManager.saveLastServer(null);

		RaltatecAndroidSdk.getInstance(mActivity).events().onLogin(mLoginSource);
		
		// Counts each successful token login. onCredentialStored increments the same counter.
		mPrefsManager.saveLoginRatingCounter(mPrefsManager.loadLoginRatingCounter() + 1);

		// The shared account takes the username, token and guest flag from the member, and the
		// play-now flag and login source straight from preferences. It is stamped with the current
		// time.
		mSharedSettingsMgr.saveSharedAccount(new SAccount(member.getUsername(), 
                member.getToken(), 
                ManifestData.getGameName(mActivity),
                NDateTimeUtils.GetCurrentDateTime(),
                member.isTemporaryGuest(),
                mPrefsManager.loadIsLoginFromPlayNow(), 
                mPrefsManager.loadLoginSource()));

		NLog.d(KTag, "OnComplete - finishing");

		SdkUtils.showTopToast(mActivity, String.format(
				mActivity.getString(SdkUtils.msgWelcomeUsername),
				mPrefsManager.loadLastFullname()));

		// mMember must be set before the download starts, because
		// handleDownloadProfilePictureRequest uses its image URL to build the file name.
		mMember = member;
		if (member.getImageUrl() != null && member.getImageUrl().length() > 0) {
			String fileName = SdkUtils
					.getFileNameFromUrl(mMember.getImageUrl());
			// The picture is fetched only when no file with the name derived from the URL exists.
			// An existing file is left as it is, and mMember gets no bitmap here.
			if (!SdkUtils.isFileExist(mActivity, fileName)) {
				NLog.d(KTag,
						"Download profile picture for GET url - "
								+ member.getImageUrl());
				MgSdkOkHttp3RequestFactory.getInstance(mActivity)
						.getImageRequestPckg(
								member.getImageUrl(),
								new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
									@Override
									public void OnOkComplete(int responseCode,
											byte[] responseBody) {
										OnComplete(
												KHttpTaskIndexDownloadProfilePicture,
												responseCode, responseBody);
									}
								});
			}
			else {
				NLog.d(KTag, "Profile picture already exist");
			}
		}
		else {
			NLog.d(KTag, "Server does not provide profile picture");
		}

		// The Play Games stats check runs separately. Its callback fires an event only for
		// non-null stats and never changes the result given to the listener.
		GooglePlayGameServicesExecutor.getInstance(mActivity).checkPlayerStats(
				new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
					@Override
					public void onResult(MgPlayerStats playerStats) {
						if (playerStats != null) {
							RaltatecAndroidSdk.getInstance(mActivity).events().onGooglePlayGamesLoggedIn(playerStats);
						}
					}
				});
		
		// Invoke authentication listener
		SMember customMember = new SMember(member.getId(),
				member.getUsername(), "", "", false, 0L, false, "", false, 
				member.getLoginSource(), 0, "");
		mAuthListener.onAuthenticated(TError.KErrNone, authResponse.getMessage(),
				customMember);
	}

	/**
	 * Reached only when the picture reply passed validation. The bitmap is saved under the same
	 * URL-derived name that the existence check used.
	 */
	private void handleDownloadProfilePictureRequest(byte[] contents) {
		NLog.d(KTag, "Profile Picture downloaded: ");
		Bitmap profileImage = BitmapFactory.decodeByteArray(contents, 0,
				contents.length);

		String fileName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());
		SdkUtils.saveImageToInternal(mActivity, profileImage, fileName);
		mMember.setImageBitmap(profileImage);
	}

	@Override
	public void onCredentialDeleted(TError aError, Credential aCredential) {
		NLog.d(KTag, "onCredentialDeleted() called");
	}

	@Override
	public void onCredentialRetrieved(TError aError, Credential aCredential,
			int aRequestCode) {
		NLog.d(KTag, "onCredentialRetrieved() called");
		// Request code 19 logs in with the credential password as the token and marks the source
		// "smartlock". Any other code, including 18, makes no listener call.
		if (aRequestCode == 19) 
		{
			if (aError == TError.KErrNone) 
			{
				NLog.d(KTag, "Login with smartlock credentials");
				mLoginSource = "smartlock";
				
				String mgToken = aCredential.getPassword();
				doAuthenticate(mgToken);
			} 
			else {
				mAuthListener.onAuthenticated(TError.KErrGeneral, "", null);
			}
		} 
		else if (aRequestCode == 18) 
		{
			if (aError == TError.KErrNone) 
			{
				aCredential.getId();
			}
		}	
	}

	@Override
	public void onCredentialStored(TError aError, Credential aCredential) {
		NLog.d(KTag, "onCredentialStored() called");
		
		mPrefsManager.saveLoginRatingCounter(mPrefsManager.loadLoginRatingCounter()+1);
		
		// Uses a fixed English format instead of the string resource used on the token path. The
		// listener then gets the member last saved in preferences.
		SdkUtils.showTopToast(mActivity, String.format("Welcome %s", mPrefsManager.loadLastFullname()));
		mAuthListener.onAuthenticated(TError.KErrNone, "", mPrefsManager.loadLastMember());
	}
}
