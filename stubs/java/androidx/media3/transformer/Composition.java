// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.List;

public final class Composition {
    final List<EditedMediaItemSequence> sequences;

    private Composition(List<EditedMediaItemSequence> sequences) {
        this.sequences = sequences;
    }

    public static final class Builder {
        private final List<EditedMediaItemSequence> sequences = new ArrayList<>();

        public Builder(EditedMediaItemSequence sequence, EditedMediaItemSequence... sequences) {
            this.sequences.add(sequence);
            for (EditedMediaItemSequence s : sequences) {
                this.sequences.add(s);
            }
        }

        public Builder(List<EditedMediaItemSequence> sequences) {
            this.sequences.addAll(sequences);
        }

        /** The stand-in always copies the samples as they are. */
        public Builder setTransmuxVideo(boolean transmuxVideo) {
            return this;
        }

        public Composition build() {
            return new Composition(new ArrayList<>(sequences));
        }
    }
}
