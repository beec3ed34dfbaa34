/*
 * Decides whether a review prompt may be shown and records the user's responses in
 * SharedPreferences. shouldPrompt first checks the loosest level locally, then asks
 * ReviewSwitchClient for a remote level and checks that level's row. The mark methods write the
 * count and timestamps that eligible reads. Every preference access is wrapped in a catch, so a
 * failure means no prompt or a skipped write.
 */
package com.brilelio.jjgszh.review;

import android.content.Context;
import android.content.SharedPreferences;

public final class ReviewPromptGate {

    public static final int MAX_LEVEL = 10;
    public static final String PREFS = "convert_prefs";
    private static final String KEY_ACCEPTED = "review_accepted";
    private static final String KEY_PROMPT_COUNT = "review_prompt_count";
    private static final String KEY_LATER_AT = "review_later_at";
    public static final String KEY_LAST_FAILURE_AT = "last_failure_at";

    private static final int IDX_CONVERSIONS = 0;
    private static final int IDX_DAYS = 1;
    private static final int IDX_FAIL_QUIET_H = 2;
    private static final int IDX_LIFETIME = 3;
    private static final int IDX_COOLDOWN_D = 4;

    /**
     * Rows are indexed by level and columns by the IDX_ constants: minimum conversions, minimum
     * usage days, quiet hours after a failure, lifetime prompt limit and base cooldown days. Row 0
     * has a lifetime of 0, so eligible always rejects it. Level 10 is the loosest in every column.
     */
    private static final int[][] LEVELS = {
            {0, 0, 0, 0, 0},
            {30, 4, 168, 3, 30},
            {25, 3, 120, 3, 21},
            {18, 3, 96, 4, 14},
            {12, 2, 84, 4, 10},
            {8, 2, 72, 5, 7},
            {6, 2, 60, 5, 6},
            {5, 1, 48, 6, 5},
            {4, 1, 36, 6, 4},
            {3, 1, 24, 8, 3},
            {2, 1, 12, 8, 2},
    };

    private ReviewPromptGate() {
    }

    public static int[] level(int n) {
        // Returns the table's own row array, with no bounds check, so n must be between 0 and
        // MAX_LEVEL.
        return LEVELS[n];
    }

    public static boolean shouldPrompt(Context context, SharedPreferences prefs) {
        if (prefs == null) {
            return false;
        }
        // The most permissive level must pass before the remote level is consulted.
        if (!eligible(prefs, LEVELS[MAX_LEVEL])) {
            return false;
        }
        int n = ReviewSwitchClient.currentLevel(context, prefs);
        // A level of 0, or one outside the table, means prompting is switched off.
        if (n <= 0 || n > MAX_LEVEL) {
            return false;
        }
        return eligible(prefs, LEVELS[n]);
    }

    public static void markPrompted(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        try {
            // This count drives both the lifetime limit and the cooldown multiplier. The write is
            // asynchronous through apply.
            prefs.edit().putInt(KEY_PROMPT_COUNT, prefs.getInt(KEY_PROMPT_COUNT, 0) + 1).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void markAccepted(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        try {
            prefs.edit().putBoolean(KEY_ACCEPTED, true).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void markLater(SharedPreferences prefs) {
        if (prefs == null) {
            return;
        }
        try {
            prefs.edit().putLong(KEY_LATER_AT, System.currentTimeMillis()).apply();
        } catch (Throwable ignored) {
        }
    }

    public static void markFailure(Context context) {
        if (context == null) {
            return;
        }
        try {
            // Opens PREFS itself rather than taking prefs, so the gate only sees this timestamp
            // when callers pass prefs for that same file.
            context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putLong(KEY_LAST_FAILURE_AT, System.currentTimeMillis())
                    .apply();
        } catch (Throwable ignored) {
        }
    }

    private static boolean eligible(SharedPreferences prefs, int[] v) {
        if (prefs == null || v[IDX_LIFETIME] <= 0) {
            return false;
        }
        try {
            if (prefs.getBoolean(KEY_ACCEPTED, false)) {
                return false;
            }
            if (prefs.getInt(KEY_PROMPT_COUNT, 0) >= v[IDX_LIFETIME]) {
                return false;
            }
            long now = System.currentTimeMillis();
            long laterAt = prefs.getLong(KEY_LATER_AT, 0L);
            // A value of 0 means markLater was never called, so no cooldown applies.
            if (laterAt > 0 && now - laterAt < cooldownMs(prefs, v)) {
                return false;
            }
            // A missing key counts as 0, and levels 1 to 10 all need at least one conversion and
            // one day, so a fresh install is never eligible.
            if (prefs.getLong("total_conversions", 0L) < v[IDX_CONVERSIONS]) {
                return false;
            }
            if (prefs.getInt("usage_total_days", 0) < v[IDX_DAYS]) {
                return false;
            }
            long lastFailure = prefs.getLong(KEY_LAST_FAILURE_AT, 0L);
            // Hours are converted to milliseconds. For example, level 10 keeps quiet for 12 *
            // 3,600,000 = 43,200,000 ms after a failure.
            if (lastFailure > 0 && now - lastFailure < v[IDX_FAIL_QUIET_H] * 3600000L) {
                return false;
            }
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    // Cooldown doubles with each prompt already shown, capped at 8x.
    private static long cooldownMs(SharedPreferences prefs, int[] v) {
        // With a count of 0, shown becomes 1 and the factor is 1. At level 5 with 3 prompts shown,
        // the factor is 1 << 2 = 4, so the cooldown is 7 days * 4 = 28 days.
        int shown = Math.max(1, prefs.getInt(KEY_PROMPT_COUNT, 1));
        long factor = 1L << Math.min(shown - 1, 3);
        return v[IDX_COOLDOWN_D] * 86400000L * factor;
    }
}
