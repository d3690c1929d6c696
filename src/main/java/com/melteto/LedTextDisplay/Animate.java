/*
 * Builds a horizontal or vertical slide animation for moving from one rectangle's content to
 * another's. The distances come from both rectangles' widths or heights, multiplied by a scale
 * factor. The four constants choose the axis and the sign, and any other value yields null, so
 * callers must check the result.
 */
package com.melteto.LedTextDisplay;

import android.graphics.Rect;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

final class Animate {
    static final int LEFT = 1;
    static final int RIGHT = 2;
    static final int UP = 3;
    static final int DOWN = 4;

    static Animation scroll(int direction, Rect fromRect, Rect toRect, float scale) {
        int fromWidth = fromRect.width();
        int fromHeight = fromRect.height();
        int toWidth = toRect.width();
        int toHeight = toRect.height();
        int totalWidth = fromWidth + toWidth;
        // Integer halving puts any odd pixel on the right or bottom side: a total of 101 gives 50
        // on the left and 51 on the right.
        int leftWidth = totalWidth / 2;
        int rightWidth = totalWidth - leftWidth;
        int totalHeight = fromHeight + toHeight;
        int topHeight = totalHeight / 2;
        int bottomHeight = totalHeight - topHeight;

        Animation animation;
        switch (direction) {
            case LEFT:
                // If the outgoing rectangle is wider, the slide starts toWidth to the right and
                // ends fromWidth to the left, so widths 100 and 60 at scale 1 give 60 to -100.
                // Otherwise both ends use the halves, so widths 40 and 60 give 50 to -50.
                if (fromWidth > toWidth) {
                    animation = new TranslateAnimation(toWidth*scale,-fromWidth*scale,0,0);
                } else {
                    animation = new TranslateAnimation(rightWidth*scale,-leftWidth*scale,0,0);
                }
                break;
            case RIGHT:
                if (fromWidth > toWidth) {
                    animation = new TranslateAnimation(-fromWidth*scale, toWidth*scale,0,0);
                } else {
                    animation = new TranslateAnimation(-leftWidth*scale, rightWidth*scale,0,0);
                }
                break;
            case UP:
                if (fromHeight > toHeight) {
                    animation = new TranslateAnimation(0,0,toHeight*scale,-fromHeight*scale);
                } else {
                    animation = new TranslateAnimation(0,0,bottomHeight*scale,-topHeight*scale);
                }
                break;
            case DOWN:
                if (fromHeight > toHeight) {
                    animation = new TranslateAnimation(0,0,-fromHeight*scale,toHeight*scale);
                } else {
                    animation = new TranslateAnimation(0,0,-topHeight*scale,bottomHeight*scale);
                }
                break;
            // An unknown direction produces no animation and returns null.
            default:
                animation = null;
        }
        return animation;
    }
}
