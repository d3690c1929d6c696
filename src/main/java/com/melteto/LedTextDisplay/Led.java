package com.melteto.LedTextDisplay;

/**
 * Host for all LED settings that are common to all screens
 */

final class Led {

    // Motion packet types
    static final int MOTION_COUNT = 5;
    static final int BLINK = 1;
    static final int SCROLL = 2;

    // Motion parameters
    static final int BLINK_TYP = 1300;  // in millisec
    static final int BLINK_MIN = 100;
    static final int BLINK_MAX = 2500;

    static final int SCROLL_TYP = 245;  // in pixels per sec
    static final int SCROLL_MIN = 10;
    static final int SCROLL_MAX = 480;

    /**
     * 1000 / 15 = 66.67, truncated to 66 ms per dot step.
     */
    static final int DOT_STEP_MIN = (int)(1000f / 15f); // in millisec for 15 fps 

    // Char display time in millisec for swipe motion or increase/decrease
    static final int CHAR_SHIFT_TIME = 500;
}
