/*
 * Joins two or more video URIs end to end into one output file with Media3 Transformer, blocking
 * the caller until the export completes, fails or is cancelled. merge first probes the inputs.
 * resolveCanvas picks an even-sized canvas from the first segment. canTransmux compares a
 * VideoTrackSignature of each segment's first video track to choose between copying video samples
 * unchanged and re-encoding every segment scaled into that canvas. The Transformer is built and
 * driven on a private HandlerThread, while the calling thread polls a CountDownLatch, requests
 * progress through posted tasks and watches the cancellation flag. Listener callbacks report the
 * outcome through shared atomic references before releasing the latch.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.brilelio.jjgszh.ads.ClosingTask;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.effect.Presentation;
import androidx.media3.transformer.Composition;
import androidx.media3.transformer.DefaultEncoderFactory;
import androidx.media3.transformer.EditedMediaItem;
import androidx.media3.transformer.EditedMediaItemSequence;
import androidx.media3.transformer.Effects;
import androidx.media3.transformer.ExportException;
import androidx.media3.transformer.ExportResult;
import androidx.media3.transformer.ProgressHolder;
import androidx.media3.transformer.Transformer;
import androidx.media3.transformer.VideoEncoderSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 用 {@link Transformer} 合成多段视频。
 *
 * <p>若所有片段轨道配置一致，优先直接流拷贝拼接；否则回退到按首段尺寸统一转码。
 */
public final class VideoMerger {

    /**
     * Canvas used when the first segment's size cannot be read; like a probed size, it still
     * passes through even-rounding.
     */
    private static final int FALLBACK_WIDTH = 1280;
    private static final int FALLBACK_HEIGHT = 720;
    /**
     * How often the blocked caller wakes up to check cancellation and report progress.
     */
    private static final long POLL_INTERVAL_MS = 200L;
    /**
     * After cancellation is seen, the caller waits at most this long for the export to settle
     * before throwing.
     */
    private static final long CANCEL_GRACE_MS = 3000L;

    /** 回报 0..1 的合并进度。 */
    public interface Progress {
        void onProgress(float fraction);
    }

    /** 合并结果：使用的段数与最终分辨率。 */
    public static final class Result {
        /**
         * mergedCount is always inputs.size(); width and height are the canvas from resolveCanvas,
         * and they are reported on both the copy path and the re-encode path.
         */
        public final int mergedCount;
        public final int width;
        public final int height;

        public Result(int mergedCount, int width, int height) {
            this.mergedCount = mergedCount;
            this.width = width;
            this.height = height;
        }
    }

    private VideoMerger() {
    }

