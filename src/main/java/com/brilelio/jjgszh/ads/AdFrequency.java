package com.brilelio.jjgszh.ads;

import android.content.Context;
import android.content.SharedPreferences;

import java.time.Instant;
import java.time.ZoneId;

/** Day-scoped frequency cap and minimum interval between shows. */
final class AdFrequency {

    private final SharedPreferences prefs;

    public AdFrequency(Context context) {
        this.prefs = context.getSharedPreferences("ad_frequency", Context.MODE_PRIVATE);
    }

    /**
     * This is the local calendar day in the device's default zone, as an epoch-day count. A zone
     * change can move it.
     */
    private static long day(long now) {
        return Instant.ofEpochMilli(now).atZone(ZoneId.systemDefault())
                .toLocalDate().toEpochDay();
    }

    /** Whether the minimum interval has passed and the daily cap is not yet reached. */
    public boolean eligible(AdConfig config, long now) {
        if (!config.enabled) return false;
        long lastShow = prefs.getLong("last_show", 0);
        // A value of 0 means never shown. For example, with a 60 s interval, a show at 10:00:00
        // allows the next one from 10:01:00.
        if (lastShow > 0 && now - lastShow < config.minIntervalSeconds * 1000L) return false;
        // A stored day of -1, or any earlier day, lifts the cap without writing. The stored count
        // applies only to the stored day.
        return day(now) > prefs.getLong("day", -1) || prefs.getInt("count", 0) < config.dailyLimit;
    }

    /** True when any ad was displayed within the last three minutes. */
    public boolean recentlyShown(long now) {
        long lastShow = prefs.getLong("last_show", 0);
        return lastShow > 0 && now - lastShow < 180000L;
    }

    /** Counts one actual show against the day anchored at the observed local day;
     *  backward clock movements keep the stored day and its count instead of resetting. */
    public void record(long now) {
        long currentDay = day(now);
        long storedDay = prefs.getLong("day", -1);
        int countToday = currentDay <= storedDay ? prefs.getInt("count", 0) : 0;
        prefs.edit()
                .putLong("day", Math.max(currentDay, storedDay))
                .putInt("count", countToday + 1)
                .putLong("last_show", now)
                .apply();
    }
}
