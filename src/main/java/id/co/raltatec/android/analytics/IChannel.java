/*
 * Declares what each analytics channel implements: activation and deactivation with a duration,
 * six event-logging overloads, activity lifecycle and state hooks, push-open handling and flush.
 * Activation and logging calls receive the application context, while the lifecycle hooks receive
 * the context passed down to them.
 */
package id.co.raltatec.android.analytics;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.List;

/**
 * One analytics channel of an EventLogger: the lifecycle hooks and log calls that EventLogger fans
 * out to every channel it holds.
 */
public interface IChannel {

    void activate(Context applicationContext, double duration);

    void deactivate(Context applicationContext, double duration);

    void log(Context applicationContext, String eventName);

    void log(Context applicationContext, String eventName, Bundle eventParams);

    void log(Context applicationContext, String eventName, Bundle eventParams, List<Bundle> items);

    /**
     * The token-name overloads pair the event with a numeric value, and the name-only overloads
     * carry none; each family then adds optional params and finally a list of item bundles.
     */
    void log(Context applicationContext, String eventTokenName, double eventValue);

    void log(Context applicationContext, String eventTokenName, double eventValue, Bundle eventParams);

    void log(Context applicationContext, String eventTokenName, double eventValue, Bundle eventParams, List<Bundle> items);

    void onStart(Context context);

    void onResume(Context context);

    void onPause(Context context);

    void onStop(Context context);

    void onDestroy(Context context);

    void onPushNotificationOpen(Context applicationContext, Bundle extras, String analyticsToken);

    /**
     * flush takes no context, so whatever a channel needs to send its queued events must already
     * be held from earlier calls.
     */
    void flush();

    void onSaveInstanceState(Context context, Bundle outState);

    void onRestoreInstanceState(Context context, Bundle savedInstanceState);

    void onNewIntent(Context context, Intent intent);

    void onBackPressed(Context context);
}
