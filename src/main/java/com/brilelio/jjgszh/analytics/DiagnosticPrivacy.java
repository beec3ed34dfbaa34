package com.brilelio.jjgszh.analytics;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps event properties to plain diagnostic values: numbers and booleans pass, strings are cut
 * to MAX_STRING chars, and any other value is dropped.
 */
final class DiagnosticPrivacy {
    private static final int MAX_STRING = 512;

    private DiagnosticPrivacy() {
    }

    @Nullable
    static Map<String, Object> filter(String eventName, @Nullable Map<String, Object> props) {
        if (props == null) return null;
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<String, Object> e : props.entrySet()) {
            Object v = e.getValue();
            if (e.getKey() == null || v == null) continue;
            if (v instanceof Number || v instanceof Boolean) {
                out.put(e.getKey(), v);
            } else if (v instanceof String) {
                String s = (String) v;
                out.put(e.getKey(), s.length() > MAX_STRING ? s.substring(0, MAX_STRING) : s);
            }
        }
        return out;
    }
}
