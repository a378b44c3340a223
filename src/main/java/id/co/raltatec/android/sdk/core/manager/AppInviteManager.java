/*
 * Runs Facebook App Invites for the SDK. It fetches invite content from the backend and shows the
 * invite dialog. It also captures a promotion code from incoming or deferred app links and reports
 * that code to the backend until a reply marks the invite as done. One shared instance holds the
 * current Activity, the preference and settings managers and the list of issued HTTP calls;
 * getInstance must be called before anything else, and each call points the instance at the
 * Activity it is given. Link handling stores a code in preferences, doRegisterAppInviteEvent later
 * reads and sends it, and the host Activity must forward onActivityResult so the dialog callback
 * in doAppinvite can fire.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import bolts.AppLinks;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.applinks.AppLinkData;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;

import id.co.raltatec.android.common.NAppUtils;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SGameSetting;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.AppInvitesResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;

import okhttp3.Call;

public class AppInviteManager {
	private static final String KTag = "MGSDK." + AppInviteManager.class.getSimpleName();
	/**
	 * Held in a static field, so it outlives the Activity it was first created with.
	 */
	private static AppInviteManager mInstance;
	
    /**
     * Replaced on every getInstance call; all dialogs, strings, preferences lookups and requests
     * use whichever Activity was passed last.
     */
    private Activity mActivity;
    private SharedPreferencesManager mPrefsManager;
    private SharedSettingsManager mSharedSettingsMgr;
    /**
     * Stays null until doAppinvite reaches its dialog step, so onActivityResult ignores results
     * that arrive before that.
     */
    private CallbackManager mCallbackManager;
    
    /**
     * Each request call started by this class is appended here.
     */
    private ArrayList<Call> mCallList;
    
    public static AppInviteManager getInstance(Activity aActivity) {
    	if (null == mInstance) {
    		mInstance = new AppInviteManager(aActivity);
    	}
    	
    	mInstance.mActivity = aActivity;
    	return mInstance;
    }
	
	/**
	 * The Activity is used only to obtain the two managers; mActivity itself is assigned by
	 * getInstance right after construction.
	 */
	private AppInviteManager(Activity aActivity) {
		mPrefsManager = SharedPreferencesManager.getInstance(aActivity);
		mSharedSettingsMgr = SharedSettingsManager.getInstance(aActivity);
		mCallList = new ArrayList<Call>();
	}
	
	/**
	 * The reply handler clears the stored promotion code and sets the done flag in both stores
	 * when the server accepts, or when it rejects with a negative additional error code. Any other
	 * rejection leaves the code and flags as they were, so the next doRegisterAppInviteEvent sends
	 * them again.
	 */
	private void registerAppInviteEvent(String aMgId, String aMgServerId, String aReferral, String aPromotionCode, String mgToken, String mgDeviceId) {
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mActivity).postRegisterAppInviteEventRequestPckg(aMgServerId, aReferral, aPromotionCode, 
    			mgToken, mgDeviceId, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
			@Override
			public void OnOkComplete(int responseCode, byte[] response) {
				NLog.d(KTag, "OnOkComplete - start");
    			boolean isStatusValid = true;
    			// A non-null result means the HTTP status or body is unusable; here that is only
    			// logged and no dialog is shown.
    			String statusMsg = SdkUtils.validateResponse(mActivity, responseCode, response);
	            
				if (statusMsg != null) {
    				isStatusValid = false;
    				NLog.e(KTag, "status not valid");
	            }
	            
	            if (isStatusValid) {
					MgBaseResponse regResponse = MgSdkResponseParser.ToResponse(response, MgBaseResponse.class);
					// An unparseable body returns early, so the stored code and done flags are
					// left unchanged.
					if (null == regResponse) {
						NLog.e(KTag, "regResponse==null");
						return;
					}
	
					NLog.d(KTag, "doRegisterAppInviteEvent::OnComplete - error: " + regResponse.getError());
					NLog.d(KTag, "doRegisterAppInviteEvent::OnComplete - message: " + regResponse.getMessage());
					NLog.d(KTag, "doRegisterAppInviteEvent::OnComplete - additional_error_code: " + regResponse.getErrorCode());
						
					if (regResponse.getError() != TError.KErrNone.Number()) {
						// For example, a rejection with additional code -5 clears the code and
						// marks the invite done, while a rejection with code 3 is only logged.
						if (regResponse.getErrorCode() < 0) {
							//Remove saved promotion code
							mPrefsManager.saveAppInvitePromotionCode("");
							// The done flag is written to both preferences and shared settings
							// because doRegisterAppInviteEvent checks one store or the other,
							// depending on the storage permission.
							mPrefsManager.saveDoneInvite(true);
							mSharedSettingsMgr.saveGameSetting(new SGameSetting(ManifestData.getProductId(mActivity), true));
						}
						NLog.e(KTag, "doRegisterAppInviteEvent::error");
					} else {
						//Need to remove saved promotion code
						mPrefsManager.saveAppInvitePromotionCode("");
						mPrefsManager.saveDoneInvite(true);
						mSharedSettingsMgr.saveGameSetting(new SGameSetting(ManifestData.getProductId(mActivity), true));
					}
	            }
			}
		}));
	}

    /**
     * Shows a loading dialog, posts the promotion code with the saved token and last server id,
     * and on the reply hides the dialog, maps errors to status dialogs or shows the Facebook
     * invite dialog. aListener is called only from the Facebook callback, so a network error, a
     * server error or canShow returning false never reaches it.
     */
    public void doAppinvite(String aPromotionCode, final AppInviteListener aListener) {
		NLog.d(KTag, "doAppInvite() Called");
		
		String mgToken = mPrefsManager.loadMgToken();
		Long mgServerId = mPrefsManager.loadLastServerId();
		String msgTemplate = mActivity.getString(SdkUtils.msgConnectingToRaltatec);
		String msg = String.format(msgTemplate, SdkUtils.getPlatformName(mActivity));
		SdkUtils.showLoadingDialog(mActivity, msg, false);
		
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mActivity).postAppInviteDataRequestPckg(mgServerId, aPromotionCode,  
    			mgToken,  new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
			@Override
			public void OnOkComplete(int responseCode, byte[] response) {
				NLog.d(KTag, "OnOkComplete - start");
				SdkUtils.hideLoadingDialog(mActivity);
				boolean isStatusValid = true;
    			String statusMsg = SdkUtils.validateResponse(mActivity, responseCode, response);
	            
				if (statusMsg != null) {
    				isStatusValid = false;
    				NLog.e(KTag, "status not valid");
    				// Unlike registerAppInviteEvent, this path shows the validation message to the
    				// user.
    				SdkUtils.showStatusDialog(mActivity, statusMsg, false);
	            }
	            
	            if (isStatusValid) {
					AppInvitesResponse inviteResponse = MgSdkResponseParser.ToResponse(response, AppInvitesResponse.class);
					if (null == inviteResponse) {
						NLog.e(KTag, "regResponse==null");
						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.lblCantReadMessage), false);
						return;
					}
	
					NLog.d(KTag, "doAppinvite::OnComplete - error: " + inviteResponse.getError());
					NLog.d(KTag, "doAppinvite::OnComplete - message: " + inviteResponse.getMessage());
					NLog.d(KTag, "doAppinvite::OnComplete - additional_error_code: " + inviteResponse.getErrorCode());
						
					int errorCode = inviteResponse.getError();
					
					// KErrUnknown is checked before the additional code, so a reply with error
					// KErrUnknown and code -101 shows the server error message rather than the
					// password message.
					if (errorCode != TError.KErrNone.Number()) {
						if (errorCode == TError.KErrUnknown.Number()) {
							SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgErrorServer), false);
						} else if (inviteResponse.getErrorCode() == -101) {
    						//show error message
    						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgPasswordChanged), false);
    					} else if (inviteResponse.getErrorCode() == -102){
    						//show error message
    						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgSignatureTimeout), false);
    					} else {
    						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgUnknownProblem), false);
    					}
					} else {
						// The game name is used as the preview text when the server sends a null
						// or empty promotion message.
						String previewMessage = ManifestData.getGameName(mActivity);
						if (inviteResponse.getPromotionMessage() != null && !inviteResponse.getPromotionMessage().isEmpty()) {
							previewMessage = inviteResponse.getPromotionMessage();
						}
						
						if (AppInviteDialog.canShow()) {
							AppInviteContent content = new AppInviteContent.Builder()
							        .setApplinkUrl(inviteResponse.getAppLinkUrl())
							        .setPreviewImageUrl(inviteResponse.getPreviewImageUrl())
							        .setPromotionDetails(previewMessage, inviteResponse.getPromoCode())
							        .build();
							
							// The invite is marked done before the dialog appears, so a cancelled
							// or failed invite still makes doRegisterAppInviteEvent return early
							// afterwards.
							mSharedSettingsMgr.saveGameSetting(new SGameSetting(ManifestData.getProductId(mActivity), true));
							mPrefsManager.saveDoneInvite(true);

							AppInviteDialog appInviteDialog = new AppInviteDialog(mActivity);
							
							// Create callback to handle App Invite dialog results.
							mCallbackManager = CallbackManager.Factory.create();
							// The callback is registered under request code 29, and
							// onActivityResult hands every result to mCallbackManager to be
							// matched against it.
							appInviteDialog.registerCallback(mCallbackManager,
							        new FacebookCallback<AppInviteDialog.Result>() {
							            @Override
							            public void onSuccess(AppInviteDialog.Result result) {
							                NLog.d(KTag, "Invite Success");
							                
							                // The result bundle is only logged key by key; the
							                // listener always receives an empty message.
							                Bundle bundle = result.getData();
            								// Get the keys and iterate through them
            								Set<String> keys = bundle.keySet();
            								Iterator<String> it = keys.iterator();
            								while (it.hasNext()) {
            									String key = it.next();
            									NLog.d(KTag, "key: " + key + ", value: " + bundle.get(key));
            								}
            								
							                if (aListener != null) {
												aListener.onFinished(TError.KErrNone, "");
											}
							            }
							
							            @Override
							            public void onCancel() {
							                NLog.d(KTag, "Invite Canceled");
							                if (aListener != null) {
												aListener.onFinished(TError.KErrCancel, "");
											}
							            }
							
							            @Override
							            public void onError(FacebookException exception) {
							                NLog.d(KTag, "Invite Error");
							                if (aListener != null) {
												aListener.onFinished(TError.KErrGeneral, "");
											}
							            }
							        }, 29);
							
							
							appInviteDialog.show(content);
						}
					}
	            }
			}
		}));
	}
    
    /**
     * Shows a dialog built from the caller's values without any server call or listener. Only the
     * shared settings entry is marked done, not the preferences flag, so when storage permission
     * is denied doRegisterAppInviteEvent still registers afterwards.
     */
    public void doAppInvite(String aLink, String aImageUrl, String aPromotionText, String aPromotionCode, String aExtra1, String aExtra2) {
		NLog.d(KTag, "doAppInvite() Called");
		
		if (AppInviteDialog.canShow()) {
			AppInviteContent content = new AppInviteContent.Builder()
			        .setApplinkUrl(aLink)
			        .setPreviewImageUrl(aImageUrl)
			        .setPromotionDetails(aPromotionText, aPromotionCode)
			        .build();
			
			mSharedSettingsMgr.saveGameSetting(new SGameSetting(ManifestData.getProductId(mActivity), true));
			
			AppInviteDialog.show(mActivity, content);
		}
    }
    
    public void doHandleAppInviteIncomingLinks() {
    	NLog.d(KTag, "doHandleAppInviteIncomingLinks Called");
    	
    	// The Facebook SDK is initialized first because both the app-link lookup and the deferred
    	// fetch below depend on it.
    	if (!FacebookSdk.isInitialized()) {
			FacebookSdk.sdkInitialize(mActivity);
		}
    	
    	// A direct link supplies the code through its "referral" query parameter. The deferred
    	// fetch runs only when the launch intent has no target URL, and its handler runs
    	// asynchronously, so the code may be saved after this method has returned.
    	Uri targetUrl = AppLinks.getTargetUrlFromInboundIntent(mActivity, mActivity.getIntent());
		if (targetUrl != null) {
			NLog.i(KTag, "App Link Target URL: " + targetUrl.toString());
			String promoCode = targetUrl.getQueryParameter("referral");
			
			// A missing or empty parameter leaves any previously saved promotion code in place.
			if (promoCode != null && !promoCode.isEmpty()) {
				NLog.i(KTag, "promoCode: " + promoCode);
				mPrefsManager.saveAppInvitePromotionCode(promoCode);
			} else {
				NLog.i(KTag, "promoCode is null");
			}
		} else {
			Log.i(KTag, "fetchDeferredAppLinkData... ");
			// Check for deferred App Invite(s)
			AppLinkData.fetchDeferredAppLinkData(mActivity, 
					new AppLinkData.CompletionHandler() {
				    @Override
					public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
				    	NLog.i(KTag, "onDeferredAppLinkDataFetched... ");
				    	if (null != appLinkData) {
				    		NLog.i(KTag, "App Link Target URL: " + appLinkData.getTargetUri().toString());
							// Here the code comes from the deferred link's promotion code, not
							// from a query parameter.
							String promoCode = appLinkData.getPromotionCode();
							
							if (promoCode != null && !promoCode.isEmpty()) {
								NLog.i(KTag, "promoCode: " + promoCode);
								mPrefsManager.saveAppInvitePromotionCode(promoCode);
							} else {
								NLog.i(KTag, "promoCode is null");
							}
						} else {
							NLog.i(KTag, "appLinkData is null");
						}
					}
		        }
		    );

		}
    }
    
	/**
	 * Without READ_EXTERNAL_STORAGE the preferences flag decides whether the invite was already
	 * done; with it, the shared settings entry for this product id decides, and a missing entry
	 * lets registration proceed. The saved promotion code is sent whether or not one was captured.
	 */
	public void doRegisterAppInviteEvent(String aReferral) {
    	//check if this device has done app invites
    	if (false == SdkUtils.isPermissionGranted(mActivity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
			NLog.d(KTag, "READ_EXTERNAL_STORAGE denied, so use Shared Preferences instead");
			if (mPrefsManager.hasDoneInvites()) {
				NLog.d(KTag, "Has done invites.");
				return;
			}
		} else {
			SGameSetting setting = mSharedSettingsMgr.getGameSettingFromProductId(ManifestData.getProductId(mActivity));
			
	    	if (setting != null && setting.hasDoneInvites()) {
	    		NLog.d(KTag, "Has done invites.");
	    		return;
	    	}
		}
		
		// The server and user ids are stored as longs and converted to strings for the request.
		String mgServerId = Long.toString(mPrefsManager.loadLastServerId());
		String mgId = Long.toString(mPrefsManager.loadLastUserId());
		String mgToken = mPrefsManager.loadMgToken();
		// The Android id is sent as the device id.
		String mgDeviceId = NAppUtils.GetAndroidId(mActivity);
		
		registerAppInviteEvent(mgId, mgServerId, aReferral, mPrefsManager.loadAppInvitePromotionCode(), mgToken, mgDeviceId);
		
	}
	
	/**
	 * Same fetch and error handling as doAppinvite but with no promotion code sent. It saves the
	 * returned promo code so testRegisterAppInvite can send it, and it sets no done flags, no
	 * callback manager and no listener.
	 */
	public void testInitAppInvite() {
		NLog.d(KTag, "doAppInvite() Called");

		String mgToken = mPrefsManager.loadMgToken();
		long mgServerId = mPrefsManager.loadLastServerId();
		String msgTemplate = mActivity.getString(SdkUtils.msgConnectingToRaltatec);
		String msg = String.format(msgTemplate, SdkUtils.getPlatformName(mActivity));
		SdkUtils.showLoadingDialog(mActivity, msg, false);
		
		mCallList.add(MgSdkOkHttp3RequestFactory.getInstance(mActivity).postAppInviteDataRequestPckg(mgServerId, null,  
    			mgToken,  new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
			@Override
			public void OnOkComplete(int responseCode, byte[] response) {
				NLog.d(KTag, "OnOkComplete - start");
				SdkUtils.hideLoadingDialog(mActivity);
				boolean isStatusValid = true;
    			String statusMsg = SdkUtils.validateResponse(mActivity, responseCode, response);
	            
				if (statusMsg != null) {
    				isStatusValid = false;
    				NLog.e(KTag, "status not valid");
    				SdkUtils.showStatusDialog(mActivity, statusMsg, false);
	            }
	            
	            if (isStatusValid) {
					AppInvitesResponse inviteResponse = MgSdkResponseParser.ToResponse(response, AppInvitesResponse.class);
					if (null == inviteResponse) {
						NLog.e(KTag, "regResponse==null");
						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.lblCantReadMessage), false);
						return;
					}
	
					NLog.d(KTag, "doAppinvite::OnComplete - error: " + inviteResponse.getError());
					NLog.d(KTag, "doAppinvite::OnComplete - message: " + inviteResponse.getMessage());
					NLog.d(KTag, "doAppinvite::OnComplete - additional_error_code: " + inviteResponse.getErrorCode());
						
					int errorCode = inviteResponse.getError();
					
					if (errorCode != TError.KErrNone.Number()) {
						if (errorCode == TError.KErrUnknown.Number()) {
							SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgErrorServer), false);
						} else if (inviteResponse.getErrorCode() == -101) {
    						//show error message
    						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgPasswordChanged), false);
    					} else if (inviteResponse.getErrorCode() == -102){
    						//show error message
    						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgSignatureTimeout), false);
    					} else {
    						SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgUnknownProblem), false);
    					}
					} else {
						String previewMessage = ManifestData.getGameName(mActivity);
						if (inviteResponse.getPromotionMessage() != null && !inviteResponse.getPromotionMessage().isEmpty()) {
							previewMessage = inviteResponse.getPromotionMessage();
						}
						
						NLog.d(KTag, "Saving test promo code: " + inviteResponse.getPromoCode());
						// Saved before the canShow check, so the code is kept even when no dialog
						// can be shown.
						mPrefsManager.saveAppInvitePromotionCode(inviteResponse.getPromoCode());
						
						if (AppInviteDialog.canShow()) {
							AppInviteContent content = new AppInviteContent.Builder()
							        .setApplinkUrl(inviteResponse.getAppLinkUrl())
							        .setPreviewImageUrl(inviteResponse.getPreviewImageUrl())
							        .setPromotionDetails(previewMessage, inviteResponse.getPromoCode())
							        .build();
							
							AppInviteDialog.show(mActivity, content);
						}
					}
	            }
			}
		}));
	}
    
    /**
     * Skips the done-invite check that doRegisterAppInviteEvent performs and sends a null referral
     * with whatever promotion code is stored.
     */
    public void testRegisterAppInvite() {		
		String mgServerId = Long.toString(mPrefsManager.loadLastServerId());
		String mgId = Long.toString(mPrefsManager.loadLastUserId());
		String mgToken = mPrefsManager.loadMgToken();
		String mgDeviceId = NAppUtils.GetAndroidId(mActivity);
		
		registerAppInviteEvent(mgId, mgServerId, null, mPrefsManager.loadAppInvitePromotionCode(), mgToken, mgDeviceId);
		
	}
    
    /**
     * The host Activity must call this from its own onActivityResult; without it the doAppinvite
     * listener is never notified.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (mCallbackManager != null) {
			mCallbackManager.onActivityResult(requestCode, resultCode, data);
		}
	}
}
