/*
 * Fetches a JSON update config over HTTP on a single background thread and decides, from its
 * version codes and package name, whether the installed app is out of date. If it is, a
 * non-cancelable dialog on the UI thread sends the user to an app market. check starts the
 * one-shot fetch, UpdateInfo parses the response, shouldShowUpdate filters it, and
 * showUpdateDialog with openMarket handles the user side. The shared started and released flags
 * make check run at most once, and release stops any later dialog or market intent.
 */
package com.brilelio.convert;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class UpdateChecker {
    /**
     * The config location can be replaced through the jjgszh.update.url system property; otherwise
     * the built-in default address is used.
     */
    private static final String CONFIG_URL = System.getProperty("jjgszh.update.url", "https://config.example/jjgszh/ldyconfig.txt");
    private static final String TAG = "UpdateChecker";

    /**
     * Both timeouts are in milliseconds, so a stalled server fails the check after about 8 seconds
     * to connect or 8 per blocking read, and that failure is only logged.
     */
    private static final int CONNECT_TIMEOUT_MS = 8000;
    private static final int READ_TIMEOUT_MS = 8000;

    private final AppCompatActivity activity;
    /**
     * One worker thread means fetches never overlap; release shuts it down with shutdownNow, which
     * interrupts a running fetch.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * started makes check one-shot per instance; released, once set, is never cleared.
     */
    private boolean started;
    private boolean released;
    /**
     * Kept so release can dismiss it, and so showUpdateDialog does not stack a second dialog over
     * a visible one.
     */
    private AlertDialog updateDialog;

    public UpdateChecker(AppCompatActivity activity) {
        this.activity = activity;
    }

    /**
     * Runs the fetch and the filter off the main thread and hops to the UI thread only when an
     * update should be shown; a second call, or a call after release, returns at once. Any
     * network, HTTP-status or JSON error lands in the catch and is logged, so the user sees
     * nothing.
     */
    public void check() {
        if (started || released) {
            return;
        }
        started = true;
        executor.execute(
                () -> {
                    try {
                        UpdateInfo updateInfo = fetchUpdateInfo();
                        if (!shouldShowUpdate(updateInfo)) {
                            return;
                        }
                        // The dialog must be built on the UI thread; showUpdateDialog checks the
                        // activity and the released flag again there, since release may have
                        // happened while the fetch ran.
                        activity.runOnUiThread(
                                () -> showUpdateDialog(updateInfo));
                    } catch (Exception exception) {
                        Log.w(TAG, "Update check failed", exception);
                    }
                });
    }

    /**
     * After this, check is a no-op, canUseActivity returns false so a pending dialog or market
     * intent is dropped, and the executor accepts no new work.
     */
    public void release() {
        released = true;
        if (updateDialog != null) {
            updateDialog.dismiss();
            updateDialog = null;
        }
        executor.shutdownNow();
    }

    /**
     * Opens a GET connection with caching off and treats any status outside 200 to 299 as an
     * IOException, so a 304 or 404 throws before the body is read. Otherwise it reads the body as
     * UTF-8 text and parses it as a JSON object. The finally block disconnects on success and on
     * failure alike.
     */
    private UpdateInfo fetchUpdateInfo() throws IOException, JSONException {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(CONFIG_URL);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
            connection.setReadTimeout(READ_TIMEOUT_MS);
            connection.setUseCaches(false);
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json,text/plain,*/*");
            int responseCode = connection.getResponseCode();
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("Unexpected response code: " + responseCode);
            }
            String response = readFully(connection.getInputStream());
            return UpdateInfo.from(new JSONObject(response));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns false for a missing or disabled config and for one aimed at another package; an
     * empty packageName matches any app. Otherwise an update is due if latestVersionCode is above
     * the installed code, or if the installed code is below a positive minSupportedVersionCode.
     * E.g. installed 10, latest 10, minimum 11 gives true through the minimum rule; a minimum of 0
     * turns that rule off.
     */
    private boolean shouldShowUpdate(UpdateInfo updateInfo) {
        if (updateInfo == null || !updateInfo.enabled) {
            return false;
        }
        if (!isBlank(updateInfo.packageName)
                && !activity.getPackageName().equals(updateInfo.packageName)) {
            return false;
        }
        // If the version cannot be read this is 0, so any positive latestVersionCode shows the
        // dialog.
        long currentVersionCode = getCurrentVersionCode();
        return updateInfo.latestVersionCode > currentVersionCode
                || (updateInfo.minSupportedVersionCode > 0
                        && currentVersionCode < updateInfo.minSupportedVersionCode);
    }

    /**
     * Returns early if the activity is unusable or a dialog is already visible. The positive
     * button's handler is replaced after show so that pressing it does not close the dialog by
     * itself. A forced dialog therefore stays up after the market opens, with no negative button
     * and no cancel, keeping the user at the prompt.
     */
    private void showUpdateDialog(UpdateInfo updateInfo) {
        if (!canUseActivity()
                || (updateDialog != null && updateDialog.isShowing())) {
            return;
        }

        long currentVersionCode = getCurrentVersionCode();
        // Forced when flagged, or when the installed version is below the minimum supported one.
        boolean forceUpdate = updateInfo.forceUpdate
                || (updateInfo.minSupportedVersionCode > 0
                        && currentVersionCode < updateInfo.minSupportedVersionCode);

        String message = buildDialogMessage(updateInfo);
        // Uses the app's light material dialog style; the title falls back to a fixed default when
        // updateTitle is blank.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.AppLightMaterialDialog);

        String title = defaultIfBlank(updateInfo.updateTitle, "发现新版本");
        builder.setTitle(title);
        builder.setMessage(message);
        // A null listener here only creates the button; its real handler is attached in the show
        // listener below.
        builder.setPositiveButton("立即更新", null);

        if (!forceUpdate) {
            // Optional updates get a second button whose null listener just closes the dialog.
            builder.setNegativeButton("稍后", null);
        }

        updateDialog = builder.create();

        // Neither a back press nor an outside touch can close the dialog, so the buttons are the
        // only way out, and a forced dialog has none that closes it.
        updateDialog.setCancelable(false);
        updateDialog.setCanceledOnTouchOutside(false);
        updateDialog.setOnShowListener(dialog -> {

            // getButton returns the button only once the dialog is shown, which is why this runs
            // in the show listener; setting the view's own click listener bypasses the dialog's
            // automatic dismiss.
            updateDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                    view -> {

                        openMarket(updateInfo);

                        if (!forceUpdate) {
                            updateDialog.dismiss();
                        }
                    });
        });
        updateDialog.show();
    }

    /**
     * Joins the message, or a fixed default when it is blank, with an optional version-name line
     * and a bulleted list of notes, putting a blank line between sections. E.g. name "2.1" and
     * notes ["a","b"] give the message, a blank line, the version line, a blank line, the notes
     * header, then a "• a" line and a "• b" line.
     */
    private String buildDialogMessage(UpdateInfo updateInfo) {
        StringBuilder builder = new StringBuilder();
        builder.append(defaultIfBlank(updateInfo.updateMessage, "新版本已发布，请前往应用市场更新后继续使用。"));

        if (!isBlank(updateInfo.latestVersionName)) {
            builder.append("\n\n最新版本：").append(updateInfo.latestVersionName);
        }
        // The header is added only when at least one note survived parsing.
        if (!updateInfo.releaseNotes.isEmpty()) {
            builder.append("\n\n更新内容：");
            for (String note : updateInfo.releaseNotes) {
                if (!isBlank(note)) {
                    builder.append("\n• ").append(note);
                }
            }
        }
        return builder.toString();
    }

    /**
     * Tries the configured market URI, or a market details URI built from this package name when
     * none is set, then the fallback URL. Only if neither starts an activity does it show a short
     * toast.
     */
    private void openMarket(UpdateInfo updateInfo) {
        String marketUri = defaultIfBlank(updateInfo.marketUri, "market://details?id=" + activity.getPackageName());
        if (openUri(marketUri)) {
            return;
        }
        if (!isBlank(updateInfo.fallbackUrl) && openUri(updateInfo.fallbackUrl)) {
            return;
        }
        Toast.makeText(activity, "未找到可用的应用市场", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true once an ACTION_VIEW intent starts. Blank input or an unusable activity returns
     * false without trying; no handling app gives false quietly, while any other exception is
     * logged before returning false.
     */
    private boolean openUri(String uriString) {
        if (isBlank(uriString) || !canUseActivity()) {
            return false;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uriString));
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException exception) {
            return false;
        } catch (Exception exception) {
            Log.w(TAG, "Unable to open update uri: " + uriString, exception);
            return false;
        }
    }

    /**
     * A finishing or destroyed activity must not show dialogs or start activities, and release
     * turns this off for good.
     */
    private boolean canUseActivity() {
        return !released && !activity.isFinishing() && !activity.isDestroyed();
    }

    /**
     * Reads this app's own PackageInfo. From Android P onward the full long version code is used,
     * and earlier releases use the int versionCode; any failure is logged and reported as 0.
     */
    private long getCurrentVersionCode() {
        try {
            PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return packageInfo.getLongVersionCode();
            }
            return packageInfo.versionCode;
        } catch (Exception exception) {
            Log.w(TAG, "Unable to read current version code", exception);
            return 0;
        }
    }

    /**
     * Reads to the end of the stream in 4096-character chunks, decoding UTF-8; try-with-resources
     * closes the reader and, with it, the stream.
     */
    private static String readFully(InputStream inputStream) throws IOException {
        StringBuilder builder = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            char[] buffer = new char[4096];
            int count;
            while ((count = reader.read(buffer)) != -1) {
                builder.append(buffer, 0, count);
            }
        }
        return builder.toString();
    }

    private static String defaultIfBlank(String value, String fallback) {
        return isBlank(value) ? fallback : value;
    }

    /**
     * Null, empty and whitespace-only strings all count as blank.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Immutable snapshot of one config response, with final package-private fields filled only
     * through from.
     */
    public static final class UpdateInfo {
        final boolean enabled;
        final String packageName;
        final long latestVersionCode;
        final String latestVersionName;
        final long minSupportedVersionCode;
        final boolean forceUpdate;
        final String updateTitle;
        final String updateMessage;
        final String marketUri;
        final String fallbackUrl;
        final List<String> releaseNotes;

        private UpdateInfo(
                boolean enabled,
                String packageName,
                long latestVersionCode,
                String latestVersionName,
                long minSupportedVersionCode,
                boolean forceUpdate,
                String updateTitle,
                String updateMessage,
                String marketUri,
                String fallbackUrl,
                List<String> releaseNotes) {
            this.enabled = enabled;
            this.packageName = packageName;
            this.latestVersionCode = latestVersionCode;
            this.latestVersionName = latestVersionName;
            this.minSupportedVersionCode = minSupportedVersionCode;
            this.forceUpdate = forceUpdate;
            this.updateTitle = updateTitle;
            this.updateMessage = updateMessage;
            this.marketUri = marketUri;
            this.fallbackUrl = fallbackUrl;
            this.releaseNotes = releaseNotes;
        }

        /**
         * Every key is optional: missing booleans become false, numbers 0 and strings empty, so an
         * empty object yields a disabled config that never shows a dialog. Release notes keep
         * their array order with blank entries dropped, and a missing array gives an empty list.
         */
        public static UpdateInfo from(JSONObject jsonObject) {
            ArrayList<String> notes = new ArrayList<>();
            JSONArray releaseNotesArray = jsonObject.optJSONArray("releaseNotes");
            if (releaseNotesArray != null) {
                for (int index = 0; index < releaseNotesArray.length(); index++) {
                    String note = releaseNotesArray.optString(index, "");
                    if (!isBlank(note)) {
                        notes.add(note);
                    }
                }
            }
            return new UpdateInfo(
                    jsonObject.optBoolean("enabled", false),
                    jsonObject.optString("packageName", ""),
                    jsonObject.optLong("latestVersionCode", 0),
                    jsonObject.optString("latestVersionName", ""),
                    jsonObject.optLong("minSupportedVersionCode", 0),
                    jsonObject.optBoolean("forceUpdate", false),
                    jsonObject.optString("updateTitle", ""),
                    jsonObject.optString("updateMessage", ""),
                    jsonObject.optString("marketUri", ""),
                    jsonObject.optString("fallbackUrl", ""),
                    notes);
        }
    }
}
