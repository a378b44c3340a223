/*
 * Runs the SDK's startup exchange with its backend and keeps the results in shared preferences.
 * Each public entry point first makes sure an advertising id is known; it reads the id on a
 * background thread, saves it, and passes it to event tracking on the main thread. It then posts a
 * request through MgSdkOkHttp3RequestFactory and handles the reply in a callback.
 * doSendInstallData sends device and referrer data; after a reply with no error it chains into
 * getInitializationData, which saves the SAIHelp settings and reward types and reports to the same
 * listener. doUpdatePushNotificationToken sends a changed push token and saves it only when the
 * server reports no error.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.model.SAIHelp;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.InitResponse;
import id.co.raltatec.android.sdk.core.net.response.InstallResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;

import java.io.IOException;
import java.util.ArrayList;

import okhttp3.Call;

/**
 * One shared instance serves every caller. State kept across calls is the preferences manager, the
 * most recent Context and the list of issued calls.
 */
public class InitializationManager
{
	private static final String KTag = "MGSDK.InitializationManager";
	
	/**
	 * Created on the first getInstance call and never replaced, so the constructor's work,
	 * including the ad setup, runs at most once per process.
	 */
	private static InitializationManager mInstance = null;
	
	/**
	 * Overwritten by every getInstance call. Background tasks and response callbacks read it when
	 * they run, so they use the Context passed most recently, not the one current when the work
	 * started. Its runtime type also decides which RaltatecAndroidSdk accessor receives the
	 * advertising id.
	 */
	private Context mContext;
	private SharedPreferencesManager mPrefsManager;
	/**
	 * Every request started by this manager appends its Call here.
	 */
	private ArrayList<Call> mCallList;
	
	/**
	 * Builds the instance only when none exists. Every call, including the first, then points
	 * mContext at aContext.
	 */
	public static InitializationManager getInstance(Context aContext)
	{
		if (mInstance == null)
		{
			mInstance = new InitializationManager(aContext);
		}
		// Needed even on the first call: the constructor only uses aContext locally and leaves
		// mContext unset.
		mInstance.mContext = aContext;
		return mInstance;
	}

	private InitializationManager(Context aContext)
	{
		// The preferences manager is fixed at construction from the first Context, even though
		// mContext changes later.
		mPrefsManager = SharedPreferencesManager.getInstance(aContext);
		
		mCallList = new ArrayList<Call>();
		
		String admobId = ManifestData.getAdMobId(aContext);
		// Ads are set up only when the manifest yields a non-null, non-empty id; a missing or
		// empty entry skips RewardManager setup entirely.
		if (admobId != null && admobId.length() > 0)
		{
			NLog.d(KTag, "Found admob id: " + admobId + ", initializing admob...");
			RewardManager.getInstance(aContext).initializeAdMobInstance();
		}
	}
	
    /**
     * Works in two stages. doInBackground resolves the advertising id off the main thread, then
     * onPostExecute saves it, hands it to tracking and posts the init request. Each reply reaches
     * aListener as one onInitComplete call: KErrGeneral with null data for a rejected, unparseable
     * or error reply, or KErrNone with an empty string on success.
     */
    public void getInitializationData(final InitializationManagerListener aListener)
    {
        NLog.d(KTag, "getInitializationData() called");
        
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                NLog.d(KTag, "doInBackground()");
                
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // getAdvertisingIdInfo does blocking IPC and refuses to run on the main
                    // thread, which is why the lookup sits in doInBackground. Any of the three
                    // caught exceptions leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                String advertisingId;
                // When a caught exception left adInfo null, getId throws NullPointerException.
                // Catching it turns "Play services could not answer" into a null id instead of a
                // crash.
                try
                {
                	advertisingId = adInfo.getId();
                }
                catch (NullPointerException e)
                {
                	e.printStackTrace();
                	advertisingId = null;
                }
                
                return advertisingId;
            }

