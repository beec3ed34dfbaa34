// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls. The stand-in does not re-encode, so the bitrate is not used.
package androidx.media3.transformer;

public final class VideoEncoderSettings {
    private VideoEncoderSettings() {
    }

    public static final class Builder {
        /** Bits per second. */
        public Builder setBitrate(int bitrate) {
            return this;
        }

        public VideoEncoderSettings build() {
            return new VideoEncoderSettings();
        }
    }
}
