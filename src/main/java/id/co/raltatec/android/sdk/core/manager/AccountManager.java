/*
 * Drives every account flow of the SDK: signing in through Facebook, Google, LINE, the platform's
 * own username and password, or a stored play-now token; registering full or temporary guest
 * accounts; updating credentials; binding Facebook; and resetting passwords. Each public entry
 * point records the login source, starts an asynchronous HTTP request through
 * MgSdkOkHttp3RequestFactory and tags it with a task index. Responses return to OnComplete, which
 * validates them and routes by index to a handler. Handlers parse the response, update the stored
 * member, the shared account and the session events, then report to the single
 * AccountManagerListener. mLoginSource and mEmail are shared state that the request methods set
 * and the handlers read later.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NCryptoUtils;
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
import id.co.raltatec.android.sdk.core.net.response.MgRegistrationResponse;
import id.co.raltatec.android.sdk.core.net.response.ResetPasswordResponse;
import id.co.raltatec.android.sdk.core.net.response.SecretQuestionResponse;
import id.co.raltatec.android.sdk.ui.listener.AuthValidationListener;
import id.co.raltatec.android.social.facebook.IFbSessionObserver;
import id.co.raltatec.android.social.facebook.NFbUtils;
import id.co.raltatec.android.social.gplus.IGpObserver;
import id.co.raltatec.android.social.gplus.NGpUtils;
import id.co.raltatec.android.social.line.ILineSessionObserver;
import id.co.raltatec.android.social.line.NLineFreeUtils;
import id.co.raltatec.android.social.line.NLineUtils;

import java.security.SecureRandom;
import java.util.ArrayList;

import okhttp3.Call;

public class AccountManager {
	
	private static final String KTag = "MGSDK.AccountManager";
	/**
	 * Task indexes passed with each request so OnComplete can pick the handler; several indexes
	 * deliberately share one handler.
	 */
	private static final int KHttpTaskIndexAuthenticateFBLogin = 0;
	private static final int KHttpTaskIndexAuthenticateGPlusLogin = 1;
	private static final int KHttpTaskIndexAuthenticateMGLogin = 2;
	private static final int KHttpTaskIndexAuthenticatePlayNow = 3;
	private static final int KHttpTaskIndexRegisterPlayNowLogin = 4;
	private static final int KHttpTaskIndexMGRegistration = 5;
	private static final int KHttpTaskIndexUpdateCredentials = 6;
	private static final int KHttpTaskIndexResetPassword = 7;
	private static final int KHttpTaskIndexGetSecretQuestion = 8;
	private static final int KHttpTaskIndexBindFacebookAccount = 9;
	private static final int KHttpTaskIndexDownloadProfilePicture = 10;
	private static final int KHttpTaskIndexBindFbAccountKit = 11;
	private static final int KHttpTaskIndexAuthenticateLineLogin = 12;
	
	/**
	 * Alphabet for generated guest passwords: 26 upper, 26 lower, 10 digits and 21 symbols, 83
	 * characters in all.
	 */
	private static final char[] KPasswordCharacters = 
		"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789#$%^&*()_-=+,.:;|{}[]".toCharArray();
	/**
	 * Every request started through the factory is kept here so cancelAllTask can cancel it.
	 */
	private ArrayList<Call> mCallList;
	/**
	 * Set by each request method before sending and read by the handlers when the reply arrives,
	 * so a later request overwrites the source seen by an earlier reply that is still pending.
	 */
	private String mLoginSource;
	/**
	 * Email from the last reset-password call, handed back with the secret questions because that
	 * reply does not carry it.
	 */
	private String mEmail;

	/**
	 * Replaced on every getInstance call; many methods cast it to Activity, so those flows need an
	 * Activity here.
	 */
	private Context mContext;
	private AccountManagerListener mListener;
	private SharedPreferencesManager mPrefsManager;
	private static AccountManager mInstance;
	private SharedSettingsManager mSharedSettingsMgr;
	/**
	 * Member from the last successful login or registration; the profile-picture handler writes
	 * the downloaded bitmap into it.
	 */
	private SMember mMember;
	
	/**
	 * Lazily creates the single instance from the application context, but then stores the
	 * caller's own context for later use. A null listener keeps the previous listener instead of
	 * clearing it.
	 */
	public static AccountManager getInstance(Context context, AccountManagerListener listener){
		if(mInstance == null){
			mInstance = new AccountManager(context.getApplicationContext());
		}
		mInstance.mContext = context;
		
		if (listener != null) {
			mInstance.mListener = listener;
		}
		
		return mInstance;
	}
	
	/**
	 * Private so instances come only from getInstance; the preference managers are bound to the
	 * application context given here.
	 */
	private AccountManager(Context context){
		mPrefsManager = SharedPreferencesManager.getInstance(context);
		mSharedSettingsMgr = SharedSettingsManager.getInstance(context);
		mCallList = new ArrayList<>();
	}
	
	/**
	 * Marks the source as Facebook and exchanges the Facebook token for an account; the reply goes
	 * through the Facebook login index to handleLoginRequest.
	 */
	private void authenticateRaltatecFromFbToken(String aFbToken){
		mLoginSource = "facebook";
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postFbAuthenticationRequestPckg(aFbToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexAuthenticateFBLogin, status_code, content);
					}
				}));
	}
		
	/**
	 * Same exchange as the Facebook variant but for a Google token, tagged with the Google index.
	 */
	private void authenticateRaltatecFromGpToken(String aGPToken){
		mLoginSource = "google";
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postGpAuthenticationRequestPckg(aGPToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexAuthenticateGPlusLogin, status_code, content);
					}
				}));
	}

	/**
	 * Exchanges a LINE access token for an account, tagged with the LINE index.
	 */
	private void authenticateRaltatecFromLineToken(String aLineToken){
		mLoginSource = "line";
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postLineAuthenticationRequestPckg(aLineToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexAuthenticateLineLogin, status_code, content);
					}
				}));
	}
	
	/**
	 * Shared registration request; the caller's index decides how handleRegisterCredentialRequest
	 * treats the new member, either a full account or a temporary play-now guest. Callers set
	 * mLoginSource before calling.
	 */
	private void register(int aHttpTask, String username, String password, String email) {
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postRegistrationRequestPckg(username, password, email,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(aHttpTask, status_code, content);
					}
				}));
	}

	/**
	 * Registers a full platform account; success clears earlier user data and stores the member as
	 * a non-guest.
	 */
	public void doPlatformRegistration(String aUsername, String aPassword, String aEmail) {
		mLoginSource = "platform";
		register(KHttpTaskIndexMGRegistration, aUsername, aPassword, aEmail);
	}

	/**
	 * Signs in with a stored play-now token; the caller's source string becomes the login source.
	 */
	public void doAuthenticatePlayNowToken(String aToken, String aSource){
		NLog.d(KTag, "doAuthenticatePlayNowToken() - sending request");
		mLoginSource = aSource;
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postMgTokenAuthenticationRequestPckg(aToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexAuthenticatePlayNow, status_code, content);
					}
				}));
	}

	/**
	 * Sends the same token request as doAuthenticatePlayNowToken but under the platform login
	 * index; both indexes reach handleLoginRequest.
	 */
	public void doAuthenticatePlatformLogin(String aToken, String aSource){
		NLog.d(KTag, "doAuthenticatePlatformLogin() - sending request");
		mLoginSource = aSource;
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postMgTokenAuthenticationRequestPckg(aToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexAuthenticateMGLogin, status_code, content);
					}
				}));
	}

	/**
	 * Username and password sign-in; the reply is handled as a platform login.
	 */
	public void doLoginPlatform(String email, String password) {
		mLoginSource = "platform";
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postMgAuthenticationRequestPckg(email, password,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexAuthenticateMGLogin, status_code, content);
					}
				}));
	}
	
	/**
	 * Upgrades the current account with new credentials, authenticated by the token saved in
	 * preferences. The reply is handled as an update: the member becomes a non-guest without
	 * clearing user data.
	 */
	public void doUpdateCredentials(String username, String password, String email) {
		String token = mPrefsManager.loadMgToken();
		mLoginSource = "platform";
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postUpdateCredentialsRequestPckg(username, password, email, token,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexUpdateCredentials, status_code, content);
					}
				}));
	}

	/**
	 * LINE variant of the update. It shares the update index, and the handler switches the source
	 * from line to platform when the member is not a temporary guest.
	 */
	public void doUpdateLineCredentials(String email, String password) {
		String token = mPrefsManager.loadMgToken();
		mLoginSource = "line";

		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postUpdateLineCredentialsRequestPckg(email, password, token,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

							@Override
							public void OnOkComplete(int status_code, byte[] content) {
								OnComplete(KHttpTaskIndexUpdateCredentials, status_code, content);
							}
						}));
	}
	
	/**
	 * First step of password reset. Called with a null question id, an access-denied reply makes
	 * the handler fetch the secret questions; the caller is then expected to call again with a
	 * chosen id and answer. The reply skips OnComplete and goes straight to
	 * handleResetPasswordRequest.
	 */
	public void doResetPassword( final String email, final String secret_question_id, final String secret_question_answer) {
		mEmail = email;
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postPasswordResetRequestPckg(email, secret_question_id, secret_question_answer,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					

					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						handleResetPasswordRequest(status_code,content,secret_question_id,secret_question_answer);
					}
				}));
	}

	/**
	 * Fetches the secret-question list; the reply reaches handleGetSecretQuestion through
	 * OnComplete.
	 */
	private void getSecretQuestion() {
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.postSecretQuestionPckg(new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexGetSecretQuestion, status_code, content);
					}
				}));
	}

	/**
	 * Links a Facebook login to the current account identified by mgToken; results go to the bind
	 * callbacks instead of onFailed and onSuccess.
	 */
	private void bindFacebookAccount(String aFbToken, String mgToken){
		mLoginSource = "facebook";
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.getBindFacebookRequestPckg(aFbToken, mgToken,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
					
					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexBindFacebookAccount, status_code, content);
					}
				}));
	}

	private void doBindFbAccountKit(String aAccountKitId, String aAppAccessToken, String aAuthCode){
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mContext)
				.getBindFbAccountKitRequestPckg(aAccountKitId, aAppAccessToken, aAuthCode,
						new MgSdkOkHttp3RequestFactory.MOkHttpListener() {

					@Override
					public void OnOkComplete(int status_code, byte[] content) {
						OnComplete(KHttpTaskIndexBindFbAccountKit, status_code, content);
					}
				}));
	}
	
	/**
	 * Returns KErrNone as soon as the Facebook login starts; the real outcome arrives later
	 * through the listener's bind callbacks.
	 */
	public TError doBindFacebookAccount() {
		NLog.d(KTag, "doBindFacebookAccount() called");
		NFbUtils.Login((Activity) mContext, new IFbSessionObserver() {
			
			@Override
			public void onAuthenticate(TError aError, String aToken) {
				if (aError == TError.KErrNone) {	
					NLog.d(KTag, "Login OK.");
					// Binds to the account whose token is currently stored in preferences.
					bindFacebookAccount(aToken, mPrefsManager.loadMgToken());
					
				} else {
					NLog.d(KTag, "Login No. Error: " + aError.toString());
					mListener.onBindFacebookFailed(aError, mContext.getString(SdkUtils.msgFailConnectFb));
				}
			}
		});
		return TError.KErrNone;

	}

	/**
	 * Opens the Facebook login and, on success, exchanges its token for an account; a failed login
	 * reports the Facebook connection message.
	 */
	public void doFBLogin() {
		NLog.d(KTag, "doFBLogin() called");
		NFbUtils.Login((Activity) mContext, new IFbSessionObserver() {
			
			@Override
			public void onAuthenticate(TError aError, String aToken) {
				if (aError == TError.KErrNone) {	
					NLog.d(KTag, "Login OK.");
					authenticateRaltatecFromFbToken(aToken);
				} else {
					NLog.d(KTag, "Login No. Error: " + aError.toString());
					mListener.onFailed(aError, mContext.getString(SdkUtils.msgFailConnectFb));
				}
			}
		});
	}
	
	/**
	 * When a Google session is already open, this call only logs out and starts no login and no
	 * callback, so a second call is needed to sign in.
	 */
	public void doGPLogin(){
		NLog.d(KTag, "doGPLogin() called");
		
		if(NGpUtils.isLoggedIn()){
			NGpUtils.logout((Activity) mContext);
		}
		else {
			NGpUtils.login((Activity) mContext,new IGpObserver() {
				
				@Override
				public void onAuthenticate(TError aError, String aToken) {
					if (aError == TError.KErrNone) {
						NLog.d(KTag, "Login OK.");
						// The Google session is closed right after its token is obtained; only the
						// token is used from here on.
						NGpUtils.logout((Activity) mContext);
						authenticateRaltatecFromGpToken(aToken);
					} else {
						NLog.d(KTag, "Login No. Error: " + aError.toString());
						mListener.onFailed(aError, mContext.getString(SdkUtils.msgFailConnectGoogle));
					}
				}
			});
		}
	}

	/**
	 * Reads the LINE channel id from the manifest; without one, the flow fails at once with
	 * KErrNotFound.
	 */
	public void doLineLogin(final Activity activity){
		NLog.d(KTag, "doLineLogin() called");

		String appId = ManifestData.getLineChannelId(activity);
		NLog.d(KTag, "Line appId: " + appId);
		if(appId == null || appId.isEmpty()){
			mListener.onFailed(TError.KErrNotFound, mContext.getString(SdkUtils.msgFailConnectLine));
			return;
		}
		NLineFreeUtils.Login(activity, appId, 30, new ILineSessionObserver() {
			@Override
			public void onAuthenticate(TError aError, String errorMsg, String aToken) {
				// Success needs both no error and a non-empty token; an empty token is treated as
				// a failure.
				if (aError == TError.KErrNone && !aToken.isEmpty()) {
					NLog.d(KTag, "Login OK.");
					authenticateRaltatecFromLineToken(aToken);
				} else {
					NLog.d(KTag, "Login No. Error: " + aError.toString());
					// A message supplied by the LINE helper takes priority over the default
					// connection message.
					if(errorMsg != null && !errorMsg.isEmpty())
						mListener.onFailed(aError, errorMsg);
					else
						mListener.onFailed(aError, mContext.getString(SdkUtils.msgFailConnectLine));
				}
			}
		});
	}

	/**
	 * Answers through the listener. For a saved LINE login it asks the LINE helper and the answer
	 * may come later; for any other source it answers at once, true only when a non-empty token is
	 * stored.
	 */
	public void isAuthenticationValid(final AuthValidationListener aListener){
		String source = mPrefsManager.loadLoginSource();
		if (source.equals("line")) {
            NLineUtils.isAuthValid(new ILineSessionObserver() {
                @Override
                public void onAuthenticate(TError error, String errorMsg, String result) {
					if(error == TError.KErrNone){
                        aListener.onComplete(true);
					}
					else{
						aListener.onComplete(false);
					}
                }
            });
        }
		else {
            String token = mPrefsManager.loadMgToken();
            if(token != null && !token.isEmpty()){
                aListener.onComplete(true);
            }
            else{
				aListener.onComplete(false);
            }
        }
	}
	
	/**
	 * Only the Facebook session is closed here; stored member data and tokens stay in place.
	 */
	public void doLogout(Activity activity) {
		NFbUtils.Logout(activity);
	}
	
	/**
	 * Reuses a saved play-now token unless isRegister is true or no token exists, in which case it
	 * creates a fresh guest account. The play-now flag is saved before either branch.
	 */
	public void doPlayNowLogin(boolean isRegister) {
		mPrefsManager.saveIsLoginFromPlayNow(true);
		String token = mPrefsManager.loadPlayNowToken();
		
		if(token!=null && !token.isEmpty() && !isRegister){
			doAuthenticatePlayNowToken(token, "playnow");
		}else{
            // The username suffix comes from a digest of the current time and the Android ID, cut
            // to its first eight characters. For example, with a prefix "PN" and a suffix
            // "1a2b3c4d", the username becomes "PN1A2B3C4D".
            String postfix = NCryptoUtils.Md5(
                    Long.toString(NDateTimeUtils.GetCurrentDateTime()) + NAppUtils.GetAndroidId(mContext));
			NLog.d(KTag, String.format("postfix: %s", postfix));
			postfix = postfix.substring(0, 8);

			String username = ManifestData.getPlatform(mContext).getAccountPrefix() + postfix;
			username = username.toUpperCase();

			String password = genRandomPassword();

			mLoginSource = "playnow";

			NLog.d(KTag, String.format("Generated temporary user credential - username: %s", username));

			register(KHttpTaskIndexRegisterPlayNowLogin, username, password,
					String.format("%s@%s.com", username, username));
		}
	}
	
	/**
	 * Builds a 10-character password by drawing each character from the 83-character alphabet with
	 * SecureRandom; nextInt(83) yields an index from 0 to 82.
	 */
	private String genRandomPassword() {
		SecureRandom rnd = new SecureRandom();
		StringBuilder result = new StringBuilder();
		int len = KPasswordCharacters.length;
		for (int i = 0; i < 10; i++) {
			int index = rnd.nextInt(len);
			result.append(KPasswordCharacters[index]);
		}
		
		return result.toString();
	}

	/**
	 * Common entry for replies. validateResponse runs first, and any error string it returns is
	 * reported as KErrGeneral before parsing. Otherwise the index selects the handler.
	 */
	public void OnComplete(int aIndex, int statusCode, byte[] content) {
		NLog.d(KTag, "OnComplete - start: aIndex = " + aIndex);
		
		String error = SdkUtils.validateResponse(mContext,statusCode, content);
		
		if (error!=null) {
			mListener.onFailed(TError.KErrGeneral, error);
			return;
		}
		
		switch (aIndex) {
			case KHttpTaskIndexRegisterPlayNowLogin:
			case KHttpTaskIndexMGRegistration:{
				handleRegisterCredentialRequest(aIndex,content);
				break;
			}
			// Credential updates use the same handler as registrations; it tells them apart by the
			// index.
			case KHttpTaskIndexUpdateCredentials: {
				handleRegisterCredentialRequest(aIndex,content);
				break;
			}
			// Every authentication route, including play-now and LINE tokens, ends in the same
			// login handler; only mLoginSource tells them apart.
			case KHttpTaskIndexAuthenticateFBLogin:
			case KHttpTaskIndexAuthenticateGPlusLogin:
			case KHttpTaskIndexAuthenticateMGLogin:
			case KHttpTaskIndexAuthenticatePlayNow:
			case KHttpTaskIndexAuthenticateLineLogin:{
				handleLoginRequest(content);
				break;
			}
			case KHttpTaskIndexGetSecretQuestion: {
				handleGetSecretQuestion(content);
				break;
			}
			case KHttpTaskIndexBindFacebookAccount: {
				handleBindFacebookAccountRequest(aIndex, content);
				break;
			}
			case KHttpTaskIndexDownloadProfilePicture: {
				handleDownloadProfilePictureRequest(content);
				break;
			}
		}
	}

	/**
	 * Google sign-in results are handled here and returned early. RESULT_OK reconnects the helper,
	 * and a cancel reports KErrCancel with an empty message. Every other request code is passed to
	 * both the Facebook and LINE helpers, which decide whether the result is theirs.
	 */
	public void onActivityResult(int aRequestCode, int aResultCode, Intent aData){
		NLog.d(KTag, "onActivityResult Called");

		if(aRequestCode == NGpUtils.RC_SIGN_IN){
			if( aResultCode == Activity.RESULT_OK)
				NGpUtils.reconnect();
			else if (aResultCode == Activity.RESULT_CANCELED){
				mListener.onFailed(TError.KErrCancel,"");
			}

			return;
		}
		else {
			NFbUtils.onActivityResult(aRequestCode, aResultCode, aData);
			NLineFreeUtils.onActivityResult(aRequestCode, aResultCode, aData);
		}
	}

	/**
	 * With forceSave, the stored last server is also cleared by saving null; logins and new
	 * registrations use it, updates and binds do not.
	 */
	protected void saveMemberToPreferences(SMember member, boolean forceSave){
		mPrefsManager.saveMember(member);
		if (forceSave) {
			mPrefsManager.saveLastServer(null);
		}
	}
	
	
	/**
	 * Order matters here: errors are mapped first, then the member is checked, then data is
	 * cleared and saved. A server message is used when present, otherwise a local fallback string
	 * is chosen for each error.
	 */
	private void handleRegisterCredentialRequest(int aIndex, byte[] content){
		MgRegistrationResponse regResponse = MgSdkResponseParser.ToResponse(content, MgRegistrationResponse.class);
		
		if (regResponse==null) {
			NLog.d(KTag, "regResponse==null");
			mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
			return;
		}
		
		NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - error: " + regResponse.getError());
		NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - message: " + regResponse.getMessage());
		NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - additional_error_code: " + regResponse.getErrorCode());

		int error = regResponse.getError();
		if (error != TError.KErrNone.Number()) {
			if (error == TError.KErrAlreadyExists.Number()) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrAlreadyExists, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrAlreadyExists, mContext.getString(SdkUtils.lblUsernameAlreadyExist));
				}
				
			}
			else if (error == TError.KErrAccessDenied.Number()) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrAccessDenied, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrAccessDenied, mContext.getString(SdkUtils.msgWrongUsernameOrPassword));
				}
				
			}
			else if (error == TError.KErrUnknown.Number()) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgErrorServer));
				}
			}
			else if (error == -40) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblUsernameOrPasswordTooLong));
				}
			}
			else if (error == -50) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblUsernameOrPasswordTooShort));
				}
			}
			else if (error == -51) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblUsernameOrPasswordNotAllowed));
				}
			}
			else if (error == -52) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgEmailAlreadyUsed));
				}
				
			}
			else if (regResponse.getErrorCode() == -101) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrPermissionDenied, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrPermissionDenied, mContext.getString(SdkUtils.msgPasswordChanged));
				}
			}
			else if (regResponse.getErrorCode() == -102) {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgSignatureTimeout));
				}
			}
			else {
				if(regResponse.getMessage()!=null && !regResponse.getMessage().isEmpty()){
					mListener.onFailed(TError.KErrUnknown, regResponse.getMessage());
				}else{
					mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgUnknownProblem));
				}
			}
				
			return;
		}
		
		SMember member = regResponse.getMember();
		
		if (member==null) {
			NLog.d(KTag, "member==null");
			mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblCantSaveLoginStatus));	
			return;
		}
		
		NLog.d(KTag, "handleRegisterCredentialRequest::OnComplete - member.id: " + member.getId());
		
		// A LINE session that yields a full member is recorded as a platform login from here on.
		if(mLoginSource.equals("line") && !member.isTemporaryGuest()){
			mLoginSource = "platform";
		}

		member.setLoginSource(mLoginSource);
		
		// For a new full registration, the previous session is ended and its user data cleared
		// before the member is saved, so no data from the earlier account remains.
		if (aIndex ==KHttpTaskIndexMGRegistration) {
			
			RaltatecAndroidSdk.getInstance((Activity) mContext).events().onFinishUserSession();
			mPrefsManager.clearUserData();

			member.setIsTemporaryGuest(false);
			saveMemberToPreferences(member,true);
			RaltatecAndroidSdk.getInstance((Activity) mContext).events().onRegistration(mLoginSource);
		}
		else if (aIndex==KHttpTaskIndexRegisterPlayNowLogin) {
			RaltatecAndroidSdk.getInstance((Activity) mContext).events().onFinishUserSession();
			mPrefsManager.clearUserData();
			member.setIsTemporaryGuest(true);
			savePlayNowToken(member.getToken(),member.isTemporaryGuest());

			saveMemberToPreferences(member,true);

			RaltatecAndroidSdk.getInstance((Activity) mContext).events().onRegistration(mLoginSource);
		}
		else if(aIndex == KHttpTaskIndexUpdateCredentials){
			member.setIsTemporaryGuest(false);
			savePlayNowToken(member.getToken(),member.isTemporaryGuest());
			saveMemberToPreferences(member,false);
			RaltatecAndroidSdk.getInstance((Activity) mContext).events().onVerify("platform");
		}
			
		// Records the account in the shared settings with the current time, guest flag and
		// play-now flag.
		mSharedSettingsMgr.saveSharedAccount(new SAccount(member.getUsername(),
				member.getToken(),
				ManifestData.getGameName(mContext),
				NDateTimeUtils.GetCurrentDateTime(),
				member.isTemporaryGuest(),
				mPrefsManager.loadIsLoginFromPlayNow(),
				member.getLoginSource()));
		
		// Counts each successful login or registration in preferences.
		mPrefsManager.saveLoginRatingCounter(mPrefsManager.loadLoginRatingCounter()+1);
		
		mMember = member;

		mListener.onSuccess(TError.KErrNone, "", member);
	}
	/**
	 * Same parse-and-save path as registration, but every failure goes to onBindFacebookFailed,
	 * and any server error other than already-exists is reported as KErrUnknown with the server's
	 * message.
	 */
	private void handleBindFacebookAccountRequest(int aIndex, byte[] content){
		NLog.d(KTag, "handleBindFacebookAccountRequest()");
		MgRegistrationResponse regResponse = MgSdkResponseParser.ToResponse(content, MgRegistrationResponse.class);

		if (regResponse==null) {
			NLog.d(KTag, "regResponse==null");
			mListener.onBindFacebookFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
			return;
		}

		NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - error: " + regResponse.getError());
		NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - message: " + regResponse.getMessage());
		NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - additional_error_code: " + regResponse.getErrorCode());

		int error = regResponse.getError();
		if (error != TError.KErrNone.Number()) {
			if (error == TError.KErrAlreadyExists.Number()) {
				mListener.onBindFacebookFailed(TError.KErrAlreadyExists, regResponse.getMessage());
			}
			else{
				mListener.onBindFacebookFailed(TError.KErrUnknown, regResponse.getMessage());
			}

			return;
		}

		SMember member = regResponse.getMember();

		if (member==null) {
			NLog.d(KTag, "member==null");
			mListener.onBindFacebookFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblCantSaveLoginStatus));
			return;
		}

		// A bound account is no longer a guest, so the guest flag is cleared before the token and
		// member are saved.
		member.setIsTemporaryGuest(false);
		NLog.d(KTag, "handleBindFacebookAccountRequest::OnComplete - member.id: " + member.getId());

		savePlayNowToken(member.getToken(),member.isTemporaryGuest());
		member.setLoginSource(mLoginSource);
		saveMemberToPreferences(member, false);
		RaltatecAndroidSdk.getInstance((Activity) mContext).events().onVerify("facebook");

		mSharedSettingsMgr.saveSharedAccount(new SAccount(member.getUsername(),
				member.getToken(),
				ManifestData.getGameName(mContext),
				NDateTimeUtils.GetCurrentDateTime(),
				member.isTemporaryGuest(),
				mPrefsManager.loadIsLoginFromPlayNow(),
				member.getLoginSource()));

		mMember = member;

		mListener.onSuccess(TError.KErrNone, "", member);
	}
	/**
	 * Handles replies to every login route. After mapping errors it ends the previous session and
	 * clears user data, works out whether the member is a temporary guest, saves the member with
	 * forceSave, fires a login or registration event, may start a profile-picture download, and
	 * reports success.
	 */
	public void handleLoginRequest(byte[] content){
		NLog.d(KTag, "handleLoginRequest() Called");
			AuthenticationResponse authResponse = MgSdkResponseParser.ToResponse(content, AuthenticationResponse.class);
			
			if (authResponse==null) {
				NLog.d(KTag, "authResponse==null");
				mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.msgFailedToConnectPleaseTryAgain));
				return;
			}
			
			NLog.d(KTag, "handleLoginRequest::OnComplete - error: " + authResponse.getError());
			NLog.d(KTag, "handleLoginRequest::OnComplete - message: " + authResponse.getMessage());
			NLog.d(KTag, "handleLoginRequest::OnComplete - additional_error_code: " + authResponse.getErrorCode());

			int error = authResponse.getError();
			// Errors map much like registration: access denied, unknown and locked have their own
			// fallbacks, then extra codes -101 and -102, then a generic message.
			if (error != TError.KErrNone.Number()) {
				if (error == TError.KErrAccessDenied.Number()) {
					if(authResponse.getMessage()!=null && !authResponse.getMessage().isEmpty()){
						mListener.onFailed(TError.KErrAccessDenied, authResponse.getMessage());
					}else{
						mListener.onFailed(TError.KErrAccessDenied, mContext.getString(SdkUtils.msgWrongUsernameOrPassword));
					}
				}
				else if (error == TError.KErrUnknown.Number( )) {
					if(authResponse.getMessage()!=null && !authResponse.getMessage().isEmpty()){
						mListener.onFailed(TError.KErrUnknown, authResponse.getMessage());
					}else{
						mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgErrorServer));
					}
				}
				else if (error == TError.KErrLocked.Number()) {
					if(authResponse.getMessage()!=null && !authResponse.getMessage().isEmpty()){
						mListener.onFailed(TError.KErrLocked, authResponse.getMessage());
					}else{
						mListener.onFailed(TError.KErrLocked, mContext.getString(SdkUtils.msgAccountSuspended));
					}
				}
				else if (authResponse.getErrorCode() == -101) {
					if(authResponse.getMessage()!=null && !authResponse.getMessage().isEmpty()){
						mListener.onFailed(TError.KErrPermissionDenied, authResponse.getMessage());
					}else{
						mListener.onFailed(TError.KErrPermissionDenied, mContext.getString(SdkUtils.msgPasswordChanged));
					}
				}
				else if (authResponse.getErrorCode() == -102) {
					if(authResponse.getMessage()!=null && !authResponse.getMessage().isEmpty()){
						mListener.onFailed(TError.KErrUnknown, authResponse.getMessage());
					}else{
						mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgSignatureTimeout));
					}
				}
				else {
					if(authResponse.getMessage()!=null && !authResponse.getMessage().isEmpty()){
						mListener.onFailed(TError.KErrUnknown, authResponse.getMessage());
					}else{
						mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.msgUnknownProblem));
					}
				}
					
				return;
			}
			
			SMember member = authResponse.getMember();
			
			if (member==null) {
				NLog.d(KTag, "member==null");
				mListener.onFailed(TError.KErrUnknown, mContext.getString(SdkUtils.lblCantSaveLoginStatus2));	
				return;
			}
			
			RaltatecAndroidSdk.getInstance((Activity) mContext).events().onFinishUserSession();
			mPrefsManager.clearUserData();

			if(member.getEmail().equalsIgnoreCase(String.format("%s@%s.com", member.getUsername(), member.getUsername()))) member.setIsTemporaryGuest(true);
			else member.setIsTemporaryGuest(false);
			
			if(mLoginSource.equals("line") && !member.isTemporaryGuest()){
				mLoginSource = "platform";
			}
			
			member.setLoginSource(mLoginSource);

			// For play-now logins, a matching account in the shared settings overrides the guess
			// from the email pattern; the result is saved with the token.
			if(mLoginSource.equalsIgnoreCase("playnow")) {
				SAccount user = SharedSettingsManager.getInstance(mContext).getAccountFromUsername(member.getUsername());
				if (user != null) {
					member.setIsTemporaryGuest(user.isTempAccount());
				}

				savePlayNowToken(member.getToken(),member.isTemporaryGuest());
			}

			NLog.d(KTag, "handleLoginRequest::OnComplete - member.id: " + member.getId());
			NLog.d(KTag, "handleAuthenticateMgToken::OnComplete = login_source: " + member.getLoginSource());
			saveMemberToPreferences(member,true);
			// The shared account takes mLoginSource directly, which matches the member's source
			// set just above.
			mSharedSettingsMgr.saveSharedAccount(new SAccount(member.getUsername(),
					member.getToken(),
					ManifestData.getGameName(mContext),
					NDateTimeUtils.GetCurrentDateTime(),
					member.isTemporaryGuest(),
					mPrefsManager.loadIsLoginFromPlayNow(),
					mLoginSource));
			
			NLog.d(KTag, "OnComplete - finishing");

			mMember = member;
			
			// The server's register flag decides whether this counts as a registration or a login
			// event.
			if (member.getIsRegister()) {
				RaltatecAndroidSdk.getInstance((Activity) mContext).events().onRegistration(mLoginSource);	
			}
			else {
				RaltatecAndroidSdk.getInstance((Activity) mContext).events().onLogin(mLoginSource);
			}
			
			mPrefsManager.saveLoginRatingCounter(mPrefsManager.loadLoginRatingCounter()+1);

			// The picture is fetched only when the server sends a URL and no file with that name
			// is stored yet. This request is not added to mCallList, so cancelAllTask does not
			// reach it.
			if(member.getImageUrl()!= null && member.getImageUrl().length()>0) {
				String fileName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());
				if (!SdkUtils.isFileExist(mContext, fileName)) {
					NLog.d(KTag, "Download profile picture for GET url - " + member.getImageUrl());
					MgSdkOkHttp3RequestFactory.getInstance(mContext)
							.getImageRequestPckg(member.getImageUrl(), new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
								@Override
								public void OnOkComplete(int status_code, byte[] image) {
									OnComplete(KHttpTaskIndexDownloadProfilePicture, status_code, image);
								}
							});

				}
				else{
					NLog.d(KTag, "Profile picture already exist");
				}
			}
			else {
				NLog.d(KTag, "Server does not provide profile picture");
			}

			// Google Play Games stats are checked on every login; the event fires only when stats
			// come back.
			GooglePlayGameServicesExecutor.getInstance(mContext).checkPlayerStats(new GooglePlayGameServicesExecutor.CheckGPGSPlayerStatsCallback() {
                @Override
                public void onResult(MgPlayerStats playerStats) {
                    if (playerStats != null) {
                        RaltatecAndroidSdk.getInstance((Activity) mContext).events().onGooglePlayGamesLoggedIn(playerStats);
                    }
                }
            });

			// Success is reported without waiting for the picture download or the stats check.
			mListener.onSuccess(TError.KErrNone, "", member);
	}
	
	/**
	 * Reply path for password reset. It validates the response itself because it does not pass
	 * through OnComplete.
	 */
	private void handleResetPasswordRequest(int status_code, byte[] content,String secret_id,String secret_answer){
		String error = SdkUtils.validateResponse(mContext,status_code, content);
		

		if (error != null) {
			mListener.onFailed(TError.KErrGeneral, error);
			return;
		}
		
		ResetPasswordResponse emailResetResponse = MgSdkResponseParser.ToResponse(content, ResetPasswordResponse.class);
		
		if (emailResetResponse==null) {
			NLog.d(KTag, "emailResetResponse==null");
			mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
			return;
		}
		NLog.d(KTag, "handleResetPasswordRequest::OnComplete - error: " + emailResetResponse.getError());
		NLog.d(KTag, "handleResetPasswordRequest::OnComplete - message: " + emailResetResponse.getMessage());
		NLog.d(KTag, "handleResetPasswordRequest::OnComplete - message: " + emailResetResponse.getUrl());
		
		int emailResetResponseError = emailResetResponse.getError();
		
		if(emailResetResponseError != TError.KErrNone.Number()) {
			// Access denied with no question id starts the secret-question step; with an id, the
			// same error is reported as a failure with the server's message.
			if(emailResetResponseError == TError.KErrAccessDenied.Number() && secret_id == null){
				getSecretQuestion();
			}
			else {
				NLog.d(KTag, "error unknown");
				mListener.onFailed(TError.KErrGeneral, emailResetResponse.getMessage());
			}
		}
		else {
			mListener.onResetSuccess(TError.KErrNone,mContext.getString(SdkUtils.lblSuccessfulResetPassword));
		}
	}

	/**
	 * Completes the second reset step by returning the email saved in mEmail along with the
	 * server's question list.
	 */
	private void handleGetSecretQuestion(byte[] aContent){
		SecretQuestionResponse secretQuestionResponse = MgSdkResponseParser.ToResponse(aContent, SecretQuestionResponse.class);

		if (secretQuestionResponse==null) {
			NLog.d(KTag, "regResponse==null");
			mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
			return;
		}

		NLog.d(KTag, "handleGetSecretQuestion::OnComplete - error: " + secretQuestionResponse.getError());
		NLog.d(KTag, "handleGetSecretQuestion::OnComplete - message: " + secretQuestionResponse.getMessage());

		if (secretQuestionResponse.getError() != TError.KErrNone.Number()) {
			mListener.onFailed(TError.KErrGeneral, mContext.getString(SdkUtils.msgFailAccessServer));
			return;
		}

		mListener.onGetSecretQuestion(TError.KErrNone, mEmail,
				secretQuestionResponse.getQuestions());

	}

	/**
	 * Decodes the image, saves it under the file name taken from the URL of mMember, and attaches
	 * it to mMember. mMember is set before this download starts.
	 */
	private void handleDownloadProfilePictureRequest(byte[] aContent){
		NLog.d(KTag, "Profile Picture downloaded: ");
		Bitmap image = BitmapFactory.decodeByteArray(aContent, 0, aContent.length);
		String fileName = SdkUtils.getFileNameFromUrl(mMember.getImageUrl());
		SdkUtils.saveImageToInternal(mContext, image, fileName);
		mMember.setImageBitmap(image);
	}
	/**
	 * Cancels every request recorded in mCallList.
	 */
	public void cancelAllTask(){
		
		for (Call call : mCallList) {
			call.cancel();
		}
	}
	
	/**
	 * Persists the play-now token, or an empty string, depending on whether write-external-storage
	 * is granted; the temporary-guest flag is saved on both paths.
	 */
	public void savePlayNowToken(String aToken, boolean isTemporaryGuest){
		
		if(!SdkUtils.isPermissionGranted(
				mContext, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
			NLog.d(KTag, "savePlayNowToken true");
			mPrefsManager.savePlayNowToken(aToken);
		}
		else{
			NLog.d(KTag, "savePlayNowToken with empty String");
			mPrefsManager.savePlayNowToken("");

		}
		
		mPrefsManager.savePlayNowIsTemporaryGuest(isTemporaryGuest);
	}
}
