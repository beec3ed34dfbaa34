// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls. The stand-in applies no effects.
package androidx.media3.transformer;

import androidx.media3.common.Effect;
import androidx.media3.common.audio.AudioProcessor;

import java.util.List;

public final class Effects {
    final List<AudioProcessor> audioProcessors;
    final List<Effect> videoEffects;

    public Effects(List<AudioProcessor> audioProcessors, List<Effect> videoEffects) {
        this.audioProcessors = audioProcessors;
        this.videoEffects = videoEffects;
    }
}
