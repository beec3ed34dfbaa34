package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A MediaExtractor fake with timed samples and sync flags (Robolectric's has neither, and reads
 * one track): the selected tracks are read in time order, and a seek puts each selected track on
 * its last sync sample at or before the time.
 */
@Implements(MediaExtractor.class)
public class TimedExtractor {
    static final List<Object[]> tracks = new ArrayList<>();
    private final TreeSet<Integer> selected = new TreeSet<>();
    private int[] pos;

    /** A track whose samples are all sync samples. */
    static void add(MediaFormat format, long[] times, byte[]... samples) {
        add(format, times, 1, samples);
    }

    /** A track whose every {@code syncEvery}-th sample, from the first, is a sync sample. */
    static void add(MediaFormat format, long[] times, int syncEvery, byte[]... samples) {
        tracks.add(new Object[]{format, times, syncEvery, samples});
    }

    private static long[] times(int track) {
        return (long[]) tracks.get(track)[1];
    }

    /** The selected track whose next sample comes first, or -1 at the end. */
    private int current() {
        int best = -1;
        for (int t : selected) {
            if (pos[t] < times(t).length && (best < 0 || times(t)[pos[t]] < times(best)[pos[best]])) best = t;
        }
        return best;
    }

    @Implementation
    protected void setDataSource(Context context, Uri uri, Map<String, String> headers) {
        pos = new int[tracks.size()];
    }

    @Implementation
    protected int getTrackCount() {
        return tracks.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return (MediaFormat) tracks.get(index)[0];
    }

    @Implementation
    protected void selectTrack(int index) {
        selected.add(index);
        pos[index] = 0;
    }

    @Implementation
    protected void unselectTrack(int index) {
        selected.remove(index);
    }

    @Implementation
    protected void seekTo(long timeUs, int mode) {
        for (int t : selected) {
            int syncEvery = (int) tracks.get(t)[2];
            pos[t] = 0;
            for (int i = 0; i < times(t).length && times(t)[i] <= timeUs; i += syncEvery) pos[t] = i;
        }
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        int t = current();
        if (t < 0) return -1;
        byte[] sample = ((byte[][]) tracks.get(t)[3])[pos[t]];
        buffer.position(offset);
        buffer.put(sample);
        return sample.length;
    }

    @Implementation
    protected long getSampleTime() {
        int t = current();
        return t < 0 ? -1 : times(t)[pos[t]];
    }

    @Implementation
    protected int getSampleTrackIndex() {
        return current();
    }

    @Implementation
    protected int getSampleFlags() {
        int t = current();
        return t >= 0 && pos[t] % (int) tracks.get(t)[2] == 0 ? MediaExtractor.SAMPLE_FLAG_SYNC : 0;
    }

    @Implementation
    protected boolean advance() {
        int t = current();
        if (t < 0) return false;
        pos[t]++;
        return current() >= 0;
    }
}
