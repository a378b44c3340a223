/*
 * Forwards the app's analytics calls to the ValuePotion SDK under the raw event names it receives.
 * The constructor loads the client id and secret from ValuePotionConfig and initializes the SDK
 * with the activity. activate, deactivate and onNewIntent forward lifecycle calls to the SDK's
 * shared instance. Log overloads with params first try trackPurchaseEvent; otherwise they send a
 * plain tracked event, with a value when one is known.
 */
package id.co.raltatec.android.analytics.valuepotion;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.valuepotion.sdk.ValuePotion;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.common.NLog;

import java.util.List;

public class ValuePotionLogChannel extends BaseChannel {
    private static final String TAG = "ValuePotionLogChannel";
    private Context mAppContext;

    public ValuePotionLogChannel(Context context, Bundle options) {
        super(context, options);

        this.mAppContext = context.getApplicationContext();

        String clientId = null;
        String secretKey = null;
        try {
            // The context must be an Activity, here and in each lifecycle call, or the cast throws
            // ClassCastException. Both getters read the same cached config.
            clientId = ValuePotionConfig.getInstance((Activity) context).getClientId();
            secretKey = ValuePotionConfig.getInstance((Activity) context).getSecretKey();
        } catch (IllegalArgumentException e) {
            // If either credential is missing, the SDK is not initialized and the channel is left
            // as built.
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }

        ValuePotion.init((Activity) context, clientId, secretKey);
        NLog.d(TAG, String.format("ValuePotion initialization successful"));
    }

    @Override
    public void activate(Context context, double duration) {
        // activate and deactivate map to onStart and onStop. duration is not used.
        ValuePotion.getInstance().onStart((Activity) context);
        NLog.d(TAG, "activate - package: " + context.getPackageName());
    }

    @Override
    public void deactivate(Context context, double duration) {
        ValuePotion.getInstance().onStop((Activity) context);
        NLog.d(TAG, "deactivate - package: " + context.getPackageName());
    }

    @Override
    public void onNewIntent(Context context, Intent intent) {
        super.onNewIntent(context, intent);
        NLog.d(TAG, "onNewIntent - package: " + context.getPackageName());
        ValuePotion.getInstance().onNewIntent((Activity) context, intent);
    }

    private boolean trackPurchaseEvent(String eventName, double eventValue, Bundle params) {
        // Only an exact match with the KPurchase name counts as a purchase. It is sent with the
        // value and with the product id, category and currency from params, each null when absent,
        // and the returned true tells the caller not to send a second event.
        if(TEvent.KPurchase.toString().equals(eventName)) {
            String productId = params.getString(TEventParam.KId.toString());
            String eventCategory = params.getString(TEventParam.KType.toString());
            String currency = params.getString(TEventParam.KCurrency.toString());
            ValuePotion.getInstance().trackPurchaseEvent(eventName, eventValue , currency, productId, eventCategory);
            return true;
        }
        return false;
    }

    @Override
    public void log(Context context, String eventName) {
        NLog.d(TAG, String.format("log - event: %s  package: %s", eventName, this.mAppContext.getPackageName()));
        ValuePotion.getInstance().trackEvent(eventName);
    }

    @Override
    public void log(Context context, String eventName, Bundle params, List<Bundle> items) {
        // TODO: add support for logging the user cart for ValuePotion
        this.log(context, eventName, params);
    }

    @Override
    public void log(Context context, String eventName, Bundle params) {
        // A purchase logged without a value key is tracked with value 0, while other events
        // without one go out with no value.
        NLog.d(TAG, String.format("log - event: %s  package: %s", eventName, this.mAppContext.getPackageName()));
        // Without a value key the value is null, and a custom event goes out without one.
        Double eventValue = params.containsKey(TEventParam.KValue.toString()) ? params.getDouble(TEventParam.KValue.toString()) : null;

        // track purchase event
        if(this.trackPurchaseEvent(eventName, eventValue == null ? 0 : eventValue, params))return;

        // track custom event
        if(eventValue != null) {
            ValuePotion.getInstance().trackEvent(eventName, eventValue);
        }else{
            ValuePotion.getInstance().trackEvent(eventName);
        }
        return;
    }

    /**
     * The items are ignored, and the call reduces to the valued params overload.
     */
    @Override
    public void log(Context context, String eventName, double eventValue, Bundle params, List<Bundle> items) {
        // TODO: add support for logging the user cart for ValuePotion
        this.log(context, eventName, eventValue, params);
    }

    @Override
    public void log(Context context, String eventName, double eventValue) {
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", eventName, eventValue, this.mAppContext.getPackageName()));
        // This sends a valued custom event even for the purchase name, since this overload has no
        // params for the purchase fields.
        ValuePotion.getInstance().trackEvent(eventName, eventValue);
    }


    @Override
    public void log(Context context, String eventName, double eventValue, Bundle params) {
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", eventName, eventValue, this.mAppContext.getPackageName()));

        // track purchase event
        if(this.trackPurchaseEvent(eventName, eventValue, params))return;

        // track custom event
        ValuePotion.getInstance().trackEvent(eventName, eventValue);
        return;
    }


    /**
     * Does nothing, because this channel keeps no events of its own to send.
     */
    @Override
    public void flush() {
    }

}
