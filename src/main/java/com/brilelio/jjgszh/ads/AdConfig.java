/*
 * Parses and validates a JSON ad configuration into an immutable value. parse checks the schema
 * version and package name, then reads each field through typed helpers that throw on a wrong
 * type, a bad format or an out-of-range number. Any exception falls back to disabled(), so a
 * partly invalid document never yields a partly enabled configuration.
 */
package com.brilelio.jjgszh.ads;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdConfig {

    /**
     * False for disabled() results; parse sets it true only after every check passes.
     */
    public final boolean enabled;
    @NonNull
    public final String provider;
    @NonNull
    public final String appId;
    public final boolean splashEnabled;
    @NonNull
    public final String splashId;
    public final boolean bannerEnabled;
    @NonNull
    public final String bannerId;
    public final int revision;
    /**
     * Parsed within 1 to 60; disabled() uses 60.
     */
    public final int ttlSeconds;
    /**
     * Parsed within 60 to 3600; disabled() uses 180.
     */
    public final int minIntervalSeconds;
    /**
     * Parsed within 1 to 20; disabled() uses 8.
     */
    public final int dailyLimit;
    /**
     * Parsed within 1000 to 5000 ms; AdBannerFragment uses it as the load timeout.
     */
    public final int loadTimeoutMs;

    private AdConfig(boolean enabled, @NonNull String provider, @NonNull String appId,
                     boolean splashEnabled, @NonNull String splashId,
                     boolean bannerEnabled, @NonNull String bannerId, int revision,
                     int ttlSeconds, int minIntervalSeconds, int dailyLimit, int loadTimeoutMs) {
        this.enabled = enabled;
        this.provider = provider;
        this.appId = appId;
        this.splashEnabled = splashEnabled;
        this.splashId = splashId;
        this.bannerEnabled = bannerEnabled;
        this.bannerId = bannerId;
        this.revision = revision;
        this.ttlSeconds = ttlSeconds;
        this.minIntervalSeconds = minIntervalSeconds;
        this.dailyLimit = dailyLimit;
        this.loadTimeoutMs = loadTimeoutMs;
    }

    /** @return a configuration with all ad placements disabled */
    public static AdConfig disabled() {
        return new AdConfig(false, "csj", "", false, "", false, "",
                0, 60, 180, 8, 3500);
    }

    /** @return a validated configuration; every invalid value disables all channels */
    public static AdConfig parse(String json) {
        try {
            JSONObject o = new JSONObject(json);
            // With min and max both 2, integer() throws for any other schemaVersion, and a missing
            // packageName makes get() throw, so either case also ends in disabled().
            if (integer(o, "schemaVersion", 2, 2) != 2
                    || !"com.brilelio.jjgszh".equals(o.get("packageName"))) {
                return disabled();
            }
            if (!bool(o, "enabled")) {
                return disabled();
            }
            String provider = text(o, "provider");
            if (!provider.equals("csj") && !provider.equals("gromore")) {
                return disabled();
            }
            // The app id is required even when only one placement is enabled.
            String appId = id(o, "appId", true);
            JSONObject splashJson = o.getJSONObject("splash");
            JSONObject bannerJson = o.getJSONObject("banner");
            boolean splash = bool(splashJson, "enabled");
            boolean banner = bool(bannerJson, "enabled");
            // Enabled overall but with neither placement on counts as disabled.
            if (!splash && !banner) {
                return disabled();
            }
            // A placement id may be empty only while its placement is off; a non-empty one must
            // still be digits.
            String splashId = id(splashJson, "placementId", splash);
            String bannerId = id(bannerJson, "placementId", banner);
            return new AdConfig(true, provider, appId, splash, splashId, banner, bannerId,
                    integer(o, "revision", 0, Integer.MAX_VALUE),
                    integer(o, "ttlSeconds", 1, 60),
                    integer(o, "minIntervalSeconds", 60, 3600),
                    integer(o, "dailyLimit", 1, 20),
                    integer(o, "loadTimeoutMs", 1000, 5000));
        } catch (Exception ignored) {
            return disabled();
        }
    }

    private static boolean bool(JSONObject o, String key) throws JSONException {
        Object value = o.get(key);
        // Only a JSON boolean passes; a string such as "true" is rejected.
        if (!(value instanceof Boolean)) {
            throw new IllegalArgumentException(key);
        }
        return (Boolean) value;
    }

    private static String text(JSONObject o, String key) throws JSONException {
        Object value = o.get(key);
        if (!(value instanceof String)) {
            throw new IllegalArgumentException(key);
        }
        // Trimmed, so " csj " still matches the provider check.
        return ((String) value).trim();
    }

    /** Identifiers are 1 to 32 decimal digits; empty only when not required. */
    private static String id(JSONObject o, String key, boolean required) throws JSONException {
        String value = text(o, key);
        // For example "123" passes, while "12a" and a 33-digit string fail.
        if ((!value.isEmpty() && !value.matches("[0-9]{1,32}"))
                || required && value.isEmpty()) {
            throw new IllegalArgumentException(key);
        }
        return value;
    }

    private static int integer(JSONObject o, String key, int min, int max)
            throws JSONException {
        Object value = o.get(key);
        // Doubles such as 5.0 are rejected; a Long beyond int range, such as 3000000000, fails the
        // bounds check before the cast.
        if (!(value instanceof Integer || value instanceof Long)) {
            throw new IllegalArgumentException(key);
        }
        long number = ((Number) value).longValue();
        if (number < min || number > max) {
            throw new IllegalArgumentException(key);
        }
        return (int) number;
    }
}
