/*
 * Keeps a newest-first list of log entries as one JSON array string in private SharedPreferences.
 * Each write reads the whole array through getAllLogs, changes it in memory and rewrites it
 * through saveLogs, which uses apply for log and commit for the sync and crash paths; entries past
 * MAX_LOGS are dropped from the oldest end.
 */
package com.brilelio.convert;

import android.content.Context;
import android.content.SharedPreferences;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ErrorLogManager {
    private static final String PREFS_NAME = "jjzh_error_logs";
    private static final String KEY_LOGS = "error_logs";
    /**
     * With 100 stored, a new entry at index 0 makes 101 and the last, oldest one is removed.
     */
    private static final int MAX_LOGS = 100;
    private final SharedPreferences prefs;

    public ErrorLogManager(Context context) { prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE); }

    public void log(String tag, String message) { log(tag, message, ""); }

    public void log(String tag, String message, String detail) {
        List<ErrorLog> logs = getAllLogs();
        logs.add(0, new ErrorLog(System.currentTimeMillis(), tag, message, detail));
        while (logs.size() > MAX_LOGS) logs.remove(logs.size() - 1);
        saveLogs(logs, false);
    }

    public void logCrash(String tag, String message, String detail) {
        logSync(tag, message, detail);
    }

    public void logCrashLite(String tag, String message, String detail) {
        // Saves a list holding only the new entry, so it replaces what was stored instead of
        // adding to it; written with commit.
        List<ErrorLog> logs = new ArrayList<>();
        logs.add(new ErrorLog(System.currentTimeMillis(), tag, message, detail));
        saveLogs(logs, true);
    }

    /**
     * Same as log except it saves with commit, which returns only after the write finishes instead
     * of queueing it.
     */
    public void logSync(String tag, String message, String detail) {
        List<ErrorLog> logs = getAllLogs();
        logs.add(0, new ErrorLog(System.currentTimeMillis(), tag, message, detail));
        while (logs.size() > MAX_LOGS) logs.remove(logs.size() - 1);
        saveLogs(logs, true);
    }

    public List<ErrorLog> getAllLogs() {
        List<ErrorLog> logs = new ArrayList<>();
        // A missing key reads as an empty array. Absent fields get defaults, so message and detail
        // come back as empty strings; on a parse error the entries read so far are returned.
        String json = prefs.getString(KEY_LOGS, "[]");
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject obj = arr.getJSONObject(i);
                logs.add(new ErrorLog(obj.optLong("timestamp", 0), obj.optString("tag", ""), obj.optString("message", ""), obj.optString("detail", "")));
            }
        } catch (JSONException e) { e.printStackTrace(); }
        return logs;
    }

    public void clearAll() { prefs.edit().remove(KEY_LOGS).apply(); }
    public int getLogCount() { return getAllLogs().size(); }

    private void saveLogs(List<ErrorLog> logs, boolean sync) {
        try {
            JSONArray arr = new JSONArray();
            for (ErrorLog log : logs) {
                JSONObject obj = new JSONObject();
                obj.put("timestamp", log.timestamp);
                obj.put("tag", log.tag);
                obj.put("message", log.message);
                // org.json drops a key whose value is null, so a null detail is read back as an
                // empty string.
                obj.put("detail", log.detail);
                arr.put(obj);
            }
            SharedPreferences.Editor editor = prefs.edit().putString(KEY_LOGS, arr.toString());
            if (sync) editor.commit(); else editor.apply();
        } catch (JSONException e) { e.printStackTrace(); }
    }

    public static class ErrorLog {
        public long timestamp; public String tag, message, detail;
        public ErrorLog(long timestamp, String tag, String message, String detail) { this.timestamp = timestamp; this.tag = tag; this.message = message; this.detail = detail; }
        /**
         * Month-day and 24-hour time with no year, in the default locale and time zone.
         */
        public String formatTime() { return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.getDefault()).format(new Date(timestamp)); }
    }
}
