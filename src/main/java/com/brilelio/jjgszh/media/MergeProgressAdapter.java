package com.brilelio.jjgszh.media;

import d1.i0_2;

import g1.q_2;

import java.util.List;

// Forwards merge progress or listener events to the stored targets.
public final class MergeProgressAdapter implements PcmDecoder.Progress, q_2.a_2 {
   public final int index;
   public final Object progress;
   public final Object list;

   /**
    * This constructor serves invoke. The other serves onProgress. Calling the method that does not
    * match the constructor fails its casts.
    */
   public MergeProgressAdapter(int index, i0_2.c_2 first, i0_2.c_2 second) {
      this.index = index;
      this.progress = first;
      this.list = second;
   }

   public MergeProgressAdapter(AudioMerger.Progress progress, int index, List list) {
      this.progress = progress;
      this.index = index;
      this.list = list;
   }

   @Override
   public void invoke(Object listener) {
      i0_2.c_2 first = (i0_2.c_2) this.progress;
      i0_2.c_2 second = (i0_2.c_2) this.list;
      ((i0_2.b_2) listener).o(this.index, first, second);
   }

   /**
    * Requires the AudioMerger.Progress and List constructor. The stored index goes along with each
    * fraction.
    */
   @Override
   public void onProgress(float fraction) {
      AudioMerger.Progress mergeProgress = (AudioMerger.Progress) this.progress;
      List items = (List) this.list;
      AudioMerger.notifyProgress(mergeProgress, this.index, items, fraction);
   }
}
