/* Stand-in for the MoEngage SDK's push manager (not served by Maven Central): logs each push token
 * the app hands it. */
package com.moengage.push;

import android.content.Context;
import android.util.Log;

public class PushManager {
    private static final PushManager sInstance = new PushManager();

    public static PushManager getInstance() {
        return sInstance;
    }

    public void refreshToken(Context aContext, String aToken) {
        Log.d("PushManager", "refreshToken " + aToken);
    }
}
