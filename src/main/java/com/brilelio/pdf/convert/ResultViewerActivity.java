/*
 * Shows a list of converted output files one at a time in a full-screen viewer, with a chip strip
 * for switching files and buttons for sharing or opening in another app. onCreate copies the
 * parallel uri, name and mime lists from the launching intent, builds the strip and calls show.
 * show releases whatever the previous file held, bumps a generation counter and picks a viewer by
 * kindOf. Images, PDFs and text load on a single background thread and come back through the
 * main-thread handler, where results carrying a stale generation are discarded. Audio, video,
 * animated images and the PDF renderer are held in fields so releaseCurrent can stop or close them
 * on every switch and in onDestroy.
 */
package com.brilelio.pdf.convert;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.pdf.PdfRenderer;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.brilelio.convert.R;
import com.brilelio.jjgszh.media.MediaProbe;
import com.brilelio.jjgszh.media.subtitle.TextDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The lists uris, names and mimes are parallel, so entry i of each describes the same file, and
 * onCreate refuses to run unless their sizes match.
 */
public class ResultViewerActivity extends AppCompatActivity {

    /**
     * Intent extra keys written by createIntent and read back in onCreate.
     */
    private static final String EXTRA_INDEX = "index";
    private static final String EXTRA_MIMES = "mimes";
    private static final String EXTRA_NAMES = "names";
    private static final String EXTRA_URIS = "uris";

    /**
     * File kinds returned by kindOf; show and buildInfo switch on them, and any value not listed
     * falls to the default branch, as KIND_UNKNOWN does.
     */
    private static final int KIND_AUDIO = 4;
    private static final int KIND_GIF = 2;
    private static final int KIND_IMAGE = 1;
    private static final int KIND_PDF = 3;
    private static final int KIND_TEXT = 6;
    private static final int KIND_UNKNOWN = 0;
    private static final int KIND_VIDEO = 5;

    /**
     * Upper bound for showText's read loop; 2 MiB is 2,097,152 bytes, and the loop stops at the
     * first chunk that brings the total to or past it.
     */
    private static final int MAX_TEXT_BYTES = 2 * 1024 * 1024;
    /**
     * Bundle key for the current position, saved in onSaveInstanceState and preferred over the
     * intent's start index when the activity is recreated.
     */
    private static final String STATE_INDEX = "index";

    /**
     * The animated drawable now playing, kept so releaseCurrent can stop it; null for still images
     * and below API 28.
     */
    private Drawable animated;

    private FrameLayout flViewer;

    /**
     * Bumped by show on every switch; background tasks capture its value and compare it on return,
     * so work for a file the user has left is thrown away.
     */
    private int generation;

    private HorizontalScrollView hsvStrip;

    /**
     * Position of the file on screen, kept within 0 to uris.size() - 1 by onCreate's clamp and by
     * show's callers.
     */
    private int index;

    private LinearLayout llStrip;

    /**
     * Descriptor the PDF renderer reads from; owned here once showPdf succeeds, and closed after
     * the renderer in releaseCurrent.
     */
    private ParcelFileDescriptor pdfFd;

    private PdfRenderer pdfRenderer;

    /**
     * Audio player for KIND_AUDIO, created by showAudio and released by releaseCurrent.
     */
    private MediaPlayer player;

    /**
     * Repeating 250 ms task that moves the audio seek bar; it reschedules itself until
     * releaseCurrent removes it.
     */
    private Runnable ticker;

    private TextView tvInfo;

    private TextView tvTitle;

    /**
     * Kept so onPause can pause it and releaseCurrent can stop playback.
     */
    private VideoView videoView;

    /**
     * One background thread, so image loads, PDF opens, text reads and PDF page renders run one
     * after another in the order they were submitted.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final ArrayList<String> mimes = new ArrayList<>();

    private final ArrayList<String> names = new ArrayList<>();

    /**
     * Main-thread handler used to post background results back and to run the audio ticker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private final ArrayList<Uri> uris = new ArrayList<>();

    /**
     * Builds the line under the title from a position counter (only with more than one file), the
     * size and a location hint chosen by kind; for the second of five files of 3,565,158 bytes it
     * gives "2 / 5 · 3.4 MB · " followed by the hint. A size of 0 or less, which sizeOf returns
     * when it cannot tell, is left out.
     */
    private String buildInfo(int position) {
        StringBuilder sb = new StringBuilder();
        if (uris.size() > 1) {
            sb.append(position + 1).append(" / ").append(uris.size()).append(" · ");
        }
        long size = sizeOf(uris.get(position));
        if (size > 0) {
            sb.append(formatSize(size)).append(" · ");
        }
        switch (kindOf(names.get(position), mimes.get(position))) {
            case KIND_AUDIO: {
                sb.append(OutputSaver.AUDIO_LOCATION_HINT);
                break;
            }
            case KIND_IMAGE:
            case KIND_GIF: {
                sb.append(OutputSaver.IMAGE_LOCATION_HINT);
                break;
            }
            case KIND_VIDEO: {
                sb.append(OutputSaver.VIDEO_LOCATION_HINT);
                break;
            }
            default: {
                sb.append(OutputSaver.DOWNLOAD_LOCATION_HINT);
                break;
            }
        }
        return sb.toString();
    }

