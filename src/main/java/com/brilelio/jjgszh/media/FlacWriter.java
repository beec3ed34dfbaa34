/*
 * Encodes interleaved 16-bit PCM into a FLAC file through a MediaCodec encoder, and writes the
 * fLaC marker, a 34-byte STREAMINFO block and an empty PADDING block itself. write buffers bytes
 * until whole sample frames are available, keeps at most two channels and feeds the encoder. Each
 * queued buffer is followed by a non-blocking drain that appends encoded frames to the file. On
 * the first output it writes the header, taken from the codec's STREAMINFO or built from the first
 * frame's header. close sends end-of-stream and drains until the encoder signals it. On the legacy
 * OMX path it then appends a final frame for samples the encoder never emitted, and finally
 * patches the total sample count into the header.
 */
package com.brilelio.jjgszh.media;

import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * 使用系统 FLAC 编码器把 16 位 PCM 编码为 FLAC 文件，由本类自行写出
 * {@code fLaC} 标识与 STREAMINFO 头，结束时回填总采样数。
 */
public final class FlacWriter implements PcmWriter {

    private static final String MIME_FLAC = "audio/flac";

    /**
     * Used only when the header is synthesized, where it is stored as bits_per_sample - 1.
     */
    private static final int BITS_PER_SAMPLE = 16;
    /**
     * Body length of the STREAMINFO block, also written as the 24-bit length field of its block
     * header.
     */
    private static final int STREAMINFO_SIZE = 34;
    private static final byte[] MAGIC = {'f', 'L', 'a', 'C'};
    /** STREAMINFO 中 total_samples 高 4 位所在字节的偏移。 */
    private static final int TOTAL_SAMPLES_AT = 13;
    /**
     * Only requested from the codec; feedEncoder still sizes each chunk by the buffer's actual
     * capacity.
     */
    private static final int MAX_INPUT_SIZE = 65536;
    /**
     * Wait of 10 ms per dequeue call; close and drain repeat it against a 5-second deadline.
     */
    private static final long DEQUEUE_TIMEOUT_US = 10_000L;
    /** 旧版 OMX 编码器每个音频块的采样数上限。 */
    private static final int LEGACY_BLOCK_SAMPLES = 4096;
    private static final int COMPRESSION_LEVEL = 5;

    private final MediaCodec encoder;
    private final RandomAccessFile file;
    private final int sampleRate;
    /**
     * Channels per input frame as given by the caller, so the input stride is sourceChannels * 2
     * bytes.
     */
    private final int sourceChannels;
    /**
     * At most 2, and the value used for chunk alignment, totalSamples and the header's channel
     * field.
     */
    private final int encodeChannels;
    /**
     * Reused for every dequeueOutputBuffer call, and its flags are still read after the buffer is
     * released.
     */
    private final MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
    /** STREAMINFO 块正文在文件中的起始偏移（totalSamples 相对于此回填）。 */
    private long streamInfoOffset = -1L;
    /**
     * Sample frames (per channel) queued to the encoder so far; drives timestamps and the count
     * backfilled into STREAMINFO.
     */
    private long totalSamples;
    /**
     * Bytes from write that do not yet form a whole source frame; grows on demand and is compacted
     * after each feed.
     */
    private byte[] carry = new byte[4];
    private int carryLength;
    private final boolean legacyOmx;
    /**
     * Newest LEGACY_BLOCK_SAMPLES frames of fed PCM, null unless legacyOmx; for stereo that is 2 *
     * 4096 * 2 = 16384 bytes.
     */
    private final byte[] legacyTail;
    private int legacyTailLength;
    /**
     * Sample frames the legacy encoder emitted, summed from the block size in each output frame's
     * header.
     */
    private long legacyOutputSamples;
    /**
     * Holds channel-reduced frames when sourceChannels exceeds encodeChannels; it grows but is
     * never shrunk.
     */
    private byte[] feedBuffer = new byte[0];
    private boolean closed;
    /**
     * Set once END_OF_STREAM output is seen, after which drain returns without touching the codec.
     */
    private boolean outputEnded;

