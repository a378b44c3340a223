package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import id.co.raltatec.android.common.NDateTimeUtils;
import id.co.raltatec.android.common.NLog;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Fans every lifecycle call and event out to the channels in mChannels. Channels are visited in
 * HashMap order, not in the order they were added, so no channel may rely on running before
 * another. Adding or removing a channel from inside a channel callback breaks the iteration with a
 * ConcurrentModificationException.
 */
public class EventLogger {

    /**
     * This field is static, so every EventLogger instance shares one current category, even though
     * the setter is an instance method.
     */
    private static String mCurrentCategory;
    private static final String TAG = "EventLogger";

    private Context mContext;
    private HashMap<Integer, IChannel> mChannels;
    private boolean mUseDefaultCategoryName;
    private SharedPreferenceManager mPrefManager;

    public EventLogger(Context context) {
        mContext = context;
        mChannels = new HashMap<>();
        mUseDefaultCategoryName = false;

        // This must be assigned before setUserAttributes runs, because that method saves through
        // mPrefManager.
        mPrefManager = SharedPreferenceManager.getInstance(context);

        // mChannels is still empty here, so this call only re-saves the stored attributes.
        // Channels added later through addChannel are not sent these attributes by this call.
        setUserAttributes(context, mPrefManager.getUserAttributes());
    }

    /**
     * Add a channel to the EventLogger.
     * A channel already stored under the same key is replaced.
     *
     * @param channelKey         This key is used to specify the position of the channel in HashMap.
     * @param channel            The Channel that will be added.
     */
    public void addChannel(int channelKey, IChannel channel) {
        // Zero and negative keys are rejected, so every stored key is at least 1.
        if (channelKey <= 0) {
            String errMsg = String.format("Channel key %d is invalid.", channelKey);
            NLog.e(TAG, errMsg);
            throw new IllegalArgumentException(errMsg);
        }

        if (channel == null) {
            NLog.e(TAG, "The channel is null or invalid.");
            throw new NullPointerException("The channel is null or invalid.");
        }

        // HashMap.put replaces and drops any channel already stored under this key, so a duplicate
        // key leaves only the newest channel.
        mChannels.put(channelKey, channel);
    }

    /**
     * Remove a channel from EventLogger with the given channelKey.
     */
    public IChannel removeChannel(int channelKey) {
        return mChannels.remove(channelKey);
    }

    public IChannel getChannel(int channelKey) {
        return mChannels.get(channelKey);
    }

    /**
     * Get the current number of channels.
     */
    public int getNumChannels() {
        return mChannels.size();
    }

    public void setUserAttributes(Context context, Bundle userAttributesBundle) {
        NLog.d(TAG, "setUserAttributes(context, userAttributesBundle) called");
        mPrefManager.saveUserAttributes(userAttributesBundle);
        // Each stored channel must be a BaseChannel, or this cast throws ClassCastException.
        for (IChannel channel : mChannels.values()) {
            ((BaseChannel) channel).setUserAttribute(context, userAttributesBundle);
        }
    }

    public void clearUserAttributes() {
        mPrefManager.clearUserAttributes();
    }

    public void setAdditionalAttribute(Context context, int sdkVerCode, String sdkVerName, String advertisingId, String deviceId, String geoCity, String geoCountry) {
        SharedPreferenceManager.getInstance(context).setAdditionalAttribute(sdkVerCode, sdkVerName, advertisingId, deviceId, geoCity, geoCountry);
    }

