/*
 * Loads the two ValuePotion credentials through the inherited getString and keeps them in one
 * cached instance for ValuePotionLogChannel. Both must be present and non-empty. The client id is
 * checked first, so when both are missing the error names the client id.
 */
package id.co.raltatec.android.analytics.valuepotion;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

/**
 * Reads the ValuePotion client id and secret key from manifest metadata. The key prefix
 * "id.co.raltatec.android.config.valuepotion" differs from this class's own package.
 */
public class ValuePotionConfig extends ManifestReader {
    private static final String TAG = "ValuePotionConfig";
    private static ValuePotionConfig sInstance = null;
    private static final String PACKAGE_NAME = "id.co.raltatec.android.config.valuepotion";
    private static final String CLIENT_ID = String.format("%s.%s", PACKAGE_NAME, "CLIENT_ID");
    private static final String SECRET_KEY = String.format("%s.%s", PACKAGE_NAME, "SECRET_KEY");
    private String mClientId;
    private String mGcmSenderId;
    private String mSecretKey;

    /**
     * Throws before the instance is assigned, so a partly read configuration is never cached.
     */
    private ValuePotionConfig(Context context) {
        if (context == null) {
            throw new NullPointerException("The context parameter is null.");
        }

        String clientId = this.getString(context, CLIENT_ID);
        if (clientId == null || clientId.isEmpty()) {
            throw new IllegalArgumentException("The " + CLIENT_ID + " configuration setting is invalid.");
        }
        this.mClientId = clientId;
        NLog.d(TAG, "Retrieved " + CLIENT_ID + " setting value: " + this.mClientId);

        String secretKey = this.getString(context, SECRET_KEY);
        if (secretKey == null || secretKey.isEmpty()) {
            throw new IllegalArgumentException("The " + SECRET_KEY + " configuration setting is invalid.");
        }
        this.mSecretKey = secretKey;
        // Only the key name is logged for the secret, not its value, unlike the client id.
        NLog.d(TAG, "Retrieved " + SECRET_KEY + " setting value.");
    }

    /**
     * Built on the first call from that call's context and reused afterwards. A failed
     * construction caches nothing, so a later call retries.
     */
    public static ValuePotionConfig getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ValuePotionConfig(context);
        }

        return sInstance;
    }

    // GETTERS

    public String getClientId() {
        return this.mClientId;
    }

    public String getSecretKey() {
        return this.mSecretKey;
    }

}
