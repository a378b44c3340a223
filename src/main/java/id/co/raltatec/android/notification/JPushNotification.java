/*
 * Initializes ValuePotion and its GCM push registration from the manifest settings held by
 * JNotificationConfig. The two steps are checked and run independently, and each step that is
 * skipped is logged.
 */
package id.co.raltatec.android.notification;

import android.app.Activity;

import com.valuepotion.sdk.ValuePotion;

import id.co.raltatec.android.common.NLog;

/**
 * <p>
 * {@link ValuePotion} Push notification wrapper.
 * </p>
 */
public class JPushNotification {

	private static final String TAG = JPushNotification.class.getSimpleName();
	
	private JPushNotification() {
	}

	/**
	 * Initialize push notification.
	 * 
	 * @param activity required.
	 */
	public static void init(Activity activity) {
		String clientId = null;
		String secretKey = null;
		String gcmSenderId = null;

		// Retrieve ValuePotion initialization settings from the Manifest
		try {
			// If the config cannot be built, the exception is thrown before any assignment. All
			// three locals then stay null, so both init steps below are skipped.
			clientId = JNotificationConfig.getInstance(activity).getClientId();
			secretKey = JNotificationConfig.getInstance(activity).getSecretKey();
			gcmSenderId = JNotificationConfig.getInstance(activity).getGcmSenderId();

		} catch (IllegalArgumentException e) {
			NLog.e(TAG, String.format("Exception raised: %s", e.toString()));
		}

		if (clientId == null || clientId.isEmpty() || secretKey == null || secretKey.isEmpty()) {
			NLog.e(TAG, String.format("The ValuePotion initialization settings is null or missing."));
		} else {
			ValuePotion.init(activity, clientId, secretKey);
			NLog.d(TAG, String.format("ValuePotion initialization successful"));
		}

		if (gcmSenderId == null || gcmSenderId.isEmpty()) {
			NLog.e(TAG, String.format("The ValuePotion GCM_SENDER_ID setting is null."));
		} else {
			ValuePotion.initGCM(activity, gcmSenderId);
			NLog.d(TAG, String.format("ValuePotion GCM Sender ID assigned - %s", gcmSenderId));
		}
	}
	
}
