/*
 * Keeps a newest-first log of saved conversion outputs in one SQLite table, with one row per
 * output URI. get hands out one shared helper. add inserts or replaces a row and trims the table
 * in a single transaction. recent reads every row back as Entry objects. Ordering and trimming
 * both use the autoincrement id, not the stored timestamp. size separately asks a content provider
 * for a document's byte length.
 */
package com.brilelio.pdf.convert;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.util.ArrayList;
import java.util.List;

/**
 * Conversion history kept in SQLite, trimmed to the newest {@link #MAX_ENTRIES} rows.
 */
public final class ConversionHistory extends SQLiteOpenHelper {
    public static final int MAX_ENTRIES = 500;

    /**
     * One row as read by recent; createdAt holds epoch milliseconds from System.currentTimeMillis.
     */
    public static final class Entry {
        public final long id;
        public final Uri uri;
        public final String name;
        public final String mime;
        public final long createdAt;
        public final long bytes;

        public Entry(long id, Uri uri, String name, String mime, long createdAt, long bytes) {
            this.id = id;
            this.uri = uri;
            this.name = name;
            this.mime = mime;
            this.createdAt = createdAt;
            this.bytes = bytes;
        }
    }

    private static ConversionHistory instance;

    /**
     * Creates the shared helper on first call. It is synchronized so two threads calling at once
     * cannot build two helpers.
     */
    public static synchronized ConversionHistory get(Context context) {
        if (instance == null) {
            instance = new ConversionHistory(context, "conversion_history.db");
        }
        return instance;
    }

    public ConversionHistory(Context context, String fileName) {
        super(context.getApplicationContext(), fileName, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The UNIQUE uri constraint is what lets add replace an earlier row for the same output.
        // recent reads columns by position, so this column order must stay as written.
        db.execSQL("CREATE TABLE results ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uri TEXT NOT NULL UNIQUE, "
                + "name TEXT NOT NULL, "
                + "mime TEXT NOT NULL, "
                + "created_at INTEGER NOT NULL, "
                + "bytes INTEGER NOT NULL)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /**
     * Returns 0 when the provider gives no cursor, no row or a null size, or when the query
     * throws. An unknown size therefore looks the same as an empty file.
     */
    public static long size(Context context, Uri uri) {
        try {
            try (Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.SIZE},
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getLong(0);
                }
            }
        } catch (Exception ignored) {
        }
        return 0L;
    }

    public void add(Uri uri, String name, String mime, long bytes) {
        ContentValues values = new ContentValues();
        values.put("uri", uri.toString());
        values.put("name", name);
        values.put("mime", mime);
        values.put("created_at", System.currentTimeMillis());
        values.put("bytes", Math.max(0L, bytes));
        SQLiteDatabase db = getWritableDatabase();
        db.beginTransaction();
        try {
            // CONFLICT_REPLACE deletes any row with the same uri before inserting. Re-adding a
            // file gets a fresh id and moves it to the top of recent.
            db.insertWithOnConflict("results", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            // In SQLite, LIMIT -1 means no limit, so this deletes every row beyond the newest 500
            // ids. For example, with 501 rows only the lowest id is removed.
            db.execSQL(
                    "DELETE FROM results WHERE id IN (SELECT id FROM results ORDER BY id DESC LIMIT -1 OFFSET "
                            + MAX_ENTRIES + ")"
            );
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public List<Entry> recent() {
        ArrayList<Entry> items = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().query(
                "results", null, null, null, null, null, "id DESC"
        )) {
            while (cursor.moveToNext()) {
                // The indices assume the onCreate column order, because the query passes null for
                // columns and so returns all of them.
                items.add(new Entry(
                        cursor.getLong(0),
                        Uri.parse(cursor.getString(1)),
                        cursor.getString(2),
                        cursor.getString(3),
                        cursor.getLong(4),
                        cursor.getLong(5)
                ));
            }
        }
        return items;
    }

    public void remove(long id) {
        getWritableDatabase().delete("results", "id = ?", new String[]{Long.toString(id)});
    }

    public void clear() {
        getWritableDatabase().delete("results", null, null);
    }
}
