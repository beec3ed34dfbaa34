// Stand-in for media3-effect's androidx.media3.effect.Presentation, which is not served: only the
// members the app calls. The Media3 stand-in's Transformer applies no effects.
package androidx.media3.effect;

import androidx.media3.common.Effect;

public final class Presentation implements Effect {
    public static final int LAYOUT_SCALE_TO_FIT = 0;

    private Presentation() {
    }

    /** Scales so the shorter side is {@code shortSide} pixels, keeping the aspect ratio. */
    public static Presentation createForShortSide(int shortSide) {
        return new Presentation();
    }

    public static Presentation createForWidthAndHeight(int width, int height, int layout) {
        return new Presentation();
    }
}
