/*
 * Reads the ChartBoost app id and app signature through the inherited getString and keeps them in
 * a singleton created on first use. The constructor rejects a null context and throws on the first
 * key that is null or empty, so getInstance only ever stores a fully populated instance.
 */
package id.co.raltatec.android.analytics.chartboost;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class ChartBoostConfig extends ManifestReader {

    private static final String PACKAGE_NAME = "id.co.raltatec.android.analytics.chartboost";

    private final static String TAG = "ChartBoostConfig";
    private static ChartBoostConfig sInstance = null;


    /**
     * Both keys are namespaced with PACKAGE_NAME.
     */
    private static final String APP_ID = String.format("%s.%s", PACKAGE_NAME, "APP_ID");
    private static final String APP_SIGNATURE = String.format("%s.%s", PACKAGE_NAME, "APP_SIGNATURE");

    // ChartBoost member fields
    private String mAppId;
    private String mAppSignature;


    private ChartBoostConfig(Context context) {

        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }

        // get APP_ID
        String appId = getString(context, APP_ID);

        if ((appId == null) || (appId.isEmpty())) {
            throw new IllegalArgumentException("The ChartBoost " + APP_ID + " configuration setting is null or invalid.");
        }

        this.mAppId = appId;
        NLog.d(TAG, "Retrieved " + APP_ID + " setting value: " + this.mAppId);

        // get APP_SIGNATURE
        String appSignature = getString(context, APP_SIGNATURE);
        if ((appSignature == null) || (appSignature.isEmpty())) {
            throw new IllegalArgumentException("The ChartBoost " + APP_SIGNATURE + " configuration setting is null or invalid.");
        }

        this.mAppSignature = appSignature;
        NLog.d(TAG, "Retrieved " + APP_SIGNATURE + " setting value");
    }

    /**
     * The first successful call fixes the values, so later context arguments are ignored. A failed
     * construction leaves sInstance null, and the next call tries again.
     */
    public static ChartBoostConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ChartBoostConfig(context);
        }

        return sInstance;
    }

    public String getAppId() {
        return mAppId;
    }

    public String getAppSignature() {
        return mAppSignature;
    }
}
