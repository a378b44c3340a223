/* Stand-in for Firebase Cloud Messaging's service (the served firebase-messaging needs firebase-iid,
 * which cannot run beside Play services 15.0.1): a Service whose two hooks a subclass overrides;
 * whatever delivers a message or a new token calls them. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent aIntent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage aMessage) {
    }

    public void onNewToken(String aToken) {
    }
}
