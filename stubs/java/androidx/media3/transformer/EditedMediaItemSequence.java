// Stand-in for media3-transformer (androidx.media3.transformer), which is not served: only the
// members the app calls.
package androidx.media3.transformer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class EditedMediaItemSequence {
    final List<EditedMediaItem> editedMediaItems;

    private EditedMediaItemSequence(List<EditedMediaItem> editedMediaItems) {
        this.editedMediaItems = editedMediaItems;
    }

    public static final class Builder {
        private final List<EditedMediaItem> items;

        public Builder(EditedMediaItem... editedMediaItems) {
            this(Arrays.asList(editedMediaItems));
        }

        public Builder(List<EditedMediaItem> editedMediaItems) {
            this.items = new ArrayList<>(editedMediaItems);
        }

        /** The stand-in copies only the tracks the first item has; no silent audio is added. */
        public Builder experimentalSetForceAudioTrack(boolean forceAudioTrack) {
            return this;
        }

        public EditedMediaItemSequence build() {
            return new EditedMediaItemSequence(new ArrayList<>(items));
        }
    }
}
