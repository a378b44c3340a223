/*
 * Reads SDK settings from the app's manifest through the getString, getBoolean, getInt and getLong
 * helpers inherited from ManifestReader, and keeps each value in a static field so later calls
 * skip the lookup. Every getter takes a Context, checks its field first and reads the manifest
 * only when that field is not yet filled. The cache is shared by the whole process and is never
 * cleared, so a value read once stays for every later caller and context. getApiAddress depends on
 * getPlatform for its fallback value.
 */
package id.co.raltatec.android.sdk.common;

import android.content.Context;

import id.co.raltatec.android.common.ManifestReader;
import id.co.raltatec.android.common.NLog;

/**
 * Access data from Android Manifest. Data will be cached after the first read.
 *
 */
public class ManifestData extends ManifestReader {
    /**
     * These three names are passed to getString as fallbacks for the background and logo keys.
     */
    private static final String DEFAULT_BG_LANDSCAPE = "bg_full_landscape";
    private static final String DEFAULT_BG_PORTRAIT = "bg_full_portrait";
    private static final String DEFAULT_IMG_GAME_LOGO = "ic_game_logo";
    private static final String KTag = "MGSDK.MData";
    /**
     * Prefix for most keys; for example ".APP_ID" becomes "id.co.raltatec.android.sdk.APP_ID". The
     * GPGS, Line channel and AF_PRE_INSTALL_NAME keys are used without it.
     */
    private static final String MG_PACKAGE_NAME = "id.co.raltatec.android.sdk";
    /**
     * Each cache field starts as null, meaning "not yet read"; boxed Boolean, Integer and Long
     * types are used so null can act as that marker.
     */
    private static String mAdMobId = null;
    private static String mApiAddress = null;
    private static String mAppId = null;
    private static String mAppSecret = null;
    private static Boolean mEnableGoogleWallet = null;
    private static String mGameLogoImg = null;
    private static String mGameName = null;
    private static String mGpgsAppId = null;
    private static String mGplusLicenseKey = null;
    private static Boolean mIsGpgsSupported = null;
    private static String mLandscapeBackgroundImg = null;

    private static Integer mMinRatingForGoogle = null;
    private static Integer mOpenRatingLevel = null;
    private static Integer mOpenRatingLogin = null;

    private static Integer mPlatformIndex = null;
    private static String mPortraitBackgroundImg = null;
    private static Long mProductId = null;
    private static Integer mTopupChannelLevel = null;
    private static String mLineAppId = null;
    private static String mLineChannelId = null;
    private static Boolean mLoginGpgsAtBeginning = null;
    private static String mMarket = null;

    public static String getAdMobId(Context context) {
        // An empty string is treated like null and read again on the next call, so an empty value
        // is never kept. getGameName, by contrast, caches an empty string.
        if (mAdMobId == null || mAdMobId.length() == 0) {
            mAdMobId = getString(context, MG_PACKAGE_NAME + ".admob.APP_ID");
        }
        return mAdMobId;
    }

    /**
     * The API server's address: the API_ADDRESS setting when the manifest has one, else the
     * platform's own.
     */
    public static String getApiAddress(Context context) {
        if (mApiAddress == null) {
            // The fallback argument is evaluated before getString runs, so getPlatform is called
            // on the first read even when API_ADDRESS is present.
            mApiAddress = getString(context, MG_PACKAGE_NAME + ".API_ADDRESS", getPlatform(context).getApiAddress());
        }
        return mApiAddress;
    }

    public static String getAppId(Context context) {
        if (mAppId == null || mAppId.length() == 0) {
            mAppId = getString(context, MG_PACKAGE_NAME + ".APP_ID");
        }
        return mAppId;
    }

    public static String getAppSecret(Context context) {
        if (mAppSecret == null || mAppSecret.length() == 0) {
            mAppSecret = getString(context, MG_PACKAGE_NAME + ".APP_SECRET");
        }
        return mAppSecret;
    }

    public static boolean getEnableGoogleWallet(Context context) {
        if (mEnableGoogleWallet == null) {
            // When the manifest gives no value, the fallback of true is what gets cached.
            mEnableGoogleWallet = getBoolean(context, MG_PACKAGE_NAME + ".ENABLE_GW", true);
        }
        return mEnableGoogleWallet;
    }

    public static String getFullLandscapeBackgroundImg(Context context) {
        if (mLandscapeBackgroundImg == null) {
            mLandscapeBackgroundImg = getString(context, MG_PACKAGE_NAME + ".LANDSCAPE_BACKGROUND",
                    DEFAULT_BG_LANDSCAPE);
        }
        return mLandscapeBackgroundImg;
    }

    @SuppressWarnings("unused")
    public static String getFullPortraitBackgroundImg(Context context) {
        if (mPortraitBackgroundImg == null) {
            mPortraitBackgroundImg = getString(context, MG_PACKAGE_NAME + ".PORTRAIT_BACKGROUND",
                    DEFAULT_BG_PORTRAIT);
        }
        return mPortraitBackgroundImg;
    }

    @SuppressWarnings("unused")
    public static String getGameLogoImg(Context context) {
        if (mGameLogoImg == null) {
            mGameLogoImg = getString(context, MG_PACKAGE_NAME + ".GAME_LOGO", DEFAULT_IMG_GAME_LOGO);
        }
        return mGameLogoImg;
    }

