/*
 * Wraps the AIHelp chat service in a single lazily created manager that starts the service from
 * saved settings and opens the chat, operation or VIP conversation screens. A request made before
 * initialisation completes is stored in the shared username, user id, server id and
 * currentWaitingFor fields. The initialisation callback then replays it about a second later on a
 * timer thread. Once init has thrown, each show method reports a connection failure instead. The
 * connecting dialog is shown just before init and is hidden from the callback, the timer or the
 * failure path.
 */
package id.co.raltatec.android.sdk.core.manager;

import android.app.Activity;

import com.ljoy.chatbot.sdk.ELvaChatServiceSdk;

import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.sdk.common.ManifestData;
import id.co.raltatec.android.sdk.common.SdkUtils;

import java.util.Timer;
import java.util.TimerTask;

public class AIHelpManager {
    private static final String KTag = "MGSDK.AIHelpManager";

    private boolean mIsAIHelpReady = false;

    /**
     * Set when init threw. No init callback will come, so the show methods then answer with a
     * failure message instead of recording the request.
     */
    private boolean mIsAIHelpInitFailed = false;

    private Activity mActivity;

    /**
     * Set by the first getInstance call, whose activity is kept for the manager's whole life; the
     * activity arguments of later calls are ignored.
     */
    private static AIHelpManager mInstance;

    /**
     * Codes stored in currentWaitingFor to name the pending request; 0 means no request is
     * waiting.
     */
    private int LIVE_CHAT = 1;
    private int LIVE_OI = 2;
    private int LIVE_VIP = 3;
    private int currentWaitingFor = 0;

    private String mUserId;
    private String mServerId;
    private String mUsername;

    public static AIHelpManager getInstance(Activity activity) {
        if (mInstance == null) {
            mInstance = new AIHelpManager(activity);
        }
        return mInstance;
    }

    private AIHelpManager(Activity activity) {
        mActivity = activity;
        int aiHelpStatus = SharedPreferencesManager.getInstance(activity).loadAIHelpStatus();
        // A saved status of 0 returns before any init and leaves both flags false, so show
        // requests are only stored and no callback ever replays them.
        if (aiHelpStatus == 0) {
            NLog.d(KTag, "AIHelp is disabled. skip initialization");
            return;
        }
        try {
            String appId = SharedPreferencesManager.getInstance(mActivity).loadAIHelpAppId();
            String appDomain = SharedPreferencesManager.getInstance(mActivity).loadAIHelpDomain();
            String appKey = SharedPreferencesManager.getInstance(mActivity).loadAIHelpAppKey();

            NLog.d(KTag, "appId=" + appId);
            NLog.d(KTag, "appDomain=" + appDomain);
            // Only whether the key is present is logged, never its value.
            NLog.d(KTag, "appKey=" + (appKey == null ? null : "<hidden>"));

            ELvaChatServiceSdk.setOnInitializedCallback(new ELvaChatServiceSdk.OnInitializationCallback() {

                @Override
                public void onInitialized() {
                    NLog.d(KTag, "AIHelp elva Initialization Done!");
                    mIsAIHelpReady = true;

                    NLog.d(KTag, "task hiding loading dialog");
                    SdkUtils.hideLoadingDialog(mActivity);

                    // replay the request that was made before initialization finished
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {

                        @Override
                        public void run() {
                            NLog.d(KTag, "task hiding loading dialog");
                            SdkUtils.hideLoadingDialog(mActivity);
                            // mIsAIHelpReady is already true here, so the replayed call goes
                            // straight to the service. Only the most recent request is replayed,
                            // because each new one overwrites the code and the stored ids.
                            if (currentWaitingFor == LIVE_CHAT) {
                                doShowAIChat(mUsername, mUserId, mServerId);
                            } else if (currentWaitingFor == LIVE_OI) {
                                doShowOperationInterface(mUsername, mUserId, mServerId);
                            } else if (currentWaitingFor == LIVE_VIP) {
                                doShowVIPChat(mUsername, mServerId);
                            }
                            // Cancelling after the single run lets the timer's thread end.
                            timer.cancel();
                        }
                    }, 1000);
                }
            });

            // Shown before init and hidden again from the initialization callback, or below when
            // init fails.
            SdkUtils.showConnectingToPlatformDialog(mActivity, false);

            ELvaChatServiceSdk.init(mActivity, appKey, appDomain, appId);

            String gameNameFull = ManifestData.getGameName(mActivity);

            ELvaChatServiceSdk.setName(gameNameFull);
        } catch (Exception e) {
            NLog.e(KTag, "invalid init params : " + e.getLocalizedMessage());
            mIsAIHelpInitFailed = true;
            SdkUtils.hideLoadingDialog(mActivity);
        } catch (Error e) {
            NLog.e(KTag, "invalid init params : " + e.getLocalizedMessage());
            mIsAIHelpInitFailed = true;
            SdkUtils.hideLoadingDialog(mActivity);
        }
    }

    public void doShowAIChat(String username, String userId, String serverId) {
        NLog.d(KTag, "doShowAIChat()");
        if (mIsAIHelpReady) {
            ELvaChatServiceSdk.showElva(username, userId, serverId, "0");
        } else if (mIsAIHelpInitFailed) {
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
        } else {
            mUsername = username;
            mUserId = userId;
            mServerId = serverId;

            currentWaitingFor = LIVE_CHAT;
        }
    }

    public void doShowOperationInterface(String username, String userId, String serverId) {
        NLog.d(KTag, "doShowAIChat()");
        if (mIsAIHelpReady) {
            ELvaChatServiceSdk.showElvaOP(username, userId, serverId, "0");
        } else if (mIsAIHelpInitFailed) {
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
        } else {
            mUsername = username;
            mUserId = userId;
            mServerId = serverId;

            currentWaitingFor = LIVE_OI;
        }
    }

    public void doShowVIPChat(String username, String serverId) {
        NLog.d(KTag, "doShowAIChat()");
        if (mIsAIHelpReady) {
            ELvaChatServiceSdk.showConversation(username, serverId);
        } else if (mIsAIHelpInitFailed) {
            SdkUtils.showStatusDialog(mActivity, mActivity.getString(SdkUtils.msgFailedToConnectPleaseTryAgain), false);
        } else {
            // No user id is taken here, so mUserId keeps whatever an earlier stored request left
            // in it.
            mUsername = username;
            mServerId = serverId;

            currentWaitingFor = LIVE_VIP;
        }
    }
}
