/*
 * A SQLite database with an events table and a sessions table buffers analytics data. addEvent,
 * startSession and finishSession write rows. readBatch turns the oldest rows into one JSON
 * payload, together with the installation and device objects, and keeps their ids. markUploaded
 * deletes exactly those ids once the batch has been sent. A session enters a payload only after
 * finishSession has set its ended_at.
 */
package com.brilelio.jjgszh.analytics;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local queue of analytics events and finished sessions until they are uploaded. Every method
 * holds the store's lock, so the upload thread, trackBlocking and clearAll do not interleave.
 */
final class AnalyticsStore {
    private static final String DB_NAME = "self_analytics.db";
    /**
     * Caps on the rows taken by one readBatch call, not on the rows stored; a larger backlog
     * drains over several batches.
     */
    private static final int MAX_EVENTS = 200;
    private static final int MAX_SESSIONS = 50;

    private final SQLiteOpenHelper helper;

    AnalyticsStore(Context context) {
        // The database is opened on the first get*Database call; onCreate then creates both tables
        // at schema version 1.
        helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE events (id TEXT PRIMARY KEY, session_id TEXT, name TEXT NOT NULL,"
                        + " category TEXT NOT NULL, occurred_at INTEGER NOT NULL, screen TEXT, properties TEXT)");
                db.execSQL("CREATE TABLE sessions (id TEXT PRIMARY KEY, started_at INTEGER NOT NULL,"
                        + " ended_at INTEGER, duration_sec INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The payload plus the ids it carries; markUploaded deletes by these lists, so they must come
     * from the same readBatch call as the payload.
     */
    static final class PendingBatch {
        final JSONObject payload;
        final List<String> eventIds;
        final List<String> sessionIds;

        PendingBatch(JSONObject payload, List<String> eventIds, List<String> sessionIds) {
            this.payload = payload;
            this.eventIds = eventIds;
            this.sessionIds = sessionIds;
        }

        /**
         * True when the read found neither events nor finished sessions, so there is nothing to
         * send.
         */
        boolean isEmpty() {
            return eventIds.isEmpty() && sessionIds.isEmpty();
        }
    }

    synchronized void clearAll() {
        SQLiteDatabase db = helper.getWritableDatabase();
        // One transaction, so both tables are emptied together or not at all.
        db.beginTransaction();
        try {
            db.delete("events", null, null);
            db.delete("sessions", null, null);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    synchronized void addEvent(String id, @Nullable String sessionId, String name, String category,
                               long occurredAtMs, @Nullable String screen, @Nullable String propertiesJson) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("session_id", sessionId);
        values.put("name", name);
        values.put("category", category);
        values.put("occurred_at", occurredAtMs);
        values.put("screen", screen);
        values.put("properties", propertiesJson);
        // insertOrThrow: a repeated id raises SQLiteConstraintException instead of replacing the
        // stored event.
        helper.getWritableDatabase().insertOrThrow("events", null, values);
    }

    synchronized void startSession(String id, long startedAtMs) {
        ContentValues values = new ContentValues();
        values.put("id", id);
        values.put("started_at", startedAtMs);
        // CONFLICT_IGNORE keeps the first start time when the same session id is started twice.
        helper.getWritableDatabase().insertWithOnConflict("sessions", null, values,
                SQLiteDatabase.CONFLICT_IGNORE);
    }

    /** A session whose start was never stored (tracking was off) stays unrecorded. */
    synchronized void finishSession(String id, long endedAtMs, long durationSec) {
        ContentValues values = new ContentValues();
        values.put("ended_at", endedAtMs);
        values.put("duration_sec", durationSec);
        // Setting ended_at is what makes the session eligible for readBatch.
        helper.getWritableDatabase().update("sessions", values, "id = ?", new String[] {id});
    }

    synchronized long pendingEvents() {
        // Counts every queued event, not just the ones a single batch would take.
        return DatabaseUtils.queryNumEntries(helper.getReadableDatabase(), "events");
    }

    /** Oldest events first, and only finished sessions, each bounded per batch. */
    synchronized PendingBatch readBatch(JSONObject installation, JSONObject device) throws JSONException {
        SQLiteDatabase db = helper.getReadableDatabase();
        JSONArray events = new JSONArray();
        List<String> eventIds = new ArrayList<>();
        // rowid breaks ties between equal timestamps, so insertion order decides; the limit string
        // stops the read at MAX_EVENTS rows.
        try (Cursor c = db.query("events",
                new String[] {"id", "session_id", "name", "category", "occurred_at", "screen", "properties"},
                null, null, null, null, "occurred_at, rowid", String.valueOf(MAX_EVENTS))) {
            while (c.moveToNext()) {
                JSONObject event = new JSONObject();
                event.put("id", c.getString(0));
                // Nullable columns are left out of the JSON instead of being written as null.
                if (!c.isNull(1)) event.put("sessionId", c.getString(1));
                event.put("name", c.getString(2));
                event.put("category", c.getString(3));
                event.put("occurredAt", c.getLong(4));
                if (!c.isNull(5)) event.put("screen", c.getString(5));
                // properties is stored as JSON text and re-parsed here into a nested object;
                // malformed text makes readBatch throw JSONException.
                if (!c.isNull(6)) event.put("properties", new JSONObject(c.getString(6)));
                events.put(event);
                eventIds.add(c.getString(0));
            }
        }
        JSONArray sessions = new JSONArray();
        List<String> sessionIds = new ArrayList<>();
        try (Cursor c = db.query("sessions", new String[] {"id", "started_at", "ended_at", "duration_sec"},
                "ended_at IS NOT NULL", null, null, null, "started_at, rowid", String.valueOf(MAX_SESSIONS))) {
            while (c.moveToNext()) {
                JSONObject session = new JSONObject();
                session.put("id", c.getString(0));
                session.put("startedAt", c.getLong(1));
                session.put("endedAt", c.getLong(2));
                session.put("durationSec", c.getLong(3));
                sessions.put(session);
                sessionIds.add(c.getString(0));
            }
        }
        // Example: 3 events and no finished sessions give an events array of 3 and an empty
        // sessions array; isEmpty is false because eventIds holds 3 ids.
        JSONObject payload = new JSONObject();
        payload.put("installation", installation);
        payload.put("device", device);
        payload.put("events", events);
        payload.put("sessions", sessions);
        return new PendingBatch(payload, eventIds, sessionIds);
    }

    /** Deletes exactly the rows that the batch carried; rows added since stay queued. */
    synchronized void markUploaded(PendingBatch batch) {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            // Each id is deleted inside one transaction, so a failure part way rolls back and the
            // whole batch stays queued.
            for (String id : batch.eventIds) db.delete("events", "id = ?", new String[] {id});
            for (String id : batch.sessionIds) db.delete("sessions", "id = ?", new String[] {id});
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
}
