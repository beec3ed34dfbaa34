package com.brilelio.pdf.convert;

import android.content.Context;
import android.content.SharedPreferences;

public final class ConvertPrefs {
    public static final String KEY_TOTAL_CONVERSIONS = "total_conversions";

    private static final String PREFS = "convert_prefs";
    /** Session flag: a conversion just finished. */
    private static volatile boolean justConverted;

    private ConvertPrefs() {
    }

    /** Adds to the lifetime conversion count and sets the just-converted flag. */
    public static void addConversions(Context context, int count) {
        // Zero or negative counts neither change the total nor set the flag.
        if (count <= 0) {
            return;
        }
        SharedPreferences prefs = get(context);
        // apply() updates the in-memory value at once and writes to disk asynchronously.
        prefs.edit().putLong(KEY_TOTAL_CONVERSIONS, prefs.getLong(KEY_TOTAL_CONVERSIONS, 0) + count).apply();
        justConverted = true;
    }

    /** Returns and clears the just-converted flag for this session. */
    public static boolean consumeJustConverted() {
        boolean value = justConverted;
        justConverted = false;
        return value;
    }

    public static SharedPreferences get(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
