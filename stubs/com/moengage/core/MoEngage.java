/* Stand-in for the MoEngage SDK (com.moengage:moe-android-sdk is not served by Maven Central): the
 * settings the app builds, and initialise, which logs them. */
package com.moengage.core;

import android.app.Application;
import android.util.Log;

public class MoEngage {
    private final String mAppId;
    private final String mSenderId;
    private final int mLogLevel;
    private final int mSmallIcon;
    private final int mLargeIcon;

    private MoEngage(Builder aBuilder) {
        mAppId = aBuilder.mAppId;
        mSenderId = aBuilder.mSenderId;
        mLogLevel = aBuilder.mLogLevel;
        mSmallIcon = aBuilder.mSmallIcon;
        mLargeIcon = aBuilder.mLargeIcon;
    }

    /**
     * This stub only logs the settings through toString; the MoEngage SDK's initialise starts the
     * SDK with them, and here nothing is started.
     */
    public static void initialise(MoEngage aMoEngage) {
        Log.d("MoEngage", "initialise " + aMoEngage);
    }

    @Override
    public String toString() {
        return "app=" + mAppId + " sender=" + mSenderId + " log=" + mLogLevel + " icons=" + mSmallIcon + "," + mLargeIcon;
    }

    public static class Builder {
        private final String mAppId;
        private String mSenderId;
        private int mLogLevel;
        private int mSmallIcon;
        private int mLargeIcon;

        /**
         * The Application is ignored in this stub and only the app id is kept; the MoEngage SDK's
         * builder uses the application.
         */
        public Builder(Application aApplication, String aAppId) {
            mAppId = aAppId;
        }

        public Builder setSenderId(String aSenderId) {
            mSenderId = aSenderId;
            return this;
        }

        public Builder setLogLevel(int aLevel) {
            mLogLevel = aLevel;
            return this;
        }

        public Builder setNotificationSmallIcon(int aResId) {
            mSmallIcon = aResId;
            return this;
        }

        public Builder setNotificationLargeIcon(int aResId) {
            mLargeIcon = aResId;
            return this;
        }

        public MoEngage build() {
            return new MoEngage(this);
        }
    }
}
