package com.brilelio.jjgszh.media;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import d1.d0_2;
import d1.z_2;

import g1.q_2;

import g3.f2_2;
import g3.g1_2;
import g3.g3_2;
import g3.p1_2;
import g3.p2_2;
import g3.r1_2;
import g3.u2_2;
import g3.v_2;
import g3.y_2;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import k1.t1_2;

import v6.a0_2;
import v6.c0_2;
import v6.v0_2;

/**
 * 将视频按目标短边分辨率与码率重编码为 H.264 视频 + AAC 音频，回调进度，支持取消。
 */
public final class VideoTranscoder {

    /**
     * Any value of 0 or below skips scaling.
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
     * @param bitRateKbps 目标视频码率
     * @param cancelFlag 设为 true 时尽快中止
     */
    public static void transcode(@NonNull Context context, @NonNull Uri videoUri,
                                 @NonNull File outputFile, int targetShortSide,
                                 int bitRateKbps, @NonNull AtomicBoolean cancelFlag,
                                 @Nullable Progress progress) throws IOException {
        // 转码器在独立的 Looper 线程上创建与操作
        HandlerThread thread = new HandlerThread("gszh-transcode");
        // Every call on the transcoder is posted to this thread's handler, so it runs on the same
        // Looper the transcoder was built with.
        thread.start();
        Handler handler = new Handler(thread.getLooper());

        // Counted down exactly once, on completion, on a reported error, or on a setup failure.
        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<Exception> failureRef = new AtomicReference<>();
        AtomicReference<u2_2> transcoderRef = new AtomicReference<>();
        AtomicInteger percent = new AtomicInteger();

        handler.post(() -> {
            try {
                u2_2.a_2 builder = new u2_2.a_2(context);
                Looper looper = thread.getLooper();
                // The listener set is rebuilt with this Looper and its thread. The other fields
                // are copied from the builder's existing set.
                builder.n = looper;
                // 让监听器集合改为在该 Looper 上分发回调
                q_2 listeners = builder.i;
                g1.e_2 listenerClock = listeners.a;
                q_2.b_2 finishedEvent = listeners.d;
                d1.r_2.r(listenerClock != null || finishedEvent == null);
                CopyOnWriteArraySet listenerSet = listeners.e;
                Thread looperThread = looper.getThread();
                boolean threadCheckEnabled = listeners.j;
                builder.i = new q_2<>(listenerSet, looper, looperThread, listenerClock, finishedEvent,
                        threadCheckEnabled);

                String videoMime = d0_2.h("video/avc");
                d1.r_2.h("Not a video MIME type: %s", videoMime, d0_2.g(videoMime));
                builder.c = videoMime;
                String audioMime = d0_2.h("audio/mp4a-latm");
                d1.r_2.h("Not an audio MIME type: %s", audioMime, d0_2.e(audioMime));
                builder.b = audioMime;

                v_2.a_2 encoderBuilder = new v_2.a_2(context);
                encoderBuilder.c = new g3_2(bitRateKbps, 1, -1, -1, 1.0F, -1, -1, -1L, -1, -1, -1);
                encoderBuilder.e = true;
                builder.l = new v_2(encoderBuilder);

                u2_2.c_2 listener = new u2_2.c_2() {
                    @Override
                    public void onCompleted(g3.j_2 request, r1_2 result) {
                        // Percent is set before the latch is released.
                        percent.set(100);
                        latch.countDown();
                    }

                    @Override
                    public void onError(g3.j_2 request, r1_2 result, p1_2 error) {
                        // The error is stored before countDown, so the waiting thread sees it once
                        // await returns.
                        failureRef.set(error);
                        latch.countDown();
                    }

                    @Override
                    public void onFallbackApplied(g3.j_2 request, p2_2 original, p2_2 fallback) {}
                };
                builder.i.a(listener);
                u2_2 transcoder = builder.a();
                transcoderRef.set(transcoder);

                List effects;
                // The scaling effect is added only for a positive short side. Otherwise the item
                // has no video effects.
                if (targetShortSide > SHORT_SIDE_ORIGINAL) {
                    d1.r_2.j(targetShortSide > 0, "shortSide %s must be positive", targetShortSide);
                    effects = Collections.singletonList(new t1_2(-1, targetShortSide, true));
                } else {
                    effects = Collections.EMPTY_LIST;
                }
                z_2 mediaItem = z_2.a(videoUri);
                y_2.a_2 itemBuilder = new y_2.a_2(mediaItem);
                itemBuilder.f = new g1_2(Collections.EMPTY_LIST, effects);
                y_2 item = new y_2(itemBuilder);
                String outputPath = outputFile.getAbsolutePath();
                c0_2<Integer> integerSet = g3.z_2.e;
                g3.z_2.a_2 sequenceBuilder = new g3.z_2.a_2();
                sequenceBuilder.a.c(item);
                g3.z_2 sequence = new g3.z_2(sequenceBuilder);
                g3.z_2[] moreSequences = new g3.z_2[0];
                a0_2.a_2 listBuilder = new a0_2.a_2<>();
                listBuilder.c(sequence);
                h3.c_2.a(0, moreSequences);
                listBuilder.e(0);
                System.arraycopy(moreSequences, 0, listBuilder.a, listBuilder.b, 0);
                listBuilder.b = listBuilder.b;
                v0_2 sequences = listBuilder.f();
                transcoder.f(new g3.j_2.a_2(sequences).a(), outputPath);
            } catch (Throwable t) {
                // Any Throwable releases the latch, so a setup failure cannot leave the caller
                // polling forever. Errors are wrapped in RuntimeException.
                failureRef.set(t instanceof Exception
                        ? (Exception) t : new RuntimeException(t));
                latch.countDown();
            }
        });

        try {
            f2_2 holder = new f2_2();
            // Every 200 ms: check for cancel, ask for progress on the transcoder thread, and
            // report the last known percent.
            while (!latch.await(POLL_INTERVAL_MS, TimeUnit.MILLISECONDS)) {
                if (cancelFlag.get()) {
                    // Cancel runs on the transcoder thread. The wait is capped at 3 s, and "已取消"
                    // is thrown whether or not the transcoder has stopped.
                    handler.post(() -> cancel(transcoderRef));
                    // 等待取消生效，至多 CANCEL_GRACE_MS
                    latch.await(CANCEL_GRACE_MS, TimeUnit.MILLISECONDS);
                    throw new IOException("已取消");
                }
                // The result arrives asynchronously, so the reported value lags by about one poll.
                // Percent changes only when c returns 2.
                handler.post(() -> {
                    u2_2 t = transcoderRef.get();
                    if (t != null && t.c(holder) == 2) {
                        percent.set(holder.a);
                    }
                });
                if (progress != null) {
                    progress.onProgress(Math.min(1f, percent.get() / 100f));
                }
            }
        } catch (InterruptedException e) {
            // The interrupt flag is restored before it is turned into an IOException.
            Thread.currentThread().interrupt();
            throw new IOException("转码被中断");
        } finally {
            // quitSafely still handles messages already due, such as a posted cancel, before the
            // thread ends.
            thread.quitSafely();
        }

        Exception error = failureRef.get();
        if (error != null) throw new IOException("视频转码失败：" + describe(error));
        // A run with no reported error still fails if the output file is missing or empty.
        if (!outputFile.exists() || outputFile.length() <= 0) {
            throw new IOException("转码结果为空");
        }
        if (progress != null) progress.onProgress(1f);
    }

    /** 取消正在进行的转码（若已创建）。 */
    public static void cancel(@NonNull AtomicReference<u2_2> transcoderRef) {
        // Does nothing if the transcoder has not been created yet.
        u2_2 t = transcoderRef.get();
        if (t != null) t.b();
    }

    private static String describe(Exception e) {
        // Falls back to the error's own message, then to its code field a.
        if (e instanceof p1_2) {
            // 优先使用 cause 的消息
            p1_2 cr = (p1_2) e;
            Throwable cause = cr.getCause();
            String msg = cause != null ? cause.getMessage() : cr.getMessage();
            return msg != null ? msg : ("错误码 " + cr.a);
        }
        String msg = e.getMessage();
        return msg != null ? msg : e.getClass().getSimpleName();
    }
}
