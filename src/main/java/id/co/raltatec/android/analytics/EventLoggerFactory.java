/*
 * Builds an EventLogger and fills it with analytics channels picked by a bit mask. The caller ORs
 * together the channel flags declared here and passes the result to newLogger. newLogger reads the
 * app's manifest meta-data once, then tests the mask against each channel it knows, in ascending
 * bit order. For each flag that is set, it builds that channel and registers it on the logger
 * under the same flag. A channel that throws while being built is logged and left out, and the
 * remaining channels are still tried.
 */
package id.co.raltatec.android.analytics;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import id.co.raltatec.android.analytics.amplitude.AmplitudeLogChannel;
import id.co.raltatec.android.analytics.appsflyer.AppsFlyerLogChannel;
import id.co.raltatec.android.analytics.chartboost.ChartBoostLogChannel;
import id.co.raltatec.android.analytics.facebook.FacebookLogChannel;
import id.co.raltatec.android.analytics.firebase.FirebaseLogChannel;
import id.co.raltatec.android.analytics.flurry.FlurryAnalyticsLogChannel;
import id.co.raltatec.android.analytics.google.GAnalyticsLogChannel;
import id.co.raltatec.android.analytics.mainspring.MainspringLogChannel;
import id.co.raltatec.android.analytics.mat.MATLogChannel;
import id.co.raltatec.android.analytics.moengage.MoEAnalyticsLogChannel;
import id.co.raltatec.android.analytics.talkingdata.TalkingDataLogChannel;
import id.co.raltatec.android.analytics.valuepotion.ValuePotionLogChannel;
import id.co.raltatec.android.common.NLog;

/**
 * Holds only static members; newLogger is the entry point and the flags below are the vocabulary
 * of its channels argument.
 */
public class EventLoggerFactory {

    /*
     * private constants
     */
    private static final String TAG = "EventLoggerFactory";

    /*
     * public constants
     */
    public static final int EVENT_LOG_CHANNEL_NONE      =       0;
    /** Channel bit flags,
     *  1       = 1 << 0
     *  2       = 1 << 1
     *  4       = 1 << 2
     *  8       = 1 << 3
     *  16      = 1 << 4
     *  32      = 1 << 5
     *  64      = 1 << 6
     *  128     = 1 << 7
     *  256     = 1 << 8
     *  512     = 1 << 9
     *  1024    = 1 << 10
     *  2048    = 1 << 11
     *  4096    = 1 << 12
     * */
    public static final int EVENT_LOG_CHANNEL_FACEBOOK =         1 << 0;
    /**
     * Every flag is a distinct power of two, so flags combine with | without colliding and any
     * subset fits in one int. A new channel needs an unused shift and its own branch in newLogger.
     */
    public static final int EVENT_LOG_CHANNEL_APPSFLYER =        1 << 1;
    public static final int EVENT_LOG_CHANNEL_MAINSPRING =       1 << 2;
    public static final int EVENT_LOG_CHANNEL_GOOGLE =           1 << 3;
    public static final int EVENT_LOG_CHANNEL_FLURRY =           1 << 4;
    public static final int EVENT_LOG_CHANNEL_MAT =              1 << 5;
    public static final int EVENT_LOG_CHANNEL_PARTY =            1 << 6;
    public static final int EVENT_LOG_CHANNEL_VALUEPOTION =      1 << 7;
    public static final int EVENT_LOG_CHANNEL_MOENGAGE =         1 << 8;
    public static final int EVENT_LOG_CHANNEL_TALKING_DATA =     1 << 9;
    public static final int EVENT_LOG_CHANNEL_CHARTBOOST =       1 << 10;
    public static final int EVENT_LOG_CHANNEL_FIREBASE =         1 << 11;
    /**
     * The highest flag is bit 12, far below bit 31, so every flag is positive and lies inside
     * EVENT_LOG_CHANNEL_ALL, whose Integer.MAX_VALUE has bits 0 to 30 set.
     */
    public static final int EVENT_LOG_CHANNEL_AMPLITUDE =        1 << 12;

    /**
     * All channel bits set
     */
    public static final int EVENT_LOG_CHANNEL_ALL = Integer.MAX_VALUE;

    /**
     * Returns a logger that this method registers no channels on; the two-argument overload starts
     * from it and adds channels.
     */
    public static EventLogger newLogger(Application application) {
        return new EventLogger(application);
    }