            @Override
            protected void onPostExecute(String advertisingId) {

                NLog.d(KTag, "onPostExecute()");
                
                // Saved even when null, so a failed lookup still overwrites the stored id before
                // the request is made.
                mPrefsManager.saveAdvertisingId(advertisingId);

	                // Activity is tested before Application. A Context of any other type skips the
	                // tracking call, but the init request below is still posted.
	                if(mContext instanceof Activity)
	                {
	                	RaltatecAndroidSdk.getInstance((Activity) mContext).events().setLoggerDeviceTracking(mContext, advertisingId);
	                }
	                else if(mContext instanceof Application)
	                {
	                	RaltatecAndroidSdk.getSingleInstance((Application) mContext).events().setLoggerDeviceTracking(mContext, advertisingId);
	                }

                // Posted from onPostExecute, so the request starts on the main thread after the id
                // is stored; its Call is kept in mCallList.
                mCallList.add(
                        MgSdkOkHttp3RequestFactory.getInstance(mContext).postMgInitializationRequestPckg(new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatus, byte[] aData) {
                                
                                // A non-null result means validateResponse rejected the status or
                                // body. The parser is not reached in that case.
                                String invalidStatus = SdkUtils.validateResponse(mContext, aStatus, aData);
                                if (invalidStatus != null)
                                {
                                    aListener.onInitComplete(TError.KErrGeneral, null);
                                    return;
                                }
                                
                                // A null result is treated as failure in the same way as a
                                // rejected status.
                                InitResponse initResponse = MgSdkResponseParser.ToResponse(aData, InitResponse.class);
                                
                                if (initResponse == null) {
                                    NLog.d(KTag,"initResponse == null");
                                    aListener.onInitComplete(TError.KErrGeneral, null);

                                    return;
                                }

                                NLog.d(KTag,
                                        "initializationRequestPckg::OnComplete - error: "
                                                + initResponse.getError());

                                NLog.d(KTag,
                                        "initializationRequestPckg::OnComplete - message: "
                                                + initResponse.getMessage());

                                NLog.d(KTag,
                                        "initializationRequestPckg::OnComplete - additional_error_code: "
                                                + initResponse.getErrorCode());

                                // This block runs before the error check at the next step. SAIHelp
                                // values are therefore saved whenever the reply carries them, even
                                // if the reply's error code is not KErrNone.
                                SAIHelp aiHelp = initResponse.getAIHelp();
                                if (aiHelp != null)
                                {
	                                NLog.d(KTag,
	                                        "initializationRequestPckg::OnComplete - aiHelp.appId: "
	                                                + aiHelp.getAppId());
	
	                                // the key itself is not logged
	                                NLog.d(KTag,
	                                        "initializationRequestPckg::OnComplete - aiHelp.appKey: "
	                                                + (aiHelp.getAppKey() != null ? "***" : null));
	
	                                NLog.d(KTag,
	                                        "initializationRequestPckg::OnComplete - aiHelp.domain: "
	                                                + aiHelp.getDomain());
	                                
	                                NLog.d(KTag,
	                                        "initializationRequestPckg::OnComplete - aiHelp.status: "
	                                                + aiHelp.getStatus());
	                                
	                                mPrefsManager.saveAIHelpAppId(aiHelp.getAppId());
	                                // The key is saved unmasked; only the log line above hides it.
	                                mPrefsManager.saveAIHelpAppKey(aiHelp.getAppKey());
	                                mPrefsManager.saveAIHelpDomain(aiHelp.getDomain());
	                                mPrefsManager.saveAIHelpStatus(aiHelp.getStatus());
                                }
                                
                                // Any error value other than KErrNone's number ends in
                                // KErrGeneral, and the reward types are then left as previously
                                // stored.
                                if (initResponse.getError() != TError.KErrNone.Number()) {
                                    aListener.onInitComplete(TError.KErrGeneral, null);

                                    return;
                                }

                                // Reward types are saved before the listener is told of success,
                                // so a listener that reads them already sees the new values.
                                mPrefsManager.saveRewardTypes(initResponse.getRewardTypes());
                                aListener.onInitComplete(TError.KErrNone, "");
                                
                            }
                        })
                );
            }
        }.execute();
    }
    
    /**
     * Sends install data at most until the server accepts it, then always continues into
     * getInitializationData with the same listener. If the sent flag is already set, it goes
     * straight to init. Otherwise it resolves the advertising id, collects Build fields and the
     * stored referrer's UTM values, and posts the install request. That means the id is looked up
     * twice on this path, once here and again inside getInitializationData.
     */
    public void doSendInstallData(final InitializationManagerListener aListener)
    {
        NLog.d(KTag, "doSendInstallData() called");
        
        // The flag is set only after a valid install reply together with a known advertising id,
        // so devices without an id take the full install path on every call.
        if (mPrefsManager.hasSentInstallReferrer())
        {
            NLog.d(KTag, "hasSentInstallReferrer() is true");
        	getInitializationData(aListener);
        	return;
        }
        
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... voids) {

                NLog.d(KTag, "doInBackground()");
                
                AdvertisingIdClient.Info adInfo = null;
                try {
                    // Same off-main-thread lookup as in getInitializationData; any Play services
                    // failure leaves adInfo null.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
                } catch (GooglePlayServicesNotAvailableException e) {
                    e.printStackTrace();
                } catch (GooglePlayServicesRepairableException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                
                String advertId;
                // A null adInfo makes getId throw; the catch maps that to a null advertId, which
                // later keeps the sent flag from being set.
                try
                {
                	advertId = adInfo.getId();
                }
                catch (NullPointerException e)
                {
                	e.printStackTrace();
                	advertId = null;
                }
                
                return advertId;
            }

            @Override
            protected void onPostExecute(String advertId) {

                NLog.d(KTag, "onPostExecute()");

                // The possibly null id is saved and forwarded to tracking exactly as in
                // getInitializationData before any install data is gathered.
                mPrefsManager.saveAdvertisingId(advertId);

	                if(mContext instanceof Activity)
	                {
	                	RaltatecAndroidSdk.getInstance((Activity) mContext).events().setLoggerDeviceTracking(mContext, advertId);
	                }
	                else if(mContext instanceof Application)
	                {
	                	RaltatecAndroidSdk.getSingleInstance((Application) mContext).events().setLoggerDeviceTracking(mContext, advertId);
	                }
                
	            // Static Build fields are cheap to read, so they are collected here on the main
	            // thread.
	            String deviceManufacturer = Build.MANUFACTURER;            
	            String deviceModel = Build.MODEL;            
	            String deviceBrand = Build.BRAND;            
	            String deviceProduct = Build.PRODUCT;        
	            // The version name is the name of the Build.VERSION_CODES field whose value is SDK_INT.
	            String androidVersionName = "";
	            // getFields returns only public fields, and the isStatic check plus getInt(null)
	            // compares each constant with SDK_INT. For example, on an SDK_INT of 30 the field
	            // R matches and the name becomes "R". The loop never breaks, so when several
	            // constants share the value, the last one in getFields order wins. When none
	            // matches, the name stays empty.
	            for (java.lang.reflect.Field field : Build.VERSION_CODES.class.getFields()) {
	                try {
	                    if (java.lang.reflect.Modifier.isStatic(field.getModifiers())
	                            && field.getInt(null) == Build.VERSION.SDK_INT)
	                        androidVersionName = field.getName();
	                } catch (IllegalAccessException e) {
	                    // getFields gives only public fields, which are always readable.
	                }
	            }
	            // The numeric level is sent alongside the name, so the server still gets a version
	            // when the name lookup finds nothing.
	            int androidVersionCode = Build.VERSION.SDK_INT;            
	            
	            String encodedReferrer = mPrefsManager.loadInstallReferrer();       
	            // A missing referrer is only logged; the same value still goes to
	            // getQueryParameter for every UTM key below.
	            if (encodedReferrer == null || encodedReferrer.isEmpty())
	            {
	                NLog.d(KTag, "decodedReferrer is null");
	            }
	            
	            // Only campaign and source are sent in the request; medium, content and term are
	            // read just for the log line.
	            String utmCampaign = SdkUtils.getQueryParameter(encodedReferrer, "utm_campaign");           
	            String utmSource = SdkUtils.getQueryParameter(encodedReferrer, "utm_source");          
	            String utmMedium = SdkUtils.getQueryParameter(encodedReferrer, "utm_medium");       
	            String utmContent = SdkUtils.getQueryParameter(encodedReferrer, "utm_content");       
	            String utmTerm = SdkUtils.getQueryParameter(encodedReferrer, "utm_term");
	
	            
	            // Without a usable utm_source, the market value from the manifest is sent as the
	            // source instead.
	            if (utmSource == null || utmSource.isEmpty())
	            {
	            	utmSource = ManifestData.getMarket(mContext);
	            }
	            
	            NLog.i(KTag, "utmSource: " + utmSource
	            		+ ", utmCampaign: " + utmCampaign
	                    + ", utmMedium: " + utmMedium
	            		+ ", utmContent: " + utmContent
	                    + ", utmTerm: " + utmTerm);
	
	            NLog.d(KTag, "device_manufacturer: " + deviceManufacturer
	                    + ", device_model: " + deviceModel
	                    + ", device_brand: " + deviceBrand
	                    + ", device_product: " + deviceProduct
	                    + ", os_version_name: " + androidVersionName
	                    + ", os_version_code: " + androidVersionCode
	                    + ", ga_id: " + advertId);

                mCallList.add(
                    
                        MgSdkOkHttp3RequestFactory.getInstance(mContext).postMgInstallDataRequestPckg(utmCampaign, utmSource, deviceModel, deviceManufacturer, deviceBrand, deviceProduct, androidVersionCode, androidVersionName, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
                            @Override
                            public void OnOkComplete(int aStatus, byte[] aData) {
                                
                                // A rejected status reports KErrGeneral and stops the chain, so
                                // getInitializationData is not called.
                                String invalidStatus = SdkUtils.validateResponse(mContext, aStatus, aData);
                                if (invalidStatus != null)
                                {
                                	aListener.onInitComplete(TError.KErrGeneral, null);
                                    return;
                                }
                                
                                // An unparseable body ends the same way as a rejected status:
                                // KErrGeneral, no init call.
                                InstallResponse installResponse = MgSdkResponseParser.ToResponse(aData, InstallResponse.class);
                                
                                if (installResponse == null)
                                {
                                	
                                    NLog.d(KTag,"installResponse == null");
                                    aListener.onInitComplete(TError.KErrGeneral, null);

                                    return;
                                }

                                NLog.d(KTag,
                                		"sendInstallDataRequest::OnComplete - error: "
                                                + installResponse.getError());

                                NLog.d(KTag,
                                		"sendInstallDataRequest::OnComplete - message: "
                                                + installResponse.getMessage());

                                // The install object may be absent, so its fields are logged only
                                // when present.
                                if (installResponse.getInstall() != null)
                                {
                                    NLog.d(KTag,
                                            "sendInstallDataRequest::OnComplete - install_id: "
                                                    + installResponse.getInstall().getInstallId());
                                    
                                    NLog.d(KTag,
                                            "sendInstallDataRequest::OnComplete - is_valid: "
                                                    + installResponse.getInstall().isValid());
                                }
                                
                                NLog.d(KTag,
                                        "sendInstallDataRequest::OnComplete - additional_error_code: "
                                                + installResponse.getErrorCode());
                                
                                // A non-zero error reports KErrGeneral and returns before anything
                                // is saved or the init step runs.
                                if (installResponse.getError() != TError.KErrNone.Number()) {
                                    aListener.onInitComplete(TError.KErrGeneral, null);

                                    return;
                                }
                                
                                if (installResponse.getInstall() != null)
                                {
                                	// Only a non-empty install id is saved, so a reply with a null
                                	// or empty id leaves any earlier stored id in place.
                                	if (installResponse.getInstall().getInstallId() != null && !installResponse.getInstall().getInstallId().isEmpty())
                                	{
                                		mPrefsManager.saveInstallId(installResponse.getInstall().getInstallId());
                                	}
                                }
                                
                                
                                // The sent flag needs both a non-empty advertising id from this
                                // run and an install whose isValid is 1. For example, a null
                                // advertId or an isValid of 0 leaves the flag unset, so the next
                                // doSendInstallData call posts install data again.
                                if (advertId != null && !advertId.isEmpty() && installResponse.getInstall() != null)
                                {
                                    int installIdValid = installResponse.getInstall().isValid();
                                    if (installIdValid == 1)
                                    {
                                        mPrefsManager.saveSentInstallReferrer(true);
                                    }
                                }
                                
                                // Runs after any zero-error reply, whether or not the install was
                                // marked valid. The listener's single onInitComplete for this path
                                // therefore comes from the init step.
                                getInitializationData(aListener);
                            }
                        })
                );
            }
        }.execute();
    }
    
	/**
	 * Has no listener; the outcome shows only in the log and in whether the new token gets saved.
	 */
	public void doUpdatePushNotificationToken(final String aFcmToken)
	{
		NLog.d(KTag, "doUpdatePushNotificationToken() called"); 
		
		// Null or empty tokens are dropped before any stored state is read.
		if (aFcmToken == null || aFcmToken.isEmpty())
		{
			NLog.d(KTag,"aFcmToken is null or empty == invalid");
			return;
		}
		
		String oldToken = mPrefsManager.loadPushToken();
		
		// equals is called on the non-null new token, so a missing stored token (null) counts as a
		// change and the token is sent.
		if (aFcmToken.equals(oldToken))
		{
			NLog.d(KTag,"aFcmToken is equals with older token, ignore update");
            return;
		}
		
		// A token that differs from the stored one is sent: the first one, or a refreshed one.
		if (!aFcmToken.equals(oldToken))
		{
			NLog.d(KTag,"oldToken=" + oldToken);
			
			NLog.d(KTag,"oldToken is updated with newToken=" + aFcmToken);
			
			// With no stored advertising id, the id is looked up and saved first, and tracking is
			// updated, before the token request goes out. With a stored id, the request is posted
			// at once in the else branch.
			String advertisingId = mPrefsManager.loadAdvertisingId();
			
			if (advertisingId == null || advertisingId.isEmpty())
			{
				// Same background lookup as the other entry points, using the latest mContext.
				new AsyncTask<Void, Void, String>() {
		            @Override
		            protected String doInBackground(Void... voids) {

		                NLog.d(KTag, "doInBackground()");
		                
		                AdvertisingIdClient.Info adInfo = null;
		                try {
		                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(mContext);
		                } catch (GooglePlayServicesNotAvailableException e) {
		                    e.printStackTrace();
		                } catch (GooglePlayServicesRepairableException e) {
		                    e.printStackTrace();
		                } catch (IOException e) {
		                    e.printStackTrace();
		                }
		                
		                String advertisingId;
		                try
		                {
		                	advertisingId = adInfo.getId();
		                }
		                catch (NullPointerException e)
		                {
		                	e.printStackTrace();
		                	advertisingId = null;
		                }
		                
		                return advertisingId;
		            }

		            @Override
		            protected void onPostExecute(String advertisingId) {

		                NLog.d(KTag, "onPostExecute()");
		                
		                // The new id, possibly null again, replaces the empty stored value before
		                // the token request is built.
		                mPrefsManager.saveAdvertisingId(advertisingId);
		                
			                if(mContext instanceof Activity)
			                {
			                	RaltatecAndroidSdk.getInstance((Activity) mContext).events().setLoggerDeviceTracking(mContext, advertisingId);
			                }
			                else if(mContext instanceof Application)
			                {
			                	RaltatecAndroidSdk.getSingleInstance((Application) mContext).events().setLoggerDeviceTracking(mContext, advertisingId);
			                }
	                
		                // Posted from onPostExecute, after the id is saved, so the token request
		                // follows the lookup.
		                mCallList.add(
		                        MgSdkOkHttp3RequestFactory.getInstance(mContext).postUpdatePushTokenRequestPckg(aFcmToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
		                            @Override
		                            public void OnOkComplete(int aStatus, byte[] aData) {
		
		                                // Failures are only logged and the token is not saved. A
		                                // later call with the same token still differs from the
		                                // stored one and is sent again.
		                                String invalidStatus = SdkUtils.validateResponse(mContext, aStatus, aData);
		                                if (invalidStatus != null)
		                                {
		                                    NLog.d(KTag,"status invalid");
		                                    return;
		                                }
		                                
		                                // Only the base fields are read, so the generic
		                                // MgBaseResponse type is enough here.
		                                MgBaseResponse response = MgSdkResponseParser.ToResponse(aData, MgBaseResponse.class);
		                                
		                                if (response == null)
		                                {
		                                    NLog.d(KTag,"installResponse == null");
		                                    return;
		                                }
		
		                                NLog.d(KTag,
		                                		"doUpdatePushNotificationToken::OnComplete - error: "
		                                                + response.getError());
		
		                                NLog.d(KTag,
		                                		"doUpdatePushNotificationToken::OnComplete - message: "
		                                                + response.getMessage());
		
		                                NLog.d(KTag,
		                                        "doUpdatePushNotificationToken::OnComplete - additional_error_code: "
		                                                + response.getErrorCode());
		                                
		                                // The token is stored only when the server reports
		                                // KErrNone; this stored value is what later calls compare
		                                // against to skip duplicates.
		                                if (response.getError() == TError.KErrNone.Number())
		                                {
		                                	NLog.d(KTag,
		                                    		"doUpdatePushNotificationToken::OnComplete success");
		                                    
		                                	mPrefsManager.savePushToken(aFcmToken);
		                                }
		                            }
		                        })
		                );
		            }
		        }.execute();
			}
			else
			{
				// Same request and callback as above, used when an advertising id is already
				// stored, so no lookup is needed.
				mCallList.add(
	                    MgSdkOkHttp3RequestFactory.getInstance(mContext).postUpdatePushTokenRequestPckg(aFcmToken, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
	                        @Override
	                        public void OnOkComplete(int aStatus, byte[] aData) {
	
	                            // A rejected reply leaves the stored token unchanged, so the same
	                            // token is retried on the next call.
	                            String invalidStatus = SdkUtils.validateResponse(mContext, aStatus, aData);
	                            if (invalidStatus != null)
	                            {
	                                NLog.d(KTag,"status invalid");
	                                return;
	                            }
	                            
	                            MgBaseResponse response = MgSdkResponseParser.ToResponse(aData, MgBaseResponse.class);
	                            
	                            if (response == null)
	                            {
	                                NLog.d(KTag,"installResponse == null");
	                                return;
	                            }
	
	                            NLog.d(KTag,
	                            		"doUpdatePushNotificationToken::OnComplete - error: "
	                                            + response.getError());
	
	                            NLog.d(KTag,
	                            		"doUpdatePushNotificationToken::OnComplete - message: "
	                                            + response.getMessage());
	
	                            NLog.d(KTag,
	                                    "doUpdatePushNotificationToken::OnComplete - additional_error_code: "
	                                            + response.getErrorCode());
	                            
	                            if (response.getError() == TError.KErrNone.Number())
	                            {
	                            	NLog.d(KTag,
	                                		"doUpdatePushNotificationToken::OnComplete success");
	                                
	                            	// Saving only on success lets the equality check at the top
	                            	// skip repeats of a token the server has already accepted.
	                            	mPrefsManager.savePushToken(aFcmToken);
	                            }
	                        }
	                    })
	                );
			}
		}
		else
		{
			NLog.d(KTag,"fcm token is not updated");
		}
	}
}
