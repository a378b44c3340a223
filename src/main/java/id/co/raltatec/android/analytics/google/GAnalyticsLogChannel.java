/*
 * Sends app events to Google Analytics and reports purchases to AdWords conversion and remarketing
 * tracking. The constructor takes the ids from the GAnalyticsConfig singleton and builds one
 * Tracker. If the config throws, the tracker stays null and later Analytics hits are skipped.
 * Every public log overload funnels into the private log method. That method sends an app view and
 * an event hit, then adds the AdWords report for a purchase or sets an empty screen name for a
 * navigate. Activity starts and stops are reported through activate and deactivate, since
 * automatic activity tracking is turned off on the tracker.
 */
package id.co.raltatec.android.analytics.google;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.ads.conversiontracking.AdWordsConversionReporter;
import com.google.ads.conversiontracking.AdWordsRemarketingReporter;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.analytics.EventLogger;
import id.co.raltatec.android.analytics.TEvent;
import id.co.raltatec.android.analytics.TEventParam;
import id.co.raltatec.android.common.NLog;

import java.util.List;

public class GAnalyticsLogChannel extends BaseChannel {
    private static final String TAG = "GAnalyticsLogChannel";
    private Context mContext;
    private static final String DEFAULT_CATEGORY = "All";
    private Tracker mTracker;
    private String mGoogleAdwordsConversionId, mGoogleAdwordsAlphanumeric;

    public GAnalyticsLogChannel(Context context, Bundle arguments) {
        super(context, arguments);
        mContext = context;
        String trackingId;
        boolean debugMode;

        // A missing setting surfaces here as IllegalArgumentException from the config. The channel
        // is still constructed, but it sends no Analytics hits.
        try {
          GAnalyticsConfig config = GAnalyticsConfig.getInstance(context);
          trackingId = config.getTrackingId();
          debugMode = config.getDebugMode();
          mGoogleAdwordsConversionId = config.getConversionId();
          mGoogleAdwordsAlphanumeric = config.getAlphaNumeric();
        } catch (IllegalArgumentException e) {
          mTracker = null;
          NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
          return;
        }

        mTracker = getGaTracker(mContext, trackingId, debugMode);

        NLog.d(TAG, String.format("GAnalyticsLogChannel initialization successful"));
    }

  @Override
  public void activate(Context context, double duration) {
      NLog.d(TAG, "activate");
      GoogleAnalytics.getInstance(context).reportActivityStart((Activity) context) ;
  }

  @Override
    public void deactivate(Context context, double duration) {
      NLog.d(TAG, "deactivate");
      GoogleAnalytics.getInstance(context).reportActivityStop((Activity) context) ;
    }

  /**
   * In debug mode the app is opted out and dry run is on, so hits are not sent to Analytics.
   */
  private Tracker getGaTracker(Context context, String trackingId, Boolean debugMode) {
    NLog.d(TAG, String.format("gaGetTracker - tracking id: %s  debugMode: %s", trackingId, debugMode));

    GoogleAnalytics instance = GoogleAnalytics.getInstance(context);

    if (debugMode) {
      NLog.d(TAG, "Debug mode is active.");
      GoogleAnalytics.getInstance(context).setAppOptOut(true);
      GoogleAnalytics.getInstance(context).setDryRun(true);
      GoogleAnalytics.getInstance(context).getLogger().setLogLevel(0);
    }
    // The session timeout is 300 seconds. Automatic activity tracking is off, so activity
    // boundaries come only from this class's explicit report calls. Advertising id collection is
    // on.
    Tracker t = instance.newTracker(trackingId);
    if (t != null) {
      t.setSessionTimeout(300);
      t.enableAutoActivityTracking(false);
      t.enableAdvertisingIdCollection(true);
    }
    return t;
  }

  /**
   * Maps actionName to a TEvent. An activity start reports the start, sends one screen view for
   * the given screen and then clears the screen name so later hits do not carry it. An activity
   * end clears the screen name and reports the stop. Returns true only for these two events and
   * false otherwise; category, price and arguments are not read.
   */
  private Boolean customHandleEvent(Context context, String actionName, String category, String screen, Double price, Bundle arguments) {

    final TEvent event = TEvent.fromString(actionName) ;

    if (event != null) {

      NLog.d(TAG, String.format("Mapped %s to a known event.", actionName));

      if(event == TEvent.KActivityStart){
        GoogleAnalytics.getInstance(context).reportActivityStart((Activity) context) ;
        mTracker.setScreenName(screen);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        mTracker.setScreenName(null);

        NLog.d(TAG, String.format("Custom handled event %s - screen name: %s", actionName, screen));

        // This is a custom event, return true.
        return true;
      }else if(event == TEvent.KActivityEnd){
        if (mTracker != null) {
          mTracker.setScreenName(null);
        }
        GoogleAnalytics.getInstance(context).reportActivityStop((Activity) context) ;
        NLog.d(TAG, String.format("Custom handled event %s.", actionName));
        return true;
      }
    } else {
      NLog.d(TAG, String.format("%s is not a known event.", actionName));
    }

    // Nothing has been done, we don't have a custom handling for this event.
    return false;
  }

