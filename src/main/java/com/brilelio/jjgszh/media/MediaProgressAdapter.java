package com.brilelio.jjgszh.media;

import d1.i0_2;

import g1.q_2;

import l1.d1_2;

// Forwards progress callbacks and listener events to the stored target.
public final class MediaProgressAdapter implements PcmDecoder.Progress, AudioMerger.Progress, q_2.a_2 {
   /**
    * The expected runtime type depends on which method is called. A mismatched target fails with
    * ClassCastException.
    */
   public final Object target;

   public MediaProgressAdapter(Object target) {
      this.target = target;
   }

   @Override
   public void invoke(Object listener) {
      // Here the target must be a d1_2 and the listener an i0_2.b_2.
      d1_2 source = (d1_2) this.target;
      ((i0_2.b_2) listener).C(source.l());
   }

   @Override
   public void onProgress(float fraction) {
      ((AudioConverter.Progress) this.target).onProgress(fraction);
   }

   @Override
   public void onProgress(int index, int count, float fraction) {
      MediaConvertActivity.onMergeProgress((MediaConvertActivity) this.target, index, count, fraction);
   }
}
