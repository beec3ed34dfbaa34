/*
 * Binds a clip index and the clip list to a single-fraction decode callback. Each decode fraction
 * then reaches AudioMerger.notifyProgress together with that index and list, and from there the
 * merge progress.
 */
package com.brilelio.jjgszh.media;

import java.util.List;

// Forwards one clip's decode progress, with its index, to the merge progress.
public final class MergeProgressAdapter implements PcmDecoder.Progress {
   public final int index;
   public final Object progress;
   public final Object list;

   public MergeProgressAdapter(AudioMerger.Progress progress, int index, List list) {
      this.progress = progress;
      this.index = index;
      this.list = list;
   }

   @Override
   public void onProgress(float fraction) {
      AudioMerger.Progress mergeProgress = (AudioMerger.Progress) this.progress;
      List items = (List) this.list;
      AudioMerger.notifyProgress(mergeProgress, this.index, items, fraction);
   }
}
