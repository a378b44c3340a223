/*
 * Reads the Amplitude API key and two boolean flags from manifest settings through ManifestReader
 * and keeps them in one shared instance. getInstance builds that instance on the first call and
 * returns it afterwards, so the settings are read once and any context passed later is ignored.
 */
package id.co.raltatec.android.analytics.amplitude;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

/**
 * Every setting is read under a key prefixed with this package name, e.g.
 * "id.co.raltatec.android.analytics.amplitude.API_KEY".
 */
public class AmplitudeConfig extends ManifestReader {
    private static final String TAG = "AmplitudeConfig";
    private static final String PACKAGE_NAME = "id.co.raltatec.android.analytics.amplitude";

    private static final String API_KEY =
            String.format("%s.%s", PACKAGE_NAME, "API_KEY");

    private static final String ENABLE_LOGGING =
            String.format("%s.%s", PACKAGE_NAME, "ENABLE_LOGGING");

    private static final String TRACK_SESSION_EVENTS =
            String.format("%s.%s", PACKAGE_NAME, "TRACK_SESSION_EVENTS");

    private static AmplitudeConfig sInstance = null;

    private String mApiKey;
    private boolean mEnableLogging;
    private boolean mTrackSessionEvents;

    /**
     * Fails fast: a null context or a missing or empty API key throws, so no instance exists
     * without a key; the two flags are read with no such check.
     */
    private AmplitudeConfig(Context context) {
        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }
        String apiKey = this.getString(context, API_KEY);
        if (apiKey == null || apiKey.isEmpty()) {
            throw new IllegalArgumentException("The AppsFlyer " + API_KEY + " configuration setting is null or invalid.");
        } else {
            this.mApiKey = apiKey;
            NLog.d(TAG, "Retrieved " + API_KEY + " setting value: " + mApiKey);
        }
        this.mEnableLogging = this.getBoolean(context, ENABLE_LOGGING);
        this.mTrackSessionEvents = this.getBoolean(context, TRACK_SESSION_EVENTS);
    }

    /**
     * If the constructor throws, sInstance stays null, so the next call reads the settings again.
     */
    public static AmplitudeConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AmplitudeConfig(context);
        }
        return sInstance;
    }

    public String getApiKey() {
        return mApiKey;
    }

    public boolean getEnableLogging() {
        return mEnableLogging;
    }

    public boolean getTrackSessionEvents() {
        return mTrackSessionEvents;
    }
}
