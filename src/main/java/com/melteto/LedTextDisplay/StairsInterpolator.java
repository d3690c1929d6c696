/*
 * Turns smooth animation progress into equal flat steps; with zero steps, input passes through
 * unchanged.
 */
package com.melteto.LedTextDisplay;

import android.view.animation.Interpolator;

final class StairsInterpolator implements Interpolator {

   private static final String TAG = "StairsInterpolator";
   private static final boolean DBG = false;

   private int steps; // 0 for unlimited resolution.

   StairsInterpolator(int resolution) {
      steps = resolution;
   }

   @Override
   public float getInterpolation(float input) {
      // With 4 steps, input 0.6 gives (int) 2.4 = 2, so 0.5.
      return steps != 0 ? (float) (int) (input * steps) / steps : input;
   }
}