    public void setUserGPGSAttributes(Context context, float pgsUserPredictChurnProbability,
                                      float pgsUserPredictHighSpenderProbability,
                                      float pgsUserPredictSpendPercentile,
                                      float pgsUserPredictSpendProbability,
                                      float pgsUserPredictTotalSpendNext28Days) {
        Bundle userAttributes = new Bundle();
        userAttributes.putFloat(UserAttributes.GPGS_CHURN_PROBABILITY.toString(), pgsUserPredictChurnProbability);
        userAttributes.putFloat(UserAttributes.GPGS_HIGH_SPENDER_PROBABILITY.toString(), pgsUserPredictHighSpenderProbability);
        userAttributes.putFloat(UserAttributes.GPGS_SPEND_PERCENTILE.toString(), pgsUserPredictSpendPercentile);
        userAttributes.putFloat(UserAttributes.GPGS_SPEND_PROBABILITY.toString(), pgsUserPredictSpendProbability);
        userAttributes.putFloat(UserAttributes.GPGS_TOTAL_SPEND_NEXT_28_DAYS.toString(), pgsUserPredictTotalSpendNext28Days);

        setUserAttributes(context, userAttributes);
    }

    /**
     * Returns a new array of the current keys in HashMap order. Channels added or removed later do
     * not change it.
     */
    public Integer[] getChannelIds() {
        return mChannels.keySet().toArray(new Integer[0]);
    }

    /**
     * Set the name of the current category.
     * This is used to track current status of event's category.
     *
     * @param name - The name of the current category.
     */
    public void setCurrentCategory(String name) {
        mCurrentCategory = name;
    }

    /**
     * Get the name of the current category.
     * This is used to track current status of event's category.
     */
    public static String getCurrentCategory() {
        return mCurrentCategory;
    }

    /**
     * If set to true, then the current category of EventLogger
     * will follow which activity/fragment/component that is activated.
     * <p>
     * By default this will be set to false.
     */
    public void setUseDefaultCategoryName(boolean useDefaultCategoryName) {
        // The category is cleared only when switching from on to off. Turning it off while already
        // off leaves any category set by hand unchanged.
        if (mUseDefaultCategoryName && !useDefaultCategoryName) {
            setCurrentCategory("");
        }
        mUseDefaultCategoryName = useDefaultCategoryName;
    }

    /**
     * @return true if the EventLogger category is following the component.
     */
    public boolean getUseDefaultCategoryName() {
        return mUseDefaultCategoryName;
    }

    public void activate(Context context) {
        NLog.d(TAG, String.format("activate: - package: %s", context.getPackageName()));

        SharedPreferenceManager prefManager = SharedPreferenceManager.getInstance(context);
        // Session bookkeeping is kept in whole seconds, for example 1,700,000,123,456 ms becomes
        // 1,700,000,123 s. Mission and update timers below store raw milliseconds instead, so the
        // two kinds of stored time must not be mixed.
        long currentTime = NDateTimeUtils.GetCurrentDateTime() / 1000; // count in second unit
        long deactivateTime = prefManager.getAppDeactivateTime();
        // Here the duration passed to channels is the time the app spent away since the last
        // deactivate, not the time it was in use. For example, deactivated at 1000 s and activated
        // at 1300 s gives 300. It stays 0 when no earlier deactivate time above zero is stored, or
        // when the clock has not moved forward.
        long sessionDuration = 0;

        // if the app was deactivated before
        if (deactivateTime > 0 && currentTime > deactivateTime) {
            sessionDuration = currentTime - deactivateTime;
            // The stored deactivate time is cleared only after it has been used.
            prefManager.resetAppDeactivateTime();
        }

        // Stored for deactivate, which measures time in use from this value.
        prefManager.setAppActivateTime(currentTime);

        // if user is logged in, we need to keep track when he/she start using the app
        if (prefManager.contains(UserAttributes.USER_ID.toString())) {
            NLog.d(TAG, "setUserActivateTime");
            // Overwrites any time set by logLogin, so the next user session is counted from this
            // activation.
            prefManager.setUserActivateTime(currentTime);
        }

        for (IChannel channel : mChannels.values()) {
            channel.activate(context, sessionDuration);
        }
    }

