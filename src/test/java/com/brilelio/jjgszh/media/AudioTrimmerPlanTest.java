/*
 * Checks that AudioTrimmer.planFor maps each source MIME to a trim kind, an extension and an
 * output MIME: MPEG audio is copied, AAC remuxed into m4a, and raw and FLAC decoded. Among these
 * inputs the boolean changes only the FLAC case, keeping FLAC when true and falling back to WAV
 * when false.
 */
package com.brilelio.jjgszh.media;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The trim plan names the output (extension, mime) that MediaConvertActivity saves. */
public class AudioTrimmerPlanTest {

    /**
     * The fields checked are the three that MediaConvertActivity uses to name and type the saved
     * file.
     */
    private static void assertPlan(String mime, boolean flac, String kind, String extension, String outMime) {
        AudioTrimmer.Plan plan = AudioTrimmer.planFor(mime, flac);
        assertEquals(kind, plan.kind);
        assertEquals(extension, plan.extension);
        assertEquals(outMime, plan.mime);
    }

    @Test
    public void planGivesExtensionAndMimePerSource() {
        assertPlan("audio/mpeg", true, AudioTrimmer.Plan.KIND_MP3_COPY, "mp3", "audio/mpeg");
        assertPlan("audio/mp4a-latm", true, AudioTrimmer.Plan.KIND_REMUX, "m4a", "audio/mp4");
        assertPlan("audio/raw", true, AudioTrimmer.Plan.KIND_DECODE, "wav", "audio/wav");
        assertPlan("audio/flac", true, AudioTrimmer.Plan.KIND_DECODE, "flac", "audio/flac");
        assertPlan("audio/flac", false, AudioTrimmer.Plan.KIND_DECODE, "wav", "audio/wav");
        // Anything else is decoded and written as AAC in MP4.
        assertPlan("audio/opus", true, AudioTrimmer.Plan.KIND_DECODE, "m4a", "audio/mp4");
    }
}
