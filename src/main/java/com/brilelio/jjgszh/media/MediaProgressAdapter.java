/*
 * Adapts one stored target to two progress interfaces: the single-fraction callback casts it to
 * AudioConverter.Progress, while the indexed merge callback casts it to MediaConvertActivity.
 */
package com.brilelio.jjgszh.media;

// Forwards progress callbacks to the stored target.
public final class MediaProgressAdapter implements PcmDecoder.Progress, AudioMerger.Progress {
   public final Object target;

   public MediaProgressAdapter(Object target) {
      this.target = target;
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
