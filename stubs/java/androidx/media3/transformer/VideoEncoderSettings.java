// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls. The stand-in does not re-encode, so the bitrate is only kept.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    /** Bits per second. */
    final int bitrate;

    private VideoEncoderSettings(int bitrate) {
        this.bitrate = bitrate;
    }

    public static final class Builder {
        private int bitrate = -1;

        public Builder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings(bitrate);
        }
    }
}