    /**
     * 合并 {@code inputs}（至少两段）为 {@code output}。
     *
     * <p>输出尺寸：能读到首段视频时采用首段的宽高（向下取偶）；读不到则用 1280×720。
     * 当所有片段轨道配置一致时走无重编码直拷流；否则回退到统一转码保证不同来源片段可拼接。
     * 若 {@code cancellation} 的值变为 {@code true}，会取消合并并抛 {@link IOException}。
     */
    @NonNull
    public static Result merge(
        @NonNull Context context,
        @NonNull List<Uri> inputs,
        @NonNull File output,
        @NonNull AtomicBoolean cancellation,
        @Nullable Progress progress) throws IOException {

        if (inputs.size() < 2) {
            throw new IOException("至少需要两段视频才能合并");
        }

        // Both probes below open the input files on the calling thread, before any background work
        // starts, so this method must not run on the main thread.
        int[] dims = resolveCanvas(context, inputs.get(0));
        int width = dims[0];
        int height = dims[1];
        // True only if every segment's first video track matches the first segment's signature
        // exactly; any mismatch or unreadable file selects re-encoding.
        boolean videoCompatible = canTransmux(context, inputs);

        // Transformer expects all calls on the looper passed to setLooper; a dedicated thread
        // gives it one, so the blocking caller needs no looper of its own.
        HandlerThread thread = new HandlerThread("gszh-merge");
        thread.start();
        Handler backgroundHandler = new Handler(thread.getLooper());
        // Released by onCompleted, by onError, or by the setup catch block below, whichever
        // happens first; the polling loop ends as soon as it drops to zero.
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<Exception> failure = new AtomicReference<>();
        // Stays null until build succeeds, so the progress task and the cancel path must both
        // tolerate null.
        AtomicReference<Transformer> transformerRef = new AtomicReference<>();
        // Percent from 0 to 100, written on the merge thread and read by the polling thread.
        AtomicInteger latestPercent = new AtomicInteger();

        backgroundHandler.post(() -> {
            try {
                Transformer.Builder transformerBuilder = new Transformer.Builder(context);
                Looper backgroundLooper = thread.getLooper();
                transformerBuilder.setLooper(backgroundLooper);
                transformerBuilder.setVideoMimeType(MimeTypes.VIDEO_H264);
                transformerBuilder.setAudioMimeType(MimeTypes.AUDIO_AAC);
                DefaultEncoderFactory.Builder encoderFactoryBuilder = new DefaultEncoderFactory.Builder(context);
                // The bitrate follows the canvas, not each segment's own size; see bitrateFor for
                // the range.
                int bitRate = bitrateFor(width, height);
                VideoEncoderSettings videoEncoderSettings = new VideoEncoderSettings.Builder()
                    .setBitrate(bitRate)
                    .build();
                encoderFactoryBuilder.setRequestedVideoEncoderSettings(videoEncoderSettings);
                // Lets the encoder factory change the requested format or settings when the device
                // encoder does not support them, instead of failing.
                encoderFactoryBuilder.setEnableFallback(true);
                DefaultEncoderFactory encoderFactory = encoderFactoryBuilder.build();
                transformerBuilder.setEncoderFactory(encoderFactory);

                Transformer.Listener listener = new Transformer.Listener() {
                    @Override
                    public void onCompleted(
                        @NonNull Composition composition,
                        @NonNull ExportResult exportResult) {
                        // Stores 100 so that a progress read still in flight ends at full; merge
                        // also reports 1f itself after success.
                        latestPercent.set(100);
                        done.countDown();
                    }

                    @Override
                    public void onError(
                        @NonNull Composition composition,
                        @NonNull ExportResult exportResult,
                        @NonNull ExportException exportException) {
                        // The failure is stored before the latch is released, so the caller sees
                        // it as soon as await returns.
                        failure.set(exportException);
                        done.countDown();
                    }
                };
                transformerBuilder.addListener(listener);

                Transformer transformer = transformerBuilder.build();
                // Published only after build succeeds; a cancellation before this point finds
                // null.
                transformerRef.set(transformer);

                List<EditedMediaItem> sequenceItems = new ArrayList<>();
                // Copy path: segments are added unedited, because their video tracks already
                // match.
                if (videoCompatible) {
                    for (Uri input : inputs) {
                        MediaItem mediaItem = MediaItem.fromUri(input);
                        EditedMediaItem.Builder sequenceItemBuilder = new EditedMediaItem.Builder(mediaItem);
                        sequenceItems.add(sequenceItemBuilder.build());
                    }
                } else {
                    // Re-encode path: a single Effects instance scales every segment to fit the
                    // canvas, so sources of different sizes share one output size.
                    Presentation scaleEffect = Presentation.createForWidthAndHeight(
                        width, height, Presentation.LAYOUT_SCALE_TO_FIT);
                    Effects videoEffects = new Effects(
                        Collections.emptyList(), Collections.singletonList(scaleEffect));
                    for (Uri input : inputs) {
                        MediaItem mediaItem = MediaItem.fromUri(input);
                        EditedMediaItem.Builder sequenceItemBuilder = new EditedMediaItem.Builder(mediaItem);
                        sequenceItemBuilder.setEffects(videoEffects);
                        sequenceItems.add(sequenceItemBuilder.build());
                    }
                }
                EditedMediaItemSequence.Builder sequenceBuilder = new EditedMediaItemSequence.Builder(sequenceItems);
                // Forces an audio track in the output, so segments without audio can be sequenced
                // with ones that have it.
                sequenceBuilder.experimentalSetForceAudioTrack(true);
                EditedMediaItemSequence sequence = sequenceBuilder.build();
                Composition.Builder compositionBuilder = new Composition.Builder(Collections.singletonList(sequence));
                if (videoCompatible) {
                    // Transmuxing is requested only when all signatures matched; otherwise video
                    // is decoded and encoded as H.264.
                    compositionBuilder.setTransmuxVideo(true);
                }
                Composition composition = compositionBuilder.build();
                // start returns at once; the outcome arrives later through the listener.
                transformer.start(composition, output.getAbsolutePath());
            } catch (Exception | Error error) {
                // Errors are wrapped so that failure always holds an Exception, which describe can
                // turn into text.
                failure.set(error instanceof Exception ? (Exception) error : new RuntimeException(error));
                done.countDown();
            }
        });

        try {
            // One holder is reused by every posted progress task; it is only touched on the merge
            // thread.
            ProgressHolder progressHolder = new ProgressHolder();
            // await returns true once the latch is released; each 200 ms timeout returns false and
            // runs one more poll iteration.
            while (!done.await(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
                if (cancellation.get()) {
                    // Posts ClosingTask to the merge thread, waits up to the grace period, then
                    // throws "已取消" even if the export ends during that wait.
                    backgroundHandler.post(new ClosingTask(1, transformerRef));
                    done.await(CANCEL_GRACE_MS, TimeUnit.MILLISECONDS);
                    throw new IOException("已取消");
                }
                // The progress read runs on the merge thread; its value is seen by a later
                // iteration, so reported progress lags by at least one poll.
                backgroundHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        Transformer transformer =
                            transformerRef.get();
                        if (transformer == null) {
                            return;
                        }
                        int progressState = transformer.getProgress(progressHolder);
                        // The percent is taken only when the state is PROGRESS_STATE_AVAILABLE;
                        // otherwise the last stored value is kept.
                        if (progressState == Transformer.PROGRESS_STATE_AVAILABLE) {
                            latestPercent.set(progressHolder.progress);
                        }
                    }
                });
                if (progress != null) {
                    // A stored percent of 37 is reported as 0.37; min keeps the fraction at or
                    // below 1.
                    progress.onProgress(Math.min(1f, latestPercent.get() / 100f));
                }
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before converting the interruption into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("合并被中断");
        } finally {
            // quitSafely lets messages that are already due run, then stops the looper; this
            // happens on every exit path, including cancellation.
            thread.quitSafely();
        }

