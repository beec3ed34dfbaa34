package app.animation;

import android.graphics.drawable.AnimatedImageDrawable;

public final class AnimatedDrawableHelper {
    /**
     * A repeat count of zero plays the animation once, then stops.
     */
    public static void disableRepeat(AnimatedImageDrawable d) { d.setRepeatCount(0); }
}
