package com.brilelio.jjgszh.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.brilelio.convert.AnalyticsConsentManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Fetches and caches the server advertising configuration until its TTL; a failed
 * fetch yields a disabled config.  Callers queued behind a fetch all receive the
 * single outcome.
 */
final class AdConfigClient {

    /** Performs the network request off the main thread and returns the raw body. */
    public interface Transport { String fetch() throws IOException; }

    private final Transport transport;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * These fields are not synchronized. Fetch results are applied on the main looper, so get and
     * clear belong on the main thread too.
     */
    private final List<Consumer<AdConfig>> waiting = new ArrayList<>();
    /** Bumped by every {@link #clear} so responses from a previous consent
     *  generation never resurrect ad capability. */
    private int generation;
    private AdConfig cached = AdConfig.disabled();
    /**
     * Zero means expired, so the first get always fetches. The value is on the elapsedRealtime
     * clock.
     */
    private long expiresAt;
    private boolean fetching;

    public AdConfigClient() { this(AdConfigClient::download); }

    /** Downloads the raw configuration body. */
    public static String fetchConfig() throws IOException { return download(); }

    /** Reads at most 16 KiB within three seconds; anything else fails. */
    private static String download() throws IOException {
        // The request has no body and no redirects are followed, so any non-200 answer ends the
        // fetch.
        var connection = (java.net.HttpURLConnection) new java.net.URL(
                "https://ads-config.example:18443/api/public/apps/jjgszh/ads/config").openConnection();
        connection.setConnectTimeout(1500);
        connection.setReadTimeout(1500);
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        try {
            // One 3 s budget covers both the wait for the status line and the body read. Each
            // blocking call is also capped at 1.5 s by the timeouts above.
            long deadline = SystemClock.elapsedRealtime() + 3000;
            if (connection.getResponseCode() != 200) throw new IllegalStateException("config_unavailable");
            try (var in = connection.getInputStream(); var buffer = new java.io.ByteArrayOutputStream()) {
                byte[] chunk = new byte[2048];
                for (int read; (read = in.read(chunk)) != -1; ) {
                    // The limit is checked before writing: a body of exactly 16384 bytes passes,
                    // and 16385 fails. The deadline is checked only between reads.
                    if (buffer.size() + read > 16 * 1024
                            || SystemClock.elapsedRealtime() > deadline)
                        throw new IllegalStateException("config_limit");
                    buffer.write(chunk, 0, read);
                }
                return buffer.toString(java.nio.charset.StandardCharsets.UTF_8.name());
            }
        } finally {
            connection.disconnect();
        }
    }

    public AdConfigClient(Transport transport) { this.transport = transport; }

    /** Drops cached/in-flight configuration; pending resolutions end as
     *  disabled so no caller can wedge. */
    public void clear() {
        generation++;
        fetching = false;
        cached = AdConfig.disabled();
        expiresAt = 0;
        // Callbacks run on a copy, so one that calls get() again queues into the emptied list
        // rather than the one being iterated.
        var pending = new ArrayList<>(waiting);
        waiting.clear();
        for (var callback : pending) callback.accept(cached);
    }

    /** Resolves the active config; callbacks arrive on the main thread. */
    public void get(Context context, Consumer<AdConfig> callback) {
        var app = context.getApplicationContext();
        // Policy and consent gates answer synchronously.
        if (AdChannelPolicy.aggregationBlocked()) { callback.accept(AdConfig.disabled()); return; }
        if (!AnalyticsConsentManager.hasConsent(app)) { callback.accept(AdConfig.disabled()); return; }
        if (SystemClock.elapsedRealtime() < expiresAt) { callback.accept(cached); return; }
        // Every caller joins the queue, and only the first one starts a request.
        waiting.add(callback);
        if (fetching) return;
        fetching = true;
        int generation = this.generation;
        // Expiry counts from the request start, not from the arrival. For example, a ttl of 300 s
        // and a 2 s fetch leave 298 s.
        long started = SystemClock.elapsedRealtime();
        NETWORK.execute(() -> {
            AdConfig fresh;
            // Any failure, including a parse error, becomes a disabled config, which is then
            // cached for its own ttl.
            try { fresh = AdConfig.parse(transport.fetch()); }
            catch (Exception e) { fresh = AdConfig.disabled(); }
            AdConfig result = fresh;
            main.post(() -> {
                // The queue was already drained by clear and fetching was already reset, so a
                // stale result changes nothing.
                if (generation != this.generation) return; // cleared while fetching
                fetching = false;
                // If consent was withdrawn while the request was in flight, the
                // result is not kept.
                cached = (!AnalyticsConsentManager.hasConsent(app)) ? AdConfig.disabled() : result;
                // The 1000L keeps the multiplication in long.
                expiresAt = started + cached.ttlSeconds * 1000L;
                var pending = new ArrayList<>(waiting);
                waiting.clear();
                // Waiters get the cache only while it is still valid.
                AdConfig outcome = SystemClock.elapsedRealtime() < expiresAt
                        ? cached : AdConfig.disabled();
                for (var pendingCallback : pending) pendingCallback.accept(outcome);
            });
        });
    }

    /** True while the config is the cached one, enabled and not yet expired. */
    public boolean isCurrent(AdConfig config) {
        // This is an identity check: a config obtained before clear or before a refetch is never
        // current.
        return config == cached && config.enabled && SystemClock.elapsedRealtime() < expiresAt;
    }

    /** Remaining validity in milliseconds, at least 1; clock changes cannot
     *  extend it because both endpoints are monotonic. */
    public long validForMillis() { return Math.max(1, expiresAt - SystemClock.elapsedRealtime()); }

    private static final ExecutorService NETWORK = Executors.newSingleThreadExecutor();
}
