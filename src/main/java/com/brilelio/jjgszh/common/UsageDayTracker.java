/*
 * Counts the local calendar days an app is used, storing the counters in SharedPreferences
 * supplied by the caller. touch runs at most once per local day, moving the streak forward,
 * resetting it after a gap, and adding one to the total. The day counters come from streakDays and
 * totalDays, and consumeStreakMilestone reports a streak milestone once, recording it so it is not
 * reported again.
 */
package com.brilelio.jjgszh.common;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.TimeZone;

public final class UsageDayTracker {

    private static final String KEY_LAST_DAY = "usage_last_day";
    private static final String KEY_TOTAL_DAYS = "usage_total_days";
    private static final String KEY_STREAK_DAYS = "usage_streak_days";
    private static final String KEY_MILESTONE_NOTIFIED = "usage_streak_milestone_notified";
    private static final String KEY_FIRST_USE_TIME = "first_use_time";

    private static final int[] MILESTONES = {7, 30, 100, 365};

    private UsageDayTracker() {
    }

    /**
     * Returns the largest milestone that the streak has reached and that is above the stored one,
     * or -1; for example streak 35 and notified 7 gives 30, which is saved, so the next call
     * returns -1, while streak 120 and notified 0 returns 100 and 7 and 30 are never returned.
     */
    public static int consumeStreakMilestone(@Nullable SharedPreferences prefs) {
        if (prefs == null) {
            return -1;
        }
        int streak = prefs.getInt(KEY_STREAK_DAYS, 0);
        int notified = prefs.getInt(KEY_MILESTONE_NOTIFIED, 0);
        int hit = -1;
        for (int milestone : MILESTONES) {
            if (streak >= milestone && milestone > notified) {
                hit = milestone;
            }
        }
        if (hit > 0) {
            prefs.edit().putInt(KEY_MILESTONE_NOTIFIED, hit).apply();
        }
        return hit;
    }

    /**
     * Adds the zone offset in force now, daylight saving included, so the day number changes at
     * local midnight rather than at UTC midnight.
     */
    private static long localEpochDay() {
        long nowMs = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        long offsetMs = tz.getOffset(nowMs);
        return (nowMs + offsetMs) / 86_400_000L;
    }

    /**
     * Gives a first total from first_use_time when no total is stored; for example, a first use
     * 3.5 days ago gives 3, and touch then stores 4; unset or future times give 0, and the cap
     * keeps the int cast in range.
     */
    private static int seedTotalFromFirstUse(@NonNull SharedPreferences prefs) {
        long firstTime = prefs.getLong(KEY_FIRST_USE_TIME, 0L);
        if (firstTime <= 0L) {
            return 0;
        }
        long ageDays = (System.currentTimeMillis() - firstTime) / 86_400_000L;
        if (ageDays < 0L) {
            return 0;
        }
        return (int) Math.min(ageDays, 36_500L);
    }

    public static int streakDays(@Nullable SharedPreferences prefs) {
        if (prefs == null) {
            return 0;
        }
        return Math.max(1, prefs.getInt(KEY_STREAK_DAYS, 1));
    }

    public static int totalDays(@Nullable SharedPreferences prefs) {
        if (prefs == null) {
            return 1;
        }
        return Math.max(1, prefs.getInt(KEY_TOTAL_DAYS, 1));
    }

    public static void touch(@Nullable SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        long today = localEpochDay();
        long lastDay = prefs.getLong(KEY_LAST_DAY, 0L);
        // Returning on the same day makes repeated calls harmless.
        if (lastDay == today) {
            return;
        }

        int streak = prefs.getInt(KEY_STREAK_DAYS, 0);
        int total = prefs.getInt(KEY_TOTAL_DAYS, 0);
        if (total == 0) {
            total = seedTotalFromFirstUse(prefs);
        }

        // The streak continues only if the last recorded day was yesterday; a gap, or a first run
        // where lastDay is 0, restarts it at 1.
        int newStreak = (lastDay == today - 1L) ? streak + 1 : 1;
        prefs.edit()
                .putLong(KEY_LAST_DAY, today)
                .putInt(KEY_STREAK_DAYS, newStreak)
                .putInt(KEY_TOTAL_DAYS, total + 1)
                .apply();
    }
}
