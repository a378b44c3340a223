/*
 * Connects the analytics channel interface to MoEngage, covering setup, push token registration,
 * lifecycle forwarding and event tracking. The constructor reads the sender id and app id from the
 * manifest and throws if either is missing. It fetches an FCM token on a background thread and
 * initialises MoEngage. Lifecycle callbacks are passed to MoEHelper after a cast to Activity, so
 * callers must pass an Activity context. Log calls become trackEvent payloads whose attributes are
 * typed from the Bundle values. The logout event and the level-achievement event also update
 * MoEngage user state.
 */
package id.co.raltatec.android.analytics.moengage;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.iid.FirebaseInstanceId;
import com.moe.pushlibrary.MoEHelper;
import com.moe.pushlibrary.PayloadBuilder;
import com.moengage.core.MoEngage;
import com.moengage.push.PushManager;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.SharedPreferenceManager;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MoEAnalyticsLogChannel extends BaseChannel
{
    private final static String TAG = "MoEAnalyticsLogChannel";

    private static final String SENDER_ID_KEY = "SENDER_ID";
    private static final String APP_ID_KEY = "APP_ID";
    private static final String NOTIFICATION_ICON = "NOTIFICATION_ICON";
    private static final String NOTIFICATION_LARGE_ICON="NOTIFICATION_LARGE_ICON";
    private MoEHelper helper;
    private Context mContext;
    private Application mApplication;
    private String mSenderId;
    private String mAppId;
    /**
     * Assigned only on the token thread started by the constructor; it stays null if the fetch
     * fails or has not finished.
     */
    private String mGCMToken;

    public MoEAnalyticsLogChannel(Application application, Context context, Bundle arguments)
    {
        super(context, arguments);
        this.mContext = context;
        mApplication = application;
        helper = MoEHelper.getInstance(context);

        String notifIcon = "ic_notif";
        String notifLargeIcon = "ic_launcher";

        // getIdentifier returns 0 when no drawable has that name, and the 0 is passed on to the
        // MoEngage builder unchanged.
        int notifLargeIconID=application.getResources().getIdentifier(notifLargeIcon,"drawable", application.getPackageName());
        int notifIconID     =application.getResources().getIdentifier(notifIcon, "drawable", application.getPackageName());

        NLog.d(TAG,"Retrieved notifIcon:"+notifIconID+
                "\n notifLargeIcon:"+notifLargeIconID);

        String senderId = ManifestReader.getString(context, SENDER_ID_KEY);
        if (senderId == null || senderId.isEmpty())
            throw new IllegalArgumentException("The Google Sender ID configuration setting is null or invalid.");
        // A value shorter than three characters makes substring throw
        // StringIndexOutOfBoundsException.
        mSenderId = senderId.substring(3); // strip the 3-character prefix of the manifest value
        NLog.d(TAG, "Retrieved SENDER_ID setting value: " + mSenderId);


        // getToken blocks on network I/O, so it runs off the constructor's thread. The constructor
        // returns without waiting for it.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String token = FirebaseInstanceId.getInstance().getToken(mSenderId, "FCM");
                    mGCMToken = token;
                    PushManager.getInstance().refreshToken(context,mGCMToken);

                } catch (IOException e) {
                    // On IOException the token is only printed, so no push token is registered for
                    // this run.
                    e.printStackTrace();
                }
            }
        });
        thread.start();

        // This check runs after the token thread has started, so a missing app id throws while
        // that thread keeps running.
        mAppId = ManifestReader.getString(context, APP_ID_KEY);
        if (mAppId == null || mAppId.isEmpty())
            throw new IllegalArgumentException("The MoEngage App ID configuration setting is null or invalid.");
        NLog.d(TAG, "Retrieved APP_ID setting value: " + mAppId);

        // The builder receives the raw manifest sender id, while the token request above uses the
        // value with its first three characters removed.
        MoEngage moEngage = new MoEngage.Builder(application, mAppId).setSenderId(senderId).setLogLevel(5).setNotificationSmallIcon(notifIconID).setNotificationLargeIcon(notifLargeIconID).build();
        MoEngage.initialise(moEngage);
        // Runs after initialise so that the helper already has a configured MoEngage instance when
        // the existing-user flag is set.
        differentiateInstallUpdate(context);

    }
    @Override
    public void setUserAttribute(Context context, Bundle userAttributes)
    {
        super.setUserAttribute(context, userAttributes);

        NLog.d(TAG, "setUserAttribute(context, userAttributesBundle) called");
        // Bundle.getLong returns 0 when USER_ID is absent, so the log and the unique-id attribute
        // then show 0.
        NLog.d(TAG, String.format("setUserAttribute: id: %s,  user_name: %s, email: %s", userAttributes.getLong(UserAttributes.USER_ID.toString()),
                userAttributes.getString(UserAttributes.USER_NAME.toString()),
                userAttributes.getString(UserAttributes.USER_EMAIL.toString())));

        Map<String, Object> userAttr = new HashMap<String, Object>();
        userAttr.put("USER_ATTRIBUTE_UNIQUE_ID", userAttributes.getLong(UserAttributes.USER_ID.toString()));
        userAttr.put("USER_ATTRIBUTE_USER_NAME", userAttributes.getString(UserAttributes.USER_NAME.toString()));
        userAttr.put("USER_ATTRIBUTE_USER_EMAIL", userAttributes.getString(UserAttributes.USER_EMAIL.toString()));

        // go through the rest of the user attributes and add them to the user attributes map
        for (String key : userAttributes.keySet()) {
            userAttr.put(key, userAttributes.get(key));
        }

        helper.setUserAttribute(userAttr);
    }

    public void differentiateInstallUpdate(Context context)
    {
        SharedPreferenceManager prefManager=SharedPreferenceManager.getInstance(context);
        // A user counts as existing whenever the stored first-install flag is false, so updates
        // are not reported as new installs.
        helper.setExistingUser(!prefManager.isFirstInstall());
    }


    @Override
    public void onNewIntent(Context context, Intent intent)
    {
        super.onNewIntent(context, intent);

        NLog.d(TAG, "onNewIntent(context, intent)");

        // A non-Activity context throws ClassCastException here, as it does in onResume, onStart
        // and onStop.
        helper.onNewIntent((Activity)context, intent);
    }

    @Override
    public void onPause(Context context)
    {
        super.onPause(context);

        NLog.d(TAG, "onPause(context)");
    }

    @Override
    public void onRestoreInstanceState(Context context, Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(context, savedInstanceState);

        NLog.d(TAG, "onRestoreInstanceState(context, savedInstanceState)");

        helper.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume(Context context)
    {
        super.onResume(context);

        NLog.d(TAG, "onResume(context)");

        helper.onResume((Activity)context);
    }

    @Override
    public void onSaveInstanceState(Context context, Bundle outState)
    {
        super.onSaveInstanceState(context, outState);

        NLog.d(TAG, "onSaveInstanceState(context, outState)");

        helper.onSaveInstanceState(outState);
    }

    @Override
    public void onStart(Context context)
    {
        super.onStart(context);

        NLog.d(TAG, "onStart(context)");

        helper.onStart((Activity)context);
    }

    @Override
    public void onStop(Context context)
    {
        super.onStop(context);

        NLog.d(TAG, "onStop(context)");

        helper.onStop((Activity)context);
    }

    @Override
    public void log(Context context, String event)
    {
        NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
        PayloadBuilder builder = new PayloadBuilder();
        // The event name is also stored as an "event" attribute inside the payload.
        builder.putAttrString("event", event);
        helper.trackEvent(event, builder.build());
    }

    @Override
    public void log(Context context, String event, Bundle params)
    {
        NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
        PayloadBuilder builder = new PayloadBuilder();
        // Params are added before the "event" attribute, so a param that maps to "event" is
        // replaced by the event name.
        if (params != null)
            putValuesFromBundle(builder, params);
        builder.putAttrString("event", event);
        helper.trackEvent(event, builder.build());
        // The return values of both checks are ignored; they are called only for their side
        // effects on the user state.
        isCustomizedEvent(TEvent.fromString(event), params);
        isLogoutEvent(context, event);
    }

    @Override
    public void log(Context context, String event, Bundle params, List<Bundle> items)
    {
        // The items list is dropped; the call is handled exactly like the params-only overload.
        this.log(context, event, params);
    }

    @Override
    public void log(Context context, String event, double value)
    {
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", event, value, mContext.getPackageName()));

        PayloadBuilder builder = new PayloadBuilder();
        // This path takes no params and, unlike the Bundle overloads, does not check for logout or
        // level events.
        builder.putAttrString("event", event).putAttrDouble("value", value);
        helper.trackEvent(event, builder.build());
    }

    @Override
    public void log(Context context, String event, double value, Bundle params)
    {
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", event, value, mContext.getPackageName()));
        PayloadBuilder builder = new PayloadBuilder();
        if (params != null)
            putValuesFromBundle(builder, params);

        builder.putAttrString("event", event).putAttrDouble("value", value);
        helper.trackEvent(event, builder.build());
        isCustomizedEvent(TEvent.fromString(event), params);
        isLogoutEvent(context, event);
    }

    @Override
    public void log(Context context, String event, double value, Bundle params, List<Bundle> items)
    {
        this.log(context, event, value, params);
    }

    private boolean isLogoutEvent(Context context, String event)
    {
        // Comparing from the constant side means a null event returns false instead of throwing.
        if(TEvent.KLogout.toString().equals(event)){
            helper.logoutUser();
            return true;
        }
        return false;
    }

    private boolean isCustomizedEvent(TEvent event, Bundle params)
    {
        if (event == TEvent.KAchieveLevel && params != null){
            // The default "0" is used when the level key is missing or is not stored as a String.
            // For example, an int stored under that key yields "0".
            String level = params.getString(TEventParam.KLevel.toString(),"0");
            String gameserver = params.getString(TEventParam.KServerId.toString());

            try
            {
                Map<String, Object> properties = new HashMap<String, Object>();
                // "12" becomes 12, but "12a" throws NumberFormatException, so neither attribute is
                // set. The method still returns true.
                properties.put(UserAttributes.LEVEL.toString(), Integer.valueOf(level));
                properties.put(UserAttributes.GAME_SERVER_ID.toString(), gameserver);
                helper.setUserAttribute(properties);
            }catch(NumberFormatException e){
                NLog.e(TAG, e.getMessage());
            }
            NLog.d(TAG, "Achieve Level:" + level + ", Game Server: " + gameserver);
            return true;
        }
        return false;
    }

    /**
     * Keys go through the inherited mapEventParam. Each value is sent with the matching typed
     * setter when it is Long, Boolean, Double, Date, Float or Integer. Other types, such as String
     * or Short, are sent as strings, and null becomes "". The builder passed in is the one
     * returned.
     */
    private PayloadBuilder putValuesFromBundle(PayloadBuilder builder, Bundle parameters)
    {
        for (String key : parameters.keySet())
        {
            String mappedKey = mapEventParam(key);
            Object value = parameters.get(key);
            if (value instanceof Long) {
                builder.putAttrLong(mappedKey, (long) value);
            } else if (value instanceof Boolean) {
                builder.putAttrBoolean(mappedKey, (boolean) value);
            } else if (value instanceof Double) {
                builder.putAttrDouble(mappedKey, (double) value);
            } else if (value instanceof Date) {
                builder.putAttrDate(mappedKey, (Date) value);
            } else if (value instanceof Float) {
                builder.putAttrFloat(mappedKey, (float) value);
            } else if (value instanceof Integer) {
                builder.putAttrInt(mappedKey, (int) value);
            } else {
                builder.putAttrString(mappedKey, (value == null) ? "" : value.toString());
            }
        }
        return builder;
    }

    @Override
    protected String mapEventParamValue(Object valueObj)
    {
        if (valueObj instanceof Boolean)
            return ((Boolean)valueObj) ? "1" : "0";
        if (valueObj instanceof Object[])
            return Arrays.toString((Object[])valueObj);
        return valueObj.toString();
    }
}
