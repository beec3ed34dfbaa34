package com.brilelio.jjgszh.media;

// Forwards progress callbacks to the configured target.
public final class ProgressRouter implements PcmDecoder.Progress, AudioConverter.Progress {
   public final int kind;
   public final Object target;

   public ProgressRouter(int kind, Object target) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public void onProgress(float fraction) {
      // Kind 0 goes to an AudioTrimmer.Progress target. Every other kind goes to a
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
