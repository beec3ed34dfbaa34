/*
 * Lets the user pick a document, reads it off the main thread, and lists each parsed cue as a
 * start–end time with its text. handleSourcePicked records source and sourceName and calls
 * loadSubtitle. loadSubtitle shows a loading message and queues work on a single-thread executor.
 * parseSubtitle decodes the stream with TextDecoder, parses it with SubtitleParser and posts
 * showResult back to the UI thread. source and sourceName are the shared state: they are saved in
 * the instance Bundle, and showResult compares against source to drop results for an earlier pick.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brilelio.convert.ErrorSplashConvertClickListener;
import com.brilelio.convert.ErrorSubtitleClickListener;
import com.brilelio.convert.R;
import com.brilelio.jjgszh.media.subtitle.Cue;
import com.brilelio.jjgszh.media.subtitle.SubtitleParser;
import com.brilelio.jjgszh.media.subtitle.Subtitles;
import com.brilelio.jjgszh.media.subtitle.TextDecoder;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 字幕阅读器：选择一个字幕/歌词文件，本地解析并逐条展示（起止时间 + 文本）。
 */
public class SubtitleReadActivity extends AppCompatActivity {

    /**
     * Bundle keys under which source and sourceName survive activity recreation.
     */
    private static final String STATE_URI = "uri";
    private static final String STATE_NAME = "name";

