/* Stand-in for the MobileAppTracker (MAT/TUNE) SDK (not served by Maven Central): an event by
 * name, as the app measures it through MobileAppTracker.measureEvent. */
package com.mobileapptracker;

public class MATEvent {
    final String mName;

    public MATEvent(String aName) {
        mName = aName;
    }
}
