package com.brilelio.jjgszh.analytics;

import android.app.Application;

import com.brilelio.convert.AnalyticsConsentManager;
import com.brilelio.convert.TestServer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * AnalyticsClient keeps its state in statics, which outlive one Robolectric test's application in
 * the same JVM. fresh() gives each test a client installed on its own application, as
 * JjzhApplication.onCreate does on a new process; clear() leaves none behind.
 */
public final class AnalyticsTestSupport {
    private AnalyticsTestSupport() {
    }

    public static void fresh(Application app) throws Exception {
        drain();
        // On the first test in this sandbox (or after clear()), onCreate has just installed the
        // client on this application.
        if (get("appContext") == app.getApplicationContext()) return;
        clear();
        AnalyticsClient.install(app);
        AnalyticsConsentManager.initialize(app);
    }

    public static void clear() throws Exception {
        drain();
        synchronized (AnalyticsClient.class) {
            set("appContext", null);
            set("store", null);
            set("lifecycleInstalled", false);
            set("enabled", false);
            set("startedActivities", 0);
            set("activeSessionId", null);
            set("lastResumedScreen", null);
            set("lastFlushElapsed", 0L);
            set("deliveredBatches", 0);
            set("graceHandler", null);
            set("pendingEndSession", null);
        }
    }

    /** Waits until the client's queued writes and uploads have run. */
    public static void drain() throws Exception {
        ((ExecutorService) get("IO")).submit(() -> { }).get(20, TimeUnit.SECONDS);
    }

    public static long pending() throws Exception {
        drain();
        AnalyticsStore store = (AnalyticsStore) get("store");
        return store == null ? 0 : store.pendingEvents();
    }

    /** Names of the events that reached the server, then of those still waiting in the store. */
    public static List<String> eventNames() throws Exception {
        drain();
        List<String> names = new ArrayList<>();
        JSONArray batches = TestServer.batches();
        for (int i = 0; i < batches.length(); i++) addNames(batches.getJSONObject(i), names);
        AnalyticsStore store = (AnalyticsStore) get("store");
        if (store != null) addNames(store.readBatch(new JSONObject(), new JSONObject()).payload, names);
        return names;
    }

    private static void addNames(JSONObject batch, List<String> names) throws Exception {
        JSONArray events = batch.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) names.add(events.getJSONObject(i).getString("name"));
    }

    private static Object get(String name) throws Exception {
        Field field = AnalyticsClient.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static void set(String name, Object value) throws Exception {
        Field field = AnalyticsClient.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
