package com.brilelio.jjgszh.media;

import d1.i0_2;
import d1.w_2;

import g1.q_2;

import k1.e2_2;
import k1.l_2;
import k1.m1_2;
import k1.r1_2;

import l1.d1_2;

// Forwards progress callbacks or listener events to the configured target.
public final class TrimmerCallbackAdapter implements MediaTrimmer.Progress, m1_2.a_2, q_2.a_2 {
   public final Object target;

   public TrimmerCallbackAdapter(Object target) {
      this.target = target;
   }

   /**
    * The target must be an r1_2. The pair is recorded in owner.j and owner.k before owner.o()
    * runs.
    */
   @Override
   public void a(m1_2 source, w_2 id, long position) {
      r1_2 owner = (r1_2) this.target;
      d1.r_2.r(!owner.r);
      l_2.a();
      owner.j.add(new e2_2(id, position));
      owner.k.put(id.a, new r1_2.d_2(source, position));
      owner.o();
   }

   @Override
   public void invoke(Object listener) {
      // Here the target must be a d1_2.
      d1_2 source = (d1_2) this.target;
      ((i0_2.b_2) listener).k(source.f);
   }

   @Override
   public void onProgress(float fraction) {
      ((AudioTrimmer.Progress) this.target).onProgress(fraction);
   }
}
