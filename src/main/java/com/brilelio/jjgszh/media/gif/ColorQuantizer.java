/*
 * Builds a GIF palette of at most 256 colors. Accumulator folds pixels into a 32768-bucket
 * histogram of counts and channel sums, and buildPalette gathers the non-empty buckets for
 * splitBoxes. splitBoxes repeatedly measures, sorts and halves boxes of buckets, and each final
 * box becomes one palette entry at its weighted mean color. The returned Palette maps any pixel
 * through the same bucketing to an index, so accumulation must finish before build.
 */
package com.brilelio.jjgszh.media.gif;

import java.util.Arrays;

/**
 * 全局调色板量化。
 *
 * <p>直方图 + 中位切分（median-cut）：把 RGB 切成 5 位/通道共 32768 桶，
 * 每个非空桶按像素数加权，反复沿体积最大的盒子的选定轴二分，取每个末端盒的加权质心
 * 作为一个调色板色。桶→色号再经一张 32768 项的查找表 O(1) 完成。
 */
public final class ColorQuantizer {

    /** 5 位/通道 → 32768 桶。 */
    private static final int BUCKETS = 32768;

    private ColorQuantizer() { }

    /** 把一个 0xRRGGBB 像素映射到它的 5 位/通道桶号（0..32767）。 */
    public static int toBucket(int rgb) {
        return bucketOf(rgb);
    }

    /** 由累加好的直方图跑中位切分，产出调色板 + 桶→色号查找表。 */
    public static Palette createPalette(long[] count, long[] sumR, long[] sumG, long[] sumB, int used, int maxColors) {
        return buildPalette(count, sumR, sumG, sumB, used, maxColors);
    }

    /** 把一个 0xRRGGBB 像素映射到它的 5 位/通道桶号（0..32767）。 */
    private static int bucketOf(int rgb) {
        // Keeps the top 5 bits of each 8-bit channel and packs them as R<<10|G<<5|B. For example,
        // 0xFF8040 gives r=31, g=16, b=8 and bucket 32264.
        int r = (rgb >> 19) & 0x1F;
        int g = (rgb >> 11) & 0x1F;
        int b = (rgb >> 3) & 0x1F;
        return (r << 10) | (g << 5) | b;
    }

    // ---- 中位切分 ----

    /**
     * 由已累加好的直方图（{@code count/sumR/sumG/sumB}，长度 {@value #BUCKETS}，
     * {@code used} 为非空桶数）跑中位切分，产出调色板 + 桶→色号查找表。
     */
    private static Palette buildPalette(long[] count, long[] sumR, long[] sumG, long[] sumB, int used, int maxColors) {
        // Clamps the request to 2..256, so maxColors 1 allows 2 boxes and 1000 allows 256, the
        // most a byte index can address.
        int target = Math.max(2, Math.min(256, maxColors));
        if (used == 0) {
            // 无像素：给一个黑白两色的占位调色板，LZW 照常工作。
            byte[] table = new byte[3 * 2];
            table[3] = (byte) 0xFF;
            table[4] = (byte) 0xFF;
            table[5] = (byte) 0xFF;
            // The all-zero lookup table sends every bucket to index 0, the black entry.
            return new Palette(table, 2, new byte[BUCKETS]);
        }
        // Sized by used, which must equal the number of non-zero counts; buckets are collected in
        // ascending order.
        int[] boxBuckets = new int[used];
        int n = 0;
        for (int b = 0; b < BUCKETS; b++) {
            if (count[b] != 0) boxBuckets[n++] = b;
        }

        Box[] boxes = splitBoxes(boxBuckets, count, target);

        // GIF 全局色表必须取 2^n 且 code size ≥ 2：把实际盒数向上补齐到 2 的幂。
        int paletteSize = 2;
        while (paletteSize < boxes.length) paletteSize <<= 1;
        // The table is padded to a power of two: 5 boxes give paletteSize 8, and entries 5..7 stay
        // zero.
        byte[] table = new byte[paletteSize * 3];
        byte[] bucketToIndex = new byte[BUCKETS];
        for (int i = 0; i < boxes.length; i++) {
            Box box = boxes[i];
            long cnt = 0, rr = 0, gg = 0, bb = 0;
            for (int p = box.start; p < box.end; p++) {
                int bk = boxBuckets[p];
                cnt += count[bk];
                rr += sumR[bk];
                gg += sumG[bk];
                bb += sumB[bk];
                // Each non-empty bucket gets its box's index, stored as a signed byte that readers
                // mask back to 0..255.
                bucketToIndex[bk] = (byte) i;
            }
            if (cnt > 0) {
                // Integer mean of the real 8-bit sums, not the bucket center. For example, a red
                // sum of 300 over 2 pixels gives 150.
                table[i * 3] = (byte) (rr / cnt);
                table[i * 3 + 1] = (byte) (gg / cnt);
                table[i * 3 + 2] = (byte) (bb / cnt);
            }
            // 补齐区间留黑色，无像素映射到它们。
        }
        return new Palette(table, boxes.length, bucketToIndex);
    }

