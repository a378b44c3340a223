/*
 * Turns each incoming Firebase data message into a system notification and passes token refreshes
 * on to the SDK's listeners. onMessageReceived copies the data payload into a Bundle. It reads
 * that Bundle for the title, body, id and image, and also attaches it whole to the app's launch
 * intent, so the activity opened on tap receives the payload. A message without a title or body
 * stops there. Otherwise the SDK is told of the receipt, icons and tone are looked up by resource
 * name, and the notification is posted under one fixed id. onNewToken sends the refreshed token to
 * the Facebook, AppsFlyer and InitializationManager listeners.
 */
package id.co.raltatec.android.sdk.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.common.NLog;
import id.co.raltatec.android.notification.facebook.JFacebookTokenListener;
import id.co.raltatec.android.sdk.RaltatecAndroidSdk;
import id.co.raltatec.android.sdk.common.SdkUtils;
import id.co.raltatec.android.sdk.core.manager.InitializationManager;

import java.util.Iterator;
import java.util.Map;

public class MgGcmListenerService extends FirebaseMessagingService {
    private static final String KTag = "MGSDK.MgGcmListener";
    /**
     * These are data-payload keys. Title, body and id are read by exact key, while the image key
     * is matched ignoring case in the loop over the payload.
     */
    private String mTitleKey = "title";
    private String mBodyKey = "body";
    private String mImgKey = "img";
    private String mIdKey = "id";
    private String mPushKey = "push";

    /**
     * These resource names are looked up in the app's own package on each message. getIdentifier
     * returns 0 for a name that does not exist.
     */
    private String mSmallIconName = "ic_notif";
    private String mBigIconName = "ic_launcher";
    private String mIconFolderName = "drawable";

    private String mNotificationToneName = "tone";