    public FlacWriter(File outFile, int sampleRate, int channels) throws IOException {
        if (sampleRate <= 0 || channels <= 0) {
            throw new IOException("音频参数无效：" + sampleRate + "Hz/" + channels + "声道");
        }
        this.sampleRate = sampleRate;
        this.sourceChannels = channels;
        // Example: 6-channel input is encoded as 2 channels, while mono stays 1.
        this.encodeChannels = Math.min(2, channels);
        MediaFormat format = MediaFormat.createAudioFormat(MIME_FLAC, sampleRate, encodeChannels);
        format.setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, COMPRESSION_LEVEL);
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, MAX_INPUT_SIZE);
        format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT);
        MediaCodec codec = null;
        try {
            codec = MediaCodec.createEncoderByType(MIME_FLAC);
            // c2.android.flac.encoder 使用压缩级别 2。
            if ("c2.android.flac.encoder".equals(codec.getName())) {
                format.setInteger(MediaFormat.KEY_FLAC_COMPRESSION_LEVEL, 2);
            }
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
        } catch (Exception e) {
            // A codec that was created is released before the error is rethrown.
            if (codec != null) codec.release();
            throw new IOException("FLAC 编码器初始化失败：" + e.getMessage());
        }
        encoder = codec;
        // The codec name alone selects the legacy path: capped input chunks, tail tracking and a
        // last frame written by this class.
        legacyOmx = "OMX.google.flac.encoder".equals(encoder.getName());
        // 保留最近 LEGACY_BLOCK_SAMPLES 个采样帧的输入，用于结束时补写末块。
        legacyTail = legacyOmx ? new byte[encodeChannels * LEGACY_BLOCK_SAMPLES * 2] : null;
        RandomAccessFile opened = null;
        try {
            opened = new RandomAccessFile(outFile, "rw");
            // Existing content is dropped so the header starts at offset 0 and the STREAMINFO body
            // at offset 8.
            opened.setLength(0);
        } catch (IOException e) {
            // The started encoder is released, as is the file if it opened.
            if (opened != null) opened.close();
            encoder.release();
            throw e;
        }
        file = opened;
    }

    @Override
    public void write(byte[] data, int offset, int length) throws IOException {
        if (closed) throw new IOException("编码器已关闭");
        if (length <= 0) return;
        appendCarry(data, offset, length);
        int bytesPerFrame = sourceChannels * 2;
        // Only whole source frames are fed; for stereo with 7 buffered bytes, 4 are fed and 3 stay
        // in carry.
        int waiting = carryLength - carryLength % bytesPerFrame;
        if (waiting <= 0) return;
        byte[] source = carry;
        int sourceLength = waiting;
        if (sourceChannels > encodeChannels) {
            sourceLength = downmix(waiting);
            source = feedBuffer;
        }
        feedEncoder(source, sourceLength);
        // The partial-frame remainder moves to the front of carry for the next call.
        int remaining = carryLength - waiting;
        if (remaining > 0) System.arraycopy(carry, waiting, carry, 0, remaining);
        carryLength = remaining;
    }

    @Override
    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            long deadline = System.nanoTime() + 5_000_000_000L;
            int index;
            // Waits up to 5 seconds for a free input slot, draining output meanwhile so the codec
            // can free one.
            while (true) {
                index = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
                if (index >= 0) break;
                drain(false);
                if (System.nanoTime() > deadline) throw new IOException("FLAC 编码器结束超时");
            }
            encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), MediaCodec.BUFFER_FLAG_END_OF_STREAM);
            // Must finish first: legacyOutputSamples is final only after END_OF_STREAM output, and
            // finishLegacyTail reads it.
            drain(true);
            // 旧版 OMX 编码器未输出的末尾采样由本类补写为最后一帧。
            if (legacyOmx) finishLegacyTail();
            // 回填 STREAMINFO 中的总采样数。
            backfillTotalSamples();
        } finally {
            // Any exception from stop is ignored so release and file.close still run.
            try { encoder.stop(); } catch (Exception ignored) { }
            encoder.release();
            file.close();
        }
    }

    /**
     * Copies pcm into codec input buffers in frame-aligned chunks, draining output after each
     * queue so output slots keep freeing.
     */
    private void feedEncoder(byte[] pcm, int length) throws IOException {
        int offset = 0;
        while (offset < length) {
            int index = encoder.dequeueInputBuffer(DEQUEUE_TIMEOUT_US);
            // No free input slot: drain without waiting and try again; this loop has no deadline.
            if (index < 0) {
                drain(false);
                continue;
            }
            ByteBuffer buffer = encoder.getInputBuffer(index);
            if (buffer == null) continue;
            buffer.clear();
            int chunk = Math.min(buffer.capacity(), length - offset);
            if (legacyOmx) {
                // 旧版 OMX 编码器每次最多送入 2048 个采样帧。
                int maxLegacyBytes = encodeChannels * 2048;
                chunk = Math.min(chunk, maxLegacyBytes);
            }
            // 向下对齐到整采样帧。
            chunk -= chunk % (encodeChannels * 2);
            if (chunk <= 0) {
                // 缓冲区放不下一个采样帧：送入空缓冲并结束本次送入。
                encoder.queueInputBuffer(index, 0, 0, presentationTimeUs(), 0);
                return;
            }
            buffer.put(pcm, offset, chunk);
            // Records exactly the bytes queued, so legacyTail mirrors the encoder's input.
            if (legacyOmx) rememberTail(pcm, offset, chunk);
            encoder.queueInputBuffer(index, 0, chunk, presentationTimeUs(), 0);
            // The timestamp above used the count before this chunk; e.g. 4096 stereo bytes then
            // add 1024 frames.
            totalSamples += chunk / (encodeChannels * 2);
            offset += chunk;
            drain(false);
        }
    }

    /**
     * Writes all ready output; with endOfStream false it returns at the first empty poll, with
     * true it waits for END_OF_STREAM or throws after 5 seconds.
     */
    private void drain(boolean endOfStream) throws IOException {
        // 输出已结束后不再读取编码器。
        if (outputEnded) return;
        // 结束时最多等待 5 秒。
        long deadline = System.nanoTime() + 5_000_000_000L;
        while (true) {
            int status = encoder.dequeueOutputBuffer(info, DEQUEUE_TIMEOUT_US);
            if (status == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) return;
                if (System.nanoTime() > deadline)
                    throw new IOException("FLAC 编码器结束超时");
                continue;
            }
            if (status == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // 从 csd-0 取出 STREAMINFO 写出文件头。
                ByteBuffer csd = encoder.getOutputFormat().getByteBuffer("csd-0");
                if (csd != null) {
                    // duplicate has its own position, so reading does not move the format buffer's
                    // position.
                    ByteBuffer dup = csd.duplicate();
                    byte[] streamInfo = new byte[dup.remaining()];
                    dup.get(streamInfo);
                    // writeHeader does nothing once a header exists, so a format change after
                    // config data cannot write a second one.
                    writeHeader(streamInfo);
                }
                continue;
            }
            // Other negative statuses, such as a changed output buffer set, are skipped.
            if (status < 0) continue;
            ByteBuffer buffer = encoder.getOutputBuffer(status);
            if (buffer != null && info.size > 0) {
                byte[] data = new byte[info.size];
                buffer.position(info.offset);
                buffer.get(data, 0, info.size);
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    writeHeader(data);
                } else {
                    // A data frame with no header yet gets one synthesized from its own block
                    // size, so metadata always precedes frames.
                    if (streamInfoOffset < 0) writeSynthesizedHeader(data);
                    if (legacyOmx) {
                        int blockSamples = parseBlockSize(data);
                        // legacyTail holds only 4096 frames, so larger blocks are rejected along
                        // with unparseable ones.
                        if (blockSamples <= 0 || blockSamples > LEGACY_BLOCK_SAMPLES)
                            throw new IOException("FLAC 编码器返回了不支持的音频块");
                        legacyOutputSamples += blockSamples;
                    }
                    file.write(data);
                }
            }
            // Released before the flag check; info still holds this buffer's flags.
            encoder.releaseOutputBuffer(status, false);
            if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                outputEnded = true;
                return;
            }
        }
    }

    /**
     * 写出文件头：csd 以 fLaC 标识开头时跳过前 8 字节，否则视为裸 STREAMINFO；
     * 至多取 34 字节作为 STREAMINFO 正文。
     */
    private void writeHeader(byte[] data) throws IOException {
        if (streamInfoOffset >= 0) return; // 已写出头

        byte[] streamInfo = new byte[STREAMINFO_SIZE];
        // Example: csd of fLaC, a 4-byte block header and 34 bytes gives srcOffset 8 and copies 34
        // bytes; a bare 34-byte csd is copied from 0; shorter input leaves the rest zero.
        int srcOffset = (data.length >= 8 && data[0] == 'f' && data[1] == 'L'
                && data[2] == 'a' && data[3] == 'C') ? 8 : 0;
        int streamInfoLength = Math.min(data.length - srcOffset, STREAMINFO_SIZE);
        System.arraycopy(data, srcOffset, streamInfo, 0, Math.max(0, streamInfoLength));

        file.write(MAGIC);
        // metadata block header：非最后一块 | BLOCK_TYPE=0(STREAMINFO) | 长度 34
        file.write(0x00);
        file.write(0x00);
        file.write(0x00);
        file.write(STREAMINFO_SIZE);
        // Remembered so backfillTotalSamples can seek back to the body; also stops later header
        // writes.
        streamInfoOffset = file.getFilePointer();
        file.write(streamInfo);
        // 随后写一个长度为 0 的 PADDING 块作为最后一个 metadata 块。
        file.write(0x81); // last-metadata-block | BLOCK_TYPE=1(PADDING)
        file.write(0x00);
        file.write(0x00);
        file.write(0x00); // PADDING 长度 0
    }

    private void writeSynthesizedHeader(byte[] data) throws IOException {
        writeSynthesizedHeader(parseBlockSize(data));
    }

    /**
     * 编码器未提供 STREAMINFO 时，按帧头的块长合成 STREAMINFO：min=max=块长，
     * total_samples 稍后回填，帧长与 MD5 留 0。
     */
    private void writeSynthesizedHeader(int blockSamples) throws IOException {
        if (blockSamples <= 0) blockSamples = 65535; // 块长未知时声明最大值
        byte[] streamInfo = new byte[STREAMINFO_SIZE];
        putShortBE(streamInfo, 0, blockSamples);                  // min blocksize
        putShortBE(streamInfo, 2, blockSamples);                  // max blocksize
        // min/max frame size 与 MD5 保持 0（未知）。
        // 自 offset 10 起：sample_rate(20) | channels-1(3) | bits_per_sample-1(5) |
        // total_samples(36，此处为 0，稍后回填)
        long bits = ((long) sampleRate << 44)
                | ((long) (encodeChannels - 1) << 41)
                | ((long) (BITS_PER_SAMPLE - 1) << 36);
        // Stores the 64-bit value big-endian in bytes 10..17; for 44100 Hz stereo bytes 10..13
        // become 0x0A, 0xC4, 0x42, 0xF0, with the sample count bits all zero.
        for (int i = 0; i < 8; i++) {
            streamInfo[10 + i] = (byte) ((bits >>> (56 - i * 8)) & 0xFF);
        }
        writeFraming(streamInfo);
    }

    /** 写出 fLaC 标识、STREAMINFO 块及末尾的空 PADDING 块。 */
    private void writeFraming(byte[] streamInfo) throws IOException {
        file.write(MAGIC);
        file.write(0x00);                         // 非最后一块 | BLOCK_TYPE=0(STREAMINFO)
        file.write(0x00); file.write(0x00);
        file.write(STREAMINFO_SIZE);
        // Setting this here stops writeHeader and further synthesis from emitting another header.
        streamInfoOffset = file.getFilePointer();
        file.write(streamInfo);
        file.write(0x81);                         // last-metadata-block | BLOCK_TYPE=1(PADDING)
        file.write(0x00); file.write(0x00); file.write(0x00); // PADDING 长度 0
    }

    /**
     * 从 FLAC 帧头解析块长（采样数），无法解析时返回 0。
     */
    private static int parseBlockSize(byte[] frame) {
        // Fewer than 3 bytes cannot hold the blocksize code.
        if (frame.length < 3) return 0;
        if ((frame[0] & 0xFF) != 0xFF || (frame[1] & 0xFC) != 0xF8) return 0; // 非 FLAC 帧同步字
        int code = (frame[2] >> 4) & 0x0F; // blocksize 编码（bit4-7）
        if (code == 1) return 192;
        // Codes 2 to 5 give 576, 1152, 2304, 4608; codes 8 to 15 give 256 up to 32768.
        if (code >= 2 && code <= 5) return 576 << (code - 2);
        if (code >= 8) return 256 << (code - 8);
        // The coded frame number starts at byte 4, right after the sync, blocksize/rate and
        // channel/bit-depth bytes.
        if ((code == 6 || code == 7) && frame.length > 4) {
            // 块长存于帧头末尾：先跳过 UTF-8 编码的帧号，再读 8/16 位的 blocksize-1
            int continuation;
            int position;
            // A leading byte with n high one-bits means n bytes in total; 0x05 is one byte, 0xE2
            // three.
            int first = frame[4] & 0xFF;
            if ((first & 0x80) == 0) {
                continuation = 1;
            } else {
                int mask = 0x80;
                continuation = 0;
                while ((first & mask) != 0 && mask > 0) {
                    continuation++;
                    mask >>>= 1;
                }
                // A lone 10xxxxxx byte (count 1) or a count above 6 is treated as unparseable.
                if (continuation < 2 || continuation > 6) return 0;
            }
            position = 4 + continuation;
            // Code 6 needs one byte at position, code 7 needs two.
            if (frame.length <= position + (code == 7 ? 1 : 0)) return 0;
            if (code == 6) return (frame[position] & 0xFF) + 1;
            // Example: frame number 0x05 at byte 4, then 0x0F 0xFF with code 7 gives 4095 + 1 =
            // 4096.
            return (((frame[position] & 0xFF) << 8) | (frame[position + 1] & 0xFF)) + 1;
        }
        return 0;
    }

    /**
     * Stores the low 16 bits big-endian; 65535 becomes 0xFF 0xFF.
     */
    private static void putShortBE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) ((value >> 8) & 0xFF);
        buffer[offset + 1] = (byte) (value & 0xFF);
    }

    /** 回填 STREAMINFO.total_samples（36 位，自 streamInfoOffset + 13 的低 4 位起）。 */
    private void backfillTotalSamples() throws IOException {
        // Without a header or samples nothing is written, leaving the header's count as it was.
        if (streamInfoOffset < 0 || totalSamples <= 0) return;
        long position = streamInfoOffset + TOTAL_SAMPLES_AT;
        // All five bytes of the field must already exist in the file.
        if (file.length() < position + 5) return;
        // 仅覆写 byte13 的低 4 位（total_samples 高 4 位），保持其余字段不变。
        file.seek(position);
        // Read first so its high nibble, the low bits of bits_per_sample - 1, is kept.
        int first = file.read();
        // Clamped to 36 bits; e.g. 2,646,000 frames is 0x285FF0, written as nibble 0 then 0x00,
        // 0x28, 0x5F, 0xF0.
        long samples = Math.min(totalSamples, 0xF_FFFF_FFFFL);
        file.seek(position);
        file.write((first & 0xF0) | (int) ((samples >> 32) & 0xF));
        file.write((int) ((samples >> 24) & 0xFF));
        file.write((int) ((samples >> 16) & 0xFF));
        file.write((int) ((samples >> 8) & 0xFF));
        file.write((int) (samples & 0xFF));
    }

    /** 系统中是否装有 audio/flac 编码器。 */
    public static boolean isAvailable() {
        // Any encoder listing audio/flac in any letter case counts; an exception during the scan
        // gives false.
        try {
            for (MediaCodecInfo ci : new MediaCodecList(
                    MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
                if (!ci.isEncoder()) continue;
                for (String type : ci.getSupportedTypes()) {
                    if (MIME_FLAC.equalsIgnoreCase(type)) return true;
                }
            }
        } catch (Exception ignored) { }
        return false;
    }

    /**
     * Keeps the first encodeChannels channels of each interleaved frame and drops the rest, with
     * no averaging; 6 channels in 1200 bytes (100 frames) become 400 bytes.
     */
    private int downmix(int validLength) {
        int frames = validLength / (sourceChannels * 2);
        int outputLength = frames * encodeChannels * 2;
        if (feedBuffer.length < outputLength) feedBuffer = new byte[outputLength];
        for (int i = 0; i < frames; i++) {
            System.arraycopy(carry, i * sourceChannels * 2,
                    feedBuffer, i * encodeChannels * 2, encodeChannels * 2);
        }
        return outputLength;
    }

    /**
     * Derived from frames queued so far; e.g. 22050 frames at 44100 Hz gives 500000 us.
     */
    private long presentationTimeUs() {
        return totalSamples * 1_000_000L / sampleRate;
    }

    /**
     * Grows carry to exactly the needed size, copying the buffered prefix first.
     */
    private void appendCarry(byte[] source, int offset, int length) {
        if (carry.length < carryLength + length) {
            byte[] expanded = new byte[carryLength + length];
            System.arraycopy(carry, 0, expanded, 0, carryLength);
            carry = expanded;
        }
        System.arraycopy(source, offset, carry, carryLength, length);
        carryLength += length;
    }

    /**
     * Keeps the newest bytes: for stereo, a full 16384-byte tail plus a 4096-byte chunk shifts the
     * last 12288 old bytes to the front and appends the chunk.
     */
    private void rememberTail(byte[] source, int offset, int length) {
        int retained = Math.min(legacyTailLength, legacyTail.length - length);
        System.arraycopy(legacyTail, legacyTailLength - retained, legacyTail, 0, retained);
        System.arraycopy(source, offset, legacyTail, retained, length);
        legacyTailLength = retained + length;
    }

    /**
     * Encodes frames fed but never reported in output blocks; 50000 fed and 49152 emitted leaves
     * 848, taken from the end of legacyTail, with frame number 49152 / 4096 = 12.
     */
    private void finishLegacyTail() throws IOException {
        long remainingSamples = totalSamples - legacyOutputSamples;
        if (remainingSamples == 0) return;
        // More emitted than fed, or more than one 4096-frame block missing, counts as a failed
        // encode.
        if (remainingSamples < 0 || remainingSamples > LEGACY_BLOCK_SAMPLES)
            throw new IOException("FLAC 编码器未完整输出音频");
        int tailSamples = (int) remainingSamples;
        int tailBytes = tailSamples * encodeChannels * 2;
        if (tailBytes > legacyTailLength) throw new IOException("FLAC 末块采样不足");
        // Happens only if the encoder gave neither config nor frames; the header then declares
        // 4096-sample blocks.
        if (streamInfoOffset < 0) writeSynthesizedHeader(LEGACY_BLOCK_SAMPLES);
        file.write(FlacTailFrame.encode(legacyTail, legacyTailLength - tailBytes,
                tailSamples, encodeChannels, sampleRate,
                legacyOutputSamples / LEGACY_BLOCK_SAMPLES));
    }

}
