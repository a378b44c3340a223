/*
 * Stores the install referrer from an install broadcast: the "referrer" extra is URL-decoded as
 * UTF-8 and saved through SharedPreferencesManager.
 */
package id.co.raltatec.android.sdk.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import id.co.raltatec.android.sdk.core.manager.SharedPreferencesManager;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class MgInstallReceiver extends BroadcastReceiver {
    private static final String KTag = "MGSDK.MgInstallReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        registerInstallation(context, intent);
    }

    /**
     * This method is public, so the same handling can be run outside onReceive. A null intent,
     * missing extras, a missing or empty referrer, or text that cannot be decoded each return
     * without saving anything.
     */
    public void registerInstallation(Context context, Intent intent) {
        if (intent == null) return;

        Bundle extra = intent.getExtras();
        if (extra == null) return;

        String key = "referrer";
        if (!extra.containsKey(key)) return;

        String referrerString = extra.getString("referrer");

        Log.d(KTag, "referrer: " + referrerString);
        if (referrerString == null || referrerString.isEmpty()) return;

        String decodedRef;
        try {
            // For example, "utm_source%3Dabc" becomes "utm_source=abc". A '%' that starts no
            // escape makes the referrer undecodable, and it is skipped.
            decodedRef = URLDecoder.decode(referrerString, "UTF-8");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            Log.d(KTag, "registerInstallation:" + e);
            return;

        }

        Log.d(KTag, "decodedReferrer: " + decodedRef);
        SharedPreferencesManager.getInstance(context).saveInstallReferrer(decodedRef);

    }
}
