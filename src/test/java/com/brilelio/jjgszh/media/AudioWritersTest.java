/*
 * Feeds synthetic 16-bit sine PCM to WavWriter, FlacTailFrame, FlacInputNormalizer and
 * AudioMerger.Resampler, then checks their bytes by hand against the WAV and FLAC layouts. The crc
 * helper recomputes FLAC's CRC-8 and CRC-16 so the frame's checksums can be verified, and
 * writeInChunks splits writes at sizes that do not line up with frames.
 */
package com.brilelio.jjgszh.media;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/** The parts of the audio modes that need no MediaCodec, run on PCM the test makes. */
public class AudioWritersTest {

    /** Interleaved 16-bit little-endian sine, 440 Hz. */
    static byte[] sine(int rate, int channels, int frames) {
        // Two bytes per sample per channel; amplitude 8000 stays well inside the short range, and
        // every channel of a frame gets the same sample.
        ByteBuffer b = ByteBuffer.allocate(frames * channels * 2).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < frames; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            for (int c = 0; c < channels; c++) b.putShort(s);
        }
        return b.array();
    }

    private static void writeInChunks(PcmWriter w, byte[] pcm, int chunk) throws Exception {
        // Each write passes at most chunk bytes, the last one shorter; close() runs only after the
        // final write.
        for (int off = 0; off < pcm.length; off += chunk) w.write(pcm, off, Math.min(chunk, pcm.length - off));
        w.close();
    }

    @Test
    public void wavWriterWritesHeaderAndData() throws Exception {
        File f = File.createTempFile("aud", ".wav");
        // 1000 stereo 16-bit frames make 4000 data bytes; chunks of 999 bytes split frames across
        // writes.
        byte[] pcm = sine(44100, 2, 1000);
        writeInChunks(new WavWriter(f, 44100, 2, 16), pcm, 999);

        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44 + 4000, b.limit());
        assertEquals("RIFF", ascii(b, 0));
        // The RIFF size is the file length minus 8: the 36 header bytes after it plus 4000 of
        // data.
        assertEquals(36 + 4000, b.getInt(4));
        assertEquals("WAVE", ascii(b, 8));
        assertEquals("fmt ", ascii(b, 12));
        assertEquals(16, b.getInt(16));
        assertEquals(1, b.getShort(20));
        assertEquals(2, b.getShort(22));
        assertEquals(44100, b.getInt(24));
        // Byte rate is 44100 × 2 channels × 2 bytes = 176400; block align is 2 × 2 = 4.
        assertEquals(176400, b.getInt(28));
        assertEquals(4, b.getShort(32));
        assertEquals(16, b.getShort(34));
        assertEquals("data", ascii(b, 36));
        assertEquals(4000, b.getInt(40));
        assertArrayEquals(pcm, Arrays.copyOfRange(b.array(), 44, b.limit()));
        f.delete();
    }

    @Test
    public void flacTailFrameHasValidHeaderAndCrcs() throws Exception {
        // A rate from FLAC's table, then rates written at the header's end: in kHz (12) and in Hz (13).
        int[] rates = {44100, 12000, 11025};
        // 12000 is a whole number of kHz and 11025 is not, which is what picks code 12 over code
        // 13.
        int[] codes = {9, 12, 13};
        int samples = 100;
        byte[] pcm = sine(44100, 2, samples);
        for (int i = 0; i < rates.length; i++) {
            // Encodes all 100 stereo samples as one frame numbered 3.
            byte[] f = FlacTailFrame.encode(pcm, 0, samples, 2, rates[i], 3);
            assertEquals(0xFF, f[0] & 0xff);
            assertEquals(0xF8, f[1] & 0xff);                  // sync, fixed blocksize
            assertEquals(0x70 | codes[i], f[2] & 0xff);       // 16-bit blocksize at end, rate code
            assertEquals(0x18, f[3] & 0xff);                  // 2 independent channels, 16 bits
            assertEquals(3, f[4]);                            // frame number
            // The two bytes after the frame number hold the block size minus one, here 99.
            assertEquals(samples - 1, ((f[5] & 0xff) << 8) | (f[6] & 0xff));
            // Header length is 7 fixed bytes plus the 1 or 2 extra rate bytes; the CRC-8 byte
            // follows it.
            int headerLength = 7 + (codes[i] == 12 ? 1 : codes[i] == 13 ? 2 : 0);
            if (codes[i] == 12) assertEquals(12, f[7]);
            if (codes[i] == 13) assertEquals(11025, ((f[7] & 0xff) << 8) | (f[8] & 0xff));
            assertEquals(crc(f, headerLength, 8, 0x07), f[headerLength] & 0xff);
            // Length is header, CRC-8 byte, two VERBATIM subframes of one header byte plus 100
            // two-byte samples, and the 2-byte CRC-16: for code 9, 7 + 1 + 402 + 2 = 412.
            assertEquals(headerLength + 1 + 2 * (1 + 2 * samples) + 2, f.length);
            int sub = headerLength + 1;
            assertEquals(0x02, f[sub]);                       // VERBATIM subframe
            // PCM bytes 4 and 5 are the first channel's second sample in little-endian; the
            // subframe holds it big-endian right after the first sample.
            assertEquals((short) ((pcm[5] << 8) | (pcm[4] & 0xff)), (short) ((f[sub + 3] << 8) | (f[sub + 4] & 0xff)));
            int crc16 = ((f[f.length - 2] & 0xff) << 8) | (f[f.length - 1] & 0xff);
            // The CRC-16 covers every byte before its own two, header included.
            assertEquals(crc(f, f.length - 2, 16, 0x8005), crc16);
        }
    }

    @Test
    public void flacInputNormalizerCopyStartsWithMarkerAndStreamInfo() throws Exception {
        byte[] streamInfo = new byte[34];
        // STREAMINFO is filled with 1 to 34 so any shift or truncation in the copy shows up.
        for (int i = 0; i < 34; i++) streamInfo[i] = (byte) (i + 1);
        byte[] frames = {(byte) 0xFF, (byte) 0xF8, 0x69, 0x18, 0, 0, 1, 2, 3};
        ByteArrayOutputStream in = new ByteArrayOutputStream();
        // The ID3 size 5 is in the last four header bytes, so five filler bytes follow the 10-byte
        // header.
        in.write(new byte[]{'I', 'D', '3', 4, 0, 0, 0, 0, 0, 5, 9, 9, 9, 9, 9});   // ID3v2.4, 5 bytes
        in.write(new byte[]{'f', 'L', 'a', 'C', 0, 0, 0, 34});
        in.write(streamInfo);
        // 0x84 is the last-block flag plus type 4, followed by a 3-byte length of 3.
        in.write(new byte[]{(byte) 0x84, 0, 0, 3, 7, 7, 7});                       // last: VORBIS_COMMENT
        in.write(frames);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The cancel flag handed in starts false, and copy must report true for this input.
        assertTrue(FlacInputNormalizer.copy(new ByteArrayInputStream(in.toByteArray()), out, new AtomicBoolean()));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.write(new byte[]{'f', 'L', 'a', 'C', 0, 0, 0, 34});
        expected.write(streamInfo);
        // In place of the dropped ID3 tag and comment block, an empty last block of type 1
        // (PADDING) follows STREAMINFO.
        expected.write(new byte[]{(byte) 0x81, 0, 0, 0});
        expected.write(frames);
        assertArrayEquals(expected.toByteArray(), out.toByteArray());
    }

    @Test
    public void resamplerTurnsOneSecondOf44100Into48000Frames() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PcmWriter sink = new PcmWriter() {
            @Override public void write(byte[] data, int offset, int length) { out.write(data, offset, length); }
            @Override public void close() {}
        };
        AudioMerger.Resampler resampler = new AudioMerger.Resampler(44100, 2, 48000, 2);
        byte[] pcm = sine(44100, 2, 44100);
        // Chunks of 4410 × 4 + 2 bytes end half-way through a sample, so the resampler must carry
        // the leftover bytes into the next call.
        for (int off = 0; off < pcm.length; off += 4410 * 4 + 2) {
            resampler.process(pcm, off, Math.min(4410 * 4 + 2, pcm.length - off), sink);
        }
        // flush writes whatever the resampler still holds, and that output counts toward the 48000
        // frames.
        resampler.flush(sink);
        int frames = out.size() / 4;
        // Two frames of slack allow for rounding at the start and end of the stream.
        assertTrue("frames: " + frames, Math.abs(frames - 48000) <= 2);
    }

    private static String ascii(ByteBuffer b, int at) {
        return new String(b.array(), at, 4, StandardCharsets.US_ASCII);
    }

    /**
     * Bitwise MSB-first CRC with zero initial value and no final XOR: width 8 with poly 0x07 for
     * the FLAC header, width 16 with poly 0x8005 for the whole frame.
     */
    private static int crc(byte[] data, int length, int bits, int poly) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            // Each byte is XORed into the top 8 bits of the register before its eight shift steps.
            crc ^= (data[i] & 0xff) << (bits - 8);
            for (int k = 0; k < 8; k++) {
                crc = (crc & (1 << (bits - 1))) != 0 ? (crc << 1) ^ poly : crc << 1;
            }
            // Masking drops the bits shifted above the CRC width, since the register is a 32-bit
            // int.
            crc &= (1 << bits) - 1;
        }
        return crc;
    }
}