    /**
     * Fills the horizontal strip with one chip per file and hides the strip for a single file.
     * Each chip captures its own position, and tapping the chip of the file already showing does
     * nothing, so that file is not reloaded.
     */
    private void buildStrip() {
        if (uris.size() <= 1) {
            hsvStrip.setVisibility(View.GONE);
            return;
        }
        hsvStrip.setVisibility(View.VISIBLE);
        // Clearing first keeps chip i matched to file i, which show relies on when it marks and
        // scrolls to the selected chip.
        llStrip.removeAllViews();
        for (int i = 0; i < uris.size(); i++) {
            TextView chip = new TextView(this);
            chip.setText(shortName(names.get(i)));
            chip.setTextSize(13);
            chip.setMaxLines(1);
            chip.setPadding(dp(14), dp(7), dp(14), dp(7));
            chip.setBackgroundResource(R.drawable.bg_viewer_chip);
            chip.setTextColor(ContextCompat.getColorStateList(this, R.color.selector_chip_text));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.setMarginEnd(dp(8));
            chip.setLayoutParams(lp);
            final int pos = i;
            chip.setOnClickListener(v -> {
                if (pos != index) {
                    show(pos);
                }
            });
            llStrip.addView(chip);
        }
    }

    /**
     * Packs the three parallel lists and the start position into an intent for this activity;
     * onCreate rejects the intent unless the lists are non-null, non-empty and of equal length,
     * and clamps startIndex into range.
     */
    public static Intent createIntent(Context context, ArrayList<Uri> uris, ArrayList<String> names, ArrayList<String> mimes, int startIndex) {
        Intent intent = new Intent(context, ResultViewerActivity.class);
        intent.putParcelableArrayListExtra(EXTRA_URIS, uris);
        intent.putStringArrayListExtra(EXTRA_NAMES, names);
        intent.putStringArrayListExtra(EXTRA_MIMES, mimes);
        intent.putExtra(EXTRA_INDEX, startIndex);
        return intent;
    }

    /**
     * Converts density-independent pixels to rounded pixels, so dp(8) is 8 at density 1.0 and 21
     * at 2.625.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Removes the placeholder that showLoading tagged "loading"; does nothing when there is none.
     */
    private void hideLoading() {
        View loading = flViewer.findViewWithTag("loading");
        if (loading != null) {
            flViewer.removeView(loading);
        }
    }

    /**
     * With one file it shares directly; otherwise a dialog offers the current file (item 0) or all
     * files (item 1).
     */
    private void share() {
        if (uris.size() <= 1) {
            shareOne(index);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("分享");
        String[] items = {"分享当前文件", "分享全部 " + uris.size() + " 个文件"};
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            if (which == 0) {
                shareOne(index);
            } else {
                shareAll();
            }
        };
        builder.setItems(items, listener);
        builder.show();
    }

    private void shareAll() {
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // Common top-level type of all files, or "*" when they differ.
        String common = null;
        for (int i = 0; i < uris.size(); i++) {
            String mime = shareMime(names.get(i), mimes.get(i));
            // A mime with no slash is taken whole as its category.
            String category = mime.contains("/") ? mime.substring(0, mime.indexOf('/')) : mime;
            if (common == null) {
                common = category;
            } else if (!common.equals(category)) {
                common = "*";
            }
        }
        intent.setType((common == null ? "*" : common) + "/*");
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        // The grant flag lets the receiving app read the content uris through this intent.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent);
    }

