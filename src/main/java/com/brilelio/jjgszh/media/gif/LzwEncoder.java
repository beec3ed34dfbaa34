/*
 * Compresses one frame of palette indices into GIF LZW data. encodeFrame walks the indices through
 * a trie kept in children, and emitCode packs variable-width codes least-significant bit first
 * into bitBuffer. writeByte gathers the bytes into 255-byte sub-blocks, and finishStream pads the
 * last byte and writes the terminator. Code widths and the dictionary are reset at the start of
 * each frame, so one instance encodes frames one after another.
 */
package com.brilelio.jjgszh.media.gif;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;

/**
 * GIF 帧数据的 LZW 编码器。
 *
 * <p>字典是一维整型字典树：{@code children[prefix<<8 | byte]} 存「孩子码 + 1」（0 表示
 * 无孩子），容量 2^20。编码器实例跨帧复用字典与 255 字节子块缓冲。
 */
public final class LzwEncoder {

    private static final int MAX_CODE_SIZE = 12;
    private static final int CODE_LIMIT = 1 << MAX_CODE_SIZE;
    private static final int DICT_SLOTS = 1 << 20;
    private static final int SUB_BLOCK_SIZE = 255;

    private final OutputStream out;
    /**
     * Holds code+1 so that 0 means absent. Codes stay below 4096, and keys stay below 2^20 because
     * a prefix code has at most 12 bits.
     */
    private final short[] children = new short[DICT_SLOTS];
    private final byte[] block = new byte[SUB_BLOCK_SIZE];

    private int blockLength;
    private int bitBuffer;
    private int bitCount;

    private int initialCodeSize;
    private int codeSize;
    private int maxCode;
    private int nextCode;
    private boolean clearPending;

    public LzwEncoder(OutputStream out) {
        this.out = out;
    }

    /**
     * 编码一整帧，追加到底层流（含 GIF 的 LZW 最小码长字节、子块序列与终结符）。
     *
     * @param indices   每像素调色板色号。
     * @param colorBits 调色板位数 n（色号必须 < 2^n；最小码长 = max(2, min(8, n))）。
     */
    public void encodeFrame(byte[] indices, int colorBits) throws IOException {
        // For example, colorBits 4 gives clear code 16, end code 17, first free code 18 and a
        // starting width of 5 bits.
        int minCodeSize = Math.max(2, Math.min(8, colorBits));
        out.write(minCodeSize);

        int clearCode = 1 << minCodeSize;       // 清空码
        int endCode = clearCode + 1;            // 结束码
        initialCodeSize = minCodeSize + 1;
        codeSize = initialCodeSize;
        maxCode = (1 << codeSize) - 1;
        nextCode = clearCode + 2;
        clearPending = false;

        // Cleared per frame, so no dictionary entries carry over from an earlier frame.
        resetDictionary();
        emitCode(clearCode);
        // An empty frame still yields a stream of just the clear and end codes.
        if (indices.length == 0) {
            emitCode(endCode);
            finishStream();
            return;
        }

        // current is the code of the longest match so far; a single index is its own code.
        int current = indices[0] & 0xFF;
        for (int p = 1; p < indices.length; p++) {
            int next = indices[p] & 0xFF;
            int key = (current << 8) | next;
            int existing = children[key];
            if (existing != 0) {
                current = existing - 1;
            } else {
                emitCode(current);
                // New strings are added up to code 4095. After that the dictionary is wiped and a
                // clear code sent, with clearPending telling emitCode to reset the width after
                // that code.
                if (nextCode < CODE_LIMIT) {
                    children[key] = (short) (nextCode + 1);
                    nextCode++;
                } else {
                    // 字典满：清空字典并输出清空码。
                    resetDictionary();
                    nextCode = clearCode + 2;
                    clearPending = true;
                    emitCode(clearCode);
                }
                current = next;
            }
        }

        emitCode(current);
        emitCode(endCode);
        finishStream();
    }

    private void emitBits(int code, int size) throws IOException {
        // Whole bytes leave as soon as eight bits gather, so at most seven bits stay buffered
        // between codes.
        bitBuffer |= code << bitCount;
        bitCount += size;
        while (bitCount >= 8) {
            writeByte(bitBuffer & 0xFF);
            bitBuffer >>>= 8;
            bitCount -= 8;
        }
    }

    private void emitCode(int code) throws IOException {
        emitBits(code, codeSize);

        // 清空码发出后把码长复位；否则字典超出当前码长时码长加一（上限 12 位）。
        if (clearPending) {
            codeSize = initialCodeSize;
            maxCode = (1 << codeSize) - 1;
            clearPending = false;
        } else if (nextCode > maxCode && codeSize < MAX_CODE_SIZE) {
            codeSize++;
            // At 12 bits maxCode becomes 4096 rather than 4095, so the width never grows past 12.
            maxCode = codeSize == MAX_CODE_SIZE ? CODE_LIMIT : (1 << codeSize) - 1;
        }
    }

    private void writeByte(int b) throws IOException {
        block[blockLength++] = (byte) b;
        // GIF data sub-blocks hold at most 255 bytes, each preceded by its length byte.
        if (blockLength == SUB_BLOCK_SIZE) {
            flushBlock();
        }
    }

    private void flushBlock() throws IOException {
        if (blockLength == 0) {
            return;
        }
        out.write(blockLength);
        out.write(block, 0, blockLength);
        blockLength = 0;
    }

    private void finishStream() throws IOException {
        // Pads the remaining bits of the last code into one final byte.
        if (bitCount > 0) {
            writeByte(bitBuffer & 0xFF);
        }
        bitBuffer = 0;
        bitCount = 0;
        flushBlock();
        out.write(0); // 块序列终结符
    }

    private void resetDictionary() {
        Arrays.fill(children, (short) 0);
    }

}
