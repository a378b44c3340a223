/* Stand-in for Google Analytics for Android (see GoogleAnalytics): its logger, of which the app
 * only sets the level; the level is recorded in GoogleAnalytics.sCalls. */
package com.google.android.gms.analytics;

public class Logger {
    public void setLogLevel(int aLevel) {
        GoogleAnalytics.record("setLogLevel " + aLevel);
    }
}
