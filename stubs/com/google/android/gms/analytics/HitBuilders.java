/* Stand-in for Google Analytics for Android (see GoogleAnalytics): builders of the hits a Tracker
 * sends, each a map of its type and the fields the app set. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    private static Map<String, String> hit(String aType) {
        Map<String, String> hit = new HashMap<>();
        // Plain key names here; the library's maps use parameter keys such as &t and &ec.
        hit.put("type", aType);
        return hit;
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            return hit("screenview");
        }
    }

    public static class AppViewBuilder {
        public Map<String, String> build() {
            return hit("appview");
        }
    }

    public static class EventBuilder {
        private final Map<String, String> mHit = hit("event");

        public EventBuilder setCategory(String aCategory) {
            mHit.put("category", aCategory);
            return this;
        }

        public EventBuilder setAction(String aAction) {
            mHit.put("action", aAction);
            return this;
        }

        public EventBuilder setLabel(String aLabel) {
            mHit.put("label", aLabel);
            return this;
        }

        public EventBuilder setValue(long aValue) {
            mHit.put("value", Long.toString(aValue));
            return this;
        }

        public Map<String, String> build() {
            return mHit;
        }
    }
}
