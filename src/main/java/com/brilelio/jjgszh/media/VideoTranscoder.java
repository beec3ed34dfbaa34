/*
 * Re-encodes one video with Media3 Transformer to H.264 and AAC at a requested video bitrate,
 * optionally scaling it so its short side matches a target. transcode builds and starts the
 * Transformer on a dedicated HandlerThread, then blocks the calling thread, polling a latch every
 * 200 ms. On each poll it posts a progress query to that thread and reports the last known
 * percent. The listener callbacks or a startup failure count the latch down. The two threads share
 * state only through atomics, and a cancel is posted to the looper thread, waited on for up to 3
 * s, and then thrown as an IOException.
 */
package com.brilelio.jjgszh.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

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
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 将视频按目标短边分辨率与码率重编码为 H.264 视频 + AAC 音频，回调进度，支持取消。
 */
public final class VideoTranscoder {

    /**
     * Any targetShortSide of this value or below skips scaling, since the check is a strict
     * greater-than.
     */
    public static final int SHORT_SIDE_ORIGINAL = 0;

    /** 轮询间隔（毫秒）。 */
    private static final long POLL_INTERVAL_MS = 200L;

    /** 取消后等待转码结束的最长时间（毫秒）。 */
    private static final long CANCEL_GRACE_MS = 3000L;

    private VideoTranscoder() { }

    public interface Progress {
        /** @param fraction 0~1 */
        void onProgress(float fraction);
    }

