/*
 * Relays each PDF render progress fraction to the static MediaConvertActivity.onDocPdfProgress
 * hook, casting the stored target to MediaConvertActivity on every call.
 */
package com.brilelio.jjgszh.media;

import com.brilelio.jjgszh.doc.DocPdfRenderer;

// Forwards progress callbacks to the activity.
public final class ActivityProgressAdapter implements DocPdfRenderer.Progress {
   public final Object target;

   public ActivityProgressAdapter(Object target) {
      this.target = target;
   }

   @Override
   public void onProgress(float fraction) {
      MediaConvertActivity.onDocPdfProgress((MediaConvertActivity) this.target, fraction);
   }
}
