/*
 * Casts the stored target to AudioTrimmer.Progress on each call and passes the media-trim fraction
 * through unchanged.
 */
package com.brilelio.jjgszh.media;

// Forwards trim progress to an AudioTrimmer.Progress target.
public final class TrimmerCallbackAdapter implements MediaTrimmer.Progress {
   public final Object target;

   public TrimmerCallbackAdapter(Object target) {
      this.target = target;
   }

   @Override
   public void onProgress(float fraction) {
      ((AudioTrimmer.Progress) this.target).onProgress(fraction);
   }
}