    /**
     * 将视频转码为目标短边分辨率与码率，写入 {@code outputFile}。
     *
     * @param targetShortSide 缩放后短边像素，{@link #SHORT_SIDE_ORIGINAL} 表示不缩放
     * @param bitRate 目标视频码率（bit/s）
     * @param cancelFlag 设为 true 时尽快中止
     */
    public static void transcode(@NonNull Context context, @NonNull Uri videoUri,
                                 @NonNull File outputFile, int targetShortSide,
                                 int bitRate, @NonNull AtomicBoolean cancelFlag,
                                 @Nullable Progress progress) throws IOException {
        // 转码器在独立的 Looper 线程上创建与操作
        HandlerThread thread = new HandlerThread("gszh-transcode");
        thread.start();
        // Every Transformer call, whether build, start, progress query or cancel, is posted
        // through this handler so that it runs on the same looper thread.
        Handler handler = new Handler(thread.getLooper());

        // A count of 1 means the first of onCompleted, onError or the startup catch releases the
        // waiter, and any later countDown does nothing.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Exception> failureRef = new AtomicReference<>();
        AtomicReference<Transformer> transcoderRef = new AtomicReference<>();
        // Holds the last known percent (0 to 100), written on the looper thread and read by the
        // polling thread.
        AtomicInteger percent = new AtomicInteger();

        handler.post(() -> {
            try {
                Transformer.Builder builder = new Transformer.Builder(context);
                Looper looper = thread.getLooper();
                // 让监听器集合改为在该 Looper 上分发回调
                builder.setLooper(looper);

                builder.setVideoMimeType(MimeTypes.VIDEO_H264);
                builder.setAudioMimeType(MimeTypes.AUDIO_AAC);

                DefaultEncoderFactory.Builder encoderBuilder = new DefaultEncoderFactory.Builder(context);
                encoderBuilder.setRequestedVideoEncoderSettings(new VideoEncoderSettings.Builder().setBitrate(bitRate).build());
                // Lets the encoder factory fall back to settings the device encoder supports
                // rather than failing on the requested ones.
                encoderBuilder.setEnableFallback(true);
                builder.setEncoderFactory(encoderBuilder.build());

                Transformer.Listener listener = new Transformer.Listener() {
                    @Override
                    public void onCompleted(Composition request, ExportResult result) {
                        // Set to 100 so that any report made after completion shows the job as
                        // finished.
                        percent.set(100);
                        latch.countDown();
                    }

                    @Override
                    public void onError(Composition request, ExportResult result, ExportException error) {
                        // The error is stored before countDown, so the waiting thread sees it once
                        // await returns.
                        failureRef.set(error);
                        latch.countDown();
                    }
                };
                builder.addListener(listener);
                Transformer transcoder = builder.build();
                // Published so the cancel and progress lambdas can reach the Transformer; they see
                // null until this line runs.
                transcoderRef.set(transcoder);

                List effects;
                // Example: 720 on a 1920×1080 source adds a Presentation effect that scales the
                // short side to 720, giving 1280×720.
                if (targetShortSide > SHORT_SIDE_ORIGINAL) {
                    effects = Collections.singletonList(Presentation.createForShortSide(targetShortSide));
                } else {
                    effects = Collections.EMPTY_LIST;
                }
                MediaItem mediaItem = MediaItem.fromUri(videoUri);
                EditedMediaItem.Builder itemBuilder = new EditedMediaItem.Builder(mediaItem);
                // Effects takes audio processors first and video effects second; only the video
                // list can carry the scaling step.
                itemBuilder.setEffects(new Effects(Collections.EMPTY_LIST, effects));
                EditedMediaItem item = itemBuilder.build();
                String outputPath = outputFile.getAbsolutePath();
                EditedMediaItemSequence.Builder sequenceBuilder = new EditedMediaItemSequence.Builder(item);
                EditedMediaItemSequence sequence = sequenceBuilder.build();
                // start returns at once; completion and failure arrive only through the listener
                // on the looper thread.
                transcoder.start(new Composition.Builder(sequence).build(), outputPath);
            } catch (Throwable t) {
                // A non-Exception Throwable is wrapped so that failureRef keeps its Exception type
                // and the waiter still wakes.
                failureRef.set(t instanceof Exception
                        ? (Exception) t : new RuntimeException(t));
                latch.countDown();
            }
        });

        try {
            ProgressHolder holder = new ProgressHolder();
            // await returns false on each 200 ms timeout, and the loop ends once the latch reaches
            // zero.
            while (!latch.await(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
                if (cancelFlag.get()) {
                    // cancel is posted rather than called here because the Transformer is operated
                    // on the looper thread.
                    handler.post(() -> cancel(transcoderRef));
                    // 等待取消生效，至多 CANCEL_GRACE_MS
                    latch.await(CANCEL_GRACE_MS, TimeUnit.MILLISECONDS);
                    // Throws whether or not the grace wait ended with the latch released.
                    throw new IOException("已取消");
                }
                // The result arrives asynchronously, so the reported value lags by about one poll.
                // Percent changes only when getProgress returns PROGRESS_STATE_AVAILABLE.
                handler.post(() -> {
                    Transformer t = transcoderRef.get();
                    if (t != null && t.getProgress(holder) == Transformer.PROGRESS_STATE_AVAILABLE) {
                        percent.set(holder.progress);
                    }
                });
                if (progress != null) {
                    // Reports the percent stored on an earlier poll, divided into 0 to 1 and
                    // capped at 1.
                    progress.onProgress(Math.min(1f, percent.get() / 100f));
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that await cleared, so callers higher up can still see
            // it.
            Thread.currentThread().interrupt();
            throw new IOException("转码被中断");
        } finally {
            // quitSafely still runs messages that are already due, such as a just-posted cancel,
            // before the thread exits.
            thread.quitSafely();
        }

        Exception error = failureRef.get();
        if (error != null) throw new IOException("视频转码失败：" + describe(error));
        // Even without a reported error, a missing or zero-length output counts as failure.
        if (!outputFile.exists() || outputFile.length() <= 0) {
            throw new IOException("转码结果为空");
        }
        if (progress != null) progress.onProgress(1f);
    }

    /** 取消正在进行的转码（若已创建）。 */
    public static void cancel(@NonNull AtomicReference<Transformer> transcoderRef) {
        // transcoderRef is still null when the posted setup has not reached build, and then
        // nothing is cancelled.
        Transformer t = transcoderRef.get();
        if (t != null) t.cancel();
    }

    private static String describe(Exception e) {
        // Falls back to the error's own message, then to its errorCode.
        if (e instanceof ExportException) {
            // 优先使用 cause 的消息
            ExportException exportException = (ExportException) e;
            Throwable cause = exportException.getCause();
            // Example: an ExportException whose cause says "codec init failed" yields that text;
            // if there is no message at all, the errorCode is used.
            String msg = cause != null ? cause.getMessage() : exportException.getMessage();
            return msg != null ? msg : ("错误码 " + exportException.errorCode);
        }
        String msg = e.getMessage();
        return msg != null ? msg : e.getClass().getSimpleName();
    }
}
