/*
 * Sends analytics events to the Flurry agent, using settings from the channel's config bundle. The
 * constructor reads the developer key and debug flag and calls initialize, which sets up logging,
 * crash capture and the session timeout and then starts the first session. activate and deactivate
 * start and end Flurry sessions. Each Context-taking log overload delegates to a String-based
 * overload that builds a string map for FlurryAgent.logEvent. Event names are passed as given,
 * without mapEventName.
 */
package id.co.raltatec.android.analytics.flurry;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.common.NLog;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FlurryAnalyticsLogChannel extends BaseChannel {

  private static final String TAG = "FlurryLogChannel";
  private static final String DEV_KEY = "id.co.raltatec.android.analytics.flurry.DEV_KEY";
  private static final String DEBUG_MODE = "id.co.raltatec.android.analytics.flurry.DEBUG_MODE";
  private Context mContext;
  private Boolean mInit;
  private String mDevKey;

  public FlurryAnalyticsLogChannel(Context context, Bundle configBundle) {
    super(context, configBundle);
    mContext = context;
    mInit = false;
    mDevKey = configBundle.getString(DEV_KEY);
    // Bundle.getBoolean returns false when the key is absent, so debug mode is off unless it is
    // configured.
    boolean debugMode = configBundle.getBoolean(DEBUG_MODE);
    mInit = initialize(mDevKey, debugMode);
  }

  /**
   * Returns false without calling Flurry when the key is null or empty. Otherwise init runs before
   * the logging setters and the session start, and the method returns true.
   */
  private Boolean initialize(String devKey, Boolean debugMode) {
    // Initialize the Flurry agent
    NLog.d(TAG, String.format("Initializing Flurry Agent - key: %s  debug: %d", devKey, debugMode ? 1 : 0));
    if (devKey == null || devKey.isEmpty()) {
      NLog.e(TAG, String.format("The %s setting is null or invalid.", DEV_KEY));
      return false;
    }

    FlurryAgent.init(mContext, devKey);

    // Debug mode turns on verbose agent logging and turns event logging off; otherwise agent
    // logging is off and event logging is on.
    if (debugMode) {
      FlurryAgent.setLogEnabled(true);
      FlurryAgent.setLogEvents(false);
      FlurryAgent.setLogLevel(Log.VERBOSE);
    }
    else {
      FlurryAgent.setLogEnabled(false);
      FlurryAgent.setLogEvents(true);
    }


    FlurryAgent.setCaptureUncaughtExceptions(true);
    // 2 * 60 * 1000 = 120000 ms, so a session resumed within two minutes continues instead of
    // starting anew.
    FlurryAgent.setContinueSessionMillis(2 * 60 * 1000);
    FlurryAgent.onStartSession(mContext, devKey);
    return true;
  }
  public void activate(Context context, double duration) {
    NLog.d(TAG, "activate app");
    // Reuses the developer key stored by the constructor.
    FlurryAgent.onStartSession(context, mDevKey);
  }

  public void deactivate(Context context, double duration) {
    NLog.d(TAG, "deactivate app");
    FlurryAgent.onEndSession(context);
  }

  @Override
  public void log(Context context, String event) {
    NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
    // Logs the event name alone, with no parameters.
    FlurryAgent.logEvent(event);
  }

  @Override
  public void log(Context context, String event, Bundle eventParams) {
    // Map TEventParam names and log the event
    this.log(event, eventParams);
  }

  @Override
  public void log(Context context, String event, Bundle eventParams, List<Bundle> products) {
    // Delegates to the String-based overload; the products list is not passed on.
    this.log(event, eventParams);
  }

  @Override
  public void log(Context context, String event, double value) {
    this.log(event, value);
  }

  @Override
  public void log(Context context, String event, double value, Bundle eventParams) {
    this.log(event, value, eventParams);
  }

  @Override
  public void log(Context context, String event, double value, Bundle eventParams, List<Bundle> products) {
    this.log(event, value, eventParams);
  }

  public void log(String event, Bundle eventParams) {
    NLog.d(TAG, String.format("log - event: %s  package: %s", event, mContext.getPackageName()));
    // Parameters are converted by mapBundleToStringMap into the Map<String, String> that Flurry
    // accepts.
    FlurryAgent.logEvent(event, mapBundleToStringMap(eventParams));
  }

  public void log(String event, double value) {
    // Log the event with its value as the only parameter
    NLog.d(TAG, String.format("log - event: %s  value: %f package: %s", event, value, mContext.getPackageName()));
    Map<String, String> params = new HashMap<String, String>();
    // Flurry parameters are strings, so the value is stored as text under KValue's name; for
    // example 12.5 becomes "12.5".
    params.put(TEventParam.KValue.toString(), String.valueOf(value));

    FlurryAgent.logEvent(event, params);
  }

  public void log(String event, double value, Bundle eventParams) {
    // Map TEventParam names and log the event
    NLog.d(TAG, String.format("log - event: %s value: %f package: %s", event, value, mContext.getPackageName()));
    Map<String, String> mappedBundle = mapBundleToStringMap(eventParams);
    // Put after conversion, so it overrides any KValue entry that came from the bundle.
    mappedBundle.put(TEventParam.KValue.toString(), String.valueOf(value));

    FlurryAgent.logEvent(event, mappedBundle);    
  }

  /**
   * Events go straight to FlurryAgent and this channel keeps no buffer, so flush does nothing.
   */
  @Override
  public void flush() {
  }
}