    /**
     * The mask alone decides which channels get built. EVENT_LOG_CHANNEL_NONE (0) fails every test
     * and yields a logger with nothing added, and EVENT_LOG_CHANNEL_ALL passes every test. For
     * example, FACEBOOK | FIREBASE = 1 | 2048 = 2049 builds just those two. Bits that no branch
     * tests are ignored, and the logger is returned even when some or all channels failed.
     */
    public static EventLogger newLogger(Application application, int channels) {

        // This context is handed to every channel, and so are the app's manifest meta-data, from
        // which the channels read their settings.
        Context context = application.getApplicationContext();
        EventLogger eventLogger = newLogger(application);
        // Stays null when the package lookup fails, and each channel constructor is then handed
        // null settings instead of the build being aborted.
        Bundle settings = null;
        try {
            // GET_META_DATA is needed for ApplicationInfo.metaData to be filled with the meta-data
            // entries of the manifest's application element.
            settings = application.getPackageManager().getApplicationInfo(application.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged and not rethrown, so logger creation carries on with settings
            // still null.
            NLog.e(TAG, "Failed to read the manifest meta-data.", e);
        }

        // (channels & FLAG) == FLAG is true exactly when that one bit is set, e.g. 2049 & 1 = 1
        // for Facebook. Each branch has its own try/catch, so one channel's exception never stops
        // the branches after it.
        if ((channels & EVENT_LOG_CHANNEL_FACEBOOK) == EVENT_LOG_CHANNEL_FACEBOOK) {
            try {
                NLog.d(TAG, "Initializing Facebook log channel...");
                FacebookLogChannel facebookLogChannel = new FacebookLogChannel(context, settings);
                // The channel is registered only after its constructor returns, so a throwing
                // constructor leaves no half-built entry in the logger; every branch below follows
                // the same pattern.
                eventLogger.addChannel(EVENT_LOG_CHANNEL_FACEBOOK, facebookLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize Facebook log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_APPSFLYER) == EVENT_LOG_CHANNEL_APPSFLYER) {
            try {
                NLog.d(TAG, "Initializing AppsFlyer log channel...");
                // AppsFlyer, like MoEngage and Amplitude below, is given the Application itself as
                // well as its context.
                AppsFlyerLogChannel appsFlyerLogChannel = new AppsFlyerLogChannel(application, context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_APPSFLYER, appsFlyerLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize AppsFlyer log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_MAINSPRING) == EVENT_LOG_CHANNEL_MAINSPRING) {
            try {
                NLog.d(TAG, "Initializing Mainspring log channel...");
                MainspringLogChannel mainspringLogChannel = new MainspringLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_MAINSPRING, mainspringLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize Mainspring log channel.", e);
            }
        }


        if ((channels & EVENT_LOG_CHANNEL_GOOGLE) == EVENT_LOG_CHANNEL_GOOGLE) {
            try {
                NLog.d(TAG, "Initializing GoogleAnalytics log channel...");
                GAnalyticsLogChannel gAnalyticsLogChannel = new GAnalyticsLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_GOOGLE, gAnalyticsLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize GoogleAnalytics log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_FLURRY) == EVENT_LOG_CHANNEL_FLURRY) {
            try {
                NLog.d(TAG, "Initializing Flurry log channel...");
                FlurryAnalyticsLogChannel flurryAnalyticsLogChannel = new FlurryAnalyticsLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_FLURRY, flurryAnalyticsLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize Flurry log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_MAT) == EVENT_LOG_CHANNEL_MAT) {
            try {
                NLog.d(TAG, "Initializing MAT log channel...");
                MATLogChannel matLogChannel = new MATLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_MAT, matLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize MAT log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_VALUEPOTION) == EVENT_LOG_CHANNEL_VALUEPOTION) {
            try {
                NLog.d(TAG, "Initializing ValuePotion log channel...");
                ValuePotionLogChannel valuePotionLogChannel = new ValuePotionLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_VALUEPOTION, valuePotionLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize ValuePotion log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_MOENGAGE) == EVENT_LOG_CHANNEL_MOENGAGE) {
            try {
                NLog.d(TAG, "Initializing MoEngage log channel...");
                MoEAnalyticsLogChannel moEAnalyticsLogChannel = new MoEAnalyticsLogChannel(application, context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_MOENGAGE, moEAnalyticsLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize MoEngage log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_TALKING_DATA) == EVENT_LOG_CHANNEL_TALKING_DATA) {
            try {
                NLog.d(TAG, "Initializing TalkingData log channel...");
                TalkingDataLogChannel talkingDataLogChannel = new TalkingDataLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_TALKING_DATA, talkingDataLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize TalkingData log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_CHARTBOOST) == EVENT_LOG_CHANNEL_CHARTBOOST) {
            try {
                NLog.d(TAG, "Initializing ChartBoost log channel...");
                ChartBoostLogChannel chartBoostLogChannel = new ChartBoostLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_CHARTBOOST, chartBoostLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize ChartBoost log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_FIREBASE) == EVENT_LOG_CHANNEL_FIREBASE) {
            try {
                NLog.d(TAG, "Initializing Firebase log channel...");
                FirebaseLogChannel firebaseLogChannel = new FirebaseLogChannel(context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_FIREBASE, firebaseLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize Firebase log channel.", e);
            }
        }

        if ((channels & EVENT_LOG_CHANNEL_AMPLITUDE) == EVENT_LOG_CHANNEL_AMPLITUDE) {
            try {
                NLog.d(TAG, "Initializing Amplitude log channel...");
                AmplitudeLogChannel amplitudeLogChannel = new AmplitudeLogChannel(application, context, settings);
                eventLogger.addChannel(EVENT_LOG_CHANNEL_AMPLITUDE, amplitudeLogChannel);
            } catch (Exception e) {
                NLog.e(TAG, "Failed to initialize Amplitude log channel.", e);
            }
        }

        // The count comes from the logger, so it reflects channels actually added and can be lower
        // than the number of requested flags when a constructor threw.
        NLog.d(TAG, String.format("Initialized %d log channels.", eventLogger.getNumChannels()));
        return eventLogger;
    }

}
