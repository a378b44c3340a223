/*
 * Sends analytics events and user attributes to the Amplitude SDK as a BaseChannel. The
 * constructor sets up the shared Amplitude client from AmplitudeConfig. Every log overload goes
 * through amplitudeLog, which maps the event name, turns the Bundle into JSON, stores an optional
 * number under an event-specific key, and also records revenue for purchases.
 */
package id.co.raltatec.android.analytics.amplitude;

import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.amplitude.api.Amplitude;
import com.amplitude.api.Revenue;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AmplitudeLogChannel extends BaseChannel {
    private final static String TAG = "AmplitudeLogChannel";

    private Context mAppContext;
    private Application mApplication;

    /**
     * A missing or empty API key makes AmplitudeConfig throw IllegalArgumentException. It is
     * logged and the constructor returns early, leaving the Amplitude client uninitialized.
     */
    public AmplitudeLogChannel(Application app, Context context, Bundle configBundle) {
        super(context, configBundle);
        mApplication = app;
        mAppContext = context;
        try {
            String apiKey = AmplitudeConfig.getInstance(mApplication).getApiKey();
            // Initialization comes first, and the logging, session-tracking and device-id settings
            // that follow apply to the same singleton client.
            Amplitude.getInstance().initialize(mApplication, apiKey)
                    .enableForegroundTracking(mApplication);
            boolean enableLogging = AmplitudeConfig.getInstance(mApplication).getEnableLogging();
            Amplitude.getInstance().enableLogging(enableLogging);
            boolean trackSessionEvents = AmplitudeConfig.getInstance(mApplication).getTrackSessionEvents();
            Amplitude.getInstance().trackSessionEvents(trackSessionEvents);
            Amplitude.getInstance().useAdvertisingIdForDeviceId();
        } catch (IllegalArgumentException e) {
            NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
            return;
        }
        NLog.d(TAG, String.format("AmplitudeLogChannel initialization successful"));
    }

    /**
     * Left empty because each log call hands its event straight to the Amplitude client.
     */
    @Override
    public void flush() {
    }

    @Override
    public void setUserAttribute(Context context, Bundle bundle) {
        super.setUserAttribute(context, bundle);
        // Bundle.getLong yields 0 when USER_ID is absent, so the Amplitude user id becomes "0".
        Amplitude.getInstance().setUserId(Long.toString(bundle.getLong(UserAttributes.USER_ID.toString())));

        JSONObject props = new JSONObject();
        // Every bundle entry becomes a user property, not only the UserAttributes keys. A
        // JSONException stops the copying at that key, but the entries already copied are still
        // sent.
        try {
            for (String key : bundle.keySet()) {
                props.put(key, bundle.get(key));
            }
        } catch (JSONException e) {
            NLog.e(TAG, e.getMessage());
        }
        Amplitude.getInstance().setUserProperties(props);
    }

    private double getPrice(Bundle bundle) {
        if (bundle.containsKey(TEventParam.KValue.toString())) {
            return bundle.getDouble(TEventParam.KValue.toString());
        }
        return 0;
    }

    private double getQuantity(Bundle bundle) {
        if (bundle.containsKey(TEventParam.KNumItems.toString())) {
            return bundle.getDouble(TEventParam.KNumItems.toString());
        }
        return 0;
    }

    private void trackRevenue(String amplitudeProductId, double amplitudePrice) {
        Amplitude.getInstance().logRevenueV2(new Revenue().setProductId(amplitudeProductId).setPrice(amplitudePrice));
    }

    /**
     * Example: an event name that TEvent.fromString resolves to KRate, logged with value 4.0 and
     * no props, gets the properties {"rate": 4.0}. An event with no mapping stores the value under
     * "value" instead. A props entry with the same key is overwritten by the value.
     */
    private void amplitudeLog(String eventName, Bundle props, Double value) {
        String mappedEvent = mapEventName(eventName);
        JSONObject jProps = new JSONObject();
        if (props != null) {
            jProps = mapBundleToJSONObject(props);
        }
        if (value != null) {
            // Store the value under the event's specific parameter, or "value" by default
            String valueParam = mapComputedValueParam(eventName);
            if (valueParam == null) {
                valueParam = TEventParam.KValue.toString();
            }
            try {
                jProps.put(valueParam, value);
            } catch (JSONException e) {
            }
        }
        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", mappedEvent, value, mAppContext.getPackageName()));
        // An empty object means there were no props and no value, so the event is logged without
        // properties.
        if (jProps.length() == 0) {
            Amplitude.getInstance().logEvent(mappedEvent);
        } else {
            Amplitude.getInstance().logEvent(mappedEvent, jProps);
        }
        // Revenue takes product_id and the "value" entry from props, not the value argument, which
        // went into the event properties. A purchase logged without props records no revenue.
        if (TEvent.KPurchase.toString().equals(eventName) && props != null) {
            String amplitudeProductId = props.getString(TEventParam.KProductId.toString());
            double amplitudePrice = getPrice(props);
            trackRevenue(amplitudeProductId, amplitudePrice);
        }
    }

    @Override
    public void log(Context context, String eventName) {
        amplitudeLog(eventName, null, null);
    }

    @Override
    public void log(Context context, String eventName, Bundle props) {
        amplitudeLog(eventName, props, null);
    }

    /**
     * The items list is not forwarded to Amplitude, here or in the value overload below.
     */
    @Override
    public void log(Context context, String eventName, Bundle props, List<Bundle> items) {
        amplitudeLog(eventName, props, null);
    }

    /**
     * Returns null for a name TEvent does not resolve and for events outside the listed cases, so
     * the caller falls back to "value".
     */
    private String mapComputedValueParam(String eventName) {
        TEvent event = TEvent.fromString(eventName);
        String paramName = null;
        if (event != null) {
            switch (event) {
                case KInitPaymentCheckout:
                case KPurchase:
                    paramName = TEventParam.KPrice.toString();
                    break;
                case KRate:
                    paramName = TEventParam.KRate.toString();
                    break;
                case KAddToCart:
                case KAddToWishList:
                case KConsumeCredits:
                    paramName = TEventParam.KNumItems.toString();
                    break;
                default:
                    break;
            }
        }
        return paramName;
    }

    @Override
    public void log(Context context, String eventName, double value) {
        amplitudeLog(eventName, null, value);
    }

    @Override
    public void log(Context context, String eventName, double value, Bundle props) {
        amplitudeLog(eventName, props, value);
    }

    @Override
    public void log(Context context, String eventName, double value, Bundle props,
                    List<Bundle> items) {
        amplitudeLog(eventName, props, value);
    }
}
