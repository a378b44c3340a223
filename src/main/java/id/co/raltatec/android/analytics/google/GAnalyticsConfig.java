/*
 * Reads the Google Analytics and AdWords settings from the app manifest once and keeps them in a
 * process-wide singleton that the log channel queries. The constructor reads four keys, each
 * prefixed with this package name. It rejects a missing or empty tracking id, conversion id or
 * alphanumeric value with IllegalArgumentException, so a built instance holds all three strings.
 * The debug flag is read without a check.
 */
package id.co.raltatec.android.analytics.google;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class GAnalyticsConfig extends ManifestReader {
  private final static String TAG = "GAdWordsConfig";
  private final static String PACKAGE_NAME = "id.co.raltatec.android.analytics.google";
  /**
   * Keys carry the package as prefix, e.g. "id.co.raltatec.android.analytics.google.TRACKING_ID".
   */
  private final static String TRACKING_ID = String.format("%s.%s", PACKAGE_NAME, "TRACKING_ID");
  private final static String DEBUG_MODE = String.format("%s.%s", PACKAGE_NAME, "DEBUG_MODE");
  private final static String ADWORDS_CONVERSION_ID = String.format("%s.%s", PACKAGE_NAME, "adwords.CONVERSION_ID");
  private final static String ADWORDS_ALPHANUMERIC = String.format("%s.%s", PACKAGE_NAME, "adwords.ALPHANUMERIC");

  /**
   * Created on the first getInstance call and reused afterwards, so only the context given on that
   * first call is ever read.
   */
  private static GAnalyticsConfig sInstance;

  private String mTrackingId;
  private boolean mDebugMode;
  private String mConversionId, mAlphaNumeric;

  /**
   * If the constructor throws, sInstance stays null, so a later call reads the manifest again.
   */
  public static GAnalyticsConfig getInstance(Context context) {
        if (sInstance == null)
            sInstance = new GAnalyticsConfig(context);

        return sInstance;
    }


  private GAnalyticsConfig(Context context){
    if (context == null) {
        throw new NullPointerException("The context parameter is null.");
    }

    // A failed check throws before the instance is published, so no caller gets an instance with
    // some fields unset.
    String trackingId = getString(context, TRACKING_ID);
    if (trackingId == null || trackingId.isEmpty()) {
      throw new IllegalArgumentException("The GoogleAnalytics " + TRACKING_ID + " configuration setting is null or invalid.");
    }
    mTrackingId = trackingId;
    NLog.d(TAG, "Retrieved " + TRACKING_ID + " setting value: " + mTrackingId);
    // Read with no validation, unlike the three string settings.
    mDebugMode = getBoolean(context, DEBUG_MODE);
    NLog.d(TAG, "Retrieved " + DEBUG_MODE + " setting value: " + mDebugMode);

    String conversionId = getString(context, ADWORDS_CONVERSION_ID);
    if (conversionId == null || conversionId.isEmpty()) {
      throw new IllegalArgumentException("The GoogleAdwords " + ADWORDS_CONVERSION_ID + " configuration setting is invalid.");
    }
    mConversionId = conversionId;
    NLog.d(TAG, "Retrieved " + ADWORDS_CONVERSION_ID + " setting value: " + mConversionId);

    String alphanumeric = getString(context, ADWORDS_ALPHANUMERIC);
    if (alphanumeric == null || alphanumeric.isEmpty()) {
      throw new IllegalArgumentException("The GoogleAdwords " + ADWORDS_ALPHANUMERIC + " configuration setting is invalid.");
    }
    NLog.d(TAG, "Retrieved " + ADWORDS_ALPHANUMERIC + " setting value: " + alphanumeric);
    mAlphaNumeric = alphanumeric;
  }


  public String getTrackingId() {
    return mTrackingId;
  }

  public boolean getDebugMode(){
      return mDebugMode;
  }

  public String getConversionId(){
    return mConversionId;
  }

  public String getAlphaNumeric(){
    return mAlphaNumeric;
  } 

}
