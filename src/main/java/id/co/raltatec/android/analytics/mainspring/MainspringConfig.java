/*
 * Reads the Mainspring product id, platform and optional service URL from the app manifest once
 * and keeps them in a singleton. Product id and platform are read under the shared sdk prefix,
 * while the service URL uses this package's prefix. A product id of 0 or less, or a negative
 * platform, throws IllegalArgumentException and no instance is kept.
 */
package id.co.raltatec.android.analytics.mainspring;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class MainspringConfig extends ManifestReader {
  private final static String TAG = "MainspringConfig";
  private final static String PACKAGE_NAME = "id.co.raltatec.android.analytics.mainspring";

  private final static String PRODUCT_ID = String.format("%s.%s", "id.co.raltatec.android.sdk", "PRODUCT_ID");
  private final static String PLATFORM = String.format("%s.%s", "id.co.raltatec.android.sdk", "PLATFORM");
  private final static String SERVICE_URL = String.format("%s.%s", PACKAGE_NAME, "SERVICE_URL");

  private static MainspringConfig sInstance;
  private int mProductId, mPlatform;
  private String mServiceUrl;

  private MainspringConfig(Context context)
  {
    mPlatform = -1;

    if (context == null) {
        throw new NullPointerException("The context parameter is null.");
    }

    int productId = getInt(context, PRODUCT_ID);
    int platform = getInt(context, PLATFORM);

    // Zero is rejected here as well as negatives, while platform 0 is allowed: product 0 throws,
    // but platform 0 passes.
    if (productId <= 0) {
        throw new IllegalArgumentException("The Mainspring " + PRODUCT_ID + " configuration setting is null or invalid.");
    }
    mProductId = productId;
    NLog.d(TAG, "Retrieved " + PRODUCT_ID + " setting value: " + productId);

    if(platform < 0){
      throw new IllegalArgumentException("The Mainspring " + PLATFORM + " configuration setting is null or invalid.");
    }

    mPlatform = platform;
    NLog.d(TAG, "Retrieved " + PLATFORM + " setting value: " + platform);

    // Optional: when set, the log goes to this URL instead of the platform's endpoint.
    mServiceUrl = getString(context, SERVICE_URL);

  }


  /**
   * If construction throws, sInstance stays null and the next call reads the manifest again.
   */
  public static MainspringConfig getInstance(Context context) {
        if (sInstance == null)
            sInstance = new MainspringConfig(context);

        return sInstance;
    }

  public int getProductId() { 
    return mProductId;
  }

  public int getPlatform() {
    return mPlatform;
  }

  public String getServiceUrl() {
    return mServiceUrl;
  }

}
