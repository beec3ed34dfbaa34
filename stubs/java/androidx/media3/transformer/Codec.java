// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls. Used only as a type.
package androidx.media3.transformer;

public interface Codec {
    interface EncoderFactory {
    }
}
