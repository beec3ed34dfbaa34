package com.brilelio.jjgszh.media;

import d1.g0_2;

import g1.q_2;

// Forwards progress callbacks or listener events to the configured target.
public final class ProgressRouter implements PcmDecoder.Progress, AudioConverter.Progress, q_2.a_2 {
   public final int kind;
   public final Object target;

   public ProgressRouter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   /**
    * The builder is not stored. Kind 3 serves only invoke, which needs the g0_2 item.
    */
   public ProgressRouter(m1.b_2.a_2 builder, g0_2 item) {
      this.kind = 3;
      this.target = item;
   }

   @Override
   public void invoke(Object listener) {
      g0_2 item = (g0_2) this.target;
      ((m1.b_2) listener).a(item);
   }

   @Override
   public void onProgress(float fraction) {
      // Kind 0 goes to an AudioTrimmer.Progress target. Every other kind, including 3, goes to a
      // MediaConvertActivity.
      switch (this.kind) {
         case 0:
            ((AudioTrimmer.Progress) this.target).onProgress(fraction);
            return;
         default:
            MediaConvertActivity.onConvertProgress((MediaConvertActivity) this.target, fraction);
            return;
      }
   }
}