        Exception error = failure.get();
        if (error != null) {
            throw new IOException("视频合并失败：" + describe(error));
        }
        // Even with no reported failure, a missing or zero-length file is treated as an error.
        if (!output.exists() || output.length() <= 0L) {
            throw new IOException("合并结果为空");
        }
        if (progress != null) {
            // The caller always sees 1f on success, whatever the last poll stored.
            progress.onProgress(1f);
        }
        return new Result(inputs.size(), width, height);
    }

    /** 取消一个正在进行的合并。 */
    public static void cancel(@NonNull AtomicReference<Transformer> transformerRef) {
        // Does nothing while the reference is still null, that is, before the Transformer has been
        // built.
        Transformer transformer = transformerRef.get();
        if (transformer != null) {
            transformer.cancel();
        }
    }

    private static boolean canTransmux(@NonNull Context context, @NonNull List<Uri> inputs) {
        // A null baseline, meaning no video track or an extractor failure, goes straight to
        // re-encoding.
        VideoTrackSignature baseline = readVideoTrackSignature(context, inputs.get(0));
        if (baseline == null) {
            return false;
        }
        for (int i = 1; i < inputs.size(); i++) {
            VideoTrackSignature signature = readVideoTrackSignature(context, inputs.get(i));
            // equals returns false for a null signature, so any later segment without a readable
            // video track also forces re-encoding.
            if (!baseline.equals(signature)) {
                return false;
            }
        }
        return true;
    }

    @Nullable
    private static VideoTrackSignature readVideoTrackSignature(@NonNull Context context, @NonNull Uri input) {
        // The extractor is released in finally, on every return path.
        MediaExtractor extractor = new MediaExtractor();
        try {
            extractor.setDataSource(context, input, null);
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat format = extractor.getTrackFormat(i);
                String mime = format.getString(MediaFormat.KEY_MIME);
                // Only the first track whose MIME type starts with "video/" is examined; any later
                // video tracks are ignored.
                if (mime != null && mime.startsWith("video/")) {
                    return new VideoTrackSignature(
                        mime,
                        integer(format, MediaFormat.KEY_WIDTH),
                        integer(format, MediaFormat.KEY_HEIGHT),
                        integer(format, MediaFormat.KEY_ROTATION),
                        integer(format, MediaFormat.KEY_PROFILE),
                        integer(format, MediaFormat.KEY_LEVEL),
                        integer(format, MediaFormat.KEY_COLOR_STANDARD),
                        integer(format, MediaFormat.KEY_COLOR_TRANSFER),
                        integer(format, MediaFormat.KEY_COLOR_RANGE),
                        bytes(format, "csd-0"),
                        bytes(format, "csd-1"),
                        bytes(format, "csd-2"));
                }
            }
            // Returning null here means the file has no video track.
            return null;
        } catch (Exception ignored) {
            return null;
        } finally {
            extractor.release();
        }
    }

    private static int integer(@NonNull MediaFormat format, @NonNull String key) {
        try {
            // A missing or unreadable key becomes Integer.MIN_VALUE, so two files that both lack a
            // key still compare equal on it.
            return format.containsKey(key) ? format.getInteger(key) : Integer.MIN_VALUE;
        } catch (Exception ignored) {
            return Integer.MIN_VALUE;
        }
    }

    @Nullable
    private static byte[] bytes(@NonNull MediaFormat format, @NonNull String key) {
        try {
            java.nio.ByteBuffer buffer = format.getByteBuffer(key);
            if (buffer == null) {
                return null;
            }
            // Copies through a duplicate, so the position of the format's own buffer is left
            // unchanged; only the bytes from position to limit are taken.
            java.nio.ByteBuffer duplicate = buffer.duplicate();
            byte[] data = new byte[duplicate.remaining()];
            duplicate.get(data);
            return data;
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Value object describing a video track's codec, geometry, colour settings and codec-specific
     * data; two segments are treated as interchangeable only when all of these fields are equal.
     */
    public static final class VideoTrackSignature {
        final String mime;
        final int width;
        final int height;
        final int rotation;
        final int profile;
        final int level;
        final int colorStandard;
        final int colorTransfer;
        final int colorRange;
        final byte[] csd0;
        final byte[] csd1;
        final byte[] csd2;

        public VideoTrackSignature(
            @NonNull String mime,
            int width,
            int height,
            int rotation,
            int profile,
            int level,
            int colorStandard,
            int colorTransfer,
            int colorRange,
            @Nullable byte[] csd0,
            @Nullable byte[] csd1,
            @Nullable byte[] csd2) {
            this.mime = mime;
            this.width = width;
            this.height = height;
            this.rotation = rotation;
            this.profile = profile;
            this.level = level;
            this.colorStandard = colorStandard;
            this.colorTransfer = colorTransfer;
            this.colorRange = colorRange;
            this.csd0 = csd0;
            this.csd1 = csd1;
            this.csd2 = csd2;
        }

        @Override
        public boolean equals(@Nullable Object other) {
            if (this == other) {
                return true;
            }
            if (!(other instanceof VideoTrackSignature)) {
                return false;
            }
            VideoTrackSignature that = (VideoTrackSignature) other;
            // Integers are compared directly, mime is compared null-safely, and the codec-specific
            // byte arrays are compared by content, where two null arrays count as equal.
            return width == that.width
                && height == that.height
                && rotation == that.rotation
                && profile == that.profile
                && level == that.level
                && colorStandard == that.colorStandard
                && colorTransfer == that.colorTransfer
                && colorRange == that.colorRange
                && Objects.equals(mime, that.mime)
                && Arrays.equals(csd0, that.csd0)
                && Arrays.equals(csd1, that.csd1)
                && Arrays.equals(csd2, that.csd2);
        }

        @Override
        public int hashCode() {
            int result = Objects.hash(
                mime,
                width,
                height,
                rotation,
                profile,
                level,
                colorStandard,
                colorTransfer,
                colorRange);
            // Mixes in the array contents the same way equals compares them, so equal signatures
            // always produce the same hash.
            result = 31 * result + Arrays.hashCode(csd0);
            result = 31 * result + Arrays.hashCode(csd1);
            result = 31 * result + Arrays.hashCode(csd2);
            return result;
        }
    }

    /**
     * 解析输出画布：取首段视频宽高，向下取偶；读不到则用 {@link #FALLBACK_WIDTH}×{@link #FALLBACK_HEIGHT}。
     */
    private static int[] resolveCanvas(@NonNull Context context, @NonNull Uri firstInput) {
        // A probed size such as 1081×721 becomes 1080×720; a width of 1 rounds to 0 and is then
        // raised to the minimum of 2.
        int width = FALLBACK_WIDTH;
        int height = FALLBACK_HEIGHT;
        try {
            MediaProbe.Info info = MediaProbe.probe(context, firstInput);
            // A probe result is used only if it reports a video track with positive width and
            // height; otherwise the fallback size stays.
            if (info.hasVideo && info.width > 0 && info.height > 0) {
                width = info.width;
                height = info.height;
            }
        } catch (Exception ignored) {
            // 读不到就用 fallback。
        }
        // H.264 要求偶数尺寸。
        width = Math.max(2, width & ~1);
        height = Math.max(2, height & ~1);
        return new int[] {width, height};
    }

    /** 码率随分辨率缩放，并钳制在 2–12 Mbps。 */
    private static int bitrateFor(int width, int height) {
        // Four bits per pixel, clamped to the range. For example, 1920×1080 gives 8,294,400 bps
        // and 1280×720 gives 3,686,400 bps; 640×360 gives 921,600, which is raised to 2,000,000,
        // and 3840×2160 gives 33,177,600, which is lowered to 12,000,000.
        long scaled = (long) width * height * 4L;
        return (int) Math.max(2_000_000L, Math.min(12_000_000L, scaled));
    }

    private static String describe(Exception e) {
        // For export errors, the message of the cause is preferred, then the exception's own
        // message, and the numeric errorCode when neither exists.
        if (e instanceof ExportException) {
            ExportException exportException = (ExportException) e;
            Throwable cause = exportException.getCause();
            String detail = cause != null ? cause.getMessage() : exportException.getMessage();
            return detail != null ? detail : ("错误码 " + exportException.errorCode);
        }
        // Other exceptions without a message are described by their simple class name.
        String message = e.getMessage();
        return message != null ? message : e.getClass().getSimpleName();
    }

}
