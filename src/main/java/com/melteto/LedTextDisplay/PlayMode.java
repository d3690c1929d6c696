/*
 * Bundles one playback mode's settings: a speed range, a speed, a button id, and the listeners for
 * direction clicks and speed-bar changes.
 */
package com.melteto.LedTextDisplay;

import android.view.View;
import android.widget.SeekBar;

/**
 * A class to carry the settings for each mode.
 */
final class PlayMode {

   int speedMin;
   int speed; // Default speed.
   int speedMax;

   int buttonId;
   View.OnClickListener dirListener;
   SeekBar.OnSeekBarChangeListener speedListener;

   PlayMode(int speedMin, int speedDefault, int speedMax, int btnId,
                   View.OnClickListener dirListener, SeekBar.OnSeekBarChangeListener listener) {

      this.speedMin = speedMin;
      // The constructor sets speed from speedDefault; the field is not final, so it can later
      // differ from the default.
      speed = speedDefault;
      this.speedMax = speedMax;

      buttonId = btnId;
      this.dirListener = dirListener;
      speedListener = listener;
   }
}