    /** 增量累加器：可分批喂入像素（内存为四个 long[]，共 1MB），最后一次 build。 */
    public static final class Accumulator {
        private final long[] count = new long[BUCKETS];
        private final long[] sumR = new long[BUCKETS];
        private final long[] sumG = new long[BUCKETS];
        private final long[] sumB = new long[BUCKETS];
        /**
         * Counts distinct buckets seen, raised only on a bucket's first pixel, which is the figure
         * buildPalette sizes its array by.
         */
        private int used;

        /** 把一段像素并入直方图。可选 {@code toBucket} 接收每像素桶号（复用同次扫描）。 */
        public void add(int[] pixels, short[] toBucket) {
            for (int i = 0; i < pixels.length; i++) {
                int rgb = pixels[i];
                int bk = ColorQuantizer.toBucket(rgb);
                if (count[bk] == 0) used++;
                count[bk]++;
                sumR[bk] += (rgb >> 16) & 0xFF;
                sumG[bk] += (rgb >> 8) & 0xFF;
                sumB[bk] += rgb & 0xFF;
                // Bucket numbers are at most 32767, so the short cast stays non-negative; toBucket
                // must be at least as long as pixels.
                if (toBucket != null) toBucket[i] = (short) bk;
            }
        }

        /** 用当前直方图跑中位切分，产出调色板 + 桶→色号查找表。 */
        public Palette build(int maxColors) {
            // The histogram is not reset, so later add calls followed by another build cover all
            // pixels so far.
            return ColorQuantizer.createPalette(count, sumR, sumG, sumB, used, maxColors);
        }
    }

    /**
     * 量化结果：调色板 + 桶→色号查找表。
     */
    public static final class Palette {
        /** 调色板 RGB 字节，长度 = paletteSize*3，paletteSize = 2^k ≥ colorCount。 */
        public final byte[] table;
        /** 实际使用的有效颜色数（≤ paletteSize，中位切分可能因盒子不足而更少）。 */
        public final int colorCount;
        /**
         * Buckets never counted keep index 0.
         */
        private final byte[] bucketToIndex;

        public Palette(byte[] table, int colorCount, byte[] bucketToIndex) {
            this.table = table;
            this.colorCount = colorCount;
            this.bucketToIndex = bucketToIndex;
        }

        /** 把前 {@code count} 个桶号批量映射成色号（写入 indices[0..count)）。 */
        public void mapBuckets(short[] buckets, int count, byte[] indices) {
            for (int i = 0; i < count; i++) {
                indices[i] = bucketToIndex[buckets[i] & 0xFFFF];
            }
        }

        /** 把一组像素映射成色号（0..paletteSize-1）。 */
        public byte[] mapFrame(int[] pixels) {
            byte[] out = new byte[pixels.length];
            for (int i = 0; i < pixels.length; i++) {
                out[i] = bucketToIndex[ColorQuantizer.toBucket(pixels[i])];
            }
            return out;
        }

        /** 单个像素的色号。 */
        public int indexOf(int rgb) {
            // The mask turns the signed byte back into 0..255, so index 200, stored as -56,
            // returns 200.
            return bucketToIndex[ColorQuantizer.toBucket(rgb)] & 0xFF;
        }
    }

    /** 调色板切分出的一个盒子：[start,end) 是非空桶数组中的区间；axis: 0=R 1=G 2=B。 */
    public static final class Box {
        /**
         * start/end bound the box in the bucket array. volume is the weighted spread from measure,
         * or -1 after a failed split. pixels is the summed count and axis is the channel to split
         * on.
         */
        int start, end;
        int volume;
        long pixels;
        int axis;

        public Box(int start, int end) {
            this.start = start;
            this.end = end;
        }
    }

