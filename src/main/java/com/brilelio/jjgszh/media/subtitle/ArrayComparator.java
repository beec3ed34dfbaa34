package com.brilelio.jjgszh.media.subtitle;

import java.util.Comparator;

public final class ArrayComparator implements Comparator {

    /**
     * Mode 0 compares long[] values through SubtitleParser; there is no other mode.
     */
    public ArrayComparator(int mode) {
        this.mode = mode;
    }

    public final int mode;

    @Override
    public int compare(Object x, Object y) {
        switch (mode) {
        case 0:
        default:
            return SubtitleParser.compareTimes((long[]) x, (long[]) y);
        }
    }
}
