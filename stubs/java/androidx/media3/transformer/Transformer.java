// Stand-in for media3-transformer's androidx.media3.transformer.Transformer, which is not served:
// only the members the app calls. start() copies each item's audio and video samples, in order,
// into one MP4 with MediaExtractor and MediaMuxer on a worker thread: no effects, no re-encoding.
// The output has the tracks of the first item (its first video and first audio track); later items
// are appended after the previous item's duration. Listeners are called on the builder's looper.
package androidx.media3.transformer;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class Transformer {
    public static final int PROGRESS_STATE_NOT_STARTED = 0;
    public static final int PROGRESS_STATE_AVAILABLE = 2;

    public interface Listener {
        default void onCompleted(Composition composition, ExportResult exportResult) {
        }

        default void onError(Composition composition, ExportResult exportResult,
                             ExportException exportException) {
        }
    }

    public static final class Builder {
        private final Context context;
        private Looper looper;
        private final List<Listener> listeners = new ArrayList<>();

        public Builder(Context context) {
            this.context = context.getApplicationContext();
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        /** Not used: the stand-in does not re-encode. */
        public Builder setVideoMimeType(String videoMimeType) {
            return this;
        }

        /** Not used: the stand-in does not re-encode. */
        public Builder setAudioMimeType(String audioMimeType) {
            return this;
        }

        /** Not used: the stand-in does not re-encode. */
        public Builder setEncoderFactory(Codec.EncoderFactory encoderFactory) {
            return this;
        }

        public Builder addListener(Listener listener) {
            listeners.add(listener);
            return this;
        }

        public Transformer build() {
            // Media3's builder falls back to the current or main looper when none is set; this
            // stub hands the field to Handler as it is, even when setLooper was never called.
            return new Transformer(context, new Handler(looper), new ArrayList<>(listeners));
        }
    }

    private final Context context;
    private final Handler handler;
    private final List<Listener> listeners;
    private volatile boolean running;
    private volatile boolean cancelled;
    private volatile int progress;

    private Transformer(Context context, Handler handler, List<Listener> listeners) {
        this.context = context;
        this.handler = handler;
        this.listeners = listeners;
    }

    /**
     * Unlike Media3, which throws when an export is already in progress, this stub starts another
     * copy thread and resets the shared flags.
     */
    public void start(Composition composition, String path) {
        running = true;
        cancelled = false;
        progress = 0;
        new Thread(() -> {
            Exception failure = null;
            try {
                copy(composition, path);
            } catch (Exception e) {
                failure = e;
            }
            running = false;
            if (cancelled) return;
            ExportResult result = new ExportResult();
            if (failure == null) {
                handler.post(() -> {
                    for (Listener l : listeners) l.onCompleted(composition, result);
                });
            } else {
                // Every failure is reported as ERROR_CODE_UNSPECIFIED, whereas Media3 gives
                // specific codes such as I/O or decoding errors.
                ExportException error = new ExportException(failure.getMessage(), failure,
                        ExportException.ERROR_CODE_UNSPECIFIED);
                handler.post(() -> {
                    for (Listener l : listeners) l.onError(composition, result, error);
                });
            }
        }, "transformer-standin").start();
    }

    public int getProgress(ProgressHolder progressHolder) {
        if (!running) return PROGRESS_STATE_NOT_STARTED;
        progressHolder.progress = progress;
        return PROGRESS_STATE_AVAILABLE;
    }

    /** Stops the copy; no listener is called afterwards. */
    public void cancel() {
        cancelled = true;
    }

    @SuppressLint("WrongConstant")
    private void copy(Composition composition, String path) throws IOException {
        List<EditedMediaItem> items = new ArrayList<>();
        for (EditedMediaItemSequence sequence : composition.sequences) {
            items.addAll(sequence.editedMediaItems);
        }
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        boolean started = false;
        boolean stopped = false;
        try {
            int videoOut = -1;
            int audioOut = -1;
            long offsetUs = 0;
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            for (int k = 0; k < items.size(); k++) {
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(context, items.get(k).mediaItem.localConfiguration.uri, null);
                    int n = extractor.getTrackCount();
                    int[] map = new int[n];
                    boolean videoSeen = false;
                    boolean audioSeen = false;
                    long durationUs = 0;
                    int maxInput = 0;
                    for (int i = 0; i < n; i++) {
                        map[i] = -1;
                        MediaFormat format = extractor.getTrackFormat(i);
                        String mime = format.getString(MediaFormat.KEY_MIME);
                        if (mime == null) continue;
                        if (mime.startsWith("video/") && !videoSeen) {
                            videoSeen = true;
                            if (k == 0) {
                                videoOut = muxer.addTrack(format);
                                if (format.containsKey(MediaFormat.KEY_ROTATION)) {
                                    muxer.setOrientationHint(format.getInteger(MediaFormat.KEY_ROTATION));
                                }
                            }
                            map[i] = videoOut;
                        } else if (mime.startsWith("audio/") && !audioSeen) {
                            audioSeen = true;
                            if (k == 0) audioOut = muxer.addTrack(format);
                            map[i] = audioOut;
                        }
                        if (map[i] < 0) continue;
                        extractor.selectTrack(i);
                        if (format.containsKey(MediaFormat.KEY_DURATION)) {
                            durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
                        }
                        if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                            maxInput = Math.max(maxInput, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE));
                        }
                    }
                    if (k == 0) {
                        if (videoOut < 0 && audioOut < 0) throw new IOException("No audio or video track");
                        muxer.start();
                        started = true;
                    }
                    ByteBuffer buffer = ByteBuffer.allocate(Math.max(1024 * 1024, maxInput));
                    long lastUs = -1;
                    while (!cancelled) {
                        int size = extractor.readSampleData(buffer, 0);
                        if (size < 0) break;
                        long t = extractor.getSampleTime();
                        int track = extractor.getSampleTrackIndex();
                        if (track >= 0 && track < n && map[track] >= 0) {
                            info.offset = 0;
                            info.size = size;
                            info.presentationTimeUs = offsetUs + Math.max(0L, t);
                            info.flags = extractor.getSampleFlags();
                            muxer.writeSampleData(map[track], buffer, info);
                            lastUs = Math.max(lastUs, t);
                        }
                        float done = durationUs > 0 ? Math.min(1f, t / (float) durationUs) : 0f;
                        progress = (int) ((k + done) * 100 / items.size());
                        extractor.advance();
                    }
                    if (cancelled) return;
                    offsetUs += Math.max(durationUs, lastUs + 1);
                } finally {
                    extractor.release();
                }
            }
            muxer.stop();
            stopped = true;
            progress = 100;
        } finally {
            if (started && !stopped) {
                try {
                    muxer.stop();
                } catch (RuntimeException ignored) {
                    // The export already failed or was cancelled.
                }
            }
            muxer.release();
        }
    }
}
