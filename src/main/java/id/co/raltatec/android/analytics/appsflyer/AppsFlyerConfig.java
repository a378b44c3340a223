/*
 * Loads the AppsFlyer settings through the inherited getString and getBoolean readers and keeps
 * them in a singleton created on first use. The private constructor checks each required string
 * key in turn and throws on the first one that is null or empty, so getInstance never stores a
 * partly filled instance. Callers reach the values through getInstance followed by the getters.
 */
package id.co.raltatec.android.analytics.appsflyer;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class AppsFlyerConfig extends ManifestReader {

    /**
     * Prefix for the namespaced keys. SENDER_ID is the only key read without it.
     */
    private static final String PACKAGE_NAME = "id.co.raltatec.android.analytics.appsflyer";

    private final static String TAG = "AppsFlyerConfig";
    private static AppsFlyerConfig sInstance = null;

    // appsflyer constants
    private static final String DEV_KEY = String.format("%s.%s", PACKAGE_NAME, "DEV_KEY");
    private static final String SENDER_ID = "SENDER_ID";
    private static final String CURRENCY = String.format("%s.%s", PACKAGE_NAME, "CURRENCY");
    private static final String ENABLE_HTTP_FALLBACK = String.format("%s.%s", PACKAGE_NAME, "ENABLE_HTTP_FALLBACK");

    // AppsFlyer member fields
    private String mDevKey;
    private String mCurrency;
    private boolean mEnableHttpFallback;
    private String mSenderId;

    /**
     * A null context throws NullPointerException before any key is read.
     */
    private AppsFlyerConfig(Context context) {

        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }

        // get AppsFlyer Key
        String devKey = getString(context, DEV_KEY);

        if ((devKey == null) || (devKey.isEmpty())) {
            throw new IllegalArgumentException("The AppsFlyer " + DEV_KEY + " configuration setting is null or invalid.");
        }

        this.mDevKey = devKey;
        NLog.d(TAG, "Retrieved " + DEV_KEY + " setting value");

        // get AppsFlyer currency code
        String currency = getString(context, CURRENCY);
        if ((currency == null) || (currency.isEmpty())) {
            throw new IllegalArgumentException("The AppsFlyer " + CURRENCY + " configuration setting is null or invalid.");
        }

        this.mCurrency = currency;
        NLog.d(TAG, "Retrieved " + CURRENCY + " setting value: " + this.mCurrency);

        // get gcm project number
        String senderId = getString(context, SENDER_ID);
        // Only null and empty values are rejected here. A value of exactly three characters passes
        // this check and becomes an empty sender id once the prefix is dropped below. A shorter
        // value makes substring throw StringIndexOutOfBoundsException.
        if ((senderId == null) || (senderId.isEmpty())) {
            throw new IllegalArgumentException("The AppsFlyer " + SENDER_ID + " configuration setting is null or invalid.");
        }

        // drop the three-character prefix of the stored value
        this.mSenderId = senderId.substring(3);
        NLog.d(TAG, "Retrieved " + SENDER_ID + " setting value: " + senderId);

        // get enable http fall back boolean
        this.mEnableHttpFallback = getBoolean(context, ENABLE_HTTP_FALLBACK);
        NLog.d(TAG, "Retrieved " + ENABLE_HTTP_FALLBACK + " setting value: " + this.mEnableHttpFallback);
    }

    /**
     * The first successful call fixes the instance, so later context arguments are ignored. If the
     * constructor throws, sInstance stays null and the next call tries again.
     */
    public static AppsFlyerConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppsFlyerConfig(context);
        }

        return sInstance;
    }

    public String getDevKey() {
        return mDevKey;
    }

    public String getCurrency() {
        return mCurrency;
    }

    public boolean getEnableHttpFallback() {
        return mEnableHttpFallback;
    }

    /**
     * Returns the sender id with its first three characters already removed; for example, a stored
     * value xyz123 yields 123.
     */
    public String getGCMProjectNumber() {
        return mSenderId;
    }
}
