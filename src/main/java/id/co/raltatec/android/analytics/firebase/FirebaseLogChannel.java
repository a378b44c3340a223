/*
 * Forwards analytics events and user attributes to Firebase Analytics through one
 * FirebaseAnalytics instance obtained in the constructor. Event names and parameter keys are
 * translated to Firebase's standard constants where a case exists; other names pass through in
 * their toString form. Numeric event values are sent as a "value" double parameter. Product lists
 * are accepted by the overloads but not forwarded.
 */
package id.co.raltatec.android.analytics.firebase;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.analytics.UserAttributes;
import id.co.raltatec.android.common.NLog;

import java.util.Arrays;
import java.util.List;

public class FirebaseLogChannel extends BaseChannel {

  private static final String TAG = "FirebaseLogChannel";  
  private FirebaseAnalytics mFirebaseAnalytics;

  public FirebaseLogChannel(Context context, Bundle configBundle) {
    super(context, configBundle);

    mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);    
    NLog.d(TAG, String.format("FirebaseLogChannel initialization successful"));
  }

  @Override
  public void setUserAttribute(Context context, Bundle userProperty) {
    // Only non-empty String values are sent; null values, numbers and other types are skipped
    // without any log.
    for (String key : userProperty.keySet()) {
      Object value = userProperty.get(key);
      if ((value == null) || ((value instanceof String) == false)) {
        continue;
      }
      String param = (String)value;
      if (param.length() == 0) {
        continue;
      }

      // USER_ID goes to setUserId. Any other key becomes a user property with "USER_ATTRIBUTES."
      // removed, so "USER_ATTRIBUTES.gender" becomes "gender". replace removes every occurrence of
      // that text, not just a leading one.
      if (key.equals(UserAttributes.USER_ID.toString())) {
        mFirebaseAnalytics.setUserId(param);
      }
      else {
        String propertyName = key.replace("USER_ATTRIBUTES.", "");
        mFirebaseAnalytics.setUserProperty(propertyName, param);
      }
    }    
  }  

  @Override
  protected String mapEventName(TEvent tEvent) {
    // Only five events have Firebase equivalents; the rest keep their toString name.
    switch (tEvent) {
      case KCompleteRegistration:
        return FirebaseAnalytics.Event.SIGN_UP;
      case KCompleteTutorial:
        return FirebaseAnalytics.Event.TUTORIAL_COMPLETE;
      case KAchieveLevel:
        return FirebaseAnalytics.Event.LEVEL_UP;
      case KUnlockAchievement:
        return FirebaseAnalytics.Event.UNLOCK_ACHIEVEMENT;
      case KConsumeCredits:
        return FirebaseAnalytics.Event.SPEND_VIRTUAL_CURRENCY;
      default:
        return tEvent.toString();        
    }    
  }  

  @Override
  protected String mapEventParam(TEventParam tEventParam) {
    switch (tEventParam) {
      case KCurrency:
        return FirebaseAnalytics.Param.CURRENCY;
      case KRegistrationMethod:
        return FirebaseAnalytics.Param.SIGN_UP_METHOD;
      case KType:
        return FirebaseAnalytics.Param.CONTENT_TYPE;
      case KSearchString:
        return FirebaseAnalytics.Param.SEARCH_TERM;
      case KNumItems:
        return FirebaseAnalytics.Param.QUANTITY;
      case KPrice:
        return FirebaseAnalytics.Param.PRICE;
      case KLevel:
        return FirebaseAnalytics.Param.LEVEL;
      case KValue:
        return FirebaseAnalytics.Param.VALUE;
      default:
        return tEventParam.toString();
    }
  }

  @Override
  protected String mapEventParamValue(Object object) {
    if (object instanceof Boolean) {
      return ((Boolean)object).booleanValue() ? "1" : "0";
    }
    // Arrays are flattened to one readable string, for example {"a", 2} becomes "[a, 2]".
    if (object instanceof Object[]) {
      Object[] rawParams = (Object[]) object;
      return Arrays.toString(rawParams);
    }
    return object.toString();
  }

  /**
   * Events go straight to logEvent and this channel keeps no buffer, so there is nothing to flush.
   */
  @Override
  public void flush() {
  }

  @Override
  public void log(Context context, String event) {
    String mapEvent = this.mapEventName(event);
    // Events without parameters are logged with a null parameter bundle.
    mFirebaseAnalytics.logEvent(mapEvent, null);
  }

  @Override
  public void log(Context context, String event, Bundle eventParams) {
    // Map TEvent names and TEventParam names
    String mapEvent = this.mapEventName(event);
    Bundle mappedBundle = mapBundle(eventParams);
    mFirebaseAnalytics.logEvent(mapEvent, mappedBundle);
  }

  @Override
  public void log(Context context, String event, Bundle eventParams, List<Bundle> products) {
    // Delegates to the three-argument log; the products list is not passed on.
    this.log(context, event, eventParams);
  }

  @Override
  public void log(Context context, String event, double value) {
    // Map TEvent to EVENT_NAME_* naming convention
    String mapEvent = this.mapEventName(event);
    Bundle bundle = new Bundle();
    // The value travels as a double under the "value" key, the same name Firebase uses for
    // FirebaseAnalytics.Param.VALUE.
    bundle.putDouble("value", value);

    mFirebaseAnalytics.logEvent(mapEvent, bundle);
  }

  @Override
  public void log(Context context, String event, double value, Bundle eventParams) {
    // Map TEvent names and TEventParam names
    String mapEvent = this.mapEventName(event);
    Bundle mappedBundle = mapBundle(eventParams);
    // Added after mapping, so it replaces any "value" entry the mapped parameters already had,
    // such as a mapped KValue.
    mappedBundle.putDouble("value", value);

    mFirebaseAnalytics.logEvent(mapEvent, mappedBundle);
  }

  @Override
  public void log(Context context, String event, double value, Bundle eventParams, List<Bundle> products) {
    // Delegates to the four-argument log; the products list is not passed on.
    this.log(context, event, value, eventParams);
  }
}
