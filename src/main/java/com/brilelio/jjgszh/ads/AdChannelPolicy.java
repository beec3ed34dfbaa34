package com.brilelio.jjgszh.ads;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public final class AdChannelPolicy {

    /** Distribution channels on which the ad aggregation is blocked. */
    private static final Set<String> AGGREGATION_BLOCKED =
            Collections.unmodifiableSet(new HashSet<>(Arrays.asList("vivo")));

    private AdChannelPolicy() {
    }

    /** @return true when this build's channel must not activate the aggregation SDK */
    public static boolean aggregationBlocked() {
        // The channel is fixed here, so every call gives the same result.
        return aggregationBlocked("vivo");
    }

    /**
     * Trims and lowercases before matching; null never matches. Locale.US keeps lowercasing
     * independent of the device language.
     */
    public static boolean aggregationBlocked(String channel) {
        return channel != null && AGGREGATION_BLOCKED.contains(
                channel.trim().toLowerCase(Locale.US));
    }
}
