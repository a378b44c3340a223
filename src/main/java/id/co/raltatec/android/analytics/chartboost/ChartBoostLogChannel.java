/*
 * Starts the ChartBoost SDK with values from ChartBoostConfig and forwards each lifecycle callback
 * to it after the base class has handled it. Every log overload is empty, so events sent to this
 * channel reach nothing. Each Context here is cast to Activity, so passing any other Context type
 * throws ClassCastException.
 */
package id.co.raltatec.android.analytics.chartboost;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.chartboost.sdk.Chartboost;

import id.co.raltatec.android.analytics.BaseChannel;
import id.co.raltatec.android.common.NLog;

import java.util.List;

/**
 * ChartBoost Log Channel
 */
public class ChartBoostLogChannel extends BaseChannel {
    private final static String TAG = "ChartBoostLogChannel";

    public ChartBoostLogChannel(Context context, Bundle bundle) {
        super(context, bundle);
        // Errors from ChartBoostConfig are not caught here, so a missing setting makes this
        // constructor throw.
        String appId = ChartBoostConfig.getInstance(context).getAppId();
        String appSignature = ChartBoostConfig.getInstance(context).getAppSignature();
        Chartboost.startWithAppId((Activity) context, appId, appSignature);
    }

    @Override
    public void onPause(Context context) {
        // In each lifecycle method the base class runs first and the SDK call follows.
        super.onPause(context);
        NLog.d(TAG, "onPause(context)");
        Chartboost.onPause((Activity) context);
    }

    @Override
    public void onResume(Context context) {
        super.onResume(context);
        NLog.d(TAG, "onResume(context)");
        Chartboost.onResume((Activity) context);
    }

    @Override
    public void onStart(Context context) {
        super.onStart(context);
        NLog.d(TAG, "onStart(context)");
        Chartboost.onStart((Activity) context);
    }

    @Override
    public void onStop(Context context) {
        super.onStop(context);
        NLog.d(TAG, "onStop(context)");
        Chartboost.onStop((Activity) context);
    }

    @Override
    public void onDestroy(Context context) {
        super.onDestroy(context);
        NLog.d(TAG, "onDestroy(context)");
        Chartboost.onDestroy((Activity) context);
    }

    @Override
    public void log(Context context, String eventName) {
        //do nothing
    }

    @Override
    public void log(Context context, String eventName, Bundle eventValues) {
        //do nothing
    }

    @Override
    public void log(Context context, String eventName, Bundle eventValues, List<Bundle> items) {
        //do nothing
    }

    @Override
    public void log(Context context, String eventName, double value) {
        //do nothing
    }

    @Override
    public void log(Context context, String eventName, double value, Bundle eventValues) {
        //do nothing
    }

    @Override
    public void log(Context context, String eventName, double value, Bundle eventValues, List<Bundle> items) {
        //do nothing
    }
}
