package com.brilelio.jjgszh.media;

import android.content.Context;
import android.media.AudioManager;
import android.net.Uri;

import e1.h_2;

import k1.i2_2;
import k1.s0_2;

/**
 * The types of first and second must match kind, or the casts in run fail.
 */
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
      switch (this.kind) {
         case 0:
            SubtitleReadActivity.readSubtitles((SubtitleReadActivity) this.first, (Uri) this.second);
            return;
         case 1: {
            Context context = (Context) this.first;
            g1.i_2 target = (g1.i_2) this.second;
            // The static h_2.a is set from the audio service before d() runs on the target.
            h_2.a = (AudioManager) context.getSystemService("audio");
            target.d();
            return;
         }
         default: {
            i2_2 observer = (i2_2) this.first;
            s0_2 task = (s0_2) this.second;
            // Exceptions from the task go to the observer instead of propagating out of run.
            try {
               task.run();
            } catch (Exception e) {
               observer.a(e);
            }
            return;
         }
      }
   }
}
