/*
 * Forwards the app's analytics calls to the TalkingData game SDK. The constructor reads the app id
 * from TalkingDataConfig and starts the SDK. setUserAttribute and the KAchieveLevel event both
 * replace the shared mAccount, which the KPurchase event later reads for its order id. Every log
 * overload that takes params first offers the event to isCustomizedEvent, which makes a dedicated
 * item, currency or mission call, and only when it declines sends a generic onEvent with the
 * params as a map. Lifecycle calls pass the activity to the SDK's onResume and onPause.
 */
package id.co.raltatec.android.analytics.talkingdata;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAItem;
import com.tendcloud.tenddata.TDGAMission;
import com.tendcloud.tenddata.TDGAVirtualCurrency;
import com.tendcloud.tenddata.TalkingDataGA;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.SharedPreferenceManager;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class TalkingDataLogChannel extends BaseChannel {
    private static final String TAG = "TalkingDataLogChannel";
    private Context mAppContext;
    private TDGAAccount mAccount = null;

    public TalkingDataLogChannel(Context context, Bundle options) {
        super(context, options);

        // Kept for the package name in every log line. It is set before the config lookup, so it
        // is present even when initialization is skipped.
        this.mAppContext = context.getApplicationContext();

        String appId = null;
        try {
            appId = TalkingDataConfig.getInstance(context).getAppId();
        } catch (IllegalArgumentException e) {
            // Only a missing or empty app id is caught: the channel is then built, but the SDK is
            // never started. A null context has already failed at getApplicationContext above.
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }

        TalkingDataGA.init(context, appId, "1");
        NLog.d(TAG, String.format("TalkingData initialization successful"));
    }

    @Override
    public void setUserAttribute(Context context, Bundle userAttributesBundle) {
        super.setUserAttribute(context, userAttributesBundle);

        NLog.d(TAG, "setUserAttribute(context, userAttributesBundle) called");
        // Absent numeric attributes read as -1, which the checks below treat as unset, and absent
        // strings read as null and are skipped.
        long userId = userAttributesBundle.getLong(UserAttributes.USER_ID.toString(), -1L);
        String accountName = userAttributesBundle.getString(UserAttributes.USER_NAME.toString());
        String loginFrom = userAttributesBundle.getString(UserAttributes.LOGIN_FROM.toString());
        long level = userAttributesBundle.getLong(UserAttributes.LEVEL.toString(), -1L);
        String gender = userAttributesBundle.getString(UserAttributes.GENDER.toString());
        String age = userAttributesBundle.getString(UserAttributes.AGE.toString());
        long gameServerId = userAttributesBundle.getLong(UserAttributes.GAME_SERVER_ID.toString(), -1L);

        // Without a user id the account is neither created nor changed, so any earlier mAccount
        // stays in use.
        if (userId == -1) return; // no point in setting anything
        mAccount = TDGAAccount.setAccount(Long.toString(userId));
        // Get login type. If type missing, set Anonymous as default
        UserAttributes.LoginSource loginSource = UserAttributes.LoginSource.fromString(loginFrom);

        // Only a known login source other than PLAYNOW marks the account as registered, so
        // unknown, missing and PLAYNOW logins all count as anonymous.
        if (loginSource != UserAttributes.LoginSource.UNKNOWN
                && loginSource != UserAttributes.LoginSource.PLAYNOW){
            mAccount.setAccountType(TDGAAccount.AccountType.REGISTERED);
        } else {
            mAccount.setAccountType(TDGAAccount.AccountType.ANONYMOUS);
        }

        if (accountName != null) {
            mAccount.setAccountName(accountName);
        }

        if (age != null) {
            try {
                // A numeric string such as "25" sets age 25. Anything else is logged, and the age
                // is left unset.
                int ageInt = Integer.valueOf(age);
                mAccount.setAge(ageInt);
            } catch (NumberFormatException e) {
                NLog.e(TAG, "Set age exception raised: " + e.getMessage());
            }
        }

        if (gender != null) {
            // Any case of a TDGAAccount.Gender constant name is taken. Other text is logged and
            // skipped, and the remaining attributes are still applied.
            try {
                TDGAAccount.Gender accountGender = TDGAAccount.Gender.valueOf(gender.toUpperCase(Locale.ROOT));
                mAccount.setGender(accountGender);
            } catch (IllegalArgumentException e) {
                NLog.e(TAG, "Set gender exception raised: " + e.getMessage());
            }
        }

        // Zero is sent as a valid server id, and only the -1 default is skipped.
        if (gameServerId > -1) {
            mAccount.setGameServer(Long.toString(gameServerId));
        }

        if (level > -1) {
            // Level 0 is still sent, and the value is narrowed to the int the SDK call takes.
            int levelIntTalkingData = (int) level;
            try {
                mAccount.setLevel(levelIntTalkingData);
            } catch (NumberFormatException e) {
                NLog.e(TAG, "Set level exception raised: " + e.getMessage());
            }
        }
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        NLog.d(TAG, "onResume()");
        // The context must be an Activity, or the cast throws ClassCastException. The same holds
        // for onPause.
        TalkingDataGA.onResume((Activity) context);
    }

    @Override
    public void onPause(Context context) {
        super.onPause(context);
        NLog.d(TAG, "onPause");
        TalkingDataGA.onPause((Activity) context);
    }

    @Override
    public void log(Context context, String eventName, double eventValue) {
        // Unlike the other overloads, this one sends the raw event name to the SDK and uses
        // TEvent.fromString only in the log line. The value is sent as text under the key "value",
        // so 2.5 becomes "2.5".
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", TEvent.fromString(eventName), eventValue, this.mAppContext.getPackageName()));
        Map data = new HashMap();
        data.put("value", String.valueOf(eventValue));
        TalkingDataGA.onEvent(eventName, data);
    }


    @Override
    public void log(Context context, String eventName, double eventValue, Bundle params) {
        TEvent ev = TEvent.fromString(eventName);
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", ev, eventValue, this.mAppContext.getPackageName()));
        // Events with a dedicated TalkingData call are fully handled there. The generic event,
        // named by the TEvent string, is sent only for the rest.
        if (!this.isCustomizedEvent(ev, params)) {
            Map<String, Object> data = mapBundleToMap(params);

            TalkingDataGA.onEvent(ev.toString(), data);

        }
    }

    /**
     * The item bundles are ignored, and the call falls back to the params-only overload.
     */
    @Override
    public void log(Context context, String eventName, double eventValue, Bundle params, List<Bundle> items) {
        // TODO: add support for logging the user cart for TalkingData
        this.log(context, eventName, eventValue, params);
    }


    /**
     * Returns true when the event matched one of the dedicated branches and its SDK call was made,
     * so callers skip the generic onEvent. It returns false for any other event without reading
     * params. Matching branches read params without a null check, so they need a bundle.
     */
    private boolean isCustomizedEvent(TEvent ev, Bundle params)
    {
        if(ev == TEvent.KConsumeCredits)
        {
            String itemId = params.getString(TEventParam.KItemName.toString(), "");
            double itemPrice = params.getDouble(TEventParam.KValue.toString(), 0);
            // A credit purchase with no count counts as one item. The price comes from the KValue
            // key, not KPrice, and defaults to 0, and the name defaults to the empty string.
            int itemCount = params.getInt(TEventParam.KNumItems.toString(), 1);
            TDGAItem.onPurchase(itemId, itemCount, itemPrice);
            return true;
        }
        else if(ev == TEvent.KUseItem)
        {
            String itemId = params.getString(TEventParam.KItemName.toString(), "");
            int itemCount = params.getInt(TEventParam.KNumItems.toString(), 1);
            TDGAItem.onUse(itemId, itemCount);
            return true;
        }
        else if(ev == TEvent.KPurchase)
        {
            // chargeRequest: (String orderId, String iapId, double currencyAmount, String currencyType, double virtualCurrencyAmount, String paymentType)
            // chargeSuccess: (String orderId)

            String orderId = (this.mAccount == null ? "" : this.mAccount.getAccountName()) + "-" + Calendar.getInstance().getTimeInMillis();
            int quantity = params.getInt(TEventParam.KNumItems.toString(), 0);
            String iapId = params.getString(TEventParam.KType.toString(), "");
            double price = params.getDouble(TEventParam.KPrice.toString(), 0);
            String currency = params.getString(TEventParam.KCurrency.toString(), "IDR");
            // The total is unit price times quantity, e.g. 5000 x 3 = 15000 in the given currency
            // (IDR when absent). A missing count defaults to 0, giving a total of 0. The order id
            // is the account name plus the current millis, e.g. "player-1234", or "-1234" before
            // setUserAttribute or KAchieveLevel has set mAccount.
            double priceTotal = price * quantity;

            // The request and its success are reported back to back under the same order id, so
            // each KPurchase is recorded as completed at once. The quantity is passed as the
            // virtual currency amount, and the payment type is empty.
            TDGAVirtualCurrency.onChargeRequest(orderId, iapId, priceTotal, currency, quantity, "");
            TDGAVirtualCurrency.onChargeSuccess(orderId);
            return true;
        }
        else if(ev == TEvent.KCompleteTutorial)
        {
            // (String missionId) for onBegin
            // (String missionId, String cause) for onFailed
            // (String missionId) for onCompleted

            String missionId = params.getString(TEventParam.KId.toString());
            // A missing success flag reads as false, so the tutorial is then reported as failed.
            boolean success = params.getBoolean(TEventParam.KSuccess.toString());
            // The mission is begun and finished in the same call, so the SDK sees both of its ends
            // together.
            TDGAMission.onBegin(missionId);
            if(success)
                TDGAMission.onCompleted(missionId);
            else
                TDGAMission.onFailed(missionId, "FAILED MISSION");
            return true;
        }
        else if(ev == TEvent.KMissionStart)
        {
            String missionId = params.getString(TEventParam.KId.toString());
            TDGAMission.onBegin(missionId);
            return true;
        }
        else if(ev == TEvent.KMissionComplete)
        {
            // No onBegin is sent here, so the mission id must match one opened by an earlier
            // KMissionStart. As with the tutorial, a missing success flag reports failure.
            String missionId = params.getString(TEventParam.KId.toString());
            boolean success = params.getBoolean(TEventParam.KSuccess.toString());
            if(success)
                TDGAMission.onCompleted(missionId);
            else
                TDGAMission.onFailed(missionId, "FAILED MISSION");
            return true;
        }

        else if(ev == TEvent.KAchieveLevel)
        {
            SharedPreferenceManager spm = SharedPreferenceManager.getInstance(this.mAppContext);
            // The account id comes from stored preferences, not from the event params. When none
            // is stored, the account is set with an empty id.
            Long accId = spm.getLong(UserAttributes.USER_ID.toString());
            String level = params.getString(TEventParam.KLevel.toString(), "0");
            String serverId = params.getString(TEventParam.KServerId.toString());

            try{
                // This replaces mAccount, which later KPurchase order ids use. If the level is not
                // numeric, the account and server are already set when the exception is logged,
                // and only the level is skipped.
                this.mAccount = TDGAAccount.setAccount(accId == null ? "" : Long.toString(accId));
                this.mAccount.setGameServer(serverId);
                this.mAccount.setLevel(Integer.valueOf(level));
            } catch (NumberFormatException e) {
                NLog.e(TAG, e.getMessage());
            }
            return true;
        }

        else if(ev == TEvent.KRewarded)
        {
            // Missing params give a reward of 0 with an empty reason.
            double virtualCurrencyAmount = params.getDouble(TEventParam.KValue.toString(), 0);
            String reason = params.getString(TEventParam.KLabel.toString(), "");

            TDGAVirtualCurrency.onReward(virtualCurrencyAmount, reason);
            return true;
        }

        return false;
    }

    @Override
    public void log(Context context, String eventName) {
        // Sent once, with an empty map, and not through the dedicated calls, which need params.
        TEvent ev = TEvent.fromString(eventName);
        NLog.d(TAG, String.format("log - event: %s  package: %s", ev, this.mAppContext.getPackageName()));
        Map data = new HashMap();
        TalkingDataGA.onEvent(ev.toString(), data);
    }

    @Override
    public void log(Context context, String eventName, Bundle params) {
        TEvent ev = TEvent.fromString(eventName);
        NLog.d(TAG, String.format("log - event: %s  package: %s", ev, this.mAppContext.getPackageName()));
        // Uses the same routing as the valued overload: dedicated calls first, and otherwise a
        // generic event built from the params.
        if (!this.isCustomizedEvent(ev, params)) {
            Map<String, Object> data = mapBundleToMap(params);

            TalkingDataGA.onEvent(ev.toString(), data);
        }
    }

    /**
     * The items are dropped here, as in the valued overload above.
     */
    @Override
    public void log(Context context, String eventName, Bundle params, List<Bundle> items) {
        // TODO: add support for logging the user cart for TalkingData
        this.log(context, eventName, params);
    }
}
