// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls. The stand-in applies no effects.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

public final class Effects {
    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
    }
}