  /**
   * The category comes from EventLogger's current category, not from arguments. A null or blank
   * value falls back to DEFAULT_CATEGORY, e.g. "  " becomes "All".
   */
  private String getCategory(Bundle arguments) {
    String category = EventLogger.getCurrentCategory();
    if (category == null || category.trim().length() == 0) category = DEFAULT_CATEGORY;
    return category;
  }

  /**
   * Returns the KLabel string from the bundle, or null when the key is absent; the callers check
   * arguments for null first.
   */
  private String getLabel(Bundle arguments) {
    // default custom label is null
    String label = null;
    if (arguments.containsKey(TEventParam.KLabel.toString()))
      label = arguments.getString(TEventParam.KLabel.toString());
    return label;
  }

  /**
   * Returns the value as text, e.g. 4.99 becomes "4.99". Without arguments or a value key the
   * default is "0".
   */
  private String getPrice(Bundle arguments) {
    // default custom price is 0
    String price = "0";
    if (arguments != null && arguments.containsKey(TEventParam.KValue.toString()))
      price = Double.toString(arguments.getDouble(TEventParam.KValue.toString()));
    return price;
  }

  /**
   * Reports a repeatable conversion with the price text from getPrice, then a remarketing hit
   * carrying the arguments as a map. Both use the conversion id read from the config.
   */
  private void doAdWordsReport(Context context, Bundle arguments){
    String price = getPrice(arguments);
    AdWordsConversionReporter.reportWithConversionId(
        context,
        mGoogleAdwordsConversionId,
        mGoogleAdwordsAlphanumeric,
        price,
        true) ; // isRepeatable

    AdWordsRemarketingReporter.reportWithConversionId(
        context,
        mGoogleAdwordsConversionId,
        mapBundleToMap(arguments, true));
    
  }

  /**
   * When there is a tracker, each call sends an app view hit followed by an event hit. The label
   * and value are added only when they are non-null.
   */
  private void log(Context context, String category, String actionName, String label, Double value, Bundle arguments) {
    if (mTracker != null) {
      NLog.d(TAG, String.format("log - event: %s  category: %s  label: %s  value: %f  package: %s", actionName, category, label, value == null ? 0.0 : value, mContext.getPackageName()));

        NLog.d(TAG, String.format("Event %s is not custom handled.", actionName));
        HitBuilders.EventBuilder builder = null;

        mTracker.send(new HitBuilders.AppViewBuilder().build());

        builder = new HitBuilders.EventBuilder()
            .setCategory(category)
            .setAction(actionName);

        if(label != null) builder = builder.setLabel(label);
        // The event value is a long, so the price is rounded, e.g. 4.6 becomes 5 and 4.4 becomes
        // 4.
        if(value != null) builder = builder.setValue(Math.round(value));

        mTracker.send(builder.build());
    }

    // This runs whether or not a tracker exists, so purchases reach AdWords even when there is no
    // Analytics tracker.
    if(TEvent.KPurchase.toString().equals(actionName)){
      doAdWordsReport(context, arguments);
    }else if (TEvent.KNavigate.toString().equals(actionName) && mTracker != null){
      // Sets an empty screen name for the hits that follow.
      mTracker.setScreenName("");
    }
  }

  @Override
  public void log(Context context, String actionName) {
    // With no arguments the category is DEFAULT_CATEGORY and there is no label; a purchase logged
    // this way reports a price of "0".
    log(context, DEFAULT_CATEGORY, actionName, null, null, null);
  }

  @Override
  public void log(Context context, String actionName, double price) {
    log(context, DEFAULT_CATEGORY, actionName, null, price, null);
  }

  @Override
  public void log(Context context, String actionName, Bundle arguments) {
    String category = null, label = null;
    if (arguments != null) {
      category = getCategory(arguments);
      label = getLabel(arguments);
    }
    // The hit takes only the category and label read here; the arguments go on to a purchase's
    // AdWords report.
    log(context, category, actionName, label, null, arguments);
  }

  @Override
  public void log(Context context, String actionName, Bundle arguments, List<Bundle> items) {
    // The item bundles are dropped; only the event and its arguments are logged.
    log(context, actionName, arguments);

  }

  @Override
  public void log(Context context, String actionName, double price, Bundle arguments) {
    String category = null;
    String label = null;
    if (arguments != null) {
      category = getCategory(arguments);
      label = getLabel(arguments);
    }
    NLog.d(TAG, String.format("log - event: %s  category: %s  label: %s  value: %f  package: %s", actionName, category, label, price, mContext.getPackageName()));

    log(context, category, actionName, label, price, arguments);
  }

  @Override
  public void log(Context context, String actionName, double price, Bundle arguments, List<Bundle> items) {
    // Items are dropped here as well.
    log(context, actionName, price, arguments);
  }

  @Override
  public void flush() {
    /* do nothing */
  }


}
