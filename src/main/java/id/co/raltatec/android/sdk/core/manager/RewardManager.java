/*
 * Grants server-tracked rewards to a character and plays rewarded video ads. doNotifyReward and
 * doCheckRewardAvailable first check that the requested type occurs in the reward-types string
 * held by SharedPreferencesManager. They then post through MgSdkOkHttp3RequestFactory and report
 * to a listener from the asynchronous completion callback; doNotifyRewardSuccess sends the same
 * kind of post with neither the local check nor a listener. A confirmed reward removes the type
 * from the stored string and appends "(charId)" to that type's received-members string. showAd
 * registers a listener on the rewarded video ad and then loads it, and the ad is shown as soon as
 * it has loaded.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.common.TError;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.NotifyRewardListener;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.net.MgSdkOkHttp3RequestFactory;
import id.co.raltatec.android.sdk.core.net.MgSdkResponseParser;
import id.co.raltatec.android.sdk.core.net.response.CheckRewardResponse;
import id.co.raltatec.android.sdk.core.net.response.MgBaseResponse;
import id.co.raltatec.android.sdk.core.net.response.NotifyRewardResponse;

public class RewardManager {

    private static final String KTag = "MGSDK.RewardManager";
    /**
     * Created by the first getInstance call and never reset, so every caller shares the same
     * manager and preferences handle.
     */
    private static RewardManager mInstance = null;
    /**
     * Overwritten by each getInstance call with the caller's own context, not the application
     * context, so requests, string lookups and AdMob calls use whichever context was passed most
     * recently.
     */
    private Context mContext;
    private Activity mAdVideoActivity;
    /**
     * Replaced on every showAd; the listener callbacks read this field rather than a captured
     * copy, so they act on whatever instance the latest showAd stored.
     */
    private RewardedVideoAd mRewardedVideoAd;
    private SharedPreferencesManager mPrefsManager;
    /*
     * -----------------------
     * CONSTRUCTOR
     * -----------------------
     */

    public static RewardManager getInstance(Context context){
        if(mInstance == null){
            // The application context here only reaches SharedPreferencesManager; mContext is set
            // separately on the next line.
            mInstance = new RewardManager(context.getApplicationContext());
        }

        mInstance.mContext = context;

        return mInstance;
    }

    /*
	 * -----------------------
	 * LIFE CYCLE
	 * -----------------------
	 */

    private RewardManager(Context context) {
        // The preferences manager is fetched once and kept for the life of the shared instance.
        mPrefsManager = SharedPreferencesManager.getInstance(context);
    }

    /**
     * The lifecycle hooks do nothing, so callers may invoke them in any order.
     */
    public void onResume(){
    }
    public void onPause(){
    }
    public void onDestroy(){
    }

    /*
	 * -----------------------
	 * PUBLIC METHOD
	 * -----------------------
	 */

    public void doNotifyReward(String aCharId, final String aRewardType, String extraData, final RewardManagerListener aListener) {
        NLog.d(KTag, "doNotifyReward() called.");

        // 1. check kategori
        final String rewardTypes = mPrefsManager.loadRewardTypes();
        // Read before the request is sent; the success callback appends to this earlier snapshot
        // instead of reading the value again.
        final String receivedRewardMembers = mPrefsManager.loadReceivedRewardMembers(aRewardType);
        // contains is a substring test, so a stored string "AB" accepts a type of "A" as well as
        // "AB"; a null or empty store fails, and the listener then gets KErrNotFound
        // synchronously, before any network call.
        if (rewardTypes == null || rewardTypes.isEmpty() || ! rewardTypes.contains(aRewardType)) {
            NLog.d(KTag, "rewardTypes: " + rewardTypes);
            aListener.onFinished(TError.KErrNotFound, "Reward type not found");
            return;
        }

        // Token and server id are read at call time and sent with the request.
        String mgToken = mPrefsManager.loadMgToken();
        long serverId = mPrefsManager.loadLastServerId();

        // 2. send to RaltaTec
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postNotifyRewardRequestPckg(serverId, aCharId, mgToken, aRewardType, extraData, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aHttpCode, byte[] aResponseBody) {
                NLog.d(KTag, "doNotifyReward() complete ");

                // A non-null message means the HTTP result was rejected, and that message goes
                // straight to the listener.
                String msg = SdkUtils.validateResponse(mContext, aHttpCode, aResponseBody);
                if(msg != null){
                    aListener.onFinished(TError.KErrGeneral, msg);
                    return;
                }

                // A null parse result means the body could not be read as a NotifyRewardResponse;
                // the listener gets a localized message for this.
                NotifyRewardResponse nrResponse = MgSdkResponseParser.ToResponse(aResponseBody, NotifyRewardResponse.class);
                if (nrResponse == null) {
                    NLog.d(KTag, "nrResponse == null");
                    aListener.onFinished(TError.KErrGeneral, mContext.getString(SdkUtils.lblCantReadMessage));
                    return;
                }

                NLog.d(KTag, "doNotifyReward::OnComplete - error: " + nrResponse.getError());
                NLog.d(KTag, "doNotifyReward::OnComplete - message: " + nrResponse.getMessage());
                // Any error code other than KErrNone's number is reported as KErrGeneral with a
                // generic server-access message; the server's own message is only logged.
                if (nrResponse.getError() != TError.KErrNone.Number()) {
                    aListener.onFinished(TError.KErrGeneral, mContext.getString(SdkUtils.msgFailAccessServer));
                    return;
                }

                // update data via SharedPreferencesManager; the types are read again, as another
                // notification may have removed one since
                String remainingTypes = mPrefsManager.loadRewardTypes().replace(aRewardType, "");
                // replace removes every occurrence of the type's text, so with stored types "A1B2"
                // and type "B2" the saved value is "A1".
                mPrefsManager.saveRewardTypes(remainingTypes);

                // The members string grows by one "(charId)" per success, e.g. "(c1)" becomes
                // "(c1)(c2)", and nothing checks for a repeated id.
                String rewardMembers = receivedRewardMembers + "(" + aCharId + ")";
                mPrefsManager.saveReceivedRewardMembers(aRewardType, rewardMembers);

                // callback to listener
                aListener.onFinished(TError.KErrNone, nrResponse.getRewardMessage());


            }

        });
    }

    /**
     * Runs the same local type check as doNotifyReward, but every failure passes null as the
     * second argument, so callers can tell outcomes apart only by the error code.
     */
    public void doCheckRewardAvailable(String charId, final String aRewardType, final NotifyRewardListener aListener) {
        NLog.d(KTag, "doCheckRewardAvailable() called.");

        // 1. check kategori
        final String rewardTypes = mPrefsManager.loadRewardTypes();
        if (rewardTypes == null || rewardTypes.isEmpty() || ! rewardTypes.contains(aRewardType)) {
            NLog.d(KTag, "rewardTypes: " + rewardTypes);
            aListener.onFinished(TError.KErrNotFound, null);
            return;
        }

        final String mgToken = mPrefsManager.loadMgToken();
        // These values are read at call time and sent with the availability request.
        long serverId = mPrefsManager.loadLastServerId();

        // 2. send to RaltaTec
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postCheckRewardAvailableRequestPckg(serverId, charId, mgToken, aRewardType, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aHttpCode, byte[] aResponseBody) {
                NLog.d(KTag, "doCheckRewardAvailable() complete ");

                String msg = SdkUtils.validateResponse(mContext, aHttpCode, aResponseBody);
                if(msg != null){
                    // The validation message is discarded here, unlike in doNotifyReward.
                    aListener.onFinished(TError.KErrGeneral, null);
                    return;
                }

                CheckRewardResponse cRewardResponse = MgSdkResponseParser.ToResponse(aResponseBody, CheckRewardResponse.class);
                if (cRewardResponse == null) {
                    NLog.d(KTag, "nrResponse == null");
                    aListener.onFinished(TError.KErrGeneral, null);
                    return;
                }

                NLog.d(KTag, "doNotifyReward::OnComplete - error: " + cRewardResponse.getError());
                NLog.d(KTag, "doNotifyReward::OnComplete - message: " + cRewardResponse.getMessage());
                if (cRewardResponse.getError() != TError.KErrNone.Number()) {
                    // -1: reward type no longer available, drop it locally from the types stored now
                    if (cRewardResponse.getError() == -1) {
                        String remainingTypes = mPrefsManager.loadRewardTypes().replace(aRewardType, "");
                        mPrefsManager.saveRewardTypes(remainingTypes);
                    }
                    aListener.onFinished(TError.KErrGeneral, null);
                    return;
                }

                // callback to listener
                if (cRewardResponse.getReward() == null) {
                    aListener.onFinished(TError.KErrGeneral, null);
                    return;
                }

                aListener.onFinished(TError.KErrNone, cRewardResponse.getReward());


            }

        });
    }

    /**
     * Sends the request without a listener and without the local type check, and drops every
     * failure silently; a success gets the same local update as doNotifyReward.
     */
    public void doNotifyRewardSuccess(String aCharId, final String aRewardType, String extraData) {
        NLog.d(KTag, "doNotifyRewardSuccess() called.");

        String mgToken = mPrefsManager.loadMgToken();
        long serverId = mPrefsManager.loadLastServerId();
        // Snapshot taken before the request; the callback appends to it.
        final String receivedRewardMembers = mPrefsManager.loadReceivedRewardMembers(aRewardType);

        // send to RaltaTec
        MgSdkOkHttp3RequestFactory.getInstance(mContext).postNotifyRewardSuccessRequestPckg(serverId, aCharId, mgToken, aRewardType, extraData, new MgSdkOkHttp3RequestFactory.MOkHttpListener() {
            @Override
            public void OnOkComplete(int aHttpCode, byte[] aResponseBody) {
                NLog.d(KTag, "doNotifyRewardSuccess() complete ");

                String msg = SdkUtils.validateResponse(mContext, aHttpCode, aResponseBody);
                if(msg != null){
                    return;
                }

                MgBaseResponse nrResponse = MgSdkResponseParser.ToResponse(aResponseBody, MgBaseResponse.class);
                if (nrResponse == null) {
                    NLog.d(KTag, "nrResponse == null");
                    return;
                }

                NLog.d(KTag, "doNotifyReward::OnComplete - error: " + nrResponse.getError());
                NLog.d(KTag, "doNotifyReward::OnComplete - message: " + nrResponse.getMessage());
                if (nrResponse.getError() != TError.KErrNone.Number()) {
                    return;
                }

                // update data via SharedPreferencesManager, with the types stored now
                String remainingTypes = mPrefsManager.loadRewardTypes().replace(aRewardType, "");
                mPrefsManager.saveRewardTypes(remainingTypes);

                String rewardMembers = receivedRewardMembers + "(" + aCharId + ")";
                mPrefsManager.saveReceivedRewardMembers(aRewardType, rewardMembers);
            }

        });
    }

    /**
     * Depends on mContext, so getInstance must have been called first.
     */
    public void initializeAdMobInstance() {
        MobileAds.initialize(mContext, ManifestData.getAdMobId(mContext));
    }

    public void showAd(Activity aActivity, final RewardManagerAdVideoListener aListener) {
        NLog.d(KTag, "showAd() called.");

        // The activity is kept in a field, so it stays referenced until the next showAd replaces
        // it.
        mAdVideoActivity = aActivity;
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mAdVideoActivity);
        mRewardedVideoAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            // Each showAd creates a new listener, so every ad starts with this flag false.
            private boolean mRewarded = false;

            @Override
            public void onRewardedVideoAdLoaded() {
                // The ad is shown as soon as it loads; there is no separate step between load and
                // show.
                mRewardedVideoAd.show();
            }

            @Override
            public void onRewarded(RewardItem aReward) {
                // The flag is set before the callback, so a close that follows a reward does not
                // also report a cancel.
                mRewarded = true;
                aListener.onFinished(TError.KErrNone, aReward.getType(), aReward.getAmount());
            }

            @Override
            public void onRewardedVideoAdClosed() {
                if (!mRewarded) {
                    // Closing without a reward reports KErrCancel with a null type and amount 0.
                    aListener.onFinished(TError.KErrCancel, null, 0);
                }
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int aErrorCode) {
                NLog.d(KTag, "onRewardedVideoAdFailedToLoad: " + aErrorCode);
                // A load failure reports KErrGeneral; the ad error code is only logged.
                aListener.onFinished(TError.KErrGeneral, null, 0);
            }
        });
        // The load must come after setRewardedVideoAdListener, or the loaded callback that calls
        // show would not be in place.
        loadRewardedVideoAd();
    }

    /*
     * ---------------------------------
	 * PRIVATE METHOD (AD)
	 * ---------------------------------
	 */

    private void loadRewardedVideoAd(){
        // The same manifest value given to MobileAds.initialize is passed to loadAd here.
        String admobId = ManifestData.getAdMobId(mContext);
        mRewardedVideoAd.loadAd(admobId, new AdRequest.Builder().build());
    }



}