    public static String getGameName(Context context) {
        if (mGameName == null) {
            mGameName = getString(context, MG_PACKAGE_NAME + ".GAME_NAME");
        }
        return mGameName;
    }

    public static String getGpgsAppId(Context context) {
        if (mGpgsAppId == null) {
            // Both branches store appId, so only the log line differs; a null result leaves the
            // field null and repeats the lookup next time, while a blank string is cached.
            final String appId = getString(context, "com.google.android.gms.games.APP_ID");
            if (appId != null && appId.trim().length() > 0) {
                NLog.d(KTag, "GPGS supported. ID: " + appId);
                mGpgsAppId = appId;
            } else {
                NLog.d(KTag, "GPGS unsupported");
                mGpgsAppId = appId;
            }
        }
        return mGpgsAppId;
    }

    public static String getGplusLicenseKey(Context context) {
        if (mGplusLicenseKey == null || mGplusLicenseKey.length() == 0) {
            mGplusLicenseKey = getString(context, MG_PACKAGE_NAME + ".google.plus.LICENSE_KEY");
        }
        return mGplusLicenseKey;
    }

    public static String getLineAppId(Context context) {
        if (mLineAppId == null || mLineAppId.length() == 0) {
            mLineAppId = getString(context, MG_PACKAGE_NAME + ".line.APP_ID");
        }
        return mLineAppId;
    }

    public static String getLineChannelId(Context context) {
        if (mLineChannelId == null || mLineChannelId.length() == 0) {
            mLineChannelId = getString(context, "jp.line.sdk.ChannelId");
        }
        return mLineChannelId;
    }

    public static int getMinimumRatingForGoogle(Context context) {
        if (mMinRatingForGoogle == null) {
            // -1 is the fallback when the key is absent; getOpenRatingLevel, getOpenRatingLogin
            // and getTopupChannelLevel use the same fallback.
            mMinRatingForGoogle = getInt(context, MG_PACKAGE_NAME + ".MIN_RATING_FOR_GOOGLE", -1);
        }
        return mMinRatingForGoogle;
    }

    public static boolean mgLoginGpgsAtBeginning(Context context) {
        if (mLoginGpgsAtBeginning == null) {
            mLoginGpgsAtBeginning = getBoolean(context, MG_PACKAGE_NAME + ".LOGIN_GPGS_AT_BEGINNING",
                    false);
        }
        return mLoginGpgsAtBeginning;
    }

    public static String getMarket(Context context) {
        if (mMarket == null) {
            // This key has no package prefix, and "default" is cached when it is missing.
            mMarket = getString(context, "AF_PRE_INSTALL_NAME", "default");
        }
        return mMarket;
    }

    public static int getOpenRatingLevel(Context context) {
        if (mOpenRatingLevel == null) {
            mOpenRatingLevel = getInt(context, MG_PACKAGE_NAME + ".OPEN_RATING_LEVEL", -1);
        }
        return mOpenRatingLevel;
    }

    public static int getOpenRatingLogin(Context context) {
        if (mOpenRatingLogin == null) {
            mOpenRatingLogin = getInt(context, MG_PACKAGE_NAME + ".OPEN_RATING_LOGIN", -1);
        }
        return mOpenRatingLogin;
    }

    public static SupportedPlatforms.Platform getPlatform(Context context) {
        if (mPlatformIndex == null) {
            // No fallback is given here, and only the integer index is cached.
            mPlatformIndex = getInt(context, MG_PACKAGE_NAME + ".PLATFORM");
        }
        // The index is turned into a Platform on every call, so SupportedPlatforms is consulted
        // each time even though the manifest is read once.
        return SupportedPlatforms.getPlatform(SupportedPlatforms.PlatformType.fromValue(mPlatformIndex));
    }

    public static Long getProductId(Context context) {
        if (mProductId == null) {
            // No fallback is given; if the read yields null, the field stays null and the next
            // call reads the manifest again.
            mProductId = getLong(context, MG_PACKAGE_NAME + ".PRODUCT_ID");
        }
        return mProductId;
    }

    public static int getTopupChannelLevel(Context context) {
        if (mTopupChannelLevel == null) {
            // The value comes from the ".OPEN_CHANNEL_LEVEL" key, with -1 as the fallback.
            mTopupChannelLevel = getInt(context, MG_PACKAGE_NAME + ".OPEN_CHANNEL_LEVEL", -1);
        }
        return mTopupChannelLevel;
    }

    public static boolean isGpgsSupported(Context context) {
        if (mIsGpgsSupported == null) {
            // This reads the same manifest key as getGpgsAppId but keeps a separate cache. The
            // result is true only when the trimmed value is non-empty; for example, "  " gives
            // false.
            final String appId = getString(context, "com.google.android.gms.games.APP_ID");
            if (appId != null && appId.trim().length() > 0) {
                NLog.d(KTag, "GPGS supported. ID: " + appId);
                mIsGpgsSupported = true;
            } else {
                NLog.d(KTag, "GPGS unsupported");
                mIsGpgsSupported = false;
            }
        }
        return mIsGpgsSupported;
    }
}
