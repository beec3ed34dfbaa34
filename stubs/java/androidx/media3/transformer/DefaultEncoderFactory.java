// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls. The stand-in does not re-encode, so the settings are not used.
package androidx.media3.transformer;

import android.content.Context;

public final class DefaultEncoderFactory implements Codec.EncoderFactory {

    private DefaultEncoderFactory() {
    }

    public static final class Builder {
        public Builder(Context context) {
        }

        public Builder setRequestedVideoEncoderSettings(VideoEncoderSettings settings) {
            return this;
        }

        public Builder setEnableFallback(boolean enableFallback) {
            return this;
        }

        public DefaultEncoderFactory build() {
            return new DefaultEncoderFactory();
        }
    }
}