    public void deactivate(Context context) {
        NLog.d(TAG, String.format("deactivate - package: %s", context.getPackageName()));

        SharedPreferenceManager prefManager = SharedPreferenceManager.getInstance(context);
        long currentTime = NDateTimeUtils.GetCurrentDateTime() / 1000;

        long activateTime = prefManager.getAppActivateTime();
        long sessionDuration = 0;

        // if it is not the first time app is activate
        if (activateTime > 0 && currentTime > activateTime) {
            sessionDuration = currentTime - activateTime;
            // Set to -1 so a second deactivate without an activate between them fails the "> 0"
            // check and reports 0 instead of counting the same span again.
            prefManager.setAppActivateTime(-1); // reset app activate time
        }

        // Stored for the next activate, which measures the time away from this value.
        prefManager.setAppDeactivateTime(currentTime);

        // upload session data only when user is logged in
        logUserSession(context, currentTime);

        // logUserSession has already sent its event to the channels by this point, so channels see
        // that event before their deactivate call.
        for (IChannel channel : mChannels.values()) {
            channel.deactivate(context, sessionDuration);
        }
    }

    public void onStart(Context context) {
        for (IChannel channel : mChannels.values()) {
            channel.onStart(context);
        }
    }

    public void onStop(Context context) {
        for (IChannel channel : mChannels.values()) {
            channel.onStop(context);
        }
    }

    public void onDestroy(Context context) {
        for (IChannel channel : mChannels.values()) {
            channel.onDestroy(context);
        }
    }

    public void onBackPressed(Context context) {
        for (IChannel channel : mChannels.values()) {
            channel.onBackPressed(context);
        }
    }

    public void onResume(Context context, String category) {
        // The category follows the resumed component only while setUseDefaultCategoryName(true) is
        // in effect. Otherwise the category argument is ignored.
        if (getUseDefaultCategoryName()) {
            setCurrentCategory(category);
            NLog.d(TAG, "currently active category: " + getCurrentCategory());
        }
        for (IChannel channel : mChannels.values()) {
            channel.onResume(context);
        }
    }

    public void onPause(Context context) {
        for (IChannel channel : mChannels.values()) {
            channel.onPause(context);
        }
    }

    public void onSaveInstanceState(Context context, Bundle outState) {
        for (IChannel channel : mChannels.values()) {
            channel.onSaveInstanceState(context, outState);
        }
    }

