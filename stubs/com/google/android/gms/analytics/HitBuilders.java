// Stand-in for Google Analytics' hit builders (play-services-analytics, not available here).
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the hit values a {@link Tracker} sends.
 */
public class HitBuilders {

    public static class EventBuilder {
        private final Map<String, String> values = new HashMap<>();

        public EventBuilder() {
            values.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            values.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            values.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            values.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(values);
        }
    }

    public static class ScreenViewBuilder {

        public Map<String, String> build() {
            Map<String, String> values = new HashMap<>();
            values.put("&t", "screenview");
            return values;
        }
    }
}
