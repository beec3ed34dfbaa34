/*
 * Hosts every conversion tool in one screen, with the mode string from the launch Intent deciding
 * the title, the option rows, the picker MIME filter, whether a time or page range is shown, and
 * which worker `runConversion` calls. The chosen files live in two parallel lists, `sources` and
 * `sourceNames`. For single-file modes, a probe on the single-thread executor fills in the info
 * line and `rangeTotal`. A conversion is queued on that same executor with copies of the selection
 * and range, so probe and conversion tasks run one at a time in submission order. Workers report
 * progress through `postProgress`, watch the shared `cancelled` flag, and record each saved file
 * under the `outputUris` lock. When a task ends, `onConvertFinished` lists the saved files as
 * clickable rows that open the result viewer.
 */
package com.brilelio.jjgszh.media;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.InputType;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.brilelio.convert.FailureLog;
import com.brilelio.convert.R;
import com.brilelio.jjgszh.analytics.AnalyticsClient;
import com.brilelio.pdf.convert.ConvertEngine;
import com.brilelio.pdf.convert.ConvertPrefs;
import com.brilelio.pdf.convert.ImageResizer;
import com.brilelio.pdf.convert.ImageStitcher;
import com.brilelio.pdf.convert.OutputSaver;
import com.brilelio.pdf.convert.PdfCompressor;
import com.brilelio.pdf.convert.PdfSecurity;
import com.brilelio.pdf.convert.PdfToLongImage;
import com.brilelio.pdf.convert.PdfToolkit;
import com.brilelio.pdf.convert.ResultViewerActivity;
import com.brilelio.jjgszh.doc.DocLoader;
import com.brilelio.jjgszh.doc.DocPdfRenderer;
import com.brilelio.jjgszh.doc.DocText;
import com.brilelio.jjgszh.doc.DocWriter;
import com.brilelio.jjgszh.doc.ooxml.XlsxReader;
import com.brilelio.jjgszh.media.subtitle.Cue;
import com.brilelio.jjgszh.media.subtitle.LyricTagReader;
import com.brilelio.jjgszh.media.subtitle.SubtitleParser;
import com.brilelio.jjgszh.media.subtitle.SubtitleWriter;
import com.brilelio.jjgszh.media.subtitle.Subtitles;
import com.brilelio.jjgszh.media.subtitle.TextDecoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 视频、音频、图片、GIF、文档、字幕与 PDF 的转换工具页。
 *
 * 页面负责选择源文件与调整参数，真正的转换在后台单线程执行，
 * 进度与结果统一回到主线程更新。
 */
public class MediaConvertActivity extends AppCompatActivity {

    /**
     * Each MODE_* value is the string carried in the mode extra. `setupForMode`, `rangeKind`,
     * `isMultiPick`, `pickMimeType`, `needsMediaContainer` and `runConversion` each compare
     * against these strings, so a new mode has to be added to each of those checks. An
     * unrecognised string falls to the default branch of `setupForMode`, which rewrites it to
     * video-to-audio.
     */
    public static final String MODE_VIDEO_TO_AUDIO = "video2audio";
    public static final String MODE_AUDIO_CONVERT = "audio";
    public static final String MODE_VIDEO_COMPRESS = "compress";
    public static final String MODE_VIDEO_TRIM = "videotrim";
    public static final String MODE_AUDIO_TRIM = "audiotrim";
    public static final String MODE_VIDEO_TO_GIF = "video2gif";
    public static final String MODE_VIDEO_MUTE = "mute";
    public static final String MODE_GIF_TO_IMAGES = "gif2img";
    public static final String MODE_IMAGES_TO_GIF = "img2gif";
    public static final String MODE_VIDEO_FRAMES = "frames";
    /**
     * Private key, so callers go through `createIntent` instead of writing the extra by hand;
     * `onCreate` reads it back with `getStringExtra`.
     */
    private static final String EXTRA_MODE = "mode";
    public static final String MODE_IMAGE_STITCH = "stitch";
    public static final String MODE_IMAGE_RESIZE = "imgresize";
    public static final String MODE_IMAGE_COMPRESS = "imgcompress";
    public static final String MODE_DOC_TO_PDF = "doc2pdf";
    public static final String MODE_DOC_TO_TEXT = "doc2text";
    public static final String MODE_SHEET_TO_CSV = "sheet2csv";
    public static final String MODE_SUBTITLE_CONVERT = "subconvert";
    public static final String MODE_VIDEO_MERGE = "videomerge";
    public static final String MODE_SUBTITLE_EXTRACT = "subextract";
    public static final String MODE_LYRIC_EXTRACT = "lyricextract";
    public static final String MODE_AUDIO_MERGE = "audiomerge";

    public static final String MODE_PDF_MERGE = "pdfmerge";
    public static final String MODE_PDF_EXTRACT = "pdfextract";
    public static final String MODE_PDF_TO_LONG_IMAGE = "pdf2long";
    public static final String MODE_PDF_ENCRYPT = "pdfencrypt";
    public static final String MODE_PDF_DECRYPT = "pdfdecrypt";
    public static final String MODE_PDF_ROTATE = "pdfrotate";
    public static final String MODE_PDF_COMPRESS = "pdfcompress";

    /**
     * These numbers are the values stored in the format Option, not radio positions. `audioFormat`
     * maps them to file extensions. The three-entry list used without FLAC keeps the same values,
     * so index and value happen to match in both layouts.
     */
    private static final int FMT_M4A = 0;
    private static final int FMT_MP3 = 1;
    private static final int FMT_WAV = 2;
    private static final int FMT_FLAC = 3;

    /**
     * Values for image format options, turned into an extension by `imageFormat`. The
     * GIF-to-images option lists PNG first, so its radio index 0 carries IMG_PNG. Code must read
     * `value()`, never the index.
     */
    private static final int IMG_JPG = 0;
    private static final int IMG_PNG = 1;
    private static final int IMG_WEBP = 2;

    /**
     * Document text output values; `doDocToText` picks "md" only for DOC_MD and "txt" for anything
     * else.
     */
    private static final int DOC_TXT = 0;
    private static final int DOC_MD = 1;

    /**
     * Subtitle format values, mapped to lowercase format names by `subtitleFormat`, which falls
     * back to "srt". The lyric mode offers only the LRC and TXT values.
     */
    private static final int SUB_SRT = 0;
    private static final int SUB_VTT = 1;
    private static final int SUB_LRC = 2;
    private static final int SUB_TXT = 3;

    /**
     * RANGE_* is what `rangeKind` returns. RANGE_STEPS is the scale the two SeekBars are read
     * against: progress is treated as thousandths of `rangeTotal`, and `setRangeEnabled` resets
     * the end bar to exactly this value.
     */
    private static final int RANGE_NONE = 0;
    private static final int RANGE_TIME = 1;
    private static final int RANGE_PAGE = 2;
    private static final int RANGE_STEPS = 1000;

    /** 截取选区的最短长度（微秒），避免起止点重合。 */
    private static final long MIN_TRIM_US = 500000L;

    /** 当前工作模式。 */
    private String mode = MODE_VIDEO_TO_AUDIO;

    /**
     * All filled by `bindViews`, which must run before `setupForMode`, because that method writes
     * to `btnPick` and `cardRange`.
     */
    private TextView tvSelected;
    private TextView tvInfo;
    private TextView tvProgress;
    private View llProgress;
    /**
     * Non-null only in PDF encrypt and decrypt modes, and recreated on every `buildOptionRows`.
     * `passwordInput` treats a null field as an empty password.
     */
    private EditText etPassword;

    private TextView tvResult;
    private View cardResult;
    private TextView tvResultHint;
    private LinearLayout llResultFiles;
    /**
     * Parallel to `outputUris` and `outputMimes`: entry i of each describes the same saved file.
     * All three are read and written only while holding the `outputUris` monitor, because workers
     * append from the executor thread.
     */
    private final ArrayList<String> outputNames = new ArrayList<String>();
    private TextView tvRangeSummary;
    private SeekBar sbStart;
    private SeekBar sbEnd;
    private ProgressBar pbConvert;
    /**
     * Registered once in `onCreate`. `pickFile` chooses between the single and multiple launchers
     * using `isMultiPick`.
     */
    private ActivityResultLauncher<String[]> pickOneLauncher;
    private ActivityResultLauncher<String[]> pickManyLauncher;
    private ActivityResultLauncher<String> writePermissionLauncher;

    private MaterialButton btnPick;
    private MaterialButton btnClear;
    private MaterialButton btnConvert;
    private MaterialButton btnCancel;
    private View cardOptions;
    private View cardRange;
    private LinearLayout llOptions;

    /**
     * Parameters for the current mode, in display order. Position matters: `onSaveInstanceState`
     * stores selected indices by position, and `restoreState` drops them all if the count differs.
     */
    private final List<Option> options = new ArrayList<Option>();
    /**
     * `sources` and `sourceNames` always change together and stay the same length, so index i of
     * `sourceNames` is the display name for `sources.get(i)`. Code paths that fill them from
     * outside check the sizes match first.
     */
    private final List<Uri> sources = new ArrayList<Uri>();
    private final List<String> sourceNames = new ArrayList<String>();
    /**
     * One worker thread. The file probe and the conversion share it, so a probe queued during a
     * conversion waits until the conversion returns. `onDestroy` shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Shared with every worker as the cancel signal. The cancel button and `onDestroy` set it, and
     * `startConvert` clears it before queuing a task, so an earlier cancel cannot abort a new run.
     */
    private final AtomicBoolean cancelled = new AtomicBoolean(false);
    /**
     * Microseconds in time-range modes, a page count in PDF modes, 0 while unknown. Only a probe
     * result sets it to a positive value; clearing, picking a new file or an empty selection reset
     * it to 0.
     */
    private long rangeTotal;

    /**
     * Main-thread flag: true from `startConvert` until `onConvertFinished`, during which
     * `canConvert` always answers false.
     */
    private boolean converting;

    /** 本次任务产出的文件，供结果区枚举查看与逐个预览。 */
    private final ArrayList<Uri> outputUris = new ArrayList<Uri>();
    private final ArrayList<String> outputMimes = new ArrayList<String>();

    /**
     * Bundle keys for the selected URIs, their names and the per-option selected indices.
     */
    private static final String STATE_URIS = "state_uris";
    private static final String STATE_NAMES = "state_names";
    private static final String STATE_OPTIONS = "state_options";

    /** 构造启动本页的 Intent，mode 取上面的 MODE_* 常量。 */
    public static Intent createIntent(Context context, String mode) {
        // Only the mode travels in the Intent. Preset files use the separate shared_input_* extras
        // that `onCreate` reads.
        return new Intent(context, MediaConvertActivity.class).putExtra(EXTRA_MODE, mode);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_convert);

        String incomingMode = getIntent() != null ? getIntent().getStringExtra(EXTRA_MODE) : null;
        if (incomingMode != null) {
            mode = incomingMode;
        }

        // Order matters here. `bindViews` supplies the views `setupForMode` writes to,
        // `setupForMode` fills `options` before `restoreState` applies saved indices to them by
        // position, and `buildOptionRows` runs afterwards so the radios show the restored choices.
        bindViews();
        setupForMode();
        // 页面重建后还原已选文件与各项参数。
        restoreState(savedInstanceState);

        // 首次启动时沿用调用方传入的文件。
        if (savedInstanceState == null) {
            Intent launchIntent = getIntent();
            // Preset files from the caller are taken only on a fresh start, and only when both
            // lists exist with equal sizes. This keeps `sources` and `sourceNames` in step;
            // otherwise the launch opens with nothing selected.
            ArrayList<Uri> preset = launchIntent.getParcelableArrayListExtra("shared_input_uris");
            ArrayList<String> presetNames = launchIntent.getStringArrayListExtra("shared_input_names");
            if (preset != null && presetNames != null && preset.size() == presetNames.size()) {
                sources.addAll(preset);
                sourceNames.addAll(presetNames);
            }
        }

        // Built after `restoreState`, so `group.check` marks the restored index rather than the
        // mode's default.
        buildOptionRows();

