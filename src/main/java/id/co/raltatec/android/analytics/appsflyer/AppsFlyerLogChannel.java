/*
 * Forwards analytics calls to the AppsFlyer SDK. The constructor reads AppsFlyerConfig, sets the
 * sender id and currency, and starts tracking with the dev key. It then turns on uninstall
 * tracking and posts the Firebase token from a background thread. Later calls translate TEvent and
 * TEventParam names into AppsFlyer names and send them with trackEvent. The log overloads that
 * carry a value put the number under a key chosen per event and drop any event that maps to
 * af_purchase. Event calls use the context given to the constructor, not the one passed to each
 * log call.
 */
package id.co.raltatec.android.analytics.appsflyer;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * AppsFlyer Log Channel
 */
public class AppsFlyerLogChannel extends BaseChannel {
    private final static String TAG = "AppsFlyerLogChannel";

    /**
     * Context from the constructor; every trackEvent call and package-name log in this class uses
     * it.
     */
    private Context mAppContext;
    /**
     * Used for config lookups, startTracking and uninstall-token updates.
     */
    private Application mApplication;

    public AppsFlyerLogChannel(Application application, Context context, Bundle bundle) {
        super(context, bundle);
        mApplication = application;
        mAppContext = context;

        // If AppsFlyerConfig cannot be built, the first getInstance throws before any SDK call is
        // made. The empty sender-id check further down throws only after tracking has already
        // started. A null application makes the config throw NullPointerException, which is not
        // caught here.
        try {

            // After the first success, each getInstance call returns the same cached config.
            String googleSenderId = AppsFlyerConfig.getInstance(mApplication).getGCMProjectNumber();
            AppsFlyerLib.getInstance().setGCMProjectID(googleSenderId);

            String currency = AppsFlyerConfig.getInstance(mApplication).getCurrency();
            AppsFlyerLib.getInstance().setCurrencyCode(currency);

            String devKey = AppsFlyerConfig.getInstance(mApplication).getDevKey();

            AppsFlyerLib.getInstance().startTracking(mApplication, devKey);

            AppsFlyerConfig.getInstance(mApplication).getEnableHttpFallback();

            // enable uninstall feedback
            final String uninstallSenderId = AppsFlyerConfig.getInstance(mApplication).getGCMProjectNumber();

            // getGCMProjectNumber strips three characters, so a stored value of exactly three
            // characters arrives here empty and is rejected. AppsFlyerConfig only rejects values
            // that are null or empty before stripping.
            if ((uninstallSenderId == null) || (uninstallSenderId.isEmpty())) {
                throw new IllegalArgumentException("The Google Sender ID configuration setting is null or invalid.");
            }

            AppsFlyerLib.getInstance().enableUninstallTracking(uninstallSenderId);


            // Fetches the token off the calling thread. Any exception is printed and dropped, so a
            // failure here never reaches the caller of the constructor.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // get token
                        String newToken = FirebaseInstanceId.getInstance().getToken();
                        NLog.d(TAG, "notification token=" + newToken);

                        // send to AppsFlyer
                        AppsFlyerLib.getInstance().updateServerUninstallToken(mApplication, newToken);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        } catch (IllegalArgumentException iae) {
            // On failure the constructor still returns normally. The channel object exists, and
            // its log methods still call the SDK.
            NLog.e(TAG, String.format("Exception raised: %s", iae.toString()));
            return;
        }

        NLog.d(TAG, String.format("AppsFlyerLogChannel initialization successful"));
    }

