/*
 * Holds the TalkingData app id, read once through the inherited getString under the
 * package-prefixed key, and shares it through a single cached instance that TalkingDataLogChannel
 * reads before starting the SDK. A missing or empty value makes construction fail with
 * IllegalArgumentException.
 */
package id.co.raltatec.android.analytics.talkingdata;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class TalkingDataConfig extends ManifestReader {
    private static final String TAG = "TalkingDataConfig";
    private static TalkingDataConfig sInstance = null;
    private static final String PACKAGE_NAME = "id.co.raltatec.android.analytics.talkingdata";
    private static final String APP_ID = String.format("%s.%s", PACKAGE_NAME, "APP_ID");
    private String mAppId;


    private TalkingDataConfig(Context context) {
        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }

        // The key is the package prefix plus ".APP_ID", i.e.
        // "id.co.raltatec.android.analytics.talkingdata.APP_ID".
        String appId = this.getString(context, APP_ID);
        if (appId == null || appId.isEmpty()) {
            throw new IllegalArgumentException("The TalkingData " + APP_ID + " configuration setting is null or invalid.");
        }
        this.mAppId = appId;
        NLog.d(TAG, "Retrieved " + APP_ID + " setting value: " + this.mAppId);
    }

    /**
     * The first call builds the instance from its context, and later calls return that instance
     * and ignore their argument. If construction throws, nothing is cached, so the next call tries
     * again.
     */
    public static TalkingDataConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new TalkingDataConfig(context);
        }

        return sInstance;
    }

    // GETTERS

    public String getAppId() {
        return this.mAppId;
    }

}
