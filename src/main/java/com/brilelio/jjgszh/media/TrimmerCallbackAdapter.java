package com.brilelio.jjgszh.media;

// Forwards progress callbacks or listener events to the configured target.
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
