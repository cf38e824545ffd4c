// Stand-in for Google Play services analytics (HitBuilders): builds a hit as a map of fields.
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {
    public static class EventBuilder {
        private final Map<String, String> map = new HashMap<>();
        public EventBuilder() { map.put("&t", "event"); }
        public EventBuilder setCategory(String v) { map.put("&ec", v); return this; }
        public EventBuilder setAction(String v) { map.put("&ea", v); return this; }
        public EventBuilder setLabel(String v) { map.put("&el", v); return this; }
        public Map<String, String> build() { return new HashMap<>(map); }
    }

    public static class ScreenViewBuilder {
        public Map<String, String> build() {
            Map<String, String> map = new HashMap<>();
            map.put("&t", "screenview");
            return map;
        }
    }
}
