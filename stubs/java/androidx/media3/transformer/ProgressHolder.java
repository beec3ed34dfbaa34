// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls.
package androidx.media3.transformer;

public final class ProgressHolder {
    /** 0..100, set by {@link Transformer#getProgress}. */
    public int progress;
}