    @Override
    public void setUserAttribute(Context context, Bundle bundle) {
        super.setUserAttribute(context, bundle);
        // Get values
        long userId = bundle.getLong(UserAttributes.USER_ID.toString());
        String userEmail = bundle.getString(UserAttributes.USER_EMAIL.toString());
        long productId = bundle.getLong(UserAttributes.PRODUCT_ID.toString());

        // set customer user id
        AppsFlyerLib.getInstance().setCustomerUserId(String.valueOf(userId));

        // set user email
        if ((userEmail != null) && (!userEmail.isEmpty())) {
            // Only a non-empty email is passed, with MD5 as the requested hashing type.
            AppsFlyerLib.getInstance().setUserEmails(AppsFlyerProperties.EmailsCryptType.MD5, userEmail, "");
        }

        // set app id
        AppsFlyerLib.getInstance().setAppId(String.valueOf(productId));

        // log whether READ_PHONE_STATE has been granted
        int permissionCheck = context.getPackageManager().checkPermission(
                Manifest.permission.READ_PHONE_STATE,
                context.getPackageName());

        // The result is only logged; nothing in this method depends on whether the permission is
        // granted.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            NLog.d(TAG, "Have permission READ_PHONE_STATE");
        } else {
            NLog.d(TAG, "Didn't have permission READ_PHONE_STATE");
        }
    }

    /**
     * Static, so a new token can be forwarded without a channel instance; it goes straight to the
     * SDK singleton.
     */
    public static void setGcmToken(Context context, String token) {
        NLog.d(TAG, String.format("Token refreshed to " + token));
        AppsFlyerLib.getInstance().updateServerUninstallToken(context, token);
    }

    /**
     * Translate t-event type to a one supported by AppsFlyer
     *
     * @param event Resolved TEvent
     */
    @Override
    protected String mapEventName(TEvent event) {
        String eventName = null;
        // An event with no case here goes through default and keeps its enum toString value; for
        // example, KBook is sent as its toString name.
        switch (event) {
            case KCompleteRegistration:
                eventName = "af_complete_registration";
                break;
            case KAddPaymentInfo:
                eventName = "af_add_payment_info";
                break;
            case KAddToCart:
                eventName = "af_add_to_cart";
                break;
            case KAddToWishList:
                eventName = "af_add_to_wishlist";
                break;
            case KInitPaymentCheckout:
                eventName = "af_initiated_checkout";
                break;
            case KPurchase:
                eventName = "af_purchase";
                break;
            case KView:
                eventName = "af_content_view";
                break;
            case KSearch:
                eventName = "af_search";
                break;
            case KShare:
                eventName = "af_share";
                break;
            case KRate:
                eventName = "af_rate";
                break;
            case KCompleteTutorial:
                eventName = "af_tutorial_completion";
                break;
            case KAchieveLevel:
                eventName = "af_level_achieved";
                break;
            case KUnlockAchievement:
                eventName = "af_achievement_unlocked";
                break;
            case KConsumeCredits:
                eventName = "af_spent_credits";
                break;
            case KLogin:
                eventName = "af_login";
                break;
            case KReengage:
                eventName = "af_re_engage";
                break;
            case KUpdate:
                eventName = "af_update";
                break;

            default:
                eventName = event.toString();
                break;
        }
        return eventName;
    }

    /**
     * Translate t-event param to a one supported by AppsFlyer
     */
    @Override
    protected String mapEventParam(TEventParam param) {
        String newParam = null;
        // A parameter with no case here, such as KValue, goes through default and keeps its enum
        // toString name.
        switch (param) {
            case KCurrency:
                newParam = "af_currency";
                break;
            case KRegistrationMethod:
                newParam = "af_registration_method";
                break;
            case KType:
                newParam = "af_content_type";
                break;
            case KId:
                newParam = "af_content_id";
                break;
            case KDescription:
                newParam = "af_description";
                break;
            case KSearchString:
                newParam = "af_search_string";
                break;
            case KSuccess:
                newParam = "af_success";
                break;
            case KMaxRating:
                newParam = "af_max_rating_value";
                break;
            case KPaymentInfoAvailable:
                newParam = "af_payment_info_available";
                break;
            case KNumItems:
                newParam = "af_quantity";
                break;
            case KPrice:
                newParam = "af_price";
                break;
            case KLevel:
                newParam = "af_level";
                break;
            default:
                newParam = param.toString();
                break;
        }
        return newParam;
    }

    @Override
    public void log(Context context, String eventName) {
        // Resolves the name through the String overload of mapEventName, which is defined outside
        // this class, and sends no parameters.
        String mappedEvent = mapEventName(eventName);
        NLog.d(TAG, String.format("log - event: %s  package: %s", mappedEvent, mAppContext.getPackageName()));
        AppsFlyerLib.getInstance().trackEvent(mAppContext, mappedEvent, null);
    }

    @Override
    public void log(Context context, String eventName, Bundle eventValues) {
        String mappedEvent = mapEventName(eventName);
        // mapBundleToMap, also defined outside this class, turns the extra values into the map
        // passed to trackEvent.
        Map<String, Object> mappedBundle = mapBundleToMap(eventValues);
        NLog.d(TAG, String.format("log - event: %s  package: %s", mappedEvent, mAppContext.getPackageName()));
        AppsFlyerLib.getInstance().trackEvent(mAppContext, mappedEvent, mappedBundle);
    }

    @Override
    public void log(Context context, String eventName, Bundle eventValues, List<Bundle> items) {
        // The items list is dropped; only the event name and values are sent.
        log(context, eventName, eventValues);
    }

    /**
     * Picks the AppsFlyer key for a single numeric value. It returns null when the name does not
     * resolve to a TEvent, or when the event has no case here, because the switch has no default.
     * For example, KPurchase and KBook give af_revenue, KRate gives af_rating_value, and KSearch
     * gives null.
     */
    private String mapComputedValueParam(String eventName) {
        TEvent event = TEvent.fromString(eventName);
        if (event != null) {
            switch (event) {
                case KAddToCart:
                case KAddToWishList:
                case KInitPaymentCheckout:
                case KConsumeCredits:
                case KView:
                    return "af_price";
                case KPurchase:
                case KBook:
                    return "af_revenue";
                case KRate:
                    return "af_rating_value";
            }
        }
        return null;
    }

    @Override
    public void log(Context context, String eventName, double value) {
        String mappedEvent = mapEventName(eventName);
        // The value is stored as text. For example, 12.5 for KAddToCart gives af_price=12.5. For
        // an event without a computed key, the value is stored under
        // TEventParam.KValue.toString().
        Map<String, Object> mappedBundle = new HashMap<>();
        String computedValueParam = mapComputedValueParam(eventName);
        if (computedValueParam != null) {
            mappedBundle.put(computedValueParam, String.valueOf(value));
        } else {
            mappedBundle.put(TEventParam.KValue.toString(), String.valueOf(value));
        }

        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", mappedEvent, value, mAppContext.getPackageName()));

        // The check uses the mapped name, so any input that maps to af_purchase is skipped. The
        // overloads without a value still send it.
        if (mappedEvent.equals("af_purchase")) {
            NLog.d(TAG, "Skip AppsFlyer Purchase event");
        } else {
            AppsFlyerLib.getInstance().trackEvent(mAppContext, mappedEvent, mappedBundle);
        }
    }

    @Override
    public void log(Context context, String eventName, double value, Bundle eventValues) {
        String mappedEvent = mapEventName(eventName);
        // Uses the same key choice as the single-value overload, adding the value to the map built
        // from eventValues.
        Map<String, Object> mappedBundle = mapBundleToMap(eventValues);

        String computedValueParam = mapComputedValueParam(eventName);
        if (computedValueParam != null) {
            mappedBundle.put(computedValueParam, String.valueOf(value));
        } else {
            mappedBundle.put(TEventParam.KValue.toString(), String.valueOf(value));
        }

        NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", mappedEvent, value, mAppContext.getPackageName()));
        // Applies the same purchase skip, after the bundle values have been mapped.
        if (mappedEvent.equals("af_purchase")) {
            NLog.d(TAG, "Skip AppsFlyer Purchase event");
        } else {
            AppsFlyerLib.getInstance().trackEvent(mAppContext, mappedEvent, mappedBundle);
        }
    }

    @Override
    public void log(Context context, String eventName, double value, Bundle eventValues, List<Bundle> items) {
        // The items list is dropped here as well.
        log(context, eventName, value, eventValues);
    }

    /**
     * This class holds no queued events, so there is nothing to flush.
     */
    @Override
    public void flush() {
    }
}
