/*
 * Holds one timed subtitle or lyric line in microseconds; the constructor normalises its inputs so
 * every instance has a non-negative start, an end no earlier than the start, and non-null text.
 */
package com.brilelio.jjgszh.media.subtitle;

/**
 * 一条带时间轴的字幕。
 */
public final class Cue {

    /** 开始时间，微秒。 */
    public final long startUs;

    /** 结束时间，微秒。 */
    public final long endUs;

    /** 字幕文字，可能跨多行。 */
    public final String text;

    /**
     * Clamping makes durationUs never negative: Cue(-5, -10, null) becomes start 0, end 0, text
     * "".
     */
    public Cue(long startUs, long endUs, String text) {
        this.startUs = Math.max(0L, startUs);
        this.endUs = Math.max(this.startUs, endUs);
        this.text = text == null ? "" : text;
    }

    /** 显示时长，微秒。 */
    public long durationUs() {
        return endUs - startUs;
    }

    /** 文字去掉空白后是否为空。 */
    public boolean isEmpty() {
        return text.trim().isEmpty();
    }

    @Override
    public String toString() {
        return "[" + startUs + "," + endUs + "]" + text;
    }
}
