/*
 * Sends analytics events from the shared BaseChannel interface to the Facebook App Events logger.
 * The constructor initializes the Facebook SDK and creates one AppEventsLogger that the channel
 * keeps for its whole life. It also reads a sender ID from the manifest and starts a background
 * thread that registers the Firebase push token with Facebook. Each log overload maps the event
 * name, converts any parameter bundle through mapBundle into Facebook keys and value types, and
 * hands the result to the shared logger. Session start and stop are tied to onResume and onPause,
 * not to activate and deactivate.
 */
package id.co.raltatec.android.analytics.facebook;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.firebase.iid.FirebaseInstanceId;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

import java.util.List;

public class FacebookLogChannel extends BaseChannel {
  private static final String TAG = "FacebookLogChannel";
  private static final String SENDER_ID = "SENDER_ID";
  /**
   * Used only to read the package name for debug log lines.
   */
  private Context mContext;
  private AppEventsLogger mLogger;
  private String mGCMToken;
  private String mSenderId;

  public FacebookLogChannel(Context context, Bundle configBundle) {
    super(context, configBundle);
    // The SDK is initialized before the logger is created from the same context.
    FacebookSdk.sdkInitialize(context);
    mContext = context;
    mLogger = AppEventsLogger.newLogger(context);

    mSenderId = ManifestReader.getString(context, SENDER_ID);

    // A missing or empty SENDER_ID manifest value makes construction throw
    // IllegalArgumentException, so the channel cannot be built without it.
    if (mSenderId == null || mSenderId.isEmpty()) {
      throw new IllegalArgumentException("The Google Sender ID configuration setting is null or invalid.");
    }

    // The first three characters of the manifest value are dropped; a value shorter than three
    // characters makes substring throw StringIndexOutOfBoundsException.
    mSenderId = mSenderId.substring(3);
    NLog.d(TAG, "Retrieved SENDER_ID setting value: " + mSenderId);

    // Fetch the push notification token and register it with Facebook
    Thread t = new Thread(new Runnable() {
      @Override
      public void run() {
        // Runs off the calling thread, so the constructor returns before the token is fetched; any
        // exception from the lookup or registration is caught and only logged.
        try {
          String token = FirebaseInstanceId.getInstance().getToken();

          NLog.d(TAG, "notification token=" + token);          
          AppEventsLogger.setPushNotificationsRegistrationId(token);
        }
        catch (Exception ex) {
          NLog.d(TAG, "crash getting firebase token", ex);
        }
      }
    });
    t.start();
  }

  @Override
  public void onResume(Context context) {
    // Facebook session activation happens here on each resume, which is why activate below does
    // nothing.
    AppEventsLogger.activateApp(context);
  }

  @Override
  public void onPause(Context context) {
    AppEventsLogger.deactivateApp(context);
  }

  @Override
  public void onPushNotificationOpen(Context context, Bundle payload, String action) {
    // A null payload is ignored rather than passed to the logger.
    if (payload != null) {
      mLogger.logPushNotificationOpen(payload, action);
    }
  }

  @Override
  protected String mapEventName(TEvent tEvent) {
    // TEvent values without a case fall back to their toString form as the Facebook event name.
    switch (tEvent) {
      case KActivateApp:
        return "fb_mobile_activate_app";
      case KDeactivateApp:
        return "fb_mobile_deactivate_app";
      case KCompleteRegistration:
        return "fb_mobile_complete_registration";
      case KAddPaymentInfo:
        return "fb_mobile_add_payment_info";
      case KAddToCart:
        return "fb_mobile_add_to_cart";
      case KAddToWishList:
        return "fb_mobile_add_to_wishlist";
      case KInitPaymentCheckout:
        return "fb_mobile_initiated_checkout";
      case KView:
        return "fb_mobile_content_view";
      case KSearch:
        return "fb_mobile_search";
      case KRate:
        return "fb_mobile_rate";
      case KCompleteTutorial:
        return "fb_mobile_tutorial_completion";
      case KAchieveLevel:
        return "fb_mobile_level_achieved";
      case KUnlockAchievement:
        return "fb_mobile_achievement_unlocked";
      case KConsumeCredits:
        return "fb_mobile_spent_credits";
      default:
        return tEvent.toString();
    }
  }

  @Override
  protected String mapEventParam(TEventParam tEventParam) {
    // Parameters without a case keep their toString form as the Facebook key.
    switch (tEventParam) {
      case KCurrency:
        return "fb_currency";
      case KRegistrationMethod:
        return "fb_registration_method";
      case KType:
        return "fb_content_type";
      case KId:
        return "fb_content_id";
      case KDescription:
        return "fb_description";
      case KSearchString:
        return "fb_search_string";
      case KSuccess:
        return "fb_success";
      case KMaxRating:
        return "fb_max_rating_value";
      case KPaymentInfoAvailable:
        return "fb_payment_info_available";
      case KNumItems:
        return "fb_num_items";
      case KLevel:
        return "fb_level";
      default:
        return tEventParam.toString();
    }
  }

