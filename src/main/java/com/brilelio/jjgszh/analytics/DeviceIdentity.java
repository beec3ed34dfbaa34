package com.brilelio.jjgszh.analytics;

import android.content.Context;

import androidx.annotation.Nullable;

import com.brilelio.jjgszh.common.AndroidIdCache;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/**
 * The device's user id for the analytics installation record: a SHA-256 of the package name and
 * the cached ANDROID_ID, so the raw id never leaves the device. It exists only once the id cache
 * holds a value, which needs consent.
 */
final class DeviceIdentity {
    private static volatile String cached;

    private DeviceIdentity() {
    }

    static void clearCache() {
        cached = null;
    }

    @Nullable
    static String matrixUserId(Context context) {
        String value = cached;
        if (value != null) return value;
        String androidId = AndroidIdCache.get(context);
        // "" means no consent, no prewarm yet, or no id on this device; the key is then left out.
        if (androidId.isEmpty()) return null;
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            byte[] hash = digest.digest((context.getPackageName() + ":" + androidId)
                    .getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hash) sb.append(String.format("%02x", b & 0xff));
            value = sb.toString();
        } catch (Exception e) {
            return null;
        }
        cached = value;
        return value;
    }
}
