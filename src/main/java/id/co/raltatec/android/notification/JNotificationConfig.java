/*
 * Reads three required manifest values once: client id, secret key and sender id. It caches them
 * in a lazily created singleton. A null context raises NullPointerException, and any null or empty
 * value raises IllegalArgumentException, so a half-filled config is never stored. sInstance is
 * assigned only after the constructor returns, so a failed call leaves it null and the next
 * getInstance call reads the manifest again.
 */
package id.co.raltatec.android.notification;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

public class JNotificationConfig extends ManifestReader {
	
	private static final String TAG = JNotificationConfig.class.getSimpleName();
	/**
	 * Prefixed keys are read in full, e.g. CLIENT_ID reads
	 * "id.co.raltatec.android.config.valuepotion.CLIENT_ID"; GCM_SENDER_ID is read as plain
	 * "SENDER_ID".
	 */
	private static final String PACKAGE_NAME = "id.co.raltatec.android.config.valuepotion";
	private static final String GCM_SENDER_ID = "SENDER_ID";
	private static final String CLIENT_ID = String.format("%s.%s", PACKAGE_NAME, "CLIENT_ID");
	private static final String SECRET_KEY = String.format("%s.%s", PACKAGE_NAME, "SECRET_KEY");

	private static JNotificationConfig sInstance = null;
	
	private String mClientId;
	private String mSecretKey;
	private String mGcmSenderId;
	
	private JNotificationConfig(Context context) {
		if (context == null) {
			throw new NullPointerException("The context parameter is null.");
		}
		
		// Values are checked in a fixed order, and the first missing one throws, so later values
		// are not read.
		String clientId = getString(context, CLIENT_ID);
		if (clientId == null || clientId.isEmpty()) {
			NLog.e(TAG, "The " + CLIENT_ID + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + CLIENT_ID + " configuration setting is invalid.");
		} else {
			mClientId = clientId;
			NLog.d(TAG, "Retrieved " + CLIENT_ID + " setting value: " + mClientId);
		}
		
		String secretKey = getString(context, SECRET_KEY);
		if (secretKey == null || secretKey.isEmpty()) {
			NLog.e(TAG, "The " + SECRET_KEY + " parameter is null or invalid.");
			throw new IllegalArgumentException("The " + SECRET_KEY + " configuration setting is invalid.");
		} else {
			mSecretKey = secretKey;
			// Unlike the other two settings, the secret key's value is left out of the log.
			NLog.d(TAG, "Retrieved " + SECRET_KEY + " setting value.");
		}

        String gcmSenderId = getString(context, GCM_SENDER_ID);
        if (gcmSenderId == null || gcmSenderId.isEmpty()) {
            NLog.e(TAG, "The " + GCM_SENDER_ID + " parameter is null or invalid.");
            throw new IllegalArgumentException("The " + GCM_SENDER_ID + " configuration setting is invalid.");
        } else {
            mGcmSenderId = gcmSenderId;
            NLog.d(TAG, "Retrieved " + GCM_SENDER_ID + " setting value: " + mGcmSenderId);
        }
	}
	
	/**
	 * The context is used only until construction succeeds; after that it is ignored.
	 */
	public static JNotificationConfig getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new JNotificationConfig(context);
		}
		
		return sInstance;
	}
	
	public String getClientId() {
		return mClientId;
	}
	
	public String getSecretKey() {
		return mSecretKey;
	}

    public String getGcmSenderId() {
        return mGcmSenderId;
    }
	
}