  @Override
  protected String mapEventParamValue(Object object) {
    // Booleans become "1" or "0"; any other value is converted with toString.
    if (object instanceof Boolean) {
      return ((Boolean)object).booleanValue() ? "1" : "0";
    }
    return object.toString();
  }

  @Override
  protected Bundle mapBundle(Bundle bundle) {
    // Builds a new bundle and leaves the input unchanged. Each key is renamed through
    // mapEventParam, and Long, Double, Float and Integer values keep their numeric type. Booleans
    // become the strings "true" or "false", not "1"/"0" as in mapEventParamValue, and null becomes
    // "". For example, an Integer 3 is stored with putInt under the mapped key, and Boolean.TRUE
    // is stored as the string "true".
    Bundle b = new Bundle();
    for (String key : bundle.keySet()) {
      // If two source keys map to the same name, the one visited later overwrites the earlier
      // entry.
      String mappedKey = mapEventParam(key);

      Object value = bundle.get(key);
      if (value instanceof Long) {
        b.putLong(mappedKey, (Long) value);
      }
      else
      if (value instanceof Boolean) {
        b.putString(mappedKey, String.valueOf(value));
      }
      else
      if (value instanceof Double) {
        b.putDouble(mappedKey, (Double)value);
      }
      else
      if (value instanceof Float) {
        b.putFloat(mappedKey, (Float)value);
      }
      else
      if (value instanceof Integer) {
        b.putInt(mappedKey, (Integer)value);
      }
      else {
        b.putString(mappedKey, value == null ? "" : value.toString());
      }
    }
    return b;
  }

  @Override
  public void log(Context context, String event) {
    // Map TEvent names
    String mapEvent = this.mapEventName(event);
    NLog.d(TAG, String.format("log - event: %s  package: %s", mapEvent, mContext.getPackageName()));
    mLogger.logEvent(mapEvent);
  }

  @Override
  public void log(Context context, String event, Bundle bundle) {
    // Map TEvent names and TEventParam names
    String mapEvent = this.mapEventName(event);
    Bundle mappedBundle = mapBundle(bundle);

    NLog.d(TAG, String.format("log - event: %s  package: %s", mapEvent, mContext.getPackageName()));

    // Exceptional mapping for the create_character event
    if (TEvent.KCharacterCreation.toString().equals(event)) {
      NLog.d(TAG, "create_character change to added_to_cart");
      mLogger.logEvent("fb_mobile_add_to_cart", mappedBundle);
    }

    mLogger.logEvent(mapEvent, mappedBundle);
  }

  @Override
  public void log(Context context, String event, Bundle bundle, List<Bundle> items) {
    // Delegates to the three-argument log; the items list is not passed on.
    this.log(context, event, bundle);
  }

  @Override
  public void log(Context context, String event, double value) {
    // Map TEvent to EVENT_NAME_* naming convention
    String mapEvent = this.mapEventName(event);

    NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", mapEvent, value, mContext.getPackageName()));
    // The value is sent as Facebook's value-to-sum for the event.
    mLogger.logEvent(mapEvent, value);
  }

  @Override
  public void activate(Context context, double duration) {
    // Facebook activate/deactivate methods are integrated with onResume and onPause methods
  }

  @Override
  public void deactivate(Context context, double duration) {
    // Facebook activate/deactivate methods are integrated with onResume and onPause methods
  }

  @Override
  public void log(Context context, String event, double value, Bundle bundle) {
    // Map TEvent names and TEventParam names
    String mapEvent = this.mapEventName(event);
    Bundle mappedBundle = mapBundle(bundle);

    NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", mapEvent, value, mContext.getPackageName()));

    // Exceptional mapping for the create_character event
    if (TEvent.KCharacterCreation.toString().equals(event)) {
      NLog.d(TAG, "create_character change to added_to_cart");
      mLogger.logEvent("fb_mobile_add_to_cart", mappedBundle);
    }

    mLogger.logEvent(mapEvent, value, mappedBundle);
  }

  @Override
  public void log(Context context, String event, double value, Bundle bundle, List<Bundle> items) {
    // Delegates to the four-argument log; the items list is not passed on.
    this.log(context, event, value, bundle);
  }

  @Override
  public void flush() {
    // Asks the Facebook logger to send its queued events now.
    mLogger.flush();
  }
}
