/*
 * Passes a refreshed push token to Facebook's AppEventsLogger as the push-notification
 * registration id.
 */
package id.co.raltatec.android.notification.facebook;

import com.facebook.appevents.AppEventsLogger;

import id.co.raltatec.android.common.NLog;

/**
 * <p>
 * {@link AppEventsLogger} Token notification wrapper.
 * </p>
 */
public class JFacebookTokenListener {
    public static void onTokenRefresh(String token) {
        NLog.d("JFacebookTokenListener", "onTokenRefresh");
        AppEventsLogger.setPushNotificationsRegistrationId(token);
    }
}