    public void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
        for (IChannel channel : mChannels.values()) {
            channel.onRestoreInstanceState(context, savedInstanceState);
        }
    }

    public void onNewIntent(Context context, Intent intent) {
        for (IChannel channel : mChannels.values()) {
            channel.onNewIntent(context, intent);
        }
    }

    /**
     * Channels receive the bundle and the action but not the title. The title only reaches them
     * through the default event logged after this loop.
     */
    public void onPushNotificationOpen(Context context, Bundle bundle, String notifTitle, String notifAction) {
        for (IChannel channel : mChannels.values()) {
            channel.onPushNotificationOpen(context, bundle, notifAction);
        }

        //default event log
        Bundle eventBundle = newBundle();
        // The action fills both the action and the label, and the title goes in as the id.
        eventBundle.putString(TEventParam.KId.toString(), notifTitle);
        eventBundle.putString(TEventParam.KAction.toString(), notifAction);
        eventBundle.putString(TEventParam.KLabel.toString(), notifAction);
        log(context, TEvent.KOpenPush, eventBundle);
    }

    public void onPushNotificationReceive(Context context, String notifTitle, String notifBody) {
        //default event log
        Bundle eventBundle = newBundle();
        eventBundle.putString(TEventParam.KId.toString(), notifTitle);
        eventBundle.putString(TEventParam.KAction.toString(), notifBody);
        eventBundle.putString(TEventParam.KLabel.toString(), notifBody);
        log(context, TEvent.KReceivePush, eventBundle);
    }

    public void onPushNotificationIgnore(Context context, String notifTitle, String notifBody) {
        //default event log
        Bundle eventBundle = newBundle();
        eventBundle.putString(TEventParam.KId.toString(), notifTitle);
        eventBundle.putString(TEventParam.KAction.toString(), notifBody);
        eventBundle.putString(TEventParam.KLabel.toString(), notifBody);
        log(context, TEvent.KIgnorePush, eventBundle);
    }

    /**
     * Log a complete registration event. This event is logged when a user successfully register to an app.
     *
     * @param context   A current context of the app.
     * @param social    The registration method.
     */
    public void logCompleteRegistration(Context context, String social) {
        // Setting -1 makes logUserSession skip its event until logLogin or activate records a new
        // start time.
        SharedPreferenceManager.getInstance(context).setUserActivateTime(-1);

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KMethod.toString(), social);
        eventParams.putString(TEventParam.KLabel.toString(), social);

        log(context, TEvent.KCompleteRegistration, eventParams);
    }

    /**
     * Log a complete verification event.
     * This is useful for customers that need user verification in order to increase collected data integrity or security.
     * @param context   A current context of the app.
     * @param credential    The verification method.
     */
    public void logCompleteVerification(Context context, String credential) {
        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KMethod.toString(), credential);
        eventParams.putString(TEventParam.KLabel.toString(), credential);

        log(context, TEvent.KCompleteVerification, eventParams);
    }

    /**
     * Log a complete tutorial event.
     * This is useful for gathering data about tutorial.
     * @param context   A current context of the app.
     */
    public void logCompleteTutorial(Context context) {
        log(context, TEvent.KCompleteTutorial);

    }

    /**
     * Log a mission start event.
     * @param context   A current context of the app.
     * @param missionId  A unique ID string that identifies a mission.
     */
    public void logMissionStart(Context context, String missionId, String missionType) {
        // Only one mission start is kept, so starting another mission before completing the first
        // overwrites its start time.
        long missionStartTime = System.currentTimeMillis() ;
        SharedPreferenceManager.getInstance(context).saveMissionStartTime(missionStartTime);

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KId.toString(), missionId);
        eventParams.putString(TEventParam.KType.toString(), missionType);
        eventParams.putString(TEventParam.KLabel.toString(), missionType);

        log(context, TEvent.KMissionStart, eventParams);
    }

    /**
     * Log a mission complete event.
     * @param context   A current context of the app.
     * @param missionId  A unique ID string that identifies a mission.
     */
    public void logMissionComplete(Context context, String missionId, String missionType, boolean isSuccess, List<Bundle> extensionParamBundles) {
        long missionEndTime = System.currentTimeMillis();
        long missionStartTime = SharedPreferenceManager.getInstance(context).loadMissionStartTime();

        long durationTime;
        // A stored start of -1 or below means no mission is running, for example after a completed
        // mission reset it. The duration is then reported as 0.
        if (missionStartTime <= -1) {
            durationTime = 0;
        } else {
            // Milliseconds become whole seconds by integer division, which truncates. For example,
            // 125,900 ms gives 125.
            durationTime = (missionEndTime - missionStartTime)/1000;
        }

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KId.toString(), missionId);
        eventParams.putString(TEventParam.KType.toString(), missionType);
        eventParams.putBoolean(TEventParam.KSuccess.toString(), isSuccess);
        eventParams.putString(TEventParam.KLabel.toString(), missionType);

        // number of duration second of mission in value. send the mission type as a label
        log(context, TEvent.KMissionComplete, durationTime, eventParams, extensionParamBundles);

        // reset mission start time
        SharedPreferenceManager.getInstance(context).saveMissionStartTime(-1);
    }

    /**
     * Log an update start event.
     * @param context   A current context of the app.
     * @param oldGameVersion  A string that identifies  the previous version of the game.
     * @param newGameVersion  A string that identifies  the new version of the game.
     */
    public void logUpdateStart(Context context, String oldGameVersion, String newGameVersion, String updateType) {
        // Only one update start is kept, just like the mission timer above. It is stored in
        // milliseconds.
        long updateStartTime = System.currentTimeMillis() ;
        SharedPreferenceManager.getInstance(context).saveUpdateStartTime(updateStartTime);

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KOldVersion.toString(), oldGameVersion);
        eventParams.putString(TEventParam.KNewVersion.toString(), newGameVersion);
        eventParams.putString(TEventParam.KType.toString(), updateType);

        log(context, TEvent.KUpdateStart, eventParams);
    }

    /**
     * Log an update complete event.
     * @param context   A current context of the app.
     * @param oldGameVersion  A string that identifies  the previous version of the game.
     * @param newGameVersion  A string that identifies  the new version of the game.
     */
    public void logUpdateComplete(Context context, String oldGameVersion, String newGameVersion, String updateType ) {
        long updateEndTime = System.currentTimeMillis();
        long updateStartTime = SharedPreferenceManager.getInstance(context).loadUpdateStartTime();

        long durationTime;
        if (updateStartTime <= -1) {
            durationTime = 0;
        } else {
            // Truncated to whole seconds, for example 4,999 ms gives 4. A stored start of -1 or
            // below gives 0.
            durationTime = (updateEndTime - updateStartTime)/1000;
        }

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KOldVersion.toString(), oldGameVersion);
        eventParams.putString(TEventParam.KNewVersion.toString(), newGameVersion);
        eventParams.putString(TEventParam.KType.toString(), updateType);

        // number of duration second of update complete in value.
        log(context, TEvent.KUpdateComplete, durationTime, eventParams);

        // reset updateStartTime
        SharedPreferenceManager.getInstance(context).saveUpdateStartTime(-1);
    }

    /**
     * Log a purchase or buy event.
     * @param context   A current context of the app.
     * @param currency  The currency of the purchase.
     */
    public void logPurchase(Context context, int quantity, double unitPrice, String currency) {

        double numItem = quantity;
        // For example, a quantity of 3 at a unit price of 1.5 gives 4.5. This total is sent both
        // as the event value and as a parameter.
        double finalValue = numItem * unitPrice;

        Bundle eventParams = newBundle();

        eventParams.putDouble(TEventParam.KNumItems.toString(), numItem);
        eventParams.putDouble(TEventParam.KPrice.toString(), unitPrice);
        eventParams.putDouble(TEventParam.KValue.toString(), finalValue);
        eventParams.putString(TEventParam.KCurrency.toString(), currency);

        log(context, TEvent.KPurchase, finalValue, eventParams);
    }

    /**
     * Manually log when a user spends a virtual currency.
     * @param context   A current context of the app.
     * @param amount    The amount of in-game virtual currency that the user used.
     * @param source    The source which the user used the virtual currency.
     */
    public void logConsumeCredits(Context context, double amount, String source, List<Bundle> extensionParamBundles) {
        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KSource.toString(), source);
        eventParams.putString(TEventParam.KLabel.toString(), source);

        log(context, TEvent.KConsumeCredits, amount, eventParams, extensionParamBundles);
    }

    /**
     * Log an unlock achievement event.
     * @param context   A current context of the app.
     * @param achieveId  A string that uniquely identifies an achievement.
     * @param achieveName  A string name of the achievement.
     * @param achieveCategory  A string category of the achievement.
     */
    public void logUnlockAchievement(Context context, String achieveId, String achieveName, String achieveCategory) {
        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KId.toString(), achieveId);
        eventParams.putString(TEventParam.KName.toString(), achieveName);
        eventParams.putString(TEventParam.KCategory.toString(), achieveCategory);
        eventParams.putString(TEventParam.KLabel.toString(), achieveName);

        log(context, TEvent.KUnlockAchievement, eventParams);
    }

    /**
     * Log an achieve level event.
     * @param context   A current context of the app.
     * @param level  number of an achieved level.
     */
    public void logAchieveLevel(Context context, int level) {
        // The general level event is always logged. Levels 10, 30 and 50 also log their own
        // milestone event, so those levels produce two events.
        log(context, TEvent.KAchieveLevel, level);

        if (level == 10) {
            log(context, TEvent.KAchieveLevel10, level);
        } else if (level == 30) {
            log(context, TEvent.KAchieveLevel30, level);
        } else if (level == 50) {
            log(context, TEvent.KAchieveLevel50, level);
        }
    }

    /**
     * Log a character creation event.
     * @param context   A current context of the app.
     * @param category  A string identifying the type of the Character.
     * @param characterName    A string that identifies a character.
     */
    public void logCharacterCreation(Context context, String category, String characterName) {

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KType.toString(), category);
        eventParams.putString(TEventParam.KLabel.toString(), category);
        eventParams.putString(TEventParam.KCharacterName.toString(), characterName);

        log(context, TEvent.KCharacterCreation, eventParams);
    }

    /**
     * Log a login event.
     * This is useful for analyzing which methods users use to login to the app.
     * @param context   A current context of the app.
     * @param social    The login method.
     */
    public void logLogin(Context context, String social) {
        // Stored in seconds, matching the activate time that logUserSession compares against.
        SharedPreferenceManager.getInstance(context).setUserActivateTime(NDateTimeUtils.GetCurrentDateTime()/1000);

        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KMethod.toString(), social);
        eventParams.putString(TEventParam.KLabel.toString(), social);

        log(context, TEvent.KLogin, eventParams);
    }

    /**
     * Log an invite event. When a user invites a friend to the platform.
     * @param context   A current context of the app.
     * @param inviteId  A string that identifies the invitation.
     * @param social    The invite method.
     */
    public void logInvite(Context context, String inviteId, String social) {
        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KId.toString(), inviteId);
        eventParams.putString(TEventParam.KMethod.toString(), social);
        eventParams.putString(TEventParam.KLabel.toString(), social);

        log(context, TEvent.KInvite, eventParams);
    }

    /**
     * Log an invited event. When a friend is invited to the platform.
     * @param context   A current context of the app.
     * @param inviteId  A string that identifies the invitation.
     * @param social    The invite method.
     */
    public void logInvited(Context context, String inviteId, String social) {
        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KId.toString(), inviteId);
        eventParams.putString(TEventParam.KMethod.toString(), social);
        eventParams.putString(TEventParam.KLabel.toString(), social);

        log(context, TEvent.KInvited, eventParams);
    }

    /**
     * Log a navigate event.
     * @param context   A current context of the app.
     * @param action    The location navigated to.
     */
    public void logNavigate(Context context, String action) {
        Bundle eventParams = newBundle();

        eventParams.putString(TEventParam.KLocation.toString(), action);
        eventParams.putString(TEventParam.KLabel.toString(), action);

        log(context, TEvent.KNavigate, eventParams);
    }

    /**
     * Log a cash out event.
     * withdrawl or cashout
     * The app decides its desired target names and numbers and group them with label parameter.
     *
     * @param context       A current context of the app.
     * @param channelId     The channel of which money is withdrawn or cashed out, for example bank or withdrawl agent id.
     * @param channelName       The name of the source of money.
     * @param currencyAmount    Amount or currency requested, for example: 100000.
     * @param currencyCode      The ISO 4217 code of the currency, such as "USD".
     */
    public void logCashOut(Context context, int channelId, String channelName, double currencyAmount, String currencyCode, List<Bundle> extensionParamBundles) {
        Bundle eventParams = newBundle();

        eventParams.putInt(TEventParam.KChannelId.toString(), channelId);
        eventParams.putString(TEventParam.KChannelName.toString(), channelName);
        eventParams.putDouble(TEventParam.KCurrencyAmount.toString(), currencyAmount);
        eventParams.putString(TEventParam.KCurrency.toString(), currencyCode);
        eventParams.putString(TEventParam.KLabel.toString(), channelName);

        log(context, TEvent.KCashOut, currencyAmount, eventParams, extensionParamBundles);
    }

    /**
     * Track player summary statistics.
     * Only the average session length, churn probability, days since last played, number of purchases,
     * number of sessions, session percentile and spend percentile are logged.
     * @param context   A current context of the app.
     * @param daysSinceLastPlayed   How many days have elapsed since the user played the game.
     * @param sessionPercentile     This value tells how many session this user has done since the apps was launched divided by the highest session count done by a player. The result is a percentage (a value from 0 to 1).
     * @param spendPercentile       This value tells how much the user spent divided by the highest amount spent by a player. The result is a percentage (a value from 0 to 1).
     * @param churnProbability      This value tells the probability that the player will be inactive for 28 days.
     */
    public void logPlayerStats(Context context, float averageSessionLengthInSeconds,
                               float churnProbability,
                               int daysSinceLastPlayed,
                               float highSpenderProbability,
                               int numberOfPurchases,
                               int numberOfSessions,
                               float sessionPercentile,
                               float spendPercentile,
                               float spendProbability,
                               float averageSpend) {

        Bundle eventParams = newBundle();

        eventParams.putFloat(TEventParam.KAverageSessionLength.toString(), averageSessionLengthInSeconds);
        eventParams.putFloat(TEventParam.KChurnProbability.toString(), churnProbability);
        eventParams.putInt(TEventParam.KDaysSinceLastPlayed.toString(), daysSinceLastPlayed);
        eventParams.putInt(TEventParam.KNumberOfPurchases.toString(), numberOfPurchases);
        eventParams.putInt(TEventParam.KNumberOfSessions.toString(), numberOfSessions);
        eventParams.putFloat(TEventParam.KSessionPercentile.toString(), sessionPercentile);
        eventParams.putFloat(TEventParam.KSpendPercentile.toString(), spendPercentile);

        log(context, TEvent.KPlayerStats, eventParams);
    }

    /**
     * Log the length of the user's session up to currentTime.
     * @param context   A current context of the app.
     * @param currentTime   The current time in seconds.
     */
    public void logUserSession(Context context, long currentTime) {
        NLog.d(TAG, "logUserSession");

        SharedPreferenceManager prefManager = SharedPreferenceManager.getInstance(context);
        // This value is written by activate and logLogin, and cleared by logCompleteRegistration
        // and by a logged session.
        long activateTime = prefManager.getUserActivateTime();
        double sessionDuration;
        Bundle eventParams;

        // only log when a user is logged in and a user activate time is recorded
        if (!prefManager.contains(UserAttributes.USER_ID.toString()) || activateTime <= 0) {
            // No event is sent without a stored user id, or without a start time above zero. That
            // covers the -1 left by logCompleteRegistration.
            return;
        }

        if (currentTime > activateTime) {
            // Both values are in seconds. For example, a start of 5000 and a current time of 5600
            // gives 600.0.
            sessionDuration = currentTime - activateTime;
            prefManager.resetUserActivateTime(); // reset user activate time
        } else {
            // When the clock has not moved past the start, 0 is logged and the start time is kept,
            // so a later call can still measure from it.
            sessionDuration = 0.0;
        }

        eventParams = newBundle();
        log(context, TEvent.KUserSession, sessionDuration, eventParams);

    }

    public void logGameStart(Context context) {
        NLog.d(TAG, "logGameStart");
        long serverId = SharedPreferenceManager.getInstance(context).getUserServerId();

        Bundle eventParams = newBundle();
        // The numeric server id is sent as text, so 42 becomes the label "42".
        eventParams.putString(TEventParam.KLabel.toString(), ""+serverId);

        log(context, TEvent.KGameStart, eventParams);
    }

    public void log(Context context, String eventName) {
        // The package name shown here comes from the constructor's context. The channels receive
        // the context passed into this call.
        NLog.d(TAG, String.format("log: event: %s  package: %s", eventName, mContext.getPackageName()));
        for (IChannel channel : mChannels.values()) {
            channel.log(context, eventName);
        }
    }

    public void log(Context context, String eventName, double value) {
        NLog.d(TAG, String.format("log: event: %s  value: %f package: %s", eventName, value, mContext.getPackageName()));
        for (IChannel channel : mChannels.values()) {
            channel.log(context, eventName, value);
        }
    }

    public void log(Context context, String eventName, Bundle eventParams) {
        printEventBundle(eventName, eventParams);
        for (IChannel channel : mChannels.values()) {
            channel.log(context, eventName, eventParams);
        }
    }

    public void log(Context context, String eventName, Bundle eventParams, List<Bundle> extensionParamBundles) {
        printEventBundle(eventName, eventParams);
        for (IChannel channel : mChannels.values()) {
            channel.log(context, eventName, eventParams, extensionParamBundles);
        }
    }

    public void log(Context context, String eventName, double value, Bundle eventParams) {
        printEventBundle(eventName, eventParams);
        for (IChannel channel : mChannels.values()) {
            channel.log(context, eventName, value, eventParams);
        }
    }

    public void log(Context context, String eventName, double value, Bundle eventParams, List<Bundle> extensionParamBundles) {
        printEventBundle(eventName, eventParams);
        for (IChannel channel : mChannels.values()) {
            channel.log(context, eventName, value, eventParams, extensionParamBundles);
        }
    }

    public void log(Context context, String eventName, double value, Bundle eventParams, int channelKey) {
        // Logging runs before any dispatch, so a null eventParams throws here and no channel
        // receives the event. The same holds for every overload that takes a bundle.
        printEventBundle(eventName, eventParams);
        // the TalkingData key sends only to the channel stored under that key, if there is one
        if (channelKey == EventLoggerFactory.EVENT_LOG_CHANNEL_TALKING_DATA) {
            IChannel channel = mChannels.get(EventLoggerFactory.EVENT_LOG_CHANNEL_TALKING_DATA);
            if (channel != null) {
                channel.log(context, eventName, value, eventParams);
            }
        } else {
            for (IChannel channel : mChannels.values()) {
                channel.log(context, eventName, value, eventParams);
            }
        }
    }

    public void log(Context context, TEvent eventName) {
        log(context, eventName.toString());
    }

    public void log(Context context, TEvent eventName, double value) {
        log(context, eventName.toString(), value);
    }

    public void log(Context context, TEvent eventName, Bundle eventParams) {
        log(context, eventName.toString(), eventParams);
    }

    public void log(Context context, TEvent eventName, Bundle eventParams, List<Bundle> extensionParamBundles) {
        log(context, eventName.toString(), eventParams, extensionParamBundles);
    }

    public void log(Context context, TEvent eventName, double value, Bundle eventParams) {
        log(context, eventName.toString(), value, eventParams);
    }

    public void log(Context context, TEvent eventName, double value, Bundle eventParams, List<Bundle> extensionParamBundles) {
        log(context, eventName.toString(), value, eventParams, extensionParamBundles);
    }

    public void log(Context context, TEvent eventName, double value, Bundle eventParams, int channelKey) {
        log(context, eventName.toString(), value, eventParams, channelKey);
    }

    private void printEventBundle(String eventName, Bundle eventParams) {
        // Each value is printed through its toString, so nested bundles or arrays show in their
        // default string form.
        Set<String> keySet = eventParams.keySet();
        StringBuilder paramString = new StringBuilder();
        paramString.append("Event: ");
        paramString.append(eventName);
        paramString.append("\n");
        for (String key : keySet) {
            paramString.append(key);
            paramString.append(": ");
            paramString.append(eventParams.get(key));
            paramString.append("\n");
        }
        NLog.d(TAG, "Event: " + paramString.toString());
    }

    private Bundle newBundle() {
        return new Bundle();
    }

    public void flush() {
        for (IChannel channel : mChannels.values()) {
            channel.flush();
        }
    }

}
