/*
 * Tests LedView's dot layout and drawing, and the Animate and StairsInterpolator helpers, under
 * Robolectric. The view tests read LedView's fields directly after each step. Each view test
 * starts from ledView(), which sets the text, then the window, then the dot and the colour. It
 * then calls computeImageLayout, showTextImage, showImageLayout or createBitmap as the check
 * needs. The animation tests read the translation an Animation gives at a chosen fraction of its
 * run.
 */
package com.melteto.LedTextDisplay;

import static org.junit.Assert.*;

import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LedViewTest {

    private static LedView ledView(String text, int width, int height, int rows) {
        LedView view = new LedView(RuntimeEnvironment.getApplication());
        view.setLedText(text, Typeface.DEFAULT, 16, 1);
        view.setWindowBounds(width, height, rows);
        view.setDot(LedView.SQUARE, 1f, 0f);
        view.setMainColor(Color.WHITE);
        return view;
    }

    @Test
    public void windowFitsWholeColumnsOfTheRowSpacing() {
        LedView view = ledView("HELLO", 1000, 480, 16);
        // The spacing is the height split into rows, 480 / 16 = 30. A 1000 pixel width holds 33
        // whole columns of 30, so the window is trimmed to 33 × 30 = 990 pixels wide.
        assertEquals(30f, view.dotSpacing, 0f);
        assertEquals(33, view.winColumns);
        assertEquals(990f, view.winWidth, 0f);
        assertEquals(new Rect(0, 0, 990, 480), view.getWinRect());
    }

    @Test
    public void paintMatrixCentresTheTextOnWholeRows() {
        LedView view = ledView("HELLO", 1000, 480, 16);
        // textRows is set by hand so computeImageLayout can be checked without measuring real
        // glyphs. 21 text rows give 22 paint rows and an offset of (22 − 21) / 2 = 0 by integer
        // division.
        view.textRows = 21;
        view.computeImageLayout();
        assertEquals(22, view.paintRows);
        assertEquals((22 - 21) / 2, view.textRowOffset);

        // With fewer text rows than the 16 window rows, the offset 3 is (16 − 10) / 2, and the
        // view keeps its 480 pixel height.
        view.textRows = 10;
        view.computeImageLayout();
        assertEquals(3, view.textRowOffset);
        assertEquals(480, view.viewHeight);
    }

    @Test
    public void eachStrokeOfTheTextBecomesWholeDots() {
        // 200 / 20 gives 10 pixel dots, so the 100 pixel wide window is 10 columns by 20 rows.
        LedView view = ledView("I", 100, 200, 20);
        view.computeImageLayout();
        view.showTextImage(true, true);
        view.createBitmap();
        int lit = 0;
        for (int r = 0; r < view.winRows; r++) {
            for (int c = 0; c < view.winColumns; c++) {
                // Samples the centre of each dot cell, (c + 0.5) × spacing, so a dot counts as lit
                // only where it is painted white at its middle.
                int x = (int) ((c + 0.5f) * view.dotSpacing);
                int y = (int) ((r + 0.5f) * view.dotSpacing);
                if (view.ledBmp.getPixel(x, y) == Color.WHITE) lit++;
            }
        }
        // The capital I is one column wide or more, and as tall as the capitals.
        assertTrue("lit dots " + lit, lit >= 10);
    }

    @Test
    public void blankTextDrawsNothing() {
        LedView view = ledView("HELLO", 1000, 480, 16);
        view.showTextImage(true, false);
        assertFalse(view.ledPath.isEmpty());
        // Whitespace over two lines measures to zero columns and empties the path at once. A fresh
        // layout afterwards must not bring the dots back.
        view.setLedText(" \n ", Typeface.DEFAULT, 16, 1);
        assertEquals(0, view.textColumns);
        assertTrue(view.ledPath.isEmpty());
        view.showImageLayout(true, true);
        assertTrue(view.ledPath.isEmpty());
    }

    @Test
    public void scrollSlidesAcrossHalfTheCombinedSizeOrTheWholeWiderSource() {
        Rect narrow = new Rect(0, 0, 100, 10);
        Rect wide = new Rect(0, 0, 200, 30);
        // With a 100 × 10 source and a 200 × 30 target at speed 1, LEFT starts at x = (100 + 200)
        // / 2 = 150 and ends at −150.
        assertEquals(150f, dx(Animate.scroll(Animate.LEFT, narrow, wide, 1f), 0f), 0.01f);
        assertEquals(-150f, dx(Animate.scroll(Animate.LEFT, narrow, wide, 1f), 1f), 0.01f);
        // RIGHT from the 200 wide source at speed 2 starts at −400 and ends at +200.
        assertEquals(-400f, dx(Animate.scroll(Animate.RIGHT, wide, narrow, 2f), 0f), 0.01f);
        assertEquals(200f, dx(Animate.scroll(Animate.RIGHT, wide, narrow, 2f), 1f), 0.01f);
        // Vertical moves use the heights: UP ends at −(10 + 30) / 2 = −20, and DOWN from the 30
        // high source starts at −30.
        assertEquals(-20f, dy(Animate.scroll(Animate.UP, narrow, wide, 1f), 1f), 0.01f);
        assertEquals(-30f, dy(Animate.scroll(Animate.DOWN, wide, narrow, 1f), 0f), 0.01f);
        // Direction 0 is none of the four, and scroll returns no animation for it.
        assertNull(Animate.scroll(0, narrow, wide, 1f));
    }

    private static float[] offset(Animation animation, float time) {
        // initialize runs before getTransformation. The interpolator ignores the elapsed time and
        // returns the given fraction, so the matrix is the one at that point of the run, whatever
        // the clock reads.
        animation.initialize(0, 0, 0, 0);
        Transformation t = new Transformation();
        animation.setInterpolator(input -> time);
        animation.setDuration(1);
        animation.getTransformation(0, t);
        float[] values = new float[9];
        // In the nine matrix values, index 2 is the x translation and index 5 the y translation;
        // dx and dy pick these out.
        t.getMatrix().getValues(values);
        return values;
    }

    private static float dx(Animation animation, float time) {
        return offset(animation, time)[2];
    }

    private static float dy(Animation animation, float time) {
        return offset(animation, time)[5];
    }

    @Test
    public void stairsRoundDownToASteporPassThrough() {
        // Four steps floor the input to quarters: 0.6 × 4 = 2.4 gives 2 / 4 = 0.5, and 0.99 gives
        // 0.75. Zero steps return the input unchanged.
        assertEquals(0.5f, new StairsInterpolator(4).getInterpolation(0.6f), 0f);
        assertEquals(0.75f, new StairsInterpolator(4).getInterpolation(0.99f), 0f);
        assertEquals(0.6f, new StairsInterpolator(0).getInterpolation(0.6f), 0f);
    }
}
