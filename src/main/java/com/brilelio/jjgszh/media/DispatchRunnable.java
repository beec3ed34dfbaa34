/*
 * Runs one deferred action chosen by kind: kind 0 calls SubtitleReadActivity.readSubtitles with
 * first cast to the activity and second cast to the Uri.
 */
package com.brilelio.jjgszh.media;

import android.net.Uri;

public final class DispatchRunnable implements Runnable {
   public final int kind;
   public final Object first;
   public final Object second;

   public DispatchRunnable(int kind, Object first, Object second) {
      this.kind = kind;
      this.first = first;
      this.second = second;
   }

   @Override
   public final void run() {
      // Any kind other than 0 falls through and does nothing.
      switch (this.kind) {
         case 0:
            SubtitleReadActivity.readSubtitles((SubtitleReadActivity) this.first, (Uri) this.second);
            return;
      }
   }
}
