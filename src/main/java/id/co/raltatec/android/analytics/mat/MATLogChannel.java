/*
 * Reports sessions and events to the MobileAppTracker SDK through the shared analytics channel
 * interface. The constructor initialises the tracker from two Bundle keys and must finish before
 * any other call, since every other method uses the tracker it stores. Each context-taking log
 * overload forwards to a context-free overload, and all of those send only the event name.
 */
package id.co.raltatec.android.analytics.mat;

import android.content.Context;
import android.os.Bundle;

import com.mobileapptracker.MATEvent;
import com.mobileapptracker.MobileAppTracker;

import id.co.raltatec.android.analytics.BaseChannel;

import java.util.List;

public class MATLogChannel extends BaseChannel
{
    /**
     * Bundle key holding the developer key passed to MobileAppTracker.init.
     */
    private final String DEV_KEY = "id.co.raltatec.android.analytics.mat.DEV_KEY";
    /**
     * Bundle key holding the advertiser id; init receives it before the developer key.
     */
    private final String AD_ID   = "id.co.raltatec.android.analytics.mat.AD_ID";
    private final String TAG = "MATLogChannel";

    private String mAdId;
    private String mDevKey;
    private MobileAppTracker mMat = null;

    private Context mAppContext = null;

    public MATLogChannel(Context context, Bundle arguments)
    {
        super(context, arguments);

        mAppContext = context;

        // Both keys are read from the Bundle passed in (the factory hands the manifest
        // meta-data); a missing key yields null, which reaches init unchanged.
        String devKey = arguments.getString(DEV_KEY);
        String adId = arguments.getString(AD_ID);

        // Any later call would fail with a NullPointerException if this assignment were skipped.
        mMat = MobileAppTracker.init(context, adId, devKey);
    }

    public void activate(Context context, double duration)
    {
        // Each activation records a session; duration is not used, and deactivate does nothing.
        mMat.measureSession();
    }

    public void deactivate(Context context, double duration)
    {
    }

    @Override
    public void log(Context context, String event)
    {
        log(event);
    }

    @Override
    public void log(Context context, String event, Bundle params)
    {
        log(event, params);
    }

    /**
     * The items list is dropped here; only the event name and params go on.
     */
    @Override
    public void log(Context context, String event, Bundle params, List<Bundle> items)
    {
        log(event, params);
    }

    @Override
    public void log(Context context, String event, double value)
    {
        log(event, value);
    }

    @Override
    public void log(Context context, String event, double value, Bundle params)
    {
        log(event, value, params);
    }

    /**
     * The items list is dropped; value and params go on, though the final overload ignores them.
     */
    @Override
    public void log(Context context, String event, double value, Bundle params, List<Bundle> items)
    {
        log(event, value, params);
    }

    /**
     * Builds a MATEvent from the name alone.
     */
    public void log(String event)
    {
        mMat.measureEvent(new MATEvent(event));
    }

    /**
     * Params are accepted but not included in the MATEvent.
     */
    public void log(String event, Bundle params)
    {
        mMat.measureEvent(new MATEvent(event));
    }

    public void log(String event, double value)
    {
        mMat.measureEvent(new MATEvent(event));
    }

    /**
     * Neither value nor params reach the MATEvent; only the name is recorded.
     */
    public void log(String event, double value, Bundle params)
    {
        mMat.measureEvent(new MATEvent(event));
    }
}