    /**
     * Each message that reaches the resource lookup sets these. If the resources come back null,
     * they keep the previous message's ids, or 0 before any message.
     */
    private int mStatusDrawableResID;
    private int mLauncherDrawableResID;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) {
            Log.d(KTag, "remoteMessage == null");
            return;
        }

        // Every data value is a string, so the Bundle holds only strings, and that is why the cast
        // in the loop below holds.
        Bundle extras = new Bundle();
        for (Map.Entry<String, String> entry : remoteMessage.getData().entrySet()){
            extras.putString(entry.getKey(), entry.getValue());
        }

        Log.d(KTag, "onMessageReceived() from " + remoteMessage.getFrom());

        //Generate new intent to open Activity
        Context packageContext = getApplicationContext();
        PackageManager packageManager = getPackageManager();
        String bodyStr = "";
        String imgStr = "";
        String titleStr = "";
        String idStr = "";
        Intent intent;

        // The whole payload is attached to the launch intent under the push key, for the activity
        // that opens on tap.
        intent = packageManager
                .getLaunchIntentForPackage(packageContext.getPackageName())
                .setAction(Intent.ACTION_VIEW)
                .putExtra(mPushKey, extras);

        // If several keys equal the image key ignoring case, the one the iterator reaches last
        // wins.
        Iterator<String> iterator = extras.keySet().iterator();
        while (iterator.hasNext()) {
            String key = iterator.next();
            String value = (String) extras.get(key);
            Log.d(KTag, "key=" + key + ", value=" + value);
            if (key.equalsIgnoreCase(mImgKey)) {
                imgStr = value;
            }
        }

        titleStr = extras.getString(mTitleKey);
        bodyStr = extras.getString(mBodyKey);
        idStr = extras.getString(mIdKey);

        // A missing or empty title or body drops the message: no SDK event, no image download and
        // no notification.
        if (titleStr == null || titleStr.isEmpty() || bodyStr == null || bodyStr.isEmpty()) return;

        RaltatecAndroidSdk.getSingleInstance(getApplication()).events().onPushNotificationReceive(packageContext, idStr, "open");
        // The image is fetched before the notification is built, so posting waits for that fetch
        // to finish.
        Bitmap imgBitmap = (imgStr == null || imgStr.isEmpty())? null : SdkUtils.getBitmapFromURL(imgStr);

        //get drawable resource ID from string
        String packageName = getPackageName();
        Resources resources;
        // Without the app's resources there are no icon ids, so the message ends here with nothing
        // posted.
        try {
            resources = packageManager.getResourcesForApplication(packageName);
        }
        catch(Exception e) {
            return;
        }

        if(resources != null) {
            mStatusDrawableResID = resources.getIdentifier(mSmallIconName, mIconFolderName, packageName);
            mLauncherDrawableResID = resources.getIdentifier(mBigIconName, mIconFolderName, packageName);
        }

        String channelId = "reminder_01";

        // Notification channels exist only from Android O. The channel is registered on every
        // message before the builder refers to its id, and on older versions the builder ignores
        // that id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = "Reminder";
            String channelDesc = "Reminder for in-game event";
            int importance = NotificationManager.IMPORTANCE_DEFAULT;

            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setDescription(channelDesc);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                Log.d(KTag, "creating notification channels: " + channelName);
                notificationManager.createNotificationChannel(channel);
            }
            else {
                Log.d(KTag, "notificationManager is null");
            }
        }

        //Create the notification object
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(packageContext)
                .setSmallIcon(mStatusDrawableResID)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), mLauncherDrawableResID))
                .setContentTitle(titleStr)
                .setContentText(bodyStr)
                .setAutoCancel(true)
                .setChannelId(channelId)
                .setContentIntent(PendingIntent.getActivity(packageContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));

        // The pending intent above uses request code 0 with FLAG_UPDATE_CURRENT, so each new push
        // replaces the extras of an earlier matching pending intent. With an image, the expanded
        // view shows it and repeats the body as summary text.
        if (imgBitmap != null) {
            notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle()
                    .bigPicture(imgBitmap)
                    .setSummaryText(bodyStr));
        }

        Uri toneUri = getNotificationTone(mNotificationToneName);
        if (toneUri != null) notificationBuilder.setSound(toneUri);

        //Send notification and assign id
        NotificationManager notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // Every message uses the same id, so each new notification replaces the one currently
        // shown instead of stacking beside it.
        int notifyID = 123;
        notificationManager.notify(notifyID, notificationBuilder.build());
    }

    /**
     * Builds an android.resource URI for res/raw/<tone> from the name alone; whether that raw
     * resource exists is not checked here. Below HONEYCOMB it returns null, so no custom sound is
     * set.
     */
    private Uri getNotificationTone(String tone) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB /*11*/) {
            try {
                Uri toneUri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + getPackageName() + "/raw/" + tone);
                Log.d(KTag, "toneUri=" + toneUri);
                if (toneUri != null) {
                    return toneUri;
                }
            }
            catch (Exception e) {
                Log.e(KTag, "Tone not found");
            }
        }

        return null;
    }

    @Override
    public void onNewToken(String newToken) {
        Log.d("MgGcmListenerService", "onNewToken: " + newToken);
        try {
            // Refreshes that reach this same service instance run one at a time.
            synchronized (this) {
                try {
                    // The Facebook and AppsFlyer listeners get this re-read token, while
                    // InitializationManager gets newToken.
                    String token = FirebaseInstanceId.getInstance().getToken();
                    NLog.d("MgGcmListenerService", "notification token=" + token);

                    // send JFacebook token refresh
                    JFacebookTokenListener.onTokenRefresh(token);
                    // send AppsFlyerToken
                    AppsFlyerLogChannel.setGcmToken(getApplicationContext(), token);

                    // send token refresh
                    InitializationManager.getInstance(getApplicationContext()).doUpdatePushNotificationToken(newToken);
                }
                catch (Exception e) {
                    // If any listener throws, the listeners after it in the order Facebook,
                    // AppsFlyer, InitializationManager are skipped for this refresh.
                    NLog.e("MgGcmListenerService", "Failed to complete token refresh", e);
                }
            }
        }
        catch (Exception e) {
            NLog.e("MgGcmListenerService", "Failed to complete token refresh", e);
        }
    }
}