    /** 对非空桶数组做中位切分，最多切出 maxColors 个盒子（会就地重排桶数组）。 */
    private static Box[] splitBoxes(int[] boxBuckets, long[] count, int maxColors) {
        // Scratch buffer for the counting sort, sized for the whole bucket array so any box fits.
        int[] boxKeys = new int[boxBuckets.length];
        Box root = new Box(0, boxBuckets.length);
        measure(root, boxBuckets, count);

        Box[] boxes = new Box[maxColors];
        boxes[0] = root;
        int number = 1;
        while (number < maxColors) {
            // 取体积最大且有 ≥ 2 个桶的盒子切分。
            int best = -1, bestVolume = -1;
            for (int i = 0; i < number; i++) {
                Box c = boxes[i];
                // A box holding one bucket cannot be divided.
                if (c.end - c.start < 2) continue;
                if (c.volume > bestVolume) {
                    bestVolume = c.volume;
                    best = i;
                }
            }
            // Stops early once no box can be split, so fewer than maxColors boxes may result.
            if (best < 0) break;
            Box b = boxes[best];
            // Sorting the box's slice on its axis makes the two halves contiguous sub-ranges.
            sortByAxis(boxBuckets, b.start, b.end, b.axis, boxKeys);
            int mid = medianSplit(b, boxBuckets, count);
            // bestVolume starts at -1 and the test is strict, so a volume of -1 keeps this box
            // from ever being picked again.
            if (mid <= b.start || mid >= b.end) {
                b.volume = -1; // 无法切分，不再尝试
                continue;
            }
            // The left half keeps its slot and shrinks in place; the right half is appended, and
            // both are re-measured for the next round.
            Box right = new Box(mid, b.end);
            b.end = mid;
            measure(b, boxBuckets, count);
            measure(right, boxBuckets, count);
            boxes[number++] = right;
        }
        return Arrays.copyOf(boxes, number);
    }

    /** 算盒子的像素数、体积与切分轴。 */
    private static void measure(Box b, int[] boxBuckets, long[] count) {
        long pixels = 0;
        // Minimums start at the top of 0..31 and maximums at the bottom, so the first bucket sets
        // both.
        int minR = 31, minG = 31, minB = 31;
        int maxR = 0, maxG = 0, maxB = 0;
        for (int i = b.start; i < b.end; i++) {
            int bk = boxBuckets[i];
            pixels += count[bk];
            int r = (bk >> 10) & 31, g = (bk >> 5) & 31, bl = bk & 31;
            if (r < minR) minR = r;
            if (r > maxR) maxR = r;
            if (g < minG) minG = g;
            if (g > maxG) maxG = g;
            if (bl < minB) minB = bl;
            if (bl > maxB) maxB = bl;
        }
        int lr = maxR - minR, lg = maxG - minG, lb = maxB - minB;
        b.pixels = pixels;
        // A sum of squared spans rather than a true volume. For example, spans r=10, g=4, b=6 give
        // 100+32+36=168.
        b.volume = lr * lr + lg * lg * 2 + lb * lb; // 绿通道权重 2
        int axis = 0;
        // Green wins ties with either channel; otherwise red is chosen unless blue's span is
        // larger. For example, lr=lb=5 and lg=3 picks red.
        if (lg >= lr && lg >= lb) axis = 1;
        else if (lr < lb) axis = 2;
        b.axis = axis;
    }

    /**
     * 在切分轴上找累积像素数刚过一半的位置，作为切分点。
     * 找不到时取区间中点（供 {@link #splitBoxes} 直接用作数组边界）。
     */
    private static int medianSplit(Box b, int[] boxBuckets, long[] count) {
        long half = b.pixels / 2;
        long running = 0;
        // Stopping one short of the end always leaves a bucket on the right. For example, counts
        // 4,4,4 give half 6, running totals 4 then 8, and a split at start+2.
        for (int i = b.start; i < b.end - 1; i++) {
            running += count[boxBuckets[i]];
            if (running >= half) {
                return i + 1;
            }
        }
        // Reached when the last bucket holds the median. For example, counts 1,1,10 never reach
        // half 6, so the split falls at start+1.
        return b.start + (b.end - b.start) / 2; // 兜底：中点切
    }

    /** 逐帧把像素并入直方图（见 {@link Accumulator#add}），最后用整个直方图生成一份调色板。 */
    public static Palette quantize(Iterable<int[]> frames, int maxColors) {
        // All frames feed one histogram, giving a single shared palette.
        Accumulator accumulator = new Accumulator();
        for (int[] pixels : frames) {
            accumulator.add(pixels, null);
        }
        return accumulator.build(maxColors);
    }

    /** 计数排序：按指定轴（0=R 1=G 2=B）的 5 位分量排序桶号。 */
    private static void sortByAxis(int[] boxBuckets, int from, int to, int axis, int[] buffer) {
        int shift = axis == 0 ? 10 : axis == 1 ? 5 : 0;
        // Counts sit one slot up, so the prefix sum turns counts[k] into the first output position
        // for key k.
        int[] counts = new int[33];
        for (int i = from; i < to; i++) {
            counts[((boxBuckets[i] >> shift) & 31) + 1]++;
        }
        for (int i = 1; i < 33; i++) counts[i] += counts[i - 1];
        for (int i = from; i < to; i++) {
            int key = (boxBuckets[i] >> shift) & 31;
            // A forward walk keeps equal keys in their prior order; buffer positions start at 0,
            // relative to from.
            buffer[counts[key]++] = boxBuckets[i];
        }
        System.arraycopy(buffer, 0, boxBuckets, from, to - from);
    }

}