    /**
     * Hands the current file to any app that can view its type, using the same type resolution as
     * sharing, and shows a toast when no activity can take it.
     */
    private void openWith() {
        Intent view = new Intent(Intent.ACTION_VIEW);
        view.setDataAndType(uris.get(index), shareMime(names.get(index), mimes.get(index)));
        view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivity(Intent.createChooser(view, "用其他应用打开"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有能打开这个文件的应用", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Undoes whatever the current file's viewer started, in a fixed order: the ticker first so it
     * cannot touch a released player, then the player, the video, the animation, and last the PDF
     * renderer and its descriptor. Each field is nulled, so a repeated call does nothing more.
     */
    private void releaseCurrent() {
        if (ticker != null) {
            ui.removeCallbacks(ticker);
            ticker = null;
        }
        if (player != null) {
            // stop throws when the player never reached a prepared or started state, as when
            // setDataSource failed; release still runs after it.
            try {
                player.stop();
            } catch (Exception ignored) {
            }
            player.release();
            player = null;
        }
        if (videoView != null) {
            videoView.stopPlayback();
            videoView = null;
        }
        if (animated != null) {
            // AnimatedImageDrawable exists only from API 28.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                stopAnimated(animated);
            }
            animated = null;
        }
        // The renderer is closed before the file descriptor it reads from, under the lock that
        // page renders hold, so a page being rendered is closed first.
        if (pdfRenderer != null) {
            synchronized (pdfRenderer) {
                try {
                    pdfRenderer.close();
                } catch (Exception ignored) {
                }
            }
            pdfRenderer = null;
        }
        if (pdfFd != null) {
            try {
                pdfFd.close();
            } catch (IOException ignored) {
            }
            pdfFd = null;
        }
    }

    /**
     * Shares one file with its resolved type and its display name as the subject.
     */
    private void shareOne(int position) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(shareMime(names.get(position), mimes.get(position)));
        intent.putExtra(Intent.EXTRA_STREAM, uris.get(position));
        intent.putExtra(Intent.EXTRA_SUBJECT, names.get(position));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startChooser(intent);
    }

    /**
     * Shortens long names for chips, keeping the first 8 and last 5 characters of the base plus
     * the whole extension: "conversion_result_final.mp4" (27 characters) becomes
     * "conversi…final.mp4". Names of 18 characters or fewer pass unchanged, and a leading dot is
     * not treated as an extension.
     */
    private static String shortName(String name) {
        if (name == null) {
            return "";
        }
        if (name.length() <= 18) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        String ext = dot > 0 ? name.substring(dot) : "";
        String base = dot > 0 ? name.substring(0, dot) : name;
        return base.substring(0, Math.min(8, base.length())) + "…" + base.substring(Math.max(0, base.length() - 5)) + ext;
    }

    /**
     * Switches the viewer to position. The release must run before the generation bump and the
     * clearing of views so no player or renderer outlives its views, and the new gen goes to each
     * background loader. Audio and video start on the main thread and take no generation.
     */
    private void show(int position) {
        releaseCurrent();
        index = position;
        // Background results carrying an older generation are dropped.
        final int gen = ++generation;
        flViewer.removeAllViews();
        String name = names.get(position);
        tvTitle.setText(name);
        // Marks only the chip at position as selected, matching chips to files by their order in
        // the strip.
        for (int i = 0; i < llStrip.getChildCount(); i++) {
            llStrip.getChildAt(i).setSelected(i == position);
        }
        // Guards the single-file case, where buildStrip added no chips.
        if (llStrip.getChildCount() > position) {
            final View child = llStrip.getChildAt(position);
            // Posted so the chip's left edge is read after the strip has been laid out; the 12 dp
            // offset leaves a margin before the chip.
            hsvStrip.post(() -> hsvStrip.smoothScrollTo(child.getLeft() - dp(12), 0));
        }
        // Set now from size and kind; showPdf later appends the page count once the document is
        // open.
        tvInfo.setText(buildInfo(position));

        Uri uri = uris.get(position);
        switch (kindOf(name, mimes.get(position))) {
            case KIND_IMAGE: {
                showImage(uri, false, gen);
                return;
            }
            case KIND_GIF: {
                showImage(uri, true, gen);
                return;
            }
            case KIND_AUDIO: {
                showAudio(uri, name);
                return;
            }
            case KIND_VIDEO: {
                showVideo(uri);
                return;
            }
            case KIND_PDF: {
                showPdf(uri, gen);
                return;
            }
            case KIND_TEXT: {
                showText(uri, gen);
                return;
            }
            default: {
                showUnsupported();
                return;
            }
        }
    }

    /**
     * Inflates the player panel and prepares a MediaPlayer asynchronously, with the play button
     * disabled until preparation finishes. The seek bar is treated as a 0 to 1000 scale of the
     * duration: on a 200,000 ms track, progress 250 maps to 50,000 ms.
     */
    private void showAudio(Uri uri, String name) {
        View panel = LayoutInflater.from(this).inflate(R.layout.view_audio_player, flViewer, false);
        flViewer.addView(panel);
        TextView tvName = (TextView) panel.findViewById(R.id.tv_audio_name);
        SeekBar seek = (SeekBar) panel.findViewById(R.id.sb_audio);
        TextView tvPos = (TextView) panel.findViewById(R.id.tv_audio_pos);
        TextView tvDur = (TextView) panel.findViewById(R.id.tv_audio_dur);
        MaterialButton btn = (MaterialButton) panel.findViewById(R.id.btn_audio_play);
        tvName.setText(name);
        btn.setEnabled(false);
        btn.setText("加载中…");

        // Assigned to the field before setDataSource, so releaseCurrent releases it even when the
        // source fails.
        player = new MediaPlayer();
        try {
            player.setDataSource(this, uri);
        } catch (Exception e) {
            showMessage("音频无法播放：" + e.getMessage());
            return;
        }
        player.setOnPreparedListener(mp -> {
            // A callback from a player that has since been replaced is ignored.
            if (player != mp) {
                return;
            }
            btn.setEnabled(true);
            btn.setText("播放");
            tvDur.setText(MediaProbe.formatDuration(mp.getDuration()));
        });
        player.setOnCompletionListener(mp -> {
            btn.setText("播放");
            seek.setProgress(0);
            tvPos.setText("00:00");
        });
        player.setOnErrorListener((mp, what, extra) -> {
            showMessage("音频无法播放（错误码 " + what + "/" + extra + "）");
            return true;
        });
        player.prepareAsync();

        btn.setOnClickListener(v -> togglePlayback(btn));
        seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int value, boolean fromUser) {
                // The label follows the thumb while dragging, and the seek itself waits until the
                // touch ends, so dragging does not issue a seek at every step.
                if (fromUser && player != null && player.getDuration() > 0) {
                    tvPos.setText(MediaProbe.formatDuration((long) player.getDuration() * value / 1000));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
                if (player != null && player.getDuration() > 0) {
                    // Computed in long because a 40-minute track is 2,400,000 ms, and times 1000
                    // that exceeds the int range.
                    player.seekTo((int) ((long) player.getDuration() * bar.getProgress() / 1000));
                }
            }
        });
        // Polls the player every 250 ms and, while it plays, moves the seek bar and position
        // label; position 50,000 of 200,000 ms sets progress 250. It keeps rescheduling while
        // paused, so the bar moves again once playback restarts.
        ticker = new Runnable() {
            @Override
            public void run() {
                if (player == null) {
                    return;
                }
                try {
                    int duration = player.getDuration();
                    if (duration > 0 && player.isPlaying()) {
                        long position = player.getCurrentPosition();
                        seek.setProgress((int) (position * 1000 / duration));
                        tvPos.setText(MediaProbe.formatDuration(position));
                    }
                } catch (IllegalStateException ignored) {
                }
                ui.postDelayed(this, 250);
            }
        };
        ui.post(ticker);
    }

    /**
     * Adds an empty full-size ImageView with a loading hint, then decodes on the executor: GIFs
     * through ImageDecoder on API 28 and up, everything else into a bitmap. The result is applied
     * on the main thread only if gen still matches and the activity is not finishing; a stale
     * bitmap is recycled because nothing will display it.
     */
    private void showImage(Uri uri, boolean gif, int gen) {
        ImageView image = new ImageView(this);
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        image.setAdjustViewBounds(false);
        image.setBackgroundColor(ContextCompat.getColor(this, R.color.bg_light));
        flViewer.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showLoading("正在加载图片…");
        executor.execute(() -> {
            Bitmap bitmap = null;
            Drawable drawable = null;
            String error = null;
            try {
                if (gif && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    drawable = ImageDecoder.decodeDrawable(ImageDecoder.createSource(getContentResolver(), uri));
                } else {
                    bitmap = ConvertEngine.decodeImage(this, uri);
                }
            } catch (Exception | OutOfMemoryError e) {
                // Falls back to the exception's class name when it carries no message.
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            final Bitmap b = bitmap;
            final Drawable d = drawable;
            final String err = error;
            ui.post(() -> {
                if (gen != generation || isFinishing()) {
                    if (b != null) {
                        b.recycle();
                    }
                    return;
                }
                hideLoading();
                if (err != null) {
                    showMessage("图片无法显示：" + err);
                    return;
                }
                if (d != null) {
                    image.setImageDrawable(d);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                        // startAnimated returns null for a decoded drawable that is not animated,
                        // leaving nothing for releaseCurrent to stop.
                        animated = startAnimated(d);
                    }
                } else {
                    image.setImageBitmap(b);
                }
            });
        });
    }

    /**
     * Adds a centred hint tagged "loading" on top of whatever the viewer holds; hideLoading finds
     * it by that tag.
     */
    private void showLoading(String message) {
        TextView hint = new TextView(this);
        hint.setTag("loading");
        hint.setText(message);
        hint.setTextColor(ContextCompat.getColor(this, R.color.text_hint));
        hint.setTextSize(14);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        flViewer.addView(hint, params);
    }

    /**
     * Replaces the loading hint with a centred message but removes no other views, so after a
     * failed image or PDF the message sits over the empty image view or page list.
     */
    private void showMessage(String message) {
        hideLoading();
        TextView hint = new TextView(this);
        hint.setText(message);
        hint.setGravity(Gravity.CENTER);
        hint.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        hint.setTextSize(14);
        hint.setPadding(dp(32), dp(24), dp(32), dp(24));
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        flViewer.addView(hint, params);
    }

    /**
     * Opens the document on the executor, then on the main thread takes ownership of the renderer
     * and descriptor by storing them in fields and attaches a page adapter. If the descriptor
     * opened but the renderer failed, the catch closes the descriptor so the error path keeps
     * nothing open.
     */
    private void showPdf(Uri uri, int gen) {
        RecyclerView pages = new RecyclerView(this);
        pages.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        pages.setBackgroundColor(ContextCompat.getColor(this, R.color.surface_muted));
        flViewer.addView(pages, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        showLoading("正在打开 PDF…");
        executor.execute(() -> {
            PdfRenderer renderer = null;
            ParcelFileDescriptor fd = null;
            String error = null;
            try {
                fd = getContentResolver().openFileDescriptor(uri, "r");
                if (fd == null) {
                    throw new IOException("无法打开文件");
                }
                renderer = new PdfRenderer(fd);
            } catch (Exception e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
                if (fd != null) {
                    try {
                        fd.close();
                    } catch (IOException ignored) {
                    }
                    fd = null;
                }
            }
            final PdfRenderer r = renderer;
            final ParcelFileDescriptor f = fd;
            final String err = error;
            ui.post(() -> {
                if (gen != generation || isFinishing()) {
                    if (r != null) {
                        r.close();
                    }
                    return;
                }
                hideLoading();
                if (err != null) {
                    // An error text mentioning a password or encryption gets an extra line
                    // pointing the user to another app, since this screen offers no password
                    // prompt.
                    String hint = err.contains("password") || err.contains("加密")
                        ? "\n这份文档设有打开密码，本页不做密码输入，请用其他应用打开" : "";
                    showMessage("PDF 无法打开：" + err + hint);
                    return;
                }
                // Stored only here, after the generation check, so releaseCurrent closes the
                // renderer that is on screen.
                pdfRenderer = r;
                pdfFd = f;
                pages.setAdapter(new PdfPageAdapter(r, gen));
                // Appends the page count to the info line built from size and kind.
                tvInfo.setText(buildInfo(index) + " · 共 " + r.getPageCount() + " 页");
            });
        });
    }

    /**
     * Reads the file on the executor in 16 KiB chunks until end of stream or until MAX_TEXT_BYTES
     * is reached, decodes the bytes with TextDecoder and shows them in a selectable scrolling
     * TextView. When the cap is hit a note is appended; since the check runs after each write,
     * partial reads can leave up to one chunk less a byte beyond 2 MiB.
     */
    private void showText(Uri uri, int gen) {
        showLoading("正在读取…");
        executor.execute(() -> {
            String content = null;
            String error = null;
            boolean truncated = false;
            try (InputStream in = getContentResolver().openInputStream(uri)) {
                if (in == null) {
                    throw new IOException("无法打开文件");
                }
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[16 * 1024];
                int read;
                // read returns -1 at end of stream; a return of 0 also ends the loop.
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    if (out.size() >= MAX_TEXT_BYTES) {
                        truncated = true;
                        break;
                    }
                }
                content = TextDecoder.decode(out.toByteArray());
            } catch (Exception | OutOfMemoryError e) {
                error = e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
            }
            final String text = content;
            final String err = error;
            final boolean cut = truncated;
            ui.post(() -> {
                // A stale result needs no cleanup, because the text lives only in local variables.
                if (gen != generation || isFinishing()) {
                    return;
                }
                hideLoading();
                if (err != null) {
                    showMessage("无法读取：" + err);
                    return;
                }
                ScrollView scroller = new ScrollView(this);
                scroller.setFillViewport(true);
                TextView tv = new TextView(this);
                tv.setText(cut ? text + "\n\n（文件较大，只显示了前 2MB）" : text);
                tv.setTextSize(14);
                tv.setTextIsSelectable(true);
                tv.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                tv.setLineSpacing(dp(3), 1.0f);
                tv.setPadding(dp(16), dp(12), dp(16), dp(24));
                tv.setBackgroundColor(ContextCompat.getColor(this, R.color.card_bg));
                scroller.addView(tv, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                flViewer.addView(scroller, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            });
        });
    }

    /**
     * Used for KIND_UNKNOWN, which covers every file kindOf cannot place by extension or mime
     * type.
     */
    private void showUnsupported() {
        showMessage("这个格式暂不支持在应用内预览，可以点右上角「打开」交给其他应用");
    }

    /**
     * Wraps a VideoView in a black frame, attaches a MediaController anchored to that frame, and
     * starts playback as soon as the video is prepared. The view is kept in videoView for onPause
     * and releaseCurrent.
     */
    private void showVideo(Uri uri) {
        FrameLayout box = new FrameLayout(this);
        box.setBackgroundColor(Color.BLACK);
        VideoView video = new VideoView(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        box.addView(video, params);
        flViewer.addView(box, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        videoView = video;
        MediaController controller = new MediaController(this);
        controller.setAnchorView(box);
        video.setMediaController(controller);
        video.setOnErrorListener((mp, what, extra) -> {
            // Returning true marks the error as handled, so VideoView shows no dialog of its own.
            showMessage("视频无法播放（错误码 " + what + "/" + extra + "）");
            return true;
        });
        video.setOnPreparedListener(mp -> video.start());
        video.setVideoURI(uri);
    }

    /**
     * Size in bytes from the descriptor's stat: 0 when the uri cannot be opened, and -1 when the
     * descriptor is not a regular file with a known size; buildInfo leaves both out.
     */
    private long sizeOf(Uri uri) {
        try (ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r")) {
            return fd == null ? 0 : fd.getStatSize();
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Starts an animated drawable to play once, a repeat count of 0 meaning no repeats, and
     * returns it for later stopping; any other drawable yields null.
     */
    private static Drawable startAnimated(Drawable drawable) {
        if (drawable instanceof AnimatedImageDrawable) {
            AnimatedImageDrawable gif = (AnimatedImageDrawable) drawable;
            gif.setRepeatCount(0);
            gif.start();
            return gif;
        }
        return null;
    }

    /**
     * Wraps the intent in a chooser and shows a short toast instead of crashing when nothing can
     * receive it.
     */
    private void startChooser(Intent intent) {
        try {
            startActivity(Intent.createChooser(intent, "分享到"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "没有可用的分享目标", Toast.LENGTH_SHORT).show();
        }
    }

    private static void stopAnimated(Drawable drawable) {
        if (drawable instanceof AnimatedImageDrawable) {
            ((AnimatedImageDrawable) drawable).stop();
        }
    }

    /**
     * Flips between pause and play and relabels the button; does nothing when no player exists.
     */
    private void togglePlayback(MaterialButton btn) {
        if (player == null) {
            return;
        }
        if (player.isPlaying()) {
            player.pause();
            btn.setText("播放");
        } else {
            player.start();
            btn.setText("暂停");
        }
    }

    /**
     * Validates the launch lists before touching views: any null list, an empty uri list or
     * mismatched sizes closes the screen with a toast. The start position comes from saved state
     * when recreating, else from the intent, and is clamped, so 7 with three files becomes 2 and
     * -1 becomes 0. buildStrip must run before show so show can select and scroll to the chip.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_result_viewer);

        Intent intent = getIntent();
        ArrayList<Uri> extraUris = intent != null ? intent.getParcelableArrayListExtra(EXTRA_URIS) : null;
        ArrayList<String> extraNames = intent != null ? intent.getStringArrayListExtra(EXTRA_NAMES) : null;
        ArrayList<String> extraMimes = intent != null ? intent.getStringArrayListExtra(EXTRA_MIMES) : null;
        if (extraUris == null || extraUris.isEmpty() || extraNames == null || extraMimes == null
            || extraNames.size() != extraUris.size() || extraMimes.size() != extraUris.size()) {
            Toast.makeText(this, "没有可查看的文件", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        uris.addAll(extraUris);
        names.addAll(extraNames);
        mimes.addAll(extraMimes);

        int start = savedInstanceState != null ? savedInstanceState.getInt(STATE_INDEX, 0) : intent.getIntExtra(EXTRA_INDEX, 0);
        index = Math.max(0, Math.min(start, uris.size() - 1));

        tvTitle = (TextView) findViewById(R.id.tv_viewer_title);
        tvInfo = (TextView) findViewById(R.id.tv_viewer_info);
        hsvStrip = (HorizontalScrollView) findViewById(R.id.hsv_viewer_strip);
        llStrip = (LinearLayout) findViewById(R.id.ll_viewer_strip);
        flViewer = (FrameLayout) findViewById(R.id.fl_viewer);

        findViewById(R.id.btn_viewer_back).setOnClickListener(v -> finish());
        findViewById(R.id.btn_viewer_share).setOnClickListener(v -> share());
        findViewById(R.id.btn_viewer_open).setOnClickListener(v -> openWith());

        buildStrip();
        show(index);
    }

    /**
     * Static forwarders for the listener classes outside this class.
     */
    public static void onBackClick(ResultViewerActivity activity, View view) {
        activity.finish();
    }

    public static void onOpenClick(ResultViewerActivity activity, View view) {
        activity.openWith();
    }

    /**
     * Lets outside code drive play and pause through the same path as the panel's own button.
     */
    public static void handlePlayClick(ResultViewerActivity activity, MaterialButton btn, View view) {
        activity.togglePlayback(btn);
    }

    /**
     * Releases players and the PDF renderer, then shutdownNow discards queued tasks and interrupts
     * the running one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        releaseCurrent();
        executor.shutdownNow();
    }

    /**
     * Pauses audio or video when the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (player != null && player.isPlaying()) {
            player.pause();
        }
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
        }
    }

    /**
     * Saves the position so onCreate reopens the same file after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_INDEX, index);
    }

    /**
     * Classifies a file by extension first and by mime type only when the extension is not listed:
     * "a.txt" with application/json is TEXT, while "report" with no extension and image/gif is
     * GIF. image/gif is tested before the image/ prefix, which would otherwise claim it.
     */
    public static int kindOf(String name, String mime) {
        String ext = extensionOf(name);
        switch (ext) {
            case "mp3": case "m4a": case "aac": case "wav":
            case "amr": case "ogg": case "flac": case "opus":
                return KIND_AUDIO;

            case "jpg": case "jpeg": case "png": case "webp":
            case "bmp": case "heic": case "heif":
                return KIND_IMAGE;

            case "gif":
                return KIND_GIF;

            case "txt": case "log": case "md": case "csv":
            case "json": case "xml": case "srt": case "ass":
            case "lrc": case "vtt": case "ssa":
                return KIND_TEXT;

            case "mp4": case "mov": case "3gp": case "webm": case "mkv":
                return KIND_VIDEO;

            case "pdf":
                return KIND_PDF;
            default: {
                if (mime == null) {
                    return KIND_UNKNOWN;
                }
                if ("image/gif".equals(mime)) {
                    return KIND_GIF;
                }
                if (mime.startsWith("image/")) {
                    return KIND_IMAGE;
                }
                if (mime.startsWith("audio/")) {
                    return KIND_AUDIO;
                }
                if (mime.startsWith("video/")) {
                    return KIND_VIDEO;
                }
                if (mime.startsWith("text/")) {
                    return KIND_TEXT;
                }
                if ("application/pdf".equals(mime)) {
                    return KIND_PDF;
                }
                return KIND_UNKNOWN;
            }
        }
    }

    /**
     * Lower-cased text after the last dot: "Clip.MP4" gives "mp4", while "name." and "noext" give
     * "". Locale.US keeps the lower-casing independent of the device locale.
     */
    private static String extensionOf(String name) {
        if (name == null) {
            return "";
        }
        int dot = name.lastIndexOf('.');
        return dot >= 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /**
     * Uses binary units: 1023 gives "1023 B", 1536 gives "2 KB" and 5,242,880 gives "5.0 MB".
     */
    private static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024L * 1024) {
            return String.format(Locale.US, "%.0f KB", bytes / 1024.0);
        }
        return String.format(Locale.US, "%.1f MB", bytes / (1024.0 * 1024));
    }

    private static String shareMime(String name, String storedMime) {
        if (kindOf(name, storedMime) == KIND_TEXT) {
            return "text/plain";
        }
        if (storedMime != null && !storedMime.isEmpty() && !"application/octet-stream".equals(storedMime)) {
            return storedMime;
        }
        switch (kindOf(name, storedMime)) {
            case KIND_AUDIO:
                return "audio/*";
            case KIND_VIDEO:
                return "video/*";
            case KIND_IMAGE:
            case KIND_GIF:
                return "image/*";
            case KIND_PDF:
                return "application/pdf";
            default:
                return "*/*";
        }
    }

    /**
     * Shows one page per row, rendering each on the executor at the viewer's width and keeping
     * finished bitmaps in a 24 MiB cache keyed by page number. Its gen is the generation of the
     * show that created it, so renders and results from an older adapter are dropped.
     */
    public final class PdfPageAdapter extends RecyclerView.Adapter<PageHolder> {
        private final int gen;

        /**
         * Sized by bitmap bytes: a 1064 px wide render of a 595×842 page is 1064×1505×4 =
         * 6,405,280 bytes, so about three such pages stay cached.
         */
        private final LruCache<Integer, Bitmap> cache =
            new LruCache<Integer, Bitmap>(24 * 1024 * 1024) {
                @Override
                protected int sizeOf(Integer key, Bitmap value) {
                    return value.getByteCount();
                }
            };

        private final PdfRenderer renderer;

        public PdfPageAdapter(PdfRenderer renderer, int gen) {
            this.renderer = renderer;
            this.gen = gen;
        }

        @Override
        public int getItemCount() {
            return renderer.getPageCount();
        }

        @Override
        public void onBindViewHolder(PageHolder holder, int page) {
            // Records which page this holder now stands for, so a render that finishes after the
            // holder was recycled for another page is cached but not shown.
            holder.bound = page;
            Bitmap cached = cache.get(page);
            if (cached != null) {
                holder.image.setImageBitmap(cached);
                return;
            }
            holder.image.setImageBitmap(null);
            // Width is read at bind time; before layout the viewer width is 0, and max keeps it at
            // least 1 pixel.
            int width = Math.max(1, flViewer.getWidth() - dp(16));
            // Placeholder height keeps an unrendered row from collapsing to zero while its bitmap
            // is pending.
            holder.image.setMinimumHeight(dp(200));
            executor.execute(() -> {
                Bitmap rendered = null;
                try {
                    // Rendering holds the renderer's lock, the same one releaseCurrent takes to
                    // close it, and PdfRenderer allows only one open page at a time.
                    synchronized (renderer) {
                        if (gen != generation) {
                            return;
                        }
                        try (PdfRenderer.Page p = renderer.openPage(page)) {
                            // Keeps the page's aspect ratio at the chosen width, computed in long;
                            // a 595×842 page at 1064 px gives 1064×842/595 = 1505 px.
                            int height = (int) ((long) width * p.getHeight() / Math.max(1, p.getWidth()));
                            rendered = Bitmap.createBitmap(width, Math.max(1, height), Bitmap.Config.ARGB_8888);
                            // Filled white first because the page would otherwise render over a
                            // transparent bitmap.
                            rendered.eraseColor(Color.WHITE);
                            p.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                        }
                    }
                } catch (Exception | OutOfMemoryError e) {
                    rendered = null;
                }
                final Bitmap result = rendered;
                ui.post(() -> {
                    if (gen != generation || result == null) {
                        return;
                    }
                    cache.put(page, result);
                    if (holder.bound == page) {
                        holder.image.setMinimumHeight(0);
                        holder.image.setImageBitmap(result);
                    }
                });
            });
        }

        @Override
        public PageHolder onCreateViewHolder(ViewGroup parent, int type) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pdf_page, parent, false);
            return new PageHolder(view);
        }
    }

    /**
     * bound is the page last bound, -1 until the first bind; image is the page's ImageView from
     * item_pdf_page.
     */
    public static final class PageHolder extends RecyclerView.ViewHolder {
        int bound = -1;

        final ImageView image;

        public PageHolder(View view) {
            super(view);
            image = (ImageView) view.findViewById(R.id.iv_pdf_page);
        }
    }
}
