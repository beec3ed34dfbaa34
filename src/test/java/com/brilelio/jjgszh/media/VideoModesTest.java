/*
 * Runs the video tools against Robolectric's retriever and extractor fakes, loaded by hand with
 * metadata, frames and samples, and checks what each tool writes or returns: GIF conversion, frame
 * export, muting, merging and subtitle extraction. Each test registers its inputs under the data
 * source of a file URI before calling the tool, then reads the output file or result back. The
 * subtitle test swaps in TimedExtractor as the extractor shadow and must clear its static track
 * list first. The helpers build sample bytes and solid bitmaps, and delayOfFirstFrame walks the
 * GIF bytes to the delay of the first frame.
 */
package com.brilelio.jjgszh.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.brilelio.jjgszh.media.subtitle.Cue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

/**
 * Video modes with the frames and samples Robolectric's retriever/extractor fakes are fed by hand
 * (the muxer fake writes the raw samples, so merge goes through the Media3 stand-in).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoModesTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void video2gifWritesOneFramePerTimeSlot() throws Exception {
        Uri uri = Uri.parse("file:///clip.mp4");
        DataSource ds = DataSource.toDataSource(ctx, uri);
        // 1 s at 4 fps: frames at 0, 250, 500, 750 ms, 250 ms each; 128x64 capped to edge 64.
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // A full-size 128x64 frame is registered at time 0 as well as the scaled frames, so the
        // source dimensions can be read at 128x64 while the GIF frames come from the 64x32 scaled
        // versions.
        ShadowMediaMetadataRetriever.addFrame(ds, 0, solid(128, 64, 0xff000000));
        int[] colors = {0xffff0000, 0xff00ff00, 0xff0000ff, 0xffffffff};
        for (int f = 0; f < 4; f++) {
            // Each slot gets its own color, so a frame taken from the wrong time shows up as a
            // wrong pixel color in the GIF.
            ShadowMediaMetadataRetriever.addScaledFrame(ds, f * 250_000L, 64, 32, solid(64, 32, colors[f]));
        }
        File gif = new File(ctx.getCacheDir(), "clip.gif");
        VideoToGif.convert(ctx, uri, gif, 64, 4, 10, 256, new AtomicBoolean(), null);

        byte[] b = Files.readAllBytes(gif.toPath());
        // The GIF delay field counts hundredths of a second, so the 250 ms slot has to be written
        // as 25.
        assertEquals(25, delayOfFirstFrame(b)); // 250 ms = 25 cs
        ImageReader reader = ImageIO.getImageReadersByFormatName("gif").next();
        try (ImageInputStream in = ImageIO.createImageInputStream(gif)) {
            reader.setInput(in);
            assertEquals(4, reader.getNumImages(true));
            for (int f = 0; f < 4; f++) {
                BufferedImage img = reader.read(f);
                assertEquals(64, img.getWidth());
                assertEquals(32, img.getHeight());
                // Pixel (10, 10) lies well inside the frame, so it checks the fill color away from
                // any edge.
                assertEquals(colors[f], img.getRGB(10, 10));
            }
        }
    }

    @Test
    public void framesTakesTheMiddleOfEachSlice() throws Exception {
        Uri uri = Uri.parse("file:///clip.mp4");
        DataSource ds = DataSource.toDataSource(ctx, uri);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        // No scaled frame is registered at 1 500 000 µs, so that slice fails to decode and the
        // export has to carry on past it.
        ShadowMediaMetadataRetriever.addFrame(ds, 0, solid(40, 20, 0xff000000));
        // 3 slices of 1 s: middles at 0.5 s and 2.5 s are decodable, 1.5 s is not.
        ShadowMediaMetadataRetriever.addScaledFrame(ds, 500_000L, 40, 20, solid(40, 20, 0xffff0000));
        ShadowMediaMetadataRetriever.addScaledFrame(ds, 2_500_000L, 40, 20, solid(40, 20, 0xff0000ff));
        List<String> saved = new ArrayList<>();
        // The callback records "index/total:color" for each saved bitmap, so a skipped slice shows
        // up as a gap in the indices.
        int[] outcome = FrameExporter.export(ctx, uri, 3, FrameExporter.EDGE_ORIGINAL, new AtomicBoolean(), null,
                (bitmap, index, total) -> saved.add(index + "/" + total + ":"
                        + Integer.toHexString(bitmap.getPixel(5, 5))) );
        // The outcome reads as two slices saved and one failed, which matches the two decodable
        // middles out of three.
        assertArrayEquals(new int[]{2, 1}, outcome);
        // Indices stay zero-based positions among all three slices (0 and 2), not positions among
        // the saved frames.
        assertEquals(Arrays.asList("0/3:ffff0000", "2/3:ff0000ff"), saved);
    }

    @Test
    public void muteKeepsOnlyTheVideoSamples() throws Exception {
        Uri uri = Uri.parse("file:///clip.mp4");
        // The extractor fake's tracks are registered under the data source built with the headers
        // argument (null here), while the retriever metadata uses the form without it.
        DataSource ds = DataSource.toDataSource(ctx, uri, null);
        ShadowMediaExtractor.addTrack(ds, MediaFormat.createVideoFormat("video/avc", 64, 32), ascii("VIDEO"));
        ShadowMediaExtractor.addTrack(ds, MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), ascii("AUDIO"));
        File out = new File(ctx.getCacheDir(), "mute.mp4");
        MediaTrimmer.Result result = MediaTrimmer.trim(ctx, uri, out, 0L, 0L, MediaTrimmer.TRACKS_VIDEO_ONLY,
                new AtomicBoolean(), null);
        assertEquals(1, result.trackCount);
        // The muxer fake writes the raw sample bytes, so a file holding only "VIDEO" shows that
        // the audio track was dropped.
        assertEquals("VIDEO", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void videomergeJoinsInOrderOnTheFirstInputsEvenCanvas() throws Exception {
        Uri first = Uri.parse("file:///a.mp4");
        Uri second = Uri.parse("file:///b.mp4");
        // Portrait phone video stored as 1081x1921, rotated 90: canvas 1921x1081, even 1920x1080.
        DataSource ds = DataSource.toDataSource(ctx, first);
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "1081");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "1921");
        ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "90");
        // Only the first input gets retriever metadata, and its stored size and rotation are what
        // set the canvas; the second input's 640x360 does not change it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, first, null),
                MediaFormat.createVideoFormat("video/avc", 1081, 1921), ascii("ONE"));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ctx, second, null),
                MediaFormat.createVideoFormat("video/avc", 640, 360), ascii("TWO"));
        File out = new File(ctx.getCacheDir(), "merge.mp4");
        List<Float> progress = new ArrayList<>();
        VideoMerger.Result result = VideoMerger.merge(ctx, Arrays.asList(first, second), out,
                new AtomicBoolean(), progress::add);
        assertEquals(2, result.mergedCount);
        assertEquals(1920, result.width);
        assertEquals(1080, result.height);
        // "ONETWO" shows that both inputs' samples were written, in the order the list gave them.
        assertEquals("ONETWO", new String(Files.readAllBytes(out.toPath()), StandardCharsets.US_ASCII));
        // The last progress report must be exactly 1, meaning the merge reports completion.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    @Config(shadows = TimedExtractor.class)
    public void subextractBuildsCuesAndNamesTracks() throws Exception {
        // The track list is static, so tracks left by another test would otherwise be read as
        // inputs here.
        TimedExtractor.tracks.clear();
        MediaFormat tx3g = MediaFormat.createSubtitleFormat("text/3gpp-tt", "eng");
        tx3g.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        // An empty sample still ends the cue before it; the last cue lasts 3 s.
        TimedExtractor.add(tx3g, new long[]{1_000_000L, 4_000_000L, 6_000_000L},
                tx3g("hello"), tx3g(""), tx3g("bye"));
        // This CEA-608 track is expected to be skipped, which is why only two tracks come back.
        TimedExtractor.add(MediaFormat.createSubtitleFormat("text/x-cea-608", "eng"),
                new long[]{0L}, ascii("skipped"));
        // The SubRip sample has no following sample, so its end comes from the default length: 500
        // 000 + 3 000 000 = 3 500 000 µs, and its surrounding spaces and newline are trimmed.
        TimedExtractor.add(MediaFormat.createSubtitleFormat("application/x-subrip", "und"),
                new long[]{500_000L}, ascii("  line \n"));

        List<SubtitleExtractor.Track> tracks = SubtitleExtractor.extract(ctx, Uri.parse("file:///clip.mkv"),
                new AtomicBoolean(), null);
        assertEquals(2, tracks.size());
        assertEquals("[[1000000,4000000]hello, [6000000,9000000]bye]", tracks.get(0).cues.toString());
        assertEquals("[[500000,3500000]line]", tracks.get(1).cues.toString());
        // The index is the track's position in the extractor (third, so 2), not its position in
        // the returned list.
        assertEquals(2, tracks.get(1).index);
        assertEquals("_eng", tracks.get(0).suffix(1, 2));
        // With two tracks the second gets a suffix built from its number, because "und" is treated
        // as having no language.
        assertEquals("_\u8f682", tracks.get(1).suffix(2, 2)); // "und" counts as no language
        assertEquals("", tracks.get(0).suffix(1, 1));
    }

    /**
     * Builds a tx3g sample: a two-byte big-endian length followed by the text. Only the low byte
     * is set, so texts must stay under 256 bytes; "" gives just {0, 0}.
     */
    private static byte[] tx3g(String text) {
        byte[] t = ascii(text);
        byte[] b = new byte[t.length + 2];
        b[1] = (byte) t.length;
        System.arraycopy(t, 0, b, 2, t.length);
        return b;
    }

    private static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.US_ASCII);
    }

    private static Bitmap solid(int w, int h, int color) {
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(color);
        return bmp;
    }

    /** The delay (centiseconds) in the first graphic control extension. */
    private static int delayOfFirstFrame(byte[] b) {
        // The GIF header (6 bytes) and logical screen descriptor (7 bytes) come first. If bit 0x80
        // of its packed byte is set, the global color table follows with 3 × 2^(N+1) bytes, where
        // N is the low three bits; for example N = 7 skips 768 bytes, so p = 781.
        int p = 13 + ((b[10] & 0x80) != 0 ? 3 << ((b[10] & 7) + 1) : 0);
        // Skips every extension block (0x21) whose label is not the graphic control label 0xF9.
        while (b[p] == 0x21 && (b[p + 1] & 0xff) != 0xF9) {
            // Steps over the introducer and label, then over each data sub-block by its length
            // byte until the zero-length terminator.
            for (p += 2; b[p] != 0; p += (b[p] & 0xff) + 1) { }
            p++;
        }
        // In a graphic control extension the block size is at p+2, the packed byte at p+3 and the
        // delay at p+4 (low) and p+5 (high). Any other block, such as an image descriptor, means
        // there was no delay to read, and -1 is returned.
        return b[p] == 0x21 ? (b[p + 4] & 0xff) | (b[p + 5] & 0xff) << 8 : -1;
    }
}
