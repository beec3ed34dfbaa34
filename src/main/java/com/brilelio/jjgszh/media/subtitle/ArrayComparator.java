package com.brilelio.jjgszh.media.subtitle;

import java.util.Comparator;

public final class ArrayComparator implements Comparator {

    /**
     * Mode 0 compares long[] values through SubtitleParser. Any other mode casts both arguments to
     * byte[], so mixing types throws ClassCastException.
     */
    public ArrayComparator(int classId) {
        this.mode = classId;
    }

    public final int mode;

    @Override
    public int compare(Object x, Object y) {
        switch (mode) {
        case 0:
            return SubtitleParser.compareTimes((long[]) x, (long[]) y);
        default:
            // Shorter arrays first, then element-wise by signed byte value.
            byte[] first = (byte[]) x;
            byte[] second = (byte[]) y;
            // Neither subtraction can overflow, because lengths are non-negative and signed byte
            // differences stay within -255..255.
            if (first.length != second.length) {
                return first.length - second.length;
            } else {
                int i = 0;

                while (i < first.length) {
                    if (first[i] != second[i]) {
                        return first[i] - second[i];
                    }

                    ++i;
                }

                return 0;
            }
        }
    }
}