    /**
     * One worker thread, so loads run one at a time in the order they were queued; it is shut down
     * in onDestroy.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final CueAdapter adapter = new CueAdapter();

    private TextView tvEmpty;

    private TextView tvSelected;
    private TextView tvSummary;
    private RecyclerView rvCues;
    private ActivityResultLauncher<String[]> pickLauncher;
    private Uri source;
    private String sourceName;

    public static Intent createIntent(Context context) {
        return new Intent(context, SubtitleReadActivity.class);
    }

    @Override
    public void onCreate(@Nullable Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_subtitle_read);
        tvSelected = findViewById(R.id.tv_subread_selected);
        tvSummary = findViewById(R.id.tv_subread_summary);
        tvEmpty = findViewById(R.id.tv_subread_empty);
        rvCues = findViewById(R.id.rv_subread_cues);
        rvCues.setLayoutManager(new LinearLayoutManager(this));
        rvCues.setAdapter(adapter);

        // Registration happens in onCreate because the Activity Result API requires launchers to
        // be registered before the activity is started.
        pickLauncher = registerForActivityResult(new ActivityResultContracts.OpenDocument(), new UriResultHandler(
            SubtitleReadActivity.this));
        findViewById(R.id.btn_subread_back).setOnClickListener(new ErrorSubtitleClickListener(
            SubtitleReadActivity.this, 2));
        findViewById(R.id.btn_subread_pick).setOnClickListener(new ErrorSplashConvertClickListener(
            SubtitleReadActivity.this, 3));

        // On recreation the picked document is restored; the parsed cues are not saved, so they
        // are parsed again below.
        if (state != null) {
            source = state.getParcelable(STATE_URI);
            sourceName = state.getString(STATE_NAME);
        }
        if (source != null) {
            loadSubtitle();
        } else {
            showEmpty("选择一个字幕文件开始阅读");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // shutdownNow interrupts a parse in progress; a result posted after this is dropped by the
        // isDestroyed check in showResult.
        executor.shutdownNow();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle out) {
        super.onSaveInstanceState(out);
        out.putParcelable(STATE_URI, source);
        out.putString(STATE_NAME, sourceName);
    }

    private void loadSubtitle() {
        // The header falls back to a placeholder when no display name is known, for example after
        // restoring a Bundle that held no name.
        tvSelected.setText(sourceName == null ? "未命名文件" : sourceName);
        tvSummary.setVisibility(View.GONE);
        showEmpty("正在读取…");
        // Captures the URI being loaded, so that showResult can later tell whether source has
        // changed in the meantime.
        Uri uri = source;
        executor.execute(new DispatchRunnable(0, this, uri));
    }

    private void parseSubtitle(Uri uri) {
        List<Cue> cues;
        String error = null;
        // try-with-resources closes the stream; a failure to open, decode or parse lands in the
        // catch below.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            String text = TextDecoder.decode(in);
            cues = SubtitleParser.parse(text);
        } catch (Exception e) {
            // Any failure yields an empty list plus the exception message; if that message is
            // null, error stays null and the user sees the no-content text rather than a failure.
            cues = new ArrayList<>();
            error = e.getMessage();
        }
        List<Cue> result = cues;
        String errorMessage = error;
        // View updates must happen on the main thread, so the outcome is handed over with
        // runOnUiThread.
        runOnUiThread(() -> showResult(uri, errorMessage, result));
    }

    // Ignores results for a source that has since been replaced or an activity that is going away.
    private void showResult(Uri uri, String error, List<Cue> cues) {
        if (isFinishing() || isDestroyed() || !uri.equals(source)) {
            return;
        }
        // A non-null error wins over the cue list, which is always empty in that case.
        if (error != null) {
            showEmpty("读取失败：" + error);
            return;
        }
        if (cues.isEmpty()) {
            showEmpty("未解析到任何字幕内容。\n支持 SRT、VTT、LRC、ASS 文本字幕；如果字幕在视频文件里，请先用「视频提取字幕」导出。");
            return;
        }
        tvEmpty.setVisibility(View.GONE);
        rvCues.setVisibility(View.VISIBLE);
        tvSummary.setVisibility(View.VISIBLE);
        tvSummary.setText(Subtitles.summarize(cues));
        adapter.submit(cues);
        // A new file always starts at its first cue, even if the list was scrolled before.
        rvCues.scrollToPosition(0);
    }

    private void showEmpty(String message) {
        // Clears the adapter so that cues from an earlier file are not kept behind the message.
        adapter.submit(new ArrayList<>());
        rvCues.setVisibility(View.GONE);
        tvEmpty.setVisibility(View.VISIBLE);
        tvEmpty.setText(message);
    }

    public static final class CueHolder extends RecyclerView.ViewHolder {
        final TextView tvTime;
        final TextView tvText;

        public CueHolder(@NonNull View view) {
            super(view);
            tvTime = view.findViewById(R.id.tv_cue_time);
            tvText = view.findViewById(R.id.tv_cue_text);
        }
    }

    public static final class CueAdapter extends RecyclerView.Adapter<CueHolder> {
        private final List<Cue> cues = new ArrayList<>();

        public void submit(@NonNull List<Cue> next) {
            // Copies the entries into the adapter's own list, so later changes to next do not
            // affect what is shown.
            cues.clear();
            cues.addAll(next);
            // Rebinds every row; there is no diffing, so each submit redraws the whole list.
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public CueHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_subtitle_cue, parent, false);
            return new CueHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull CueHolder holder, int position) {
            Cue cue = cues.get(position);
            // For a cue from 1,000,000 µs to 4,500,000 µs this shows "00:01 → 00:04", because
            // clock drops fractions of a second.
            holder.tvTime.setText(clock(cue.startUs) + " → " + clock(cue.endUs));
            holder.tvText.setText(cue.text);
        }

        @Override
        public int getItemCount() {
            return cues.size();
        }
    }

    /**
     * Formats microseconds as m:ss with two-digit fields, adding hours only when needed. For
     * example, 3,725,000,000 µs is 3725 s, giving h=1, m=2, s=5, which prints "1:02:05";
     * 65,000,000 µs prints "01:05"; negative input is clamped to 0 and prints "00:00".
     */
    public static String clock(long us) {
        long totalSeconds = Math.max(0L, us) / 1_000_000L;
        long h = totalSeconds / 3600, m = (totalSeconds % 3600) / 60, s = totalSeconds % 60;
        return h > 0
            ? String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s)
            : String.format(Locale.ROOT, "%02d:%02d", m, s);
    }

    public static void readSubtitles(SubtitleReadActivity activity, Uri uri) {
        activity.parseSubtitle(uri);
    }

    public static void onPickClicked(SubtitleReadActivity activity, View view) {
        activity.handlePickClicked(view);
    }

    public static void onSourcePicked(SubtitleReadActivity activity, Uri uri) {
        activity.handleSourcePicked(uri);
    }

    public static void onBackClicked(SubtitleReadActivity activity, View view) {
        activity.handleBackClicked(view);
    }

    private void handleSourcePicked(Uri uri) {
        // OpenDocument delivers null when the picker is dismissed; the current file then stays as
        // it is.
        if (uri == null) return;
        source = uri;
        sourceName = queryDisplayName(uri);
        loadSubtitle();
    }

    private void handleBackClicked(View view) {
        finish();
    }

    private void handlePickClicked(View view) {
        // Accepts any MIME type, so whether the content is a subtitle is decided only by the
        // parser.
        pickLauncher.launch(new String[]{"*/*"});
    }

    private String queryDisplayName(Uri uri) {
        try (Cursor c = getContentResolver().query(uri,
            new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            // A null cursor, no row, or a null or empty name falls through to the path-based
            // fallback; query errors are swallowed for the same reason.
            if (c != null && c.moveToFirst()) {
                String n = c.getString(0);
                if (n != null && !n.isEmpty()) return n;
            }
        } catch (Exception ignored) {
        }
        // The last URI path segment is used when no display name is available; the placeholder is
        // used when even that is null.
        String last = uri.getLastPathSegment();
        return last == null ? "未命名文件" : last;
    }
}