        // The document contract delivers null when the user backs out; `onSinglePicked` returns
        // early in that case.
        pickOneLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenDocument(),
                uri -> onSinglePicked(uri));
        pickManyLauncher = registerForActivityResult(
                new ActivityResultContracts.OpenMultipleDocuments(),
                uris -> {
                    // Multiple picks add to the current selection instead of replacing it. URIs
                    // already in `sources` are skipped, so picking the same image twice leaves one
                    // entry. Each new name is queried on the main thread before the list is
                    // refreshed.
                    if (uris == null || uris.isEmpty()) {
                        return;
                    }
                    for (Uri uri : uris) {
                        if (sources.contains(uri)) {
                            continue;
                        }
                        sources.add(uri);
                        sourceNames.add(queryDisplayName(uri));
                    }
                    refreshSelection();
                });
        // Android 9 及以下写输出文件需要存储权限。
        writePermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                granted -> {
                    // Reached only through `onConvertClicked` on devices below Q. Granting the
                    // permission starts the conversion straight away; refusing shows a long toast
                    // and leaves the screen unchanged.
                    if (granted) {
                        startConvert();
                    } else {
                        Toast.makeText(this,
                                "\u9700\u8981\u5b58\u50a8\u6743\u9650\u624d\u80fd\u4fdd\u5b58\u8f6c\u6362\u7ed3\u679c",
                                Toast.LENGTH_LONG).show();
                    }
                });

        findViewById(R.id.btn_media_back).setOnClickListener(v -> finish());
        btnPick.setOnClickListener(v -> pickFile());
        // Clearing zeroes `rangeTotal` right away, so `canConvert` in the following
        // `refreshSelection` disables the convert button even in trim modes.
        btnClear.setOnClickListener(v -> {
            sources.clear();
            sourceNames.clear();
            rangeTotal = 0L;
            refreshSelection();
        });
        btnConvert.setOnClickListener(v -> onConvertClicked());
        // Cancel only raises the flag and disables itself. The worker notices the flag and throws,
        // and `onConvertFinished` restores the buttons when that task completes.
        btnCancel.setOnClickListener(v -> {
            cancelled.set(true);
            btnCancel.setEnabled(false);
            tvProgress.setText("\u6b63\u5728\u53d6\u6d88\u2026");
        });

        setupRangeBars();
        refreshSelection();
    }

    @Override
    public void onDestroy() {
        // The flag is raised before `shutdownNow`, so a worker polling `cancelled` stops even if
        // it ignores the interrupt. `shutdownNow` also drops queued probe tasks. Callbacks still
        // posted back check `isFinishing` or are discarded.
        cancelled.set(true);
        executor.shutdownNow();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Copies go into the bundle, so later changes to the live lists do not alter the saved
        // state.
        outState.putParcelableArrayList(STATE_URIS, new ArrayList<Uri>(sources));
        outState.putStringArrayList(STATE_NAMES, new ArrayList<String>(sourceNames));
        // Only indices are saved, not values. A restored index is valid only if the same mode
        // rebuilds its options in the same order.
        int[] selections = new int[options.size()];
        for (int i = 0; i < options.size(); i++) {
            selections[i] = options.get(i).selected;
        }
        outState.putIntArray(STATE_OPTIONS, selections);
    }

    /** 还原重建前保存的已选文件与各参数的选中下标。 */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            return;
        }
        ArrayList<Uri> saved = savedInstanceState.getParcelableArrayList(STATE_URIS);
        ArrayList<String> savedNames = savedInstanceState.getStringArrayList(STATE_NAMES);
        // Restored URIs are accepted only as a matched pair of lists, the same rule applied to the
        // launch presets.
        if (saved != null && savedNames != null && saved.size() == savedNames.size()) {
            sources.addAll(saved);
            sourceNames.addAll(savedNames);
        }

        int[] selections = savedInstanceState.getIntArray(STATE_OPTIONS);
        // A different option count means the saved indices belong to another layout, so all of
        // them are ignored and the defaults stay.
        if (selections == null || selections.length != options.size()) {
            return;
        }
        // Each index is range-checked against that option's own names. Example: FLAC (index 3) was
        // saved on a device offering four audio formats; after restore only three are offered,
        // index 3 fails the check, and the default M4A stays selected.
        for (int i = 0; i < selections.length; i++) {
            Option option = options.get(i);
            if (selections[i] >= 0 && selections[i] < option.names.length) {
                option.selected = selections[i];
            }
        }
    }

    /** 把所有控件引用按 id 取出并缓存。 */
    private void bindViews() {
        tvSelected = findViewById(R.id.tv_media_selected);
        tvInfo = findViewById(R.id.tv_media_info);
        tvProgress = findViewById(R.id.tv_media_progress);
        tvResult = findViewById(R.id.tv_media_result);
        tvRangeSummary = findViewById(R.id.tv_range_summary);
        pbConvert = findViewById(R.id.pb_media);
        sbStart = findViewById(R.id.sb_range_start);
        sbEnd = findViewById(R.id.sb_range_end);
        btnPick = findViewById(R.id.btn_media_pick);
        btnClear = findViewById(R.id.btn_media_clear);
        btnConvert = findViewById(R.id.btn_media_convert);
        btnCancel = findViewById(R.id.btn_media_cancel);
        cardOptions = findViewById(R.id.card_media_options);
        cardRange = findViewById(R.id.card_media_range);
        cardResult = findViewById(R.id.card_media_result);
        llProgress = findViewById(R.id.ll_media_progress);
        llOptions = findViewById(R.id.ll_media_options);
        llResultFiles = findViewById(R.id.ll_media_result_files);
        tvResultHint = findViewById(R.id.tv_media_result_hint);
    }

    /**
     * 根据当前模式配置标题、选择按钮文案以及各参数的选项。
     * 可选参数都通过 Option 描述，界面用单选分段展示。
     */
    private void setupForMode() {
        // Clears `options` first, so rerunning this method replaces the parameter list instead of
        // adding to it.
        TextView tvTitle = findViewById(R.id.tv_media_title);
        options.clear();

        switch (mode) {
            case MODE_AUDIO_CONVERT:
                tvTitle.setText("\u97f3\u9891\u683c\u5f0f\u8f6c\u6362");
                btnPick.setText("\u9009\u62e9\u97f3\u9891");
                options.add(audioFormatOption());
                options.add(audioBitrateOption());
                break;
            case MODE_AUDIO_TRIM:
                tvTitle.setText("\u97f3\u9891\u88c1\u526a");
                btnPick.setText("\u9009\u62e9\u97f3\u9891");
                break;
            case MODE_AUDIO_MERGE:
                tvTitle.setText("\u97f3\u9891\u5408\u5e76");
                btnPick.setText("\u9009\u62e9\u97f3\u9891");
                options.add(audioFormatOption());
                options.add(audioBitrateOption());
                break;
            case MODE_SUBTITLE_CONVERT:
                tvTitle.setText("\u5b57\u5e55\u683c\u5f0f\u8f6c\u6362");
                btnPick.setText("\u9009\u62e9\u5b57\u5e55\u6587\u4ef6");
                // Subtitle conversion and subtitle extraction offer the same four outputs and
                // default to index 0, the SRT value.
                options.add(subtitleFormatOption(
                        new String[]{"SRT", "VTT", "LRC", "TXT"},
                        new int[]{SUB_SRT, SUB_VTT, SUB_LRC, SUB_TXT},
                        0));
                break;
            case MODE_SUBTITLE_EXTRACT:
                tvTitle.setText("\u89c6\u9891\u63d0\u53d6\u5b57\u5e55");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                options.add(subtitleFormatOption(
                        new String[]{"SRT", "VTT", "LRC", "TXT"},
                        new int[]{SUB_SRT, SUB_VTT, SUB_LRC, SUB_TXT},
                        0));
                break;
            case MODE_IMAGE_STITCH:
                tvTitle.setText("\u957f\u56fe\u62fc\u63a5");
                btnPick.setText("\u9009\u62e9\u56fe\u7247");
                // Direction values are ImageStitcher constants. Spacing values 0, 8 and 24 are
                // passed unchanged as the stitcher's spacing argument.
                options.add(new Option("direction", "\u65b9\u5411",
                        new String[]{"\u7eb5\u5411", "\u6a2a\u5411"},
                        new int[]{ImageStitcher.DIRECTION_VERTICAL,
                                ImageStitcher.DIRECTION_HORIZONTAL}, 0));
                options.add(new Option("spacing", "\u95f4\u9694",
                        new String[]{"\u65e0", "\u5c0f", "\u4e2d"},
                        new int[]{0, 8, 24}, 0));
                options.add(new Option("format", "\u8f93\u51fa\u683c\u5f0f",
                        new String[]{"JPG", "PNG"},
                        new int[]{IMG_JPG, IMG_PNG}, 0));
                break;
            case MODE_IMAGE_RESIZE:
                tvTitle.setText("\u56fe\u7247\u5c3a\u5bf8\u8c03\u6574");
                btnPick.setText("\u9009\u62e9\u56fe\u7247");
                // The size values 0 to 3 are not pixels; `doImageResize` passes them to
                // `presetSize`, which looks up the actual width and height.
                options.add(new Option("size", "\u76ee\u6807\u5c3a\u5bf8",
                        new String[]{"\u4e00\u5bf8", "\u4e8c\u5bf8", "\u5c0f\u4e8c\u5bf8", "800\u89c1\u65b9"},
                        new int[]{0, 1, 2, 3}, 0));
                options.add(new Option("fit", "\u9002\u914d\u65b9\u5f0f",
                        new String[]{"\u88c1\u526a\u586b\u6ee1", "\u5b8c\u6574\u7559\u767d"},
                        new int[]{ImageResizer.FIT_CROP, ImageResizer.FIT_CONTAIN}, 0));
                options.add(new Option("format", "\u8f93\u51fa\u683c\u5f0f",
                        new String[]{"JPG", "PNG"},
                        new int[]{IMG_JPG, IMG_PNG}, 0));
                break;
            case MODE_IMAGE_COMPRESS:
                tvTitle.setText("\u56fe\u7247\u538b\u7f29");
                btnPick.setText("\u9009\u62e9\u56fe\u7247");
                // A max_edge value of 0 means keep the original size, because `doImageCompress`
                // scales only when the value is positive. Default index 2 selects 1600. Quality
                // values become the encoder quality number.
                options.add(new Option("max_edge", "\u6700\u5927\u8fb9",
                        new String[]{"\u539f\u59cb", "2048", "1600", "1080"},
                        new int[]{0, 2048, 1600, 1080}, 2));
                options.add(new Option("quality", "\u8d28\u91cf",
                        new String[]{"\u9ad8", "\u4e2d", "\u4f4e"},
                        new int[]{90, 78, 62}, 1));
                options.add(new Option("format", "\u8f93\u51fa\u683c\u5f0f",
                        new String[]{"JPG", "WEBP"},
                        new int[]{IMG_JPG, IMG_WEBP}, 0));
                break;
            case MODE_PDF_TO_LONG_IMAGE:
                tvTitle.setText("PDF \u8f6c\u957f\u56fe");
                btnPick.setText("\u9009\u62e9 PDF");
                // Page width and spacing go unchanged into `PdfToLongImage.convert`. Defaults are
                // index 1 for both, giving 1200 and 8.
                options.add(new Option("width", "\u5bbd\u5ea6",
                        new String[]{"1600", "1200", "800"},
                        new int[]{1600, 1200, 800}, 1));
                options.add(new Option("spacing", "\u9875\u95f4\u9694",
                        new String[]{"\u65e0", "\u5c0f", "\u4e2d"},
                        new int[]{0, 8, 24}, 1));
                options.add(new Option("format", "\u8f93\u51fa\u683c\u5f0f",
                        new String[]{"JPG", "PNG"},
                        new int[]{IMG_JPG, IMG_PNG}, 0));
                break;
            case MODE_PDF_MERGE:
                tvTitle.setText("PDF \u5408\u5e76");
                btnPick.setText("\u9009\u62e9 PDF");
                break;
            case MODE_PDF_EXTRACT:
                tvTitle.setText("PDF \u63d0\u53d6\u9875\u9762");
                btnPick.setText("\u9009\u62e9 PDF");
                break;
            case MODE_PDF_ENCRYPT:
                tvTitle.setText("PDF \u6dfb\u52a0\u5bc6\u7801");
                btnPick.setText("\u9009\u62e9 PDF");
                break;
            case MODE_PDF_DECRYPT:
                tvTitle.setText("PDF \u89e3\u9664\u5bc6\u7801");
                btnPick.setText("\u9009\u62e9 PDF");
                break;
            case MODE_PDF_ROTATE:
                tvTitle.setText("PDF \u9875\u9762\u65cb\u8f6c");
                btnPick.setText("\u9009\u62e9 PDF");
                // Rotation values go to `rotatePages` and into the output file name, for example a
                // "_旋转180_" segment for 180.
                options.add(new Option("degrees", "\u65cb\u8f6c\u89d2\u5ea6",
                        new String[]{"90\u00b0", "180\u00b0", "270\u00b0"},
                        new int[]{90, 180, 270}, 0));
                break;
            case MODE_PDF_COMPRESS:
                tvTitle.setText("PDF \u538b\u7f29");
                btnPick.setText("\u9009\u62e9 PDF");
                // The three levels 0, 1 and 2 are passed as the compressor's level argument; the
                // default index 1 gives level 1.
                options.add(new Option("quality", "\u538b\u7f29\u6863\u4f4d",
                        new String[]{"\u6e05\u6670", "\u5747\u8861", "\u8f83\u5c0f"},
                        new int[]{0, 1, 2}, 1));
                break;
            case MODE_VIDEO_FRAMES:
                tvTitle.setText("\u89c6\u9891\u62bd\u5e27");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                // Frame count and image format; default index 1 asks for 8 frames.
                options.add(new Option("count", "\u62bd\u53d6\u5f20\u6570",
                        new String[]{"4", "8", "16"},
                        new int[]{4, 8, 16}, 1));
                options.add(new Option("format", "\u56fe\u7247\u683c\u5f0f",
                        new String[]{"JPG", "PNG"},
                        new int[]{IMG_JPG, IMG_PNG}, 0));
                break;
            case MODE_VIDEO_TO_GIF:
                tvTitle.setText("\u89c6\u9891\u8f6c GIF");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                // Size, frame rate and seconds go unchanged into `VideoToGif.convert`. Each
                // defaults to its middle entry.
                options.add(new Option("edge", "\u5c3a\u5bf8",
                        new String[]{"480", "320", "240"},
                        new int[]{480, 320, 240}, 1));
                options.add(new Option("fps", "\u5e27\u7387",
                        new String[]{"5", "8", "12"},
                        new int[]{5, 8, 12}, 1));
                options.add(new Option("seconds", "\u65f6\u957f\u4e0a\u9650",
                        new String[]{"5\u79d2", "10\u79d2", "15\u79d2"},
                        new int[]{5, 10, 15}, 1));
                break;
            case MODE_GIF_TO_IMAGES:
                tvTitle.setText("GIF \u8f6c\u56fe\u7247");
                btnPick.setText("\u9009\u62e9 GIF");
                options.add(new Option("format", "\u8f93\u51fa\u683c\u5f0f",
                        new String[]{"PNG", "JPG"},
                        new int[]{IMG_PNG, IMG_JPG}, 0));
                break;
            case MODE_IMAGES_TO_GIF:
                tvTitle.setText("\u56fe\u7247\u8f6c GIF");
                btnPick.setText("\u9009\u62e9\u56fe\u7247");
                options.add(new Option("edge", "\u5c3a\u5bf8",
                        new String[]{"640", "480", "320"},
                        new int[]{640, 480, 320}, 1));
                // Delay values are milliseconds (200, 500, 1000), even though the labels show
                // seconds. They are passed as `ImagesToGif`'s delay argument.
                options.add(new Option("delay", "\u6bcf\u5e27\u505c\u7559",
                        new String[]{"0.2\u79d2", "0.5\u79d2", "1\u79d2"},
                        new int[]{200, 500, 1000}, 1));
                break;
            case MODE_VIDEO_MERGE:
                tvTitle.setText("\u89c6\u9891\u5408\u5e76");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                break;
            case MODE_VIDEO_TRIM:
                tvTitle.setText("\u89c6\u9891\u88c1\u526a");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                break;
            case MODE_VIDEO_MUTE:
                tvTitle.setText("\u89c6\u9891\u9759\u97f3");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                break;
            case MODE_VIDEO_COMPRESS:
                tvTitle.setText("\u89c6\u9891\u538b\u7f29");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                // A short_side of 0 stands for the original resolution, and the bitrate entries
                // are the raw numbers `VideoTranscoder.transcode` receives. Defaults are 720 and
                // 3,000,000.
                options.add(new Option("short_side", "\u5206\u8fa8\u7387",
                        new String[]{"\u539f\u59cb", "1080P", "720P", "480P"},
                        new int[]{0, 1080, 720, 480}, 2));
                options.add(new Option("bitrate", "\u753b\u8d28",
                        new String[]{"\u9ad8", "\u4e2d", "\u4f4e"},
                        new int[]{6_000_000, 3_000_000, 1_500_000}, 1));
                break;
            case MODE_LYRIC_EXTRACT:
                tvTitle.setText("\u97f3\u4e50\u63d0\u53d6\u6b4c\u8bcd");
                btnPick.setText("\u9009\u62e9\u97f3\u9891");
                // Lyric export offers only LRC and TXT, so `doLyricExtract` only has to handle
                // these two values.
                options.add(subtitleFormatOption(new String[]{"LRC", "TXT"},
                        new int[]{SUB_LRC, SUB_TXT}, 0));
                break;
            case MODE_DOC_TO_PDF:
                tvTitle.setText("\u6587\u6863\u8f6c PDF");
                btnPick.setText("\u9009\u62e9\u6587\u6863");
                break;
            case MODE_DOC_TO_TEXT:
                tvTitle.setText("\u6587\u6863\u63d0\u53d6\u6587\u5b57");
                btnPick.setText("\u9009\u62e9\u6587\u6863");
                options.add(new Option("format", "\u8f93\u51fa\u683c\u5f0f",
                        new String[]{"TXT", "Markdown"},
                        new int[]{DOC_TXT, DOC_MD}, 0));
                break;
            case MODE_SHEET_TO_CSV:
                tvTitle.setText("\u8868\u683c\u8f6c CSV");
                btnPick.setText("\u9009\u62e9\u8868\u683c");
                break;
            case MODE_VIDEO_TO_AUDIO:
            default:
                // Both the explicit video-to-audio case and any unknown mode land here. Rewriting
                // `mode` makes every later comparison see a known value.
                mode = MODE_VIDEO_TO_AUDIO;
                tvTitle.setText("\u89c6\u9891\u63d0\u53d6\u97f3\u9891");
                btnPick.setText("\u9009\u62e9\u89c6\u9891");
                options.add(audioFormatOption());
                options.add(audioBitrateOption());
                break;
        }

        // The range card is shown only for the two time-trim modes and PDF page extraction, the
        // modes where `rangeKind` is not RANGE_NONE.
        cardRange.setVisibility(isTrimMode() ? View.VISIBLE : View.GONE);
    }

    /** 音频输出格式参数项；设备支持时才提供 FLAC。 */
    private Option audioFormatOption() {
        // FLAC is listed only when `AudioConverter.supportsFlac()` is true. Both lists use the
        // same FMT_* values, so `audioFormat` and `syncOptionVisibility` need no special case.
        if (AudioConverter.supportsFlac()) {
            return new Option("format", "\u76ee\u6807\u683c\u5f0f",
                    new String[]{"M4A", "MP3", "WAV", "FLAC"},
                    new int[]{FMT_M4A, FMT_MP3, FMT_WAV, FMT_FLAC}, 0);
        }
        return new Option("format", "\u76ee\u6807\u683c\u5f0f",
                new String[]{"M4A", "MP3", "WAV"},
                new int[]{FMT_M4A, FMT_MP3, FMT_WAV}, 0);
    }

    /**
     * Maps a format value to the output extension, which also serves as the format name passed to
     * the converters. Any unknown value becomes m4a.
     */
    private static String audioFormat(int selected) {
        switch (selected) {
            case FMT_MP3:
                return "mp3";
            case FMT_WAV:
                return "wav";
            case FMT_FLAC:
                return "flac";
            case FMT_M4A:
            default:
                return "m4a";
        }
    }

    /**
     * Bitrate entries share units with the `AudioConverter.DEFAULT_BITRATE_KBPS` fallback used
     * when no bitrate option exists. The default index 1 gives 192.
     */
    private Option audioBitrateOption() {
        return new Option("bitrate", "\u7801\u7387",
                new String[]{"128k", "192k", "320k"},
                new int[]{128, 192, 320}, 1);
    }

    /**
     * 单选参数项描述，names 为分段按钮文案，values 为同索引对应取值。
     */
    public static final class Option {
        /**
         * `key` is what `findOption` matches; `label` heads the row. `names` and `values` are
         * parallel arrays; `selected` indexes both. `row` is set by `buildOptionRows` so
         * `syncOptionVisibility` can hide it.
         */
        final String key;
        final String label;
        final String[] names;
        final int[] values;
        int selected;
        View row;

        public Option(String key, String label, String[] names, int[] values, int selected) {
            this.key = key;
            this.label = label;
            this.names = names;
            this.values = values;
            this.selected = selected;
        }

        /**
         * Indexes `values` with `selected`. This relies on `names` and `values` having equal
         * length, since `restoreState` checks indices only against `names`.
         */
        public int value() {
            return values[selected];
        }
    }

    /**
     * 按 options 列表逐项构建参数行：标题文字加单选分段按钮。
     * 需要密码的模式另起一个输入框。
     */
    private void buildOptionRows() {
        // Rebuilding drops the old rows and the old password field, so any typed password is gone
        // after a rebuild.
        llOptions.removeAllViews();
        etPassword = null;
        boolean hasPassword = needsPasswordInput();
        // The options card is hidden only when the mode has neither parameters nor a password, for
        // example video trim or PDF merge.
        if (options.isEmpty() && !hasPassword) {
            cardOptions.setVisibility(View.GONE);
            return;
        }
        cardOptions.setVisibility(View.VISIBLE);

        if (hasPassword) {
            // The password row goes in first. In encrypt and decrypt modes `options` is empty, so
            // it ends up the only row.
            buildPasswordRow();
        }

        for (int i = 0; i < options.size(); i++) {
            final Option option = options.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.VERTICAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The top margin goes only on rows after the first, so there is space between rows but
            // none above the first.
            if (i > 0) {
                lp.topMargin = dp(14);
            }
            row.setLayoutParams(lp);

            TextView label = new TextView(this);
            label.setText(option.label);
            label.setTextSize(15.0f);
            label.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
            label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
            row.addView(label);

            RadioGroup group = new RadioGroup(this);
            group.setOrientation(LinearLayout.HORIZONTAL);
            // One radio per name, each with weight 1 and width 0 so they share the row equally.
            // `generateViewId` gives each a unique id that the check listener can match.
            for (int j = 0; j < option.names.length; j++) {
                MaterialRadioButton radio = new MaterialRadioButton(this, null);
                radio.setUseMaterialThemeColors(false);
                radio.setButtonTintList(ContextCompat.getColorStateList(this, R.color.selector_control_tint));
                radio.setText(option.names[j]);
                radio.setId(View.generateViewId());
                radio.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
                radio.setTextSize(14.0f);
                RadioGroup.LayoutParams rlp = new RadioGroup.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.0f);
                group.addView(radio, rlp);
                // The initial check happens before the listener is attached, so building the rows
                // does not fire `onOptionChanged`.
                if (j == option.selected) {
                    group.check(radio.getId());
                }
            }
            // The checked id is mapped back to its child position. Radios were added in `names`
            // order, so that position is the option index stored in `selected`.
            group.setOnCheckedChangeListener((g, checkedId) -> {
                for (int k = 0; k < g.getChildCount(); k++) {
                    View child = g.getChildAt(k);
                    if (child.getId() == checkedId) {
                        option.selected = k;
                        break;
                    }
                }
                // 格式切换要立刻同步码率栏的显示。
                onOptionChanged(option);
            });
            row.addView(group);
            // The row reference is kept so `syncOptionVisibility` can later show or hide the whole
            // row, label included.
            option.row = row;
            llOptions.addView(row);
        }
        // Runs once all rows exist, so an initial or restored WAV/FLAC choice hides the bitrate
        // row immediately.
        syncOptionVisibility();
    }

    /**
     * 加密/解密 PDF 的密码输入行，密码默认遮蔽，可勾选显示。
     */
    private void buildPasswordRow() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(this);
        // The same row serves both modes. Only the label and hint differ: a new password for
        // encrypt, the opening password (may be blank) for decrypt.
        label.setText(MODE_PDF_ENCRYPT.equals(mode) ? "\u8bbe\u7f6e\u5bc6\u7801" : "\u6253\u5f00\u5bc6\u7801");
        label.setTextSize(15.0f);
        label.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        label.setTypeface(label.getTypeface(), android.graphics.Typeface.BOLD);
        row.addView(label);

        etPassword = new EditText(this);
        etPassword.setSingleLine(true);
        etPassword.setTextSize(15.0f);
        etPassword.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        etPassword.setHint(MODE_PDF_ENCRYPT.equals(mode)
                ? "\u8f93\u5165\u8981\u8bbe\u7f6e\u7684\u5bc6\u7801"
                : "\u6ca1\u6709\u6253\u5f00\u5bc6\u7801\u5219\u7559\u7a7a");
        etPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        etPassword.setTransformationMethod(PasswordTransformationMethod.getInstance());
        // 不让系统在页面重建时保存密码内容。
        etPassword.setSaveEnabled(false);
        LinearLayout.LayoutParams elp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        elp.topMargin = dp(4);
        etPassword.setLayoutParams(elp);
        row.addView(etPassword);

        CheckBox show = new CheckBox(this);
        show.setText("\u663e\u793a\u5bc6\u7801");
        show.setTextSize(14.0f);
        show.setTextColor(ContextCompat.getColor(this, R.color.text_secondary));
        show.setSaveEnabled(false);
        show.setButtonTintList(ContextCompat.getColorStateList(this, R.color.selector_control_tint));
        show.setOnCheckedChangeListener((button, visible) -> {
            // Changing the transformation method resets the cursor. `getSelectionStart` can be -1,
            // so it is clamped to 0 first, and the restored position is clamped to the current
            // text length.
            int keepCursor = Math.max(0, etPassword.getSelectionStart());
            etPassword.setTransformationMethod(
                    visible ? null : PasswordTransformationMethod.getInstance());
            etPassword.setSelection(Math.min(keepCursor, etPassword.length()));
        });
        row.addView(show);

        llOptions.addView(row);
    }

    private String passwordInput() {
        // A missing field and an empty field both produce "", which the PDF security calls then
        // receive as the password.
        return etPassword == null ? "" : etPassword.getText().toString();
    }

    private boolean needsPasswordInput() {
        return MODE_PDF_DECRYPT.equals(mode) || MODE_PDF_ENCRYPT.equals(mode);
    }

    /** 格式变化时同步其它参数的显示。 */
    private void onOptionChanged(Option option) {
        // Only changes to the option keyed "format" can affect other rows. Other keys change
        // nothing but the stored index.
        if ("format".equals(option.key)) {
            syncOptionVisibility();
        }
    }

    /** WAV、FLAC 是无损格式，码率参数对其无效，此时隐藏码率行。 */
    private void syncOptionVisibility() {
        // Limited to audio modes. Image modes also have a "format" option but no bitrate row to
        // manage.
        if (!isAudioMode()) {
            return;
        }
        Option format = findOption("format");
        Option bitrate = findOption("bitrate");
        if (format == null || bitrate == null || bitrate.row == null) {
            return;
        }
        // Example: picking the third audio format gives FMT_WAV, so the bitrate row disappears.
        // Its last selection remains in `options` and is still read by `optionValue` in `doAudio`.
        boolean lossless = (format.value() == FMT_WAV || format.value() == FMT_FLAC);
        bitrate.row.setVisibility(lossless ? View.GONE : View.VISIBLE);
    }

    /** 绑定范围选择的起始、结束拖动条，保证两者之间留有最小间距。 */
    private void setupRangeBars() {
        // One listener serves both bars and tells them apart by comparing the SeekBar reference.
        SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic `setProgress` calls, including the corrections made below, arrive
                // with `fromUser` false and return here, so corrections do not recurse. Nothing is
                // constrained until a total is known.
                if (!fromUser || rangeTotal <= 0) {
                    return;
                }
                // 页码模式至少隔一页；时间模式最小间距 0.5 秒。
                int step = (int) (rangeKind() == RANGE_PAGE
                        ? Math.max(1L, RANGE_STEPS / Math.max(1L, rangeTotal))
                        : Math.max(1L, MIN_TRIM_US * RANGE_STEPS / rangeTotal));
                // Only the bar being dragged is pushed back. With a 60-second clip (60,000,000 µs)
                // the time step is 500000×1000/60000000 = 8 after integer division, so the start
                // stops 8 thousandths before the end. With 20 pages the step is 1000/20 = 50, one
                // page's width.
                if (seekBar == sbStart && sbStart.getProgress() > sbEnd.getProgress() - step) {
                    sbStart.setProgress(Math.max(0, sbEnd.getProgress() - step));
                } else if (seekBar == sbEnd && sbEnd.getProgress() < sbStart.getProgress() + step) {
                    sbEnd.setProgress(Math.min(RANGE_STEPS, sbStart.getProgress() + step));
                }
                updateRangeSummary();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        sbStart.setOnSeekBarChangeListener(listener);
        sbEnd.setOnSeekBarChangeListener(listener);
    }

    /** 拖动条千分位折算出来的起始时间，单位微秒。 */
    private long rangeStart() {
        // Multiplies before dividing in long arithmetic to keep precision. Example: total
        // 90,000,000 µs at progress 250 gives 22,500,000 µs, 22.5 seconds in. Used only for time
        // ranges; page mode uses `pageStart` and `pageEnd`.
        return rangeTotal * sbStart.getProgress() / RANGE_STEPS;
    }

    /** 拖动条千分位折算出来的结束时间，单位微秒。 */
    private long rangeEnd() {
        return rangeTotal * sbEnd.getProgress() / RANGE_STEPS;
    }

    /** 刷新已选范围的摘要文字。 */
    private void updateRangeSummary() {
        // With no probe result yet, only the prompt is shown, so the math below never divides
        // using a zero total.
        if (rangeTotal <= 0) {
            tvRangeSummary.setText("\u8bf7\u5148\u9009\u62e9\u6587\u4ef6");
            return;
        }
        if (rangeKind() == RANGE_PAGE) {
            // Page mode shows the first page, last page and total count, with page numbers from
            // `pageStart` and `pageEnd`.
            tvRangeSummary.setText("\u7b2c " + pageStart() + " \u2014 " + pageEnd()
                    + " \u9875\uff08\u5171 " + rangeTotal + " \u9875\uff09");
            return;
        }
        long start = rangeStart();
        long end = rangeEnd();
        // `formatDuration` takes milliseconds, so each microsecond value is divided by 1000. The
        // bracketed part is the selected length, end minus start.
        tvRangeSummary.setText(MediaProbe.formatDuration(start / 1000L) + " \u2014 "
                + MediaProbe.formatDuration(end / 1000L) + "\uff08"
                + MediaProbe.formatDuration((end - start) / 1000L) + "\uff09");
    }

    /** 在后台读取所选文件的摘要信息与时长/页数，读取结果回到主线程展示。 */
    private void probeAsync(Uri uri) {
        // The mode flags and the file name are evaluated on the main thread before the task is
        // queued. The probe runs on the same single-thread executor as conversions, so tasks run
        // in submission order.
        final boolean pdfMode = MODE_PDF_EXTRACT.equals(mode)
                || MODE_PDF_TO_LONG_IMAGE.equals(mode)
                || MODE_PDF_COMPRESS.equals(mode);
        // Encrypt and decrypt modes only show the PDF's security state; they never set a page
        // total.
        final boolean encryptionMode = MODE_PDF_ENCRYPT.equals(mode)
                || MODE_PDF_DECRYPT.equals(mode);
        final boolean docMode = MODE_DOC_TO_PDF.equals(mode)
                || MODE_DOC_TO_TEXT.equals(mode)
                || MODE_SHEET_TO_CSV.equals(mode);
        final boolean subtitleMode = MODE_SUBTITLE_CONVERT.equals(mode);
        // The first name is read on the main thread, because the worker must not touch the live
        // `sourceNames` list.
        final String name = sourceNames.isEmpty() ? "" : sourceNames.get(0);
        executor.execute(() -> {
            String summary = "";
            // PDF 模式下为页数，媒体模式下为时长（微秒）。
            long durationUs = 0L;
            // PDF modes reuse `durationUs` for the page count, which becomes `rangeTotal`. For
            // page extraction this sizes the page bars. For the other two PDF modes it only feeds
            // the summary, since their `rangeKind` is RANGE_NONE.
            if (pdfMode) {
                try {
                    // If the page count cannot be read, it stays 0. Extraction then never gets a
                    // total, and `canConvert` keeps the button disabled.
                    durationUs = PdfToolkit.pageCount(this, uri);
                } catch (Exception ignored) {
                    // 读不出页数时不展示页数。
                }
                // Compression mode always shows the file size, with the page count in front when
                // it is known.
                if (MODE_PDF_COMPRESS.equals(mode)) {
                    StringBuilder sb = new StringBuilder();
                    if (durationUs > 0) {
                        sb.append("\u5171 ").append(durationUs).append(" \u9875 \u00b7 ");
                    }
                    sb.append(formatSize(sizeOf(uri)));
                    sb.append("\n\u4f18\u5316\u5185\u5d4c\u56fe\u7247\uff0c\u4fdd\u7559\u6587\u5b57\u4e0e\u9875\u9762\u3002\u900f\u660e\u56fe\u53ca\u7279\u6b8a\u989c\u8272\u56fe\u7247\u4fdd\u7559\u539f\u6837\u3002");
                    summary = sb.toString();
                } else if (durationUs > 0) {
                    summary = "\u5171 " + durationUs + " \u9875";
                }
            } else if (encryptionMode) {
                // `describe` on the result of `PdfSecurity.inspect` gives the text that follows
                // the fixed prefix.
                summary = "\u52a0\u5bc6\u72b6\u51b5\uff1a" + PdfSecurity.inspect(this, uri).describe();
            } else if (MODE_PDF_ROTATE.equals(mode)) {
                // Rotation mode reports only the first page's rotation: one wording for 0 degrees,
                // another quoting the angle otherwise.
                int current = PdfToolkit.firstPageRotation(this, uri);
                summary = current == 0
                        ? "\u9996\u9875\u5f53\u524d\u4e3a\u9ed8\u8ba4\u65b9\u5411"
                        : "\u9996\u9875\u5f53\u524d\u5df2\u65cb\u8f6c " + current + " \u5ea6";
            } else if (docMode) {
                // Document modes delegate the whole summary to `DocLoader.describe`, which
                // receives the name read earlier on the main thread.
                summary = DocLoader.describe(this, uri, name);
            } else if (subtitleMode) {
                String text = "";
                // The summary is assigned only after a clean parse. A read or parse exception
                // leaves it empty, which hides the info line without blocking conversion.
                try (InputStream in = getContentResolver().openInputStream(uri)) {
                    if (in != null) {
                        text = Subtitles.summarize(SubtitleParser.parse(TextDecoder.decode(in)));
                    }
                    summary = text;
                } catch (Exception ignored) {
                    // 摘要失败不影响转换本身。
                }
            } else {
                // The probe's millisecond duration becomes microseconds, matching the unit
                // `rangeStart` and `rangeEnd` work in.
                MediaProbe.Info info = MediaProbe.probe(this, uri);
                summary = info.summary();
                durationUs = info.durationMs * 1000L;
            }
            final String finalSummary = summary;
            final long finalDuration = durationUs;
            runOnUiThread(() -> {
                // By the time this runs the user may have cleared or re-picked. The result is
                // applied only if the activity is alive and the probed URI is still the first
                // source.
                if (isFinishing() || sources.isEmpty() || !uri.equals(sources.get(0))) {
                    return; // 文件已被重选，过期结果直接丢弃。
                }
                if (finalSummary.isEmpty()) {
                    tvInfo.setVisibility(View.GONE);
                } else {
                    tvInfo.setText(finalSummary);
                    tvInfo.setVisibility(View.VISIBLE);
                }
                // `rangeTotal` is stored even in modes without a range, but the bars are enabled
                // only for trim modes with a positive total. `canConvert` is rechecked because
                // trim modes were waiting for this value.
                rangeTotal = finalDuration;
                setRangeEnabled(isTrimMode() && rangeTotal > 0);
                updateRangeSummary();
                btnConvert.setEnabled(canConvert());
            });
        });
    }

    /**
     * Disabling also resets the bars to the full span 0 to RANGE_STEPS, so the next probe for a
     * trim mode starts with the whole file selected.
     */
    private void setRangeEnabled(boolean enabled) {
        sbStart.setEnabled(enabled);
        sbEnd.setEnabled(enabled);
        if (!enabled) {
            sbStart.setProgress(0);
            sbEnd.setProgress(RANGE_STEPS);
        }
    }

    /** 这些模式接受多个文件并走多选入口。 */
    private boolean isMultiPick() {
        // Multi-pick modes add to the selection through `OpenMultipleDocuments`.
        // `refreshSelection` shows a count and a name list for them instead of probing.
        return MODE_IMAGE_COMPRESS.equals(mode) || MODE_IMAGE_STITCH.equals(mode)
                || MODE_PDF_MERGE.equals(mode) || MODE_AUDIO_MERGE.equals(mode)
                || MODE_IMAGE_RESIZE.equals(mode) || MODE_IMAGES_TO_GIF.equals(mode)
                || MODE_VIDEO_MERGE.equals(mode);
    }

    /**
     * 构建结果区的一行文件条目，点击交给 onClick。
     */
    private TextView outputRow(String text, View.OnClickListener onClick) {
        // Long names are shortened in the middle, so the start and the extension of the output
        // name stay visible on one line.
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(13.0f);
        row.setMaxLines(1);
        row.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        row.setTextColor(ContextCompat.getColor(this, R.color.text_primary));
        int pad = dp(6);
        row.setPadding(0, pad, 0, pad);
        row.setBackgroundResource(android.R.drawable.list_selector_background);
        row.setOnClickListener(onClick);
        return row;
    }

    private void onSinglePicked(Uri uri) {
        if (uri == null) {
            return;
        }
        // A single pick replaces the whole selection, leaving one entry in each list. As with
        // clearing, rangeTotal and the bars wait for the new file's probe.
        sources.clear();
        sourceNames.clear();
        rangeTotal = 0L;
        setRangeEnabled(false);
        // The name is looked up once here and kept alongside the URI, so later screens and output
        // names need no further queries.
        sources.add(uri);
        sourceNames.add(queryDisplayName(uri));
        refreshSelection();
    }

    /** 根据 Uri 查询可读的展示名，查询失败时回落到最后一段路径。 */
    private String queryDisplayName(Uri uri) {
        // The cursor is closed by try-with-resources. A null cursor, an empty first row, a blank
        // name or any query exception all fall through to the URI's last path segment, and then to
        // a fixed placeholder.
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String name = cursor.getString(0);
                if (name != null && !name.isEmpty()) {
                    return name;
                }
            }
        } catch (Exception ignored) {
        }
        String last = uri.getLastPathSegment();
        return last == null ? "\u672a\u547d\u540d\u6587\u4ef6" : last;
    }

    /**
     * The three modes that write audio through the format and bitrate options. These also skip the
     * container pre-check in `runConversion`.
     */
    private boolean isAudioMode() {
        return MODE_VIDEO_TO_AUDIO.equals(mode) || MODE_AUDIO_CONVERT.equals(mode)
                || MODE_AUDIO_MERGE.equals(mode);
    }

    /** 刷新已选文件摘要与各按钮可用态。 */
    private void refreshSelection() {
        // Three cases. With no files, the range state resets. Multi-pick modes list names and
        // never probe. Single-file modes show the name and queue a probe. The convert button is
        // set here and again when the probe returns.
        boolean hasFile = !sources.isEmpty();
        if (!hasFile) {
            tvSelected.setText("\u672a\u9009\u62e9\u6587\u4ef6");
            tvInfo.setVisibility(View.GONE);
            rangeTotal = 0L;
            setRangeEnabled(false);
        } else if (isMultiPick()) {
            tvSelected.setText("\u5df2\u9009 " + sources.size() + " \u4e2a\u6587\u4ef6");
            tvInfo.setText(joinNames());
            tvInfo.setVisibility(View.VISIBLE);
        } else {
            tvSelected.setText(sourceNames.get(0));
            tvInfo.setVisibility(View.GONE);
            probeAsync(sources.get(0));
        }
        // The result card from a previous run is hidden on every selection change, so it never
        // describes files that are no longer selected.
        btnClear.setVisibility(hasFile ? View.VISIBLE : View.GONE);
        btnConvert.setEnabled(canConvert());
        cardResult.setVisibility(View.GONE);
        updateRangeSummary();
    }

    /** 用"、"拼接前三个已选文件名，更多时追加总数。 */
    private String joinNames() {
        // At most three names are joined. Example: five picks give the first three names separated
        // by the enumeration comma, then the suffix with the total 5.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < sourceNames.size() && i < 3; i++) {
            if (i > 0) {
                sb.append("\u3001");
            }
            sb.append(sourceNames.get(i));
        }
        if (sourceNames.size() > 3) {
            sb.append(" \u7b49 ");
            sb.append(sourceNames.size());
            sb.append(" \u4e2a");
        }
        return sb.toString();
    }

    /** 是否具备开始转换的前提：已选够文件，且范围模式已拿到总长。 */
    private boolean canConvert() {
        // Stitching, images-to-GIF and video merge need at least two files; other multi-pick modes
        // accept one. Trim and page modes also wait for `rangeTotal`, so a freshly picked video
        // stays disabled until its probe returns.
        if (converting || sources.isEmpty()) {
            return false;
        }
        if ((MODE_IMAGE_STITCH.equals(mode) || MODE_IMAGES_TO_GIF.equals(mode)
                || MODE_VIDEO_MERGE.equals(mode)) && sources.size() < 2) {
            return false;
        }
        return !isTrimMode() || rangeTotal > 0;
    }

    private void pickFile() {
        try {
            // Both launchers take an array of MIME filters, but only one type is ever passed,
            // chosen by `pickMimeType`.
            if (isMultiPick()) {
                pickManyLauncher.launch(new String[]{pickMimeType()});
            } else {
                pickOneLauncher.launch(new String[]{pickMimeType()});
            }
        } catch (Exception e) {
            // 没有可处理选择器 Intent 的应用时会抛出异常。
            Toast.makeText(this, "\u65e0\u6cd5\u6253\u5f00\u7cfb\u7edf\u6587\u4ef6\u9009\u62e9\u5668",
                    Toast.LENGTH_LONG).show();
        }
    }

    /** 按模式返回系统选择器应该过滤的媒体类型。 */
    private String pickMimeType() {
        // Checks run top to bottom. Video merge is tested before the final fallback because it is
        // multi-pick but wants video. The fallback then sends the remaining multi-pick modes to
        // images and every other single-file mode, subtitle extraction included, to video.
        if (MODE_AUDIO_CONVERT.equals(mode) || MODE_AUDIO_TRIM.equals(mode)
                || MODE_AUDIO_MERGE.equals(mode) || MODE_LYRIC_EXTRACT.equals(mode)) {
            return "audio/*";
        }
        if (MODE_PDF_COMPRESS.equals(mode) || MODE_PDF_MERGE.equals(mode)
                || MODE_PDF_EXTRACT.equals(mode) || MODE_PDF_TO_LONG_IMAGE.equals(mode)
                || MODE_PDF_DECRYPT.equals(mode) || MODE_PDF_ENCRYPT.equals(mode)
                || MODE_PDF_ROTATE.equals(mode)) {
            return "application/pdf";
        }
        if (MODE_GIF_TO_IMAGES.equals(mode)) {
            return "image/gif";
        }
        if (MODE_SUBTITLE_CONVERT.equals(mode)) {
            // 字幕文件常没有可靠的 MIME，放开全部类型。
            return "*/*";
        }
        // Document and sheet modes accept any type and leave format detection to `DocLoader`.
        if (MODE_DOC_TO_PDF.equals(mode) || MODE_DOC_TO_TEXT.equals(mode)
                || MODE_SHEET_TO_CSV.equals(mode)) {
            return "*/*";
        }
        if (MODE_VIDEO_MERGE.equals(mode)) {
            return "video/*";
        }
        return isMultiPick() ? "image/*" : "video/*";
    }

    /** 是否使用范围选择器（时间或页码）。 */
    private boolean isTrimMode() {
        return rangeKind() != RANGE_NONE;
    }

    private void onConvertClicked() {
        // Checked again because the button can be tapped while its state is catching up. Tapping
        // during a conversion does nothing.
        if (!canConvert()) {
            return;
        }
        // 保存到公共目录在 Android 9 及以下需要存储权限。
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The permission callback calls `startConvert` on grant, so this path returns without
            // starting anything itself.
            writePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        startConvert();
    }

    /** 在单线程池中执行转换，进度与结果回到主线程更新界面。 */
    private void startConvert() {
        // Pick and clear are disabled so `sources` cannot change mid-run, and earlier outputs are
        // cleared before the task is queued, so `outputCount` and `renderOutputs` see only this
        // run's files.
        converting = true;
        cancelled.set(false);
        btnConvert.setEnabled(false);
        btnPick.setEnabled(false);
        btnClear.setEnabled(false);
        btnCancel.setEnabled(true);
        cardResult.setVisibility(View.GONE);
        clearOutputs();
        llProgress.setVisibility(View.VISIBLE);
        updateProgress(0f, "\u51c6\u5907\u4e2d\u2026");

        // The worker gets private copies of the selection and a range computed from the bars now.
        // Later UI changes cannot affect the running task.
        final ArrayList<Uri> uris = new ArrayList<Uri>(sources);
        final ArrayList<String> names = new ArrayList<String>(sourceNames);
        final int rangeKind = rangeKind();
        // The two bounds are page numbers in page mode, microseconds in time mode, and 0 in all
        // other modes, where workers ignore them.
        final long rangeFrom = rangeKind == RANGE_PAGE ? pageStart()
                : rangeKind == RANGE_TIME ? rangeStart() : 0L;
        final long rangeTo = rangeKind == RANGE_PAGE ? pageEnd()
                : rangeKind == RANGE_TIME ? rangeEnd() : 0L;
        final long startedAt = System.currentTimeMillis();
        executor.execute(() -> {
            String result;
            boolean success;
            try {
                result = runConversion(uris, names, rangeFrom, rangeTo);
                success = true;
            } catch (Exception | OutOfMemoryError e) {
                // A cancel is recognised by an exact message match with the literal the workers
                // throw when they see the flag. Any other exception or OutOfMemoryError is logged
                // through `FailureLog` and shown in humanised form.
                boolean cancel = "\u5df2\u53d6\u6d88".equals(e.getMessage());
                if (!cancel) {
                    FailureLog.record(this, mode, "convert", names, e);
                }
                result = cancel ? "\u8f6c\u6362\u5df2\u53d6\u6d88"
                        : "\u8f6c\u6362\u5931\u8d25\uff1a" + FailureLog.humanize(e);
                success = false;
            }
            // The success counter and the analytics event are both sent from the worker thread.
            // `outputCount` reads the list under its lock.
            if (success) {
                ConvertPrefs.addConversions(this, 1);
                trackConvertSucceeded(System.currentTimeMillis() - startedAt, outputCount());
            }
            final String finalResult = result;
            final boolean finalSuccess = success;
            // The outcome is copied into final locals so the UI callback can capture them.
            runOnUiThread(() -> onConvertFinished(finalResult, finalSuccess));
        });
    }

    /** 当前模式使用哪种范围选择器。 */
    private int rangeKind() {
        // The only time-range modes are the two trims, and PDF extraction is the only page-range
        // mode.
        if (MODE_VIDEO_TRIM.equals(mode) || MODE_AUDIO_TRIM.equals(mode)) {
            return RANGE_TIME;
        }
        if (MODE_PDF_EXTRACT.equals(mode)) {
            return RANGE_PAGE;
        }
        return RANGE_NONE;
    }

    /** 拖动条折算出的起始页码，从 1 起算。 */
    private int pageStart() {
        // Pages count from 1 and are clamped to the total. With 20 pages: progress 0 gives page 1,
        // progress 500 gives 10+1 = 11, and progress 1000 gives 21, clamped to 20.
        return (int) Math.max(1, Math.min(rangeTotal, rangeTotal * sbStart.getProgress() / RANGE_STEPS + 1));
    }

    private int pageEnd() {
        // Rounds up, and never falls below the start page. With 20 pages, progress 520 gives
        // ceil(10.4) = 11. Dividing by a double keeps the fraction so that ceil can see it.
        return (int) Math.max(pageStart(), Math.min(rangeTotal,
                (long) Math.ceil(rangeTotal * sbEnd.getProgress() / (double) RANGE_STEPS)));
    }

    /** 在后台线程执行实际的转换，返回展示给用户的结果说明。 */
    private String runConversion(List<Uri> uris, List<String> names,
                                 long rangeFrom, long rangeTo) throws IOException {
        // Container modes first confirm every input is readable, naming the failing file. The
        // audio modes are excluded from this pre-check.
        if (needsMediaContainer() && !isAudioMode()) {
            // 先确认容器可读，避免处理到一半才失败。
            for (int i = 0; i < uris.size(); i++) {
                MediaSupport.ensureReadable(this, uris.get(i), names.get(i));
            }
        }
        // Single-file modes read only index 0; any extra sources are ignored.
        switch (mode) {
            case MODE_AUDIO_CONVERT:
                return doAudio(uris.get(0), names.get(0));
            case MODE_AUDIO_MERGE:
                return doAudioMerge(uris);
            case MODE_AUDIO_TRIM:
                return doAudioTrim(uris.get(0), names.get(0), rangeFrom, rangeTo);
            case MODE_VIDEO_COMPRESS:
                return doCompress(uris.get(0), names.get(0));
            case MODE_LYRIC_EXTRACT:
                return doLyricExtract(uris.get(0), names.get(0));
            case MODE_VIDEO_MERGE:
                return doVideoMerge(uris);
            case MODE_VIDEO_TO_GIF:
                return doGif(uris.get(0), names.get(0));
            case MODE_GIF_TO_IMAGES:
                return doGifToImages(uris.get(0), names.get(0));
            case MODE_VIDEO_FRAMES:
                return doFrames(uris.get(0), names.get(0));
            case MODE_VIDEO_MUTE:
                // Mute reuses doTrim with zero bounds and TRACKS_VIDEO_ONLY. doTrim leaves out the
                // interval line for that mode.
                return doTrim(uris.get(0), names.get(0), 0L, 0L,
                        MediaTrimmer.TRACKS_VIDEO_ONLY, "_\u9759\u97f3", ".mp4", "video/mp4", false);
            case MODE_IMAGES_TO_GIF:
                return doImagesToGif(uris);
            case MODE_IMAGE_STITCH:
                return doStitch(uris, names);
            case MODE_IMAGE_COMPRESS:
                return doImageCompress(uris, names);
            case MODE_IMAGE_RESIZE:
                return doImageResize(uris, names);
            case MODE_PDF_TO_LONG_IMAGE:
                return doPdfToLongImage(uris.get(0), names.get(0));
            case MODE_PDF_COMPRESS:
                return doPdfCompress(uris.get(0), names.get(0));
            case MODE_PDF_EXTRACT:
                // Page bounds travel as longs through `startConvert` and are narrowed to int here.
                return doPdfExtract(uris.get(0), names.get(0), (int) rangeFrom, (int) rangeTo);
            case MODE_PDF_MERGE:
                return doPdfMerge(uris);
            case MODE_PDF_ENCRYPT:
                return doPdfEncrypt(uris.get(0), names.get(0));
            case MODE_PDF_DECRYPT:
                return doPdfDecrypt(uris.get(0), names.get(0));
            case MODE_PDF_ROTATE:
                return doPdfRotate(uris.get(0), names.get(0));
            case MODE_VIDEO_TRIM:
                // Video trim keeps all tracks. Mute uses the same method but keeps only the video
                // track.
                return doTrim(uris.get(0), names.get(0), rangeFrom, rangeTo,
                        MediaTrimmer.TRACKS_ALL, "_\u88c1\u526a", ".mp4", "video/mp4", false);
            case MODE_DOC_TO_PDF:
                return doDocToPdf(uris.get(0), names.get(0));
            case MODE_DOC_TO_TEXT:
                return doDocToText(uris.get(0), names.get(0));
            case MODE_SHEET_TO_CSV:
                return doSheetToCsv(uris.get(0), names.get(0));
            case MODE_SUBTITLE_CONVERT:
                return doSubtitleConvert(uris.get(0), names.get(0));
            case MODE_SUBTITLE_EXTRACT:
                return doSubtitleExtract(uris.get(0), names.get(0));
            // The default branch also covers video-to-audio, which has no case of its own.
            default:
                return doAudio(uris.get(0), names.get(0));
        }
    }

    private boolean needsMediaContainer() {
        return MODE_VIDEO_TO_AUDIO.equals(mode) || MODE_AUDIO_CONVERT.equals(mode)
                || MODE_VIDEO_COMPRESS.equals(mode) || MODE_VIDEO_TO_GIF.equals(mode)
                || MODE_VIDEO_FRAMES.equals(mode) || MODE_VIDEO_TRIM.equals(mode)
                || MODE_AUDIO_TRIM.equals(mode) || MODE_VIDEO_MUTE.equals(mode)
                || MODE_AUDIO_MERGE.equals(mode) || MODE_SUBTITLE_EXTRACT.equals(mode)
                || MODE_VIDEO_MERGE.equals(mode);
    }

    /** 从音频文件的 ID3/MP4 标签里导出内嵌歌词。 */
    private String doLyricExtract(Uri uri, String name) throws IOException {
        // Falls back to SUB_LRC when no format option exists, so LRC output is the default.
        boolean wantLrc = optionValue("format", SUB_LRC) == SUB_LRC;

        postProgress(0.2f, "\u6b63\u5728\u8bfb\u53d6\u6b4c\u8bcd\u6807\u7b7e");
        LyricTagReader.Result lyric;
        // The stream is closed before any further processing. A null stream from the resolver is
        // turned into an IOException.
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6");
            }
            lyric = LyricTagReader.read(in);
        }
        // An empty tag result becomes an IOException, so the run ends as a failure with this
        // explanation.
        if (lyric.isEmpty()) {
            throw new IOException("\u8fd9\u4e2a\u6587\u4ef6\u91cc\u6ca1\u6709\u5185\u5d4c\u6b4c\u8bcd\u6807\u7b7e\u3002\n\u6b4c\u8bcd\u5f97\u4e8b\u5148\u5199\u8fdb\u6587\u4ef6\u7684 ID3\uff0fMP4 \u6807\u7b7e\uff0c\u591a\u6570\u4e0b\u8f7d\u6765\u7684\u97f3\u9891\u5e76\u4e0d\u5e26\u3002");
        }

        postProgress(0.8f, "\u6b63\u5728\u751f\u6210");
        String ext;
        String body;
        String note = "";
        // LRC is written only when asked for and the tags carry timing. Otherwise a TXT file is
        // written: untimed lyrics requested as LRC get plain text plus a note, and TXT requests
        // use the cues if timed, else the plain text.
        if (wantLrc && lyric.isTimed()) {
            ext = "lrc";
            body = SubtitleWriter.write(lyric.cues, "lrc");
        } else {
            ext = "txt";
            // 要 LRC 但标签里没有时间轴时，按 TXT 导出。
            if (wantLrc) {
                body = lyric.plainText;
                note = "\n\u6807\u7b7e\u91cc\u6ca1\u6709\u65f6\u95f4\u8f74\uff0c\u5df2\u6309 TXT \u5bfc\u51fa";
            } else {
                body = lyric.isTimed() ? SubtitleWriter.write(lyric.cues, "txt") : lyric.plainText;
            }
        }
        // The extension comes from `Subtitles.extensionOf` for "lrc" or "txt", and the timestamp
        // keeps repeated exports from colliding.
        String outName = baseName(name) + "_\u6b4c\u8bcd_" + timestamp() + "." + Subtitles.extensionOf(ext);
        saveText(body, outName, ext);

        postProgress(1.0f, "\u6b63\u5728\u751f\u6210");
        StringBuilder result = new StringBuilder();
        result.append("\u5df2\u751f\u6210 ").append(outName).append("\n\u6765\u6e90\uff1a").append(lyric.source);
        if (lyric.isTimed()) {
            result.append("\n\u542b\u65f6\u95f4\u8f74\uff0c\u5171 ").append(lyric.cues.size()).append(" \u884c");
        }
        result.append(note);
        result.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return result.toString();
    }

    /** 把多段音频按选择顺序合并为一个文件。 */
    private String doAudioMerge(List<Uri> uris) throws IOException {
        // Progress combines whole clips and the current one. With 3 clips, 1 finished and the
        // second half done: (1 + 0.5) / 3 = 0.5.
        int fmt = optionValue("format", FMT_M4A);
        int bitrate = optionValue("bitrate", AudioConverter.DEFAULT_BITRATE_KBPS);
        String ext = audioFormat(fmt);
        String outName = "\u5408\u5e76_" + timestamp() + "." + ext;
        // The merge writes to a private temp file that the finally block always deletes. The size
        // is read before `saveTo` moves the bytes away.
        File tmp = OutputSaver.newTempFile(this, "." + ext);
        AudioMerger.Result result;
        long size;
        try {
            result = AudioMerger.merge(this, uris, ext, bitrate, tmp, cancelled,
                    (done, count, clipProgress) -> postProgress((done + clipProgress) / count,
                            "\u6b63\u5728\u5408\u5e76"));
            size = tmp.length();
            saveTo(tmp, outName, AudioConverter.mimeOf(ext), true);
        } finally {
            tmp.delete();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u5df2\u628a ").append(result.mergedCount)
                .append(" \u6bb5\u97f3\u9891\u5408\u5e76\u4e3a ").append(outName)
                .append("\uff08").append(formatSize(size))
                .append("\uff09\n\u7edf\u4e00\u4e3a ").append(result.sampleRate).append("Hz / ")
                .append(result.channels == 1 ? "\u5355\u58f0\u9053" : "\u7acb\u4f53\u58f0");
        sb.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u97f3\u4e50 Music/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return sb.toString();
    }

    /**
     * Plain format conversion and video-to-audio both end up here, producing one file named after
     * the source plus a timestamp.
     */
    private String doAudio(Uri uri, String name) throws IOException {
        int fmt = optionValue("format", FMT_M4A);
        int bitrate = optionValue("bitrate", AudioConverter.DEFAULT_BITRATE_KBPS);
        String ext = audioFormat(fmt);
        String outName = baseName(name) + "_" + timestamp() + "." + ext;

        File tmp = OutputSaver.newTempFile(this, "." + ext);
        boolean copied;
        try {
            // When the converter returns true, an extra line is added to the result text.
            copied = AudioConverter.convert(this, uri, ext, bitrate, tmp, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u8f6c\u6362"));
            saveTo(tmp, outName, AudioConverter.mimeOf(ext), true);
        } finally {
            tmp.delete();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u5df2\u751f\u6210 ").append(outName);
        if (copied) {
            sb.append("\n\u6e90\u97f3\u8f68\u4e3a AAC\uff0c\u5df2\u76f4\u63a5\u5c01\u88c5\uff0c\u672a\u7ecf\u91cd\u65b0\u7f16\u7801");
        }
        sb.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u97f3\u4e50 Music/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return sb.toString();
    }

    /** 按开始、结束点截取音频。 */
    private String doAudioTrim(Uri uri, String name, long startUs, long endUs) throws IOException {
        // The temp file gets a neutral suffix because the real extension and MIME are known only
        // after `AudioTrimmer` picks its plan.
        File tmp = OutputSaver.newTempFile(this, ".trim");
        AudioTrimmer.Result result;
        long size;
        String outName;
        try {
            result = AudioTrimmer.trim(this, uri, tmp, startUs, endUs, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u88c1\u526a"));
            size = tmp.length();
            // 输出的扩展名与 MIME 由裁剪方案决定。
            outName = baseName(name) + "_\u88c1\u526a_" + timestamp() + "." + result.plan.extension;
            saveTo(tmp, outName, result.plan.mime, true);
        } finally {
            tmp.delete();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u5df2\u751f\u6210 ").append(outName)
                .append("\uff08").append(formatSize(size)).append("\uff09");
        // The start and length the trimmer actually achieved are reported, which can differ from
        // the bar positions; nothing is added when the duration is not positive.
        if (result.durationUs() > 0) {
            sb.append("\n\u5b9e\u9645\u533a\u95f4\uff1a")
                    .append(MediaProbe.formatDuration(result.actualStartUs / 1000L))
                    .append(" \u8d77\uff0c\u65f6\u957f ")
                    .append(MediaProbe.formatDuration(result.durationUs() / 1000L));
        }
        sb.append('\n').append(result.plan.note);
        sb.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u97f3\u4e50 Music/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return sb.toString();
    }

    /** 截取指定区间或去掉音轨，不重新编码。 */
    private String doTrim(Uri uri, String name, long startUs, long endUs, int trimMode,
                          String suffix, String extension, String mime, boolean isAudio) throws IOException {
        // Extension, MIME and `isAudio` come from the caller. Mute passes false, so the file goes
        // to the video collection.
        String outName = baseName(name) + suffix + "_" + timestamp() + extension;
        File tmp = OutputSaver.newTempFile(this, extension);
        MediaTrimmer.Result result;
        long size;
        try {
            result = MediaTrimmer.trim(this, uri, tmp, startUs, endUs, trimMode, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u5904\u7406"));
            size = tmp.length();
            saveTo(tmp, outName, mime, isAudio);
        } finally {
            tmp.delete();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u5df2\u751f\u6210 ").append(outName)
                .append("\uff08").append(formatSize(size)).append("\uff09");
        // The interval is shown only when the trim mode is not TRACKS_VIDEO_ONLY and the actual
        // duration is positive.
        if (trimMode != MediaTrimmer.TRACKS_VIDEO_ONLY && result.durationUs() > 0) {
            sb.append("\n\u5b9e\u9645\u533a\u95f4\uff1a")
                    .append(MediaProbe.formatDuration(result.actualStartUs / 1000L))
                    .append(" \u8d77\uff0c\u65f6\u957f ")
                    .append(MediaProbe.formatDuration(result.durationUs() / 1000L));
        }
        sb.append("\n\u672a\u91cd\u65b0\u7f16\u7801\uff0c\u753b\u8d28\u97f3\u8d28\u65e0\u635f");
        String dropped = result.droppedNote();
        if (!dropped.isEmpty()) {
            sb.append('\n').append(dropped);
        }
        sb.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a").append(isAudio
                ? "\u97f3\u4e50 Music/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362"
                : "\u89c6\u9891 Movies/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return sb.toString();
    }

    private String doCompress(Uri uri, String name) throws IOException {
        // The fallbacks 720 and 3,000,000 match the defaults of the options built for this mode.
        int shortSide = optionValue("short_side", 720);
        int bitrate = optionValue("bitrate", 3_000_000);
        String outName = baseName(name) + "_\u538b\u7f29_" + timestamp() + ".mp4";

        File tmp = OutputSaver.newTempFile(this, ".mp4");
        long size;
        try {
            VideoTranscoder.transcode(this, uri, tmp, shortSide, bitrate, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u538b\u7f29"));
            size = tmp.length();
            saveTo(tmp, outName, "video/mp4", false);
        } finally {
            tmp.delete();
        }
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + formatSize(size)
                + "\uff09\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u89c6\u9891 Movies/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    private String doGif(Uri uri, String name) throws IOException {
        int edge = optionValue("edge", VideoToGif.DEFAULT_MAX_EDGE);
        int fps = optionValue("fps", VideoToGif.DEFAULT_FPS);
        int seconds = optionValue("seconds", VideoToGif.DEFAULT_MAX_SECONDS);
        String outName = baseName(name) + "_" + timestamp() + ".gif";

        File tmp = OutputSaver.newTempFile(this, ".gif");
        long size;
        try {
            VideoToGif.convert(this, uri, tmp, edge, fps, seconds,
                    VideoToGif.DEFAULT_COLORS, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u751f\u6210 GIF"));
            size = tmp.length();
            // GIFs are saved as images rather than through `saveTo`, which only chooses between
            // the audio and video collections.
            moveOrFail(tmp, OutputSaver.createImage(this, outName, "image/gif"));
        } finally {
            tmp.delete();
        }
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + formatSize(size)
                + "\uff09\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** GIF 逐帧导出为图片。 */
    private String doGifToImages(Uri uri, String name) throws IOException {
        int fmt = optionValue("format", IMG_PNG);
        String ext = imageFormat(fmt);
        String base = baseName(name);
        String stamp = timestamp();
        // Each decoded frame is saved inside the callback, and `saveBitmap` reports a failed frame
        // as false instead of throwing. Frame numbers in file names start at 1. By how it is used,
        // `outcome` holds the success count first and the failure count second.
        int[] outcome = GifExtractor.extract(this, uri, cancelled,
                (exported, total) -> postProgress((float) exported / total, "\u6b63\u5728\u5bfc\u51fa"),
                (bitmap, index, total) ->
                        saveBitmap(bitmap, base + "_" + stamp + "_" + (index + 1) + "." + ext, ext, 95));
        // The whole run fails only if no frame was saved; partial failures are reported in the
        // summary.
        if (outcome[0] == 0) {
            throw new IOException("\u6ca1\u6709\u6210\u529f\u5bfc\u51fa\u4efb\u4f55\u5e27");
        }
        return "\u6210\u529f\u5bfc\u51fa " + outcome[0] + " \u5e27"
                + (outcome[1] > 0 ? "\uff0c\u5931\u8d25 " + outcome[1] + " \u5e27" : "")
                + "\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 把多张图片按选择顺序合成动图。 */
    private String doImagesToGif(List<Uri> uris) throws IOException {
        int edge = optionValue("edge", ImagesToGif.DEFAULT_MAX_EDGE);
        int delay = optionValue("delay", ImagesToGif.DEFAULT_DELAY_MS);
        String outName = "\u52a8\u56fe_" + timestamp() + ".gif";
        File tmp = OutputSaver.newTempFile(this, ".gif");
        int frames;
        long size;
        try {
            // The returned count is the number of frames actually written, which is what the
            // summary reports.
            frames = ImagesToGif.convert(this, uris, tmp, edge, delay,
                    ImagesToGif.DEFAULT_COLORS, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u5408\u6210\u52a8\u56fe"));
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createImage(this, outName, "image/gif"));
        } finally {
            tmp.delete();
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u5df2\u751f\u6210 ").append(outName).append("\uff08").append(formatSize(size))
                .append("\uff09\n\u5171 ").append(frames).append(" \u5e27");
        // When more images were picked than `ImagesToGif.MAX_FRAMES`, a note about the unused
        // images is appended.
        if (uris.size() > ImagesToGif.MAX_FRAMES) {
            sb.append("\uff0c\u8d85\u51fa 60 \u5f20\u7684\u90e8\u5206\u672a\u53c2\u4e0e\u5408\u6210");
        }
        sb.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return sb.toString();
    }

    /** 从视频中均匀抽取若干画面存为图片。 */
    private String doFrames(Uri uri, String name) throws IOException {
        int count = optionValue("count", FrameExporter.DEFAULT_FRAME_COUNT);
        int fmt = optionValue("format", IMG_JPG);
        String ext = imageFormat(fmt);
        String base = baseName(name);
        String stamp = timestamp();

        // Frames are taken at the original size. Each bitmap is saved in the callback with quality
        // 92 and an "f" plus a 1-based number in its name.
        int[] outcome = FrameExporter.export(this, uri, count,
                FrameExporter.EDGE_ORIGINAL, cancelled,
                progress -> postProgress(progress, "\u6b63\u5728\u62bd\u5e27"),
                (bitmap, index, total) ->
                        saveBitmap(bitmap, base + "_" + stamp + "_f" + (index + 1) + "." + ext, ext, 92));
        if (outcome[0] == 0) {
            throw new IOException("\u6ca1\u6709\u6210\u529f\u5bfc\u51fa\u4efb\u4f55\u753b\u9762");
        }
        StringBuilder sb = new StringBuilder();
        sb.append("\u6210\u529f\u5bfc\u51fa ").append(outcome[0]).append(" \u5f20");
        if (outcome[1] > 0) {
            sb.append("\uff0c\u5931\u8d25 ").append(outcome[1]).append(" \u5f20");
        }
        sb.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return sb.toString();
    }

    /** 多张图片竖排或横排拼为一张长图。 */
    private String doStitch(List<Uri> uris, List<String> names) throws IOException {
        int direction = optionValue("direction", ImageStitcher.DIRECTION_VERTICAL);
        int spacing = optionValue("spacing", 0);
        int fmt = optionValue("format", IMG_JPG);
        String ext = imageFormat(fmt);
        String outName = "\u957f\u56fe_" + timestamp() + "." + ext;

        // The stitcher writes straight into the output stream, with no temp file. Any failure
        // calls `finish(false)`, and OutOfMemoryError is rethrown as an IOException with its own
        // message.
        OutputSaver.Target target = OutputSaver.createImage(this, outName, ConvertEngine.mimeOf(ext));
        try {
            ImageStitcher.stitch(this, uris, direction, spacing, ext, 92, target.stream, cancelled,
                    (done, total) -> postProgress((float) done / total, "\u6b63\u5728\u62fc\u63a5"));
            target.finish(true);
            recordOutput(target);
        } catch (IOException | OutOfMemoryError e) {
            target.finish(false);
            throw e instanceof IOException ? (IOException) e
                    : new IOException("\u5185\u5b58\u4e0d\u8db3\uff0c\u8bf7\u51cf\u5c11\u56fe\u7247\u5f20\u6570");
        }
        return "\u5df2\u628a " + uris.size() + " \u5f20\u56fe\u7247\u62fc\u6210 " + outName
                + "\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 把 PDF 各页渲染后拼成一张长图存相册。 */
    private String doPdfToLongImage(Uri uri, String name) throws IOException {
        int width = optionValue("width", 1200);
        int spacing = optionValue("spacing", 8);
        int fmt = optionValue("format", IMG_JPG);
        String ext = imageFormat(fmt);
        String outName = baseName(name) + "_\u957f\u56fe_" + timestamp() + "." + ext;

        OutputSaver.Target target = OutputSaver.createImage(this, outName, ConvertEngine.mimeOf(ext));
        int[] size;
        try {
            // Renders into the output stream, and the array returned is what the summary shows as
            // the first and second dimension.
            size = PdfToLongImage.convert(this, uri, width, spacing, ext, 92, target.stream,
                    cancelled, (done, total) -> postProgress((float) done / total, "\u6b63\u5728\u6e32\u67d3"));
            target.finish(true);
            recordOutput(target);
        } catch (IOException | OutOfMemoryError e) {
            target.finish(false);
            throw e instanceof IOException ? (IOException) e : new IOException("\u5185\u5b58\u4e0d\u8db3");
        }
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + size[0] + "x" + size[1]
                + "\uff09\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 把多个 PDF 的页面对象依次合并为一个文件。 */
    private String doPdfMerge(List<Uri> uris) throws IOException {
        String outName = "\u5408\u5e76_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        long size;
        try {
            // Progress is the ratio of merged inputs to total inputs, and the size is read before
            // the move.
            PdfToolkit.merge(this, uris, tmp, cancelled,
                    (merged, total) -> postProgress((float) merged / total, "\u6b63\u5728\u5408\u5e76"));
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
        } finally {
            tmp.delete();
        }
        return "\u5df2\u628a " + uris.size() + " \u4e2a PDF \u5408\u5e76\u4e3a " + outName
                + "\uff08" + formatSize(size)
                + "\uff09\n\u9875\u9762\u5bf9\u8c61\u76f4\u63a5\u642c\u8fd0\uff0c\u6587\u5b57\u4e0e\u77e2\u91cf\u5185\u5bb9\u65e0\u635f\u4fdd\u7559\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 抽取连续页到一个新的 PDF 文件。 */
    private String doPdfExtract(Uri uri, String name, int first, int last) throws IOException {
        String outName = baseName(name) + "_\u7b2c" + first + "-" + last + "\u9875_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        int done;
        long size;
        try {
            // The returned count is the number of pages written, reported in the summary. The
            // bounds also appear in the output name, for example a "_第3-7页_" segment.
            done = PdfToolkit.extractPages(this, uri, first, last, tmp, cancelled,
                    (range, total) -> postProgress((float) range / total, "\u6b63\u5728\u63d0\u53d6"));
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
        } finally {
            tmp.delete();
        }
        return "\u5df2\u63d0\u53d6 " + done + " \u9875\u4e3a " + outName + "\uff08" + formatSize(size)
                + "\uff09\n\u6587\u5b57\u4e0e\u77e2\u91cf\u5185\u5bb9\u65e0\u635f\u4fdd\u7559\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 压缩 PDF 内嵌图片，另存为新文件。 */
    private String doPdfCompress(Uri uri, String name) throws IOException {
        String outName = baseName(name) + "_\u538b\u7f29_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        try {
            int level = optionValue("quality", 1);
            PdfCompressor.Result result = PdfCompressor.compress(this, uri, tmp, level, cancelled,
                    (done, total) -> postProgress((float) done / total, "\u6b63\u5728\u538b\u7f29"));
            // The flag is checked after the compressor returns and before anything is saved.
            // Throwing the cancellation literal makes `startConvert` report a cancel instead of a
            // success.
            if (cancelled.get()) {
                throw new IOException("\u5df2\u53d6\u6d88");
            }
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
            long afterBytes = result.afterBytes;
            long beforeBytes = result.beforeBytes;
            // The reduction is reported as a percentage. Example: 2,000,000 bytes before and
            // 1,500,000 after gives 500000×100/2000000 = 25.0. If the output is not smaller, a
            // fixed note replaces the percentage.
            String change = afterBytes < beforeBytes
                    ? String.format(Locale.CHINA, "\u51cf\u5c0f %.1f%%",
                    (beforeBytes - afterBytes) * 100.0 / beforeBytes)
                    : "\u672a\u80fd\u8fdb\u4e00\u6b65\u7f29\u5c0f\uff0c\u5df2\u4fdd\u7559\u539f\u6587\u4ef6\u5927\u5c0f";
            return formatSize(result.beforeBytes) + " \u2192 " + formatSize(result.afterBytes) + "\n" + change
                    + "\n\u6587\u5b57\u4e0e\u9875\u9762\u4fdd\u7559\uff0c\u5df2\u53e6\u5b58\u4e3a " + outName;
        } finally {
            tmp.delete();
        }
    }

    private String doPdfDecrypt(Uri uri, String name) throws IOException {
        postProgress(0.3f, "\u6b63\u5728\u89e3\u9664");
        String outName = baseName(name) + "_\u5df2\u89e3\u5bc6_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        long size;
        try {
            // Called from the worker thread with whatever the password field held; an empty field
            // sends "".
            PdfSecurity.removePassword(this, uri, passwordInput(), tmp);
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
        } finally {
            tmp.delete();
        }
        postProgress(1.0f, "\u6b63\u5728\u89e3\u9664");
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + formatSize(size)
                + "\uff09\n\u6253\u5f00\u5bc6\u7801\u4e0e\u590d\u5236\u6253\u5370\u9650\u5236\u5747\u5df2\u53bb\u9664\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    private String doPdfEncrypt(Uri uri, String name) throws IOException {
        postProgress(0.3f, "\u6b63\u5728\u52a0\u5bc6");
        String outName = baseName(name) + "_\u5df2\u52a0\u5bc6_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        long size;
        try {
            // Encryption gets the same field text. Progress is a fixed 0.3 before and 1.0 after,
            // with no steps in between.
            PdfSecurity.addPassword(this, uri, passwordInput(), tmp);
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
        } finally {
            tmp.delete();
        }
        postProgress(1.0f, "\u6b63\u5728\u52a0\u5bc6");
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + formatSize(size)
                + "\uff09\n\u5df2\u8bbe\u7f6e\u6253\u5f00\u5bc6\u7801\uff0c\u8bf7\u81ea\u884c\u4fdd\u7ba1\u2014\u2014\u5fd8\u8bb0\u540e\u672c\u5e94\u7528\u4e5f\u65e0\u6cd5\u6062\u590d\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    private String doPdfRotate(Uri uri, String name) throws IOException {
        int degrees = optionValue("degrees", 90);
        postProgress(0.2f, "\u6b63\u5728\u65cb\u8f6c");
        String outName = baseName(name) + "_\u65cb\u8f6c" + degrees + "_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        int pages;
        long size;
        try {
            // Page progress is mapped into 0.2 to 0.9. Example: 5 of 10 pages gives 5×0.7/10 + 0.2
            // = 0.55. `Math.max(1, count)` avoids dividing by zero on an empty count.
            pages = PdfToolkit.rotatePages(this, uri, degrees, tmp, cancelled,
                    (done, count) -> postProgress(done * 0.7f / Math.max(1, count) + 0.2f,
                            "\u6b63\u5728\u65cb\u8f6c"));
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
        } finally {
            tmp.delete();
        }
        postProgress(1.0f, "\u6b63\u5728\u65cb\u8f6c");
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + formatSize(size) + "\uff09\n" + pages
                + " \u9875\u6574\u4f53\u987a\u65f6\u9488\u65cb\u8f6c " + degrees
                + " \u5ea6\uff0c\u672a\u91cd\u65b0\u6e32\u67d3\u3001\u65e0\u635f\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 按文档内容重新排版生成 PDF。 */
    private String doDocToPdf(Uri uri, String name) throws IOException {
        // Reading is reported at 0.15, and renderer progress from 0 to 1 is mapped to 0.4 to 0.95
        // before the final 1.0.
        postProgress(0.15f, "\u6b63\u5728\u8bfb\u53d6\u6587\u6863");
        DocText text = DocLoader.read(this, uri, name);
        postProgress(0.4f, "\u6b63\u5728\u6392\u7248");
        String outName = baseName(name) + "_" + timestamp() + ".pdf";
        File tmp = OutputSaver.newTempFile(this, ".pdf");
        long size;
        try {
            // The inner try closes the file stream before its length is read and the file is
            // moved.
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                DocPdfRenderer.render(text, out, cancelled,
                        progress -> postProgress(progress * 0.55f + 0.4f, "\u6b63\u5728\u6392\u7248"));
            }
            size = tmp.length();
            moveOrFail(tmp, OutputSaver.createDownload(this, outName, "application/pdf"));
        } finally {
            tmp.delete();
        }
        postProgress(1.0f, "\u6b63\u5728\u6392\u7248");
        return "\u5df2\u751f\u6210 " + outName + "\uff08" + formatSize(size) + "\uff09\n" + text.summary()
                + "\n\u6309\u5185\u5bb9\u91cd\u65b0\u6392\u7248\uff0c\u4e0e\u539f\u6587\u4ef6\u7684\u5b57\u4f53\u7248\u5f0f\u4e0d\u5b8c\u5168\u4e00\u81f4\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 提取文档文字，导出为 TXT 或 Markdown。 */
    private String doDocToText(Uri uri, String name) throws IOException {
        String ext = optionValue("format", DOC_TXT) == DOC_MD ? "md" : "txt";
        postProgress(0.3f, "\u6b63\u5728\u8bfb\u53d6\u6587\u6863");
        DocText text = DocLoader.read(this, uri, name);
        // A document with no extractable text is a failure rather than an empty output file.
        if (text.isEmpty()) {
            throw new IOException("\u8fd9\u4e2a\u6587\u6863\u91cc\u6ca1\u6709\u53ef\u63d0\u53d6\u7684\u6587\u5b57\u3002");
        }
        postProgress(0.7f, "\u6b63\u5728\u751f\u6210");
        String outName = baseName(name) + "_" + timestamp() + "." + ext;
        saveText(DocWriter.write(text, ext), outName, ext);
        postProgress(1.0f, "\u6b63\u5728\u751f\u6210");
        return "\u5df2\u751f\u6210 " + outName + "\n" + text.summary()
                + "\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 把表格的第一张工作表导出为 CSV。 */
    private String doSheetToCsv(Uri uri, String name) throws IOException {
        postProgress(0.3f, "\u6b63\u5728\u8bfb\u53d6\u8868\u683c");
        XlsxReader.Sheet sheet = DocLoader.readSheet(this, uri, name);
        // An empty first sheet is reported as a failure rather than written as an empty CSV.
        if (sheet.rows.isEmpty()) {
            throw new IOException("\u8fd9\u5f20\u5de5\u4f5c\u8868\u662f\u7a7a\u7684\u3002");
        }
        postProgress(0.7f, "\u6b63\u5728\u751f\u6210");
        // The column count shown is the widest row. Rows with 3, 5 and 2 cells report 5.
        int columns = 0;
        for (List<String> row : sheet.rows) {
            columns = Math.max(columns, row.size());
        }
        String outName = baseName(name) + "_" + timestamp() + ".csv";
        saveText(DocWriter.toCsv(sheet.rows), outName, "csv");
        postProgress(1.0f, "\u6b63\u5728\u751f\u6210");
        return "\u5df2\u751f\u6210 " + outName + "\n" + sheet.rows.size() + " \u884c \u00d7 " + columns
                + " \u5217\n\u591a\u8868\u6587\u6863\u53ea\u5bfc\u51fa\u7b2c\u4e00\u5f20\u5de5\u4f5c\u8868\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 逐张压缩图片，单张失败不影响其余图片。 */
    private String doImageCompress(List<Uri> uris, List<String> names) throws IOException {
        int maxEdge = optionValue("max_edge", 1600);
        int quality = optionValue("quality", 78);
        String ext = imageFormat(optionValue("format", IMG_JPG));
        String stamp = timestamp();

        int done = 0;
        int failed = 0;
        long sizeBefore = 0;
        long sizeAfter = 0;
        for (int i = 0; i < uris.size(); i++) {
            // Cancellation is checked before each image, so the image in progress finishes.
            // Progress is posted as i/n before image i starts.
            if (cancelled.get()) {
                throw new IOException("\u5df2\u53d6\u6d88");
            }
            postProgress((float) i / uris.size(), "\u6b63\u5728\u538b\u7f29");
            Bitmap bitmap = null;
            try {
                bitmap = ConvertEngine.decodeImage(this, uris.get(i));
                if (maxEdge > 0) {
                    bitmap = ConvertEngine.scaleDownToEdge(bitmap, maxEdge);
                }
                // An index suffix is added only when several images are processed, so a single
                // image keeps a plain name.
                String outName = baseName(names.get(i)) + "_\u538b\u7f29_" + stamp
                        + (uris.size() > 1 ? "_" + (i + 1) : "") + "." + ext;
                // The source size is added only after the encoded copy is saved, so both totals
                // cover the same successful images.
                sizeAfter += saveBitmapCounted(bitmap, outName, ext, quality);
                sizeBefore += sizeOf(uris.get(i));
                done++;
            } catch (Exception | OutOfMemoryError e) {
                failed++;
                FailureLog.recordItem(this, mode, names.get(i), e);
            } finally {
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        postProgress(1f, "\u6b63\u5728\u538b\u7f29");
        if (done == 0) {
            throw new IOException("\u6ca1\u6709\u6210\u529f\u538b\u7f29\u4efb\u4f55\u56fe\u7247");
        }
        StringBuilder result = new StringBuilder();
        result.append("\u6210\u529f\u538b\u7f29 ").append(done).append(" \u5f20");
        if (failed > 0) {
            result.append("\uff0c\u5931\u8d25 ").append(failed).append(" \u5f20");
        }
        if (sizeBefore > 0 && sizeAfter > 0) {
            // Integer percentage saved, floored at zero. Example: 4,000,000 bytes before and
            // 1,000,000 after gives 100 - 25 = 75.
            long saved = Math.max(0L, 100L - sizeAfter * 100L / sizeBefore);
            result.append("\n\u4f53\u79ef ").append(formatSize(sizeBefore)).append(" \u2192 ")
                    .append(formatSize(sizeAfter)).append("\uff08\u7701 ").append(saved).append("%\uff09");
        }
        result.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return result.toString();
    }

    /** 把图片调整为常见证件照等预设尺寸。 */
    private String doImageResize(List<Uri> uris, List<String> names) throws IOException {
        int[] size = presetSize(optionValue("size", 0));
        int fit = optionValue("fit", ImageResizer.FIT_CROP);
        String ext = imageFormat(optionValue("format", IMG_JPG));
        String stamp = timestamp();

        int done = 0;
        int failed = 0;
        for (int i = 0; i < uris.size(); i++) {
            if (cancelled.get()) {
                throw new IOException("\u5df2\u53d6\u6d88");
            }
            postProgress((float) i / uris.size(), "\u6b63\u5728\u5904\u7406");
            Bitmap bitmap = null;
            Bitmap sized = null;
            try {
                bitmap = ConvertEngine.decodeImage(this, uris.get(i));
                // The white colour fills the bars left when the contain fit does not cover the
                // target.
                sized = ImageResizer.resize(bitmap, size[0], size[1], fit, Color.WHITE);
                // Output names include the preset size, for example a "_800x800_" segment for the
                // square preset.
                String outName = baseName(names.get(i)) + "_" + size[0] + "x" + size[1]
                        + "_" + stamp + (uris.size() > 1 ? "_" + (i + 1) : "") + "." + ext;
                saveBitmapCounted(sized, outName, ext, 95);
                done++;
            } catch (Exception | OutOfMemoryError e) {
                failed++;
                FailureLog.recordItem(this, mode, names.get(i), e);
            } finally {
                // Both bitmaps are recycled whether or not the save succeeded.
                if (sized != null) {
                    sized.recycle();
                }
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
        }
        postProgress(1f, "\u6b63\u5728\u5904\u7406");
        if (done == 0) {
            throw new IOException("\u6ca1\u6709\u6210\u529f\u5904\u7406\u4efb\u4f55\u56fe\u7247");
        }
        StringBuilder result = new StringBuilder();
        result.append("\u6210\u529f\u5904\u7406 ").append(done).append(" \u5f20\uff08")
                .append(size[0]).append("x").append(size[1]).append("\uff09");
        if (failed > 0) {
            result.append("\uff0c\u5931\u8d25 ").append(failed).append(" \u5f20");
        }
        result.append("\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u76f8\u518c Pictures/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362");
        return result.toString();
    }

    /** 按尺寸选项下标取 ImageResizer 的预设宽高。 */
    private static int[] presetSize(int index) {
        // Index 0 and any unknown index both map to the one-inch preset.
        switch (index) {
            case 1:
                return ImageResizer.SIZE_ID_2INCH;
            case 2:
                return ImageResizer.SIZE_ID_SMALL_2INCH;
            case 3:
                return ImageResizer.SIZE_SQUARE_800;
            default:
                return ImageResizer.SIZE_ID_1INCH;
        }
    }

    private String doSubtitleConvert(Uri uri, String name) throws IOException {
        String outExt = subtitleFormat(optionValue("format", SUB_SRT));
        postProgress(0.3f, "\u6b63\u5728\u89e3\u6790");
        String text;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("\u65e0\u6cd5\u8bfb\u53d6\u6240\u9009\u6587\u4ef6");
            }
            // The subtitle file is decoded to text inside the resource block and parsed after the
            // stream is closed.
            text = TextDecoder.decode(in);
        }
        List<Cue> cues = SubtitleParser.parse(text);
        // A file that yields no cues is treated as a failure, so nothing empty is saved.
        if (cues.isEmpty()) {
            throw new IOException("\u6ca1\u80fd\u4ece\u8fd9\u4e2a\u6587\u4ef6\u91cc\u89e3\u6790\u51fa\u5b57\u5e55\u5185\u5bb9\u3002\n\u652f\u6301 SRT\u3001VTT\u3001LRC\u3001ASS/SSA\uff0c\u8bf7\u786e\u8ba4\u9009\u7684\u662f\u5b57\u5e55\u6587\u4ef6\u672c\u8eab\u3002");
        }
        postProgress(0.7f, "\u6b63\u5728\u751f\u6210");
        String outName = baseName(name) + "_" + timestamp() + "." + Subtitles.extensionOf(outExt);
        saveText(SubtitleWriter.write(cues, outExt), outName, outExt);
        postProgress(1f, "\u6b63\u5728\u751f\u6210");
        return "\u5df2\u751f\u6210 " + outName
                + "\n" + Subtitles.summarize(cues)
                + "\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 从视频里导出自带的文本字幕轨，每条轨一个文件。 */
    private String doSubtitleExtract(Uri uri, String name) throws IOException {
        String outExt = subtitleFormat(optionValue("format", SUB_SRT));
        // Extraction reports progress itself. An empty track list is a failure, and each track is
        // written to its own file.
        List<SubtitleExtractor.Track> tracks = SubtitleExtractor.extract(this, uri, cancelled,
                progress -> postProgress(progress, "\u6b63\u5728\u63d0\u53d6\u5b57\u5e55"));
        if (tracks.isEmpty()) {
            throw new IOException("\u8fd9\u4e2a\u89c6\u9891\u91cc\u6ca1\u6709\u72ec\u7acb\u7684\u5b57\u5e55\u8f68\u3002\n\u77ed\u89c6\u9891\u5e73\u53f0\u5bfc\u51fa\u7684\u6210\u7247\uff0c\u5b57\u5e55\u591a\u6570\u5df2\u7ecf\u70e7\u8fdb\u753b\u9762\u3001\u5c5e\u4e8e\u56fe\u50cf\u5185\u5bb9\uff0c\u53d6\u4e0d\u5230\u6587\u672c\u3002");
        }
        String base = baseName(name);
        String stamp = timestamp();
        StringBuilder files = new StringBuilder();
        for (int i = 0; i < tracks.size(); i++) {
            SubtitleExtractor.Track track = tracks.get(i);
            // Each track's name segment comes from `track.suffix`, given its 1-based number and
            // the track count.
            String outName = base + "_\u5b57\u5e55" + track.suffix(i + 1, tracks.size())
                    + "_" + stamp + "." + Subtitles.extensionOf(outExt);
            saveText(SubtitleWriter.write(track.cues, outExt), outName, outExt);
            files.append('\n').append(outName)
                    .append("\uff08").append(track.cues.size()).append(" \u6761\uff09");
        }
        return "\u5df2\u5bfc\u51fa " + tracks.size() + " \u6761\u5b57\u5e55\u8f68" + files
                + "\n\u672a\u7ecf\u8bc6\u522b\uff0c\u76f4\u63a5\u53d6\u81ea\u6587\u4ef6\u81ea\u5e26\u7684\u5b57\u5e55\u8f68\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u4e0b\u8f7d Download/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    /** 把多段视频统一尺寸后合并为一个文件。 */
    private String doVideoMerge(List<Uri> uris) throws IOException {
        String outName = "\u89c6\u9891\u5408\u5e76_" + timestamp() + ".mp4";
        File tmp = OutputSaver.newTempFile(this, ".mp4");
        VideoMerger.Result result;
        long size;
        try {
            // The merger reports the count and the common width and height; the summary quotes all
            // three.
            result = VideoMerger.merge(this, uris, tmp, cancelled,
                    progress -> postProgress(progress, "\u6b63\u5728\u5408\u5e76"));
            size = tmp.length();
            saveTo(tmp, outName, "video/mp4", false);
        } finally {
            tmp.delete();
        }
        return "\u5df2\u628a " + result.mergedCount + " \u6bb5\u89c6\u9891\u5408\u5e76\u4e3a " + outName
                + "\uff08" + formatSize(size) + "\uff09\n\u7edf\u4e00\u4e3a " + result.width + "\u00d7" + result.height
                + "\uff0c\u5404\u6bb5\u7b49\u6bd4\u7f29\u653e\u9002\u914d\u3001\u4e0d\u8db3\u5904\u7559\u9ed1\u8fb9\n\u4fdd\u5b58\u4f4d\u7f6e\uff1a\u89c6\u9891 Movies/\u6781\u7b80\u683c\u5f0f\u8f6c\u6362";
    }

    private int outputCount() {
        // Read on the worker thread after the task, under the same lock the writers use.
        synchronized (outputUris) {
            return outputUris.size();
        }
    }

    private void trackConvertSucceeded(long elapsedMs, int outputs) {
        // Any throwable is swallowed so analytics cannot stop `onConvertFinished` from being
        // posted.
        try {
            HashMap<String, Object> params = new HashMap<String, Object>();
            params.put("mode", mode);
            params.put("elapsedMs", elapsedMs);
            params.put("outputs", outputs);
            AnalyticsClient.track("convert_succeeded", "conversion", params);
        } catch (Throwable ignored) {
        }
    }

    /** 每次任务开始前清空上一次的产出记录。 */
    private void clearOutputs() {
        // All three parallel lists are cleared together under the lock.
        synchronized (outputUris) {
            outputUris.clear();
            outputNames.clear();
            outputMimes.clear();
        }
    }

    private void onConvertFinished(String result, boolean success) {
        // `converting` is cleared before `canConvert` is asked, otherwise the convert button would
        // stay disabled.
        converting = false;
        llProgress.setVisibility(View.GONE);
        btnPick.setEnabled(true);
        btnClear.setEnabled(true);
        btnConvert.setEnabled(canConvert());
        cardResult.setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.tv_media_result_title)).setText(success
                ? "\u8f6c\u6362\u5b8c\u6210" : "\u8f6c\u6362\u672a\u5b8c\u6210");
        tvResult.setText(result);

        renderOutputs();
        if (success) {
            Toast.makeText(this, "\u8f6c\u6362\u5b8c\u6210", Toast.LENGTH_SHORT).show();
        }
    }

    /** 把输出文件列成可点击的行，点击后进入结果查看页。 */
    private void renderOutputs() {
        // Copies are taken under the lock and the views are built from the copies.
        ArrayList<Uri> uris;
        ArrayList<String> names;
        synchronized (outputUris) {
            uris = new ArrayList<Uri>(outputUris);
            names = new ArrayList<String>(outputNames);
        }
        llResultFiles.removeAllViews();
        if (uris.isEmpty()) {
            llResultFiles.setVisibility(View.GONE);
            tvResultHint.setVisibility(View.GONE);
            cardResult.setOnClickListener(null);
            cardResult.setClickable(false);
            return;
        }
        // 最多列出前 6 个，其余通过汇总行进入查看。
        final int preview = Math.min(uris.size(), 6);
        // Each row opens the viewer at its own index.
        for (int i = 0; i < preview; i++) {
            final int index = i;
            llResultFiles.addView(outputRow("\u25b8 " + names.get(i), v -> openViewer(index)));
        }
        // The summary row opens the viewer at the first file.
        if (uris.size() > preview) {
            llResultFiles.addView(outputRow("\u2026\u5171 " + uris.size()
                    + " \u4e2a\u6587\u4ef6\uff0c\u70b9\u51fb\u67e5\u770b\u5168\u90e8", v -> openViewer(0)));
        }
        llResultFiles.setVisibility(View.VISIBLE);
        tvResultHint.setVisibility(View.VISIBLE);
        cardResult.setClickable(true);
        cardResult.setOnClickListener(v -> openViewer(0));
    }

    private void openViewer(int index) {
        ArrayList<Uri> uris;
        ArrayList<String> names;
        ArrayList<String> mimes;
        synchronized (outputUris) {
            uris = new ArrayList<Uri>(outputUris);
            names = new ArrayList<String>(outputNames);
            mimes = new ArrayList<String>(outputMimes);
        }
        // Nothing happens when no outputs were recorded. The index is clamped to the list bounds
        // before launching the viewer.
        if (uris.isEmpty()) {
            return;
        }
        startActivity(ResultViewerActivity.createIntent(this, uris, names, mimes,
                Math.max(0, Math.min(index, uris.size() - 1))));
    }

    /**
     * Boolean wrapper for extractor callbacks. It turns any failure into false after logging it
     * against the output name.
     */
    private boolean saveBitmap(Bitmap bitmap, String outName, String ext, int quality) {
        try {
            saveBitmapCounted(bitmap, outName, ext, quality);
            return true;
        } catch (Exception | OutOfMemoryError e) {
            FailureLog.recordItem(this, mode, outName, e);
            return false;
        }
    }

    /** 与 saveBitmap 一样，但返回编码后的字节数，供统计体积用。 */
    private long saveBitmapCounted(Bitmap bitmap, String outName, String ext, int quality)
            throws IOException {
        // The target is created before encoding, so a failed encode still calls `finish(false)` on
        // it. The returned value is the encoded length.
        OutputSaver.Target target = OutputSaver.createImage(this, outName, ConvertEngine.mimeOf(ext));
        // 先编码到内存，得到字节数后再写出。
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        try {
            ConvertEngine.encode(bitmap, ext, quality, buffer);
            target.stream.write(buffer.toByteArray());
            target.finish(true);
            recordOutput(target);
            return buffer.size();
        } catch (IOException | OutOfMemoryError e) {
            target.finish(false);
            throw e instanceof IOException ? (IOException) e : new IOException("\u5185\u5b58\u4e0d\u8db3");
        }
    }

    /** 查询文件字节数，查不到时返回 0。 */
    private long sizeOf(Uri uri) {
        // A null cursor, a missing row or a null size column all give 0. `doImageCompress` then
        // leaves that image out of the before-size total.
        try (Cursor cursor = getContentResolver().query(
                uri, new String[]{OpenableColumns.SIZE}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                return cursor.getLong(0);
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Text is written as UTF-8 to Downloads, with the MIME type chosen from the extension.
     */
    private void saveText(String text, String displayName, String ext) throws IOException {
        OutputSaver.Target target = OutputSaver.createDownload(this, displayName, OutputSaver.textMimeFor(ext));
        try {
            target.stream.write(text.getBytes(StandardCharsets.UTF_8));
            target.stream.flush();
            target.finish(true);
            recordOutput(target);
        } catch (IOException e) {
            target.finish(false);
            throw e;
        }
    }

    /**
     * Picks the audio or video collection. `moveOrFail` then does the move and the cleanup.
     */
    private void saveTo(File source, String displayName, String mime, boolean isAudio) throws IOException {
        OutputSaver.Target target = isAudio
                ? OutputSaver.createAudio(this, displayName, mime)
                : OutputSaver.createVideo(this, displayName, mime);
        moveOrFail(source, target);
    }

    /**
     * 记录一个写出成功的输出文件供结果区枚举；取不到 URI 时忽略。
     */
    private void recordOutput(OutputSaver.Target target) {
        // A file whose content URI or metadata cannot be read stays saved but is not listed among
        // the results.
        try {
            Uri uri = target.contentUri();
            synchronized (outputUris) {
                outputUris.add(uri);
                outputNames.add(target.displayName());
                outputMimes.add(target.mime());
            }
        } catch (Exception ignored) {
        }
    }

    /** 把临时文件移入输出目标，成功后记录输出，失败则丢弃目标。 */
    private void moveOrFail(File source, OutputSaver.Target target) throws IOException {
        // On failure the target is finished with false before the exception is rethrown; the
        // caller's finally block deletes the temp file.
        try {
            OutputSaver.moveInto(source, target);
            target.finish(true);
            recordOutput(target);
        } catch (IOException e) {
            target.finish(false);
            throw e;
        }
    }

    /**
     * Default "srt" covers SUB_SRT and any unknown value.
     */
    private static String subtitleFormat(int index) {
        switch (index) {
            case SUB_VTT:
                return "vtt";
            case SUB_LRC:
                return "lrc";
            case SUB_TXT:
                return "txt";
            default:
                return "srt";
        }
    }

    private Option subtitleFormatOption(String[] names, int[] values, int selected) {
        return new Option("format", "\u8f93\u51fa\u683c\u5f0f", names, values, selected);
    }

    /** 取指定参数当前取值，未找到则返回给定的默认值。 */
    private int optionValue(String key, int defaultValue) {
        // The default is used when the mode has no such option, for example `doPdfRotate` falls
        // back to 90.
        Option option = findOption(key);
        return option != null ? option.value() : defaultValue;
    }

    private Option findOption(String key) {
        for (Option option : options) {
            if (option.key.equals(key)) {
                return option;
            }
        }
        return null;
    }

    /**
     * Converts density-independent pixels to rounded device pixels.
     */
    private int dp(int value) {
        return Math.round(getResources().getDisplayMetrics().density * value);
    }

    private static String formatSize(long bytes) {
        // At 1 MiB or more, one decimal of MB: 1,572,864 bytes gives "1.5 MB". Below that, whole
        // KB: 500,000 gives "488 KB", and 0 gives "0 KB".
        if (bytes >= 1048576L) {
            return String.format(Locale.US, "%.1f MB", bytes / 1024.0f / 1024.0f);
        }
        return String.format(Locale.US, "%.0f KB", bytes / 1024.0f);
    }

    /**
     * Static forwarders for the relay and listener classes outside this class.
     */
    public static void onSourcePicked(MediaConvertActivity activity, Uri uri) {
        // Static entry points that forward to private instance methods, so classes outside the
        // activity can act on it.
        activity.onSinglePicked(uri);
    }

    public static void onPickMediaClicked(MediaConvertActivity activity, View view) {
        activity.pickFile();
    }

    public static void onConvertClicked(MediaConvertActivity activity, View view) {
        activity.onConvertClicked();
    }

    public static void onActionClick(MediaConvertActivity activity, View view) {
        activity.finish();
    }

    /**
     * Same mapping as the render callback in `doDocToPdf`: 0 to 1 becomes 0.4 to 0.95.
     */
    public static void onDocPdfProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress * 0.55f + 0.4f, "\u6b63\u5728\u6392\u7248");
    }

    public static void onPdfMergeProgress(MediaConvertActivity activity, int merged, int total) {
        activity.postProgress((float) merged / total, "\u6b63\u5728\u5408\u5e76");
    }

    public static void onPdfExtractProgress(MediaConvertActivity activity, int range, int total) {
        activity.postProgress((float) range / total, "\u6b63\u5728\u63d0\u53d6");
    }

    public static void onPdfCompressProgress(MediaConvertActivity activity, int done, int total) {
        activity.postProgress((float) done / total, "\u6b63\u5728\u538b\u7f29");
    }

    public static void onFrameExportProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u62bd\u5e27");
    }

    public static void onGifExtractProgress(MediaConvertActivity activity, int exported, int total) {
        activity.postProgress((float) exported / total, "\u6b63\u5728\u5bfc\u51fa");
    }

    /**
     * Same formula as the audio merge lambda: finished clips plus the current clip's fraction,
     * divided by the clip count.
     */
    public static void onMergeProgress(MediaConvertActivity activity, int done, int count, float clipProgress) {
        activity.postProgress((done + clipProgress) / count, "\u6b63\u5728\u5408\u5e76");
    }

    public static void onConvertProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u8f6c\u6362");
    }

    public static void onVideoToGifProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u751f\u6210 GIF");
    }

    public static void onAudioTrimProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u88c1\u526a");
    }

    public static void onMediaTrimProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u5904\u7406");
    }

    public static void onSubtitleExtractProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u63d0\u53d6\u5b57\u5e55");
    }

    public static void onVideoMergeProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u5408\u5e76");
    }

    public static void onLongImageProgress(MediaConvertActivity activity, int done, int total) {
        activity.postProgress((float) done / total, "\u6b63\u5728\u6e32\u67d3");
    }

    public static void onTranscodeProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u538b\u7f29");
    }

    public static void postGifProgress(MediaConvertActivity activity, float progress) {
        activity.postProgress(progress, "\u6b63\u5728\u5408\u6210\u52a8\u56fe");
    }

    /**
     * Safe to call from the worker thread: the UI update always runs through `runOnUiThread`.
     */
    private void postProgress(float progress, String stage) {
        runOnUiThread(() -> updateProgress(progress, stage));
    }

    private void updateProgress(float progress, String stage) {
        if (isFinishing()) {
            return;
        }
        // Clamped to 0–100 after rounding: 1.004 gives 100, and a negative value gives 0.
        int percent = Math.max(0, Math.min(100, Math.round(progress * 100.0f)));
        pbConvert.setProgress(percent);
        tvProgress.setText(stage + " " + percent + "%");
    }

    /**
     * Maps an image format value to its extension; unknown values become jpg.
     */
    private static String imageFormat(int index) {
        switch (index) {
            case IMG_PNG:
                return "png";
            case IMG_WEBP:
                return "webp";
            case IMG_JPG:
            default:
                return "jpg";
        }
    }

    /**
     * Drops the last extension only when the dot is not the first character, replaces each
     * reserved filename character with an underscore, and cuts to 40 characters. Example:
     * "a:b.final.mp4" gives "a_b.final". A null or blank result gets a fixed placeholder.
     */
    private static String baseName(String fileName) {
        String base = fileName == null ? "\u6587\u4ef6" : fileName;
        int dot = base.lastIndexOf('.');
        if (dot > 0) {
            base = base.substring(0, dot);
        }
        base = base.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        if (base.isEmpty()) {
            base = "\u6587\u4ef6";
        }
        return base.length() > 40 ? base.substring(0, 40) : base;
    }

    private static String timestamp() {
        // Second-level local time, formatted with Locale.US so the digits stay ASCII. Batch
        // methods fetch it once, so every file from one run shares the stamp.
        return new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
    }

}
