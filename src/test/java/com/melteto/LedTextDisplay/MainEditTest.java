/*
 * Drives the editor screen, MainEdit, through the AppDriver helpers under Robolectric. Each test
 * starts the manager screen, opens an editor from it and enters text. It then clicks buttons,
 * releases bars or taps the colour picker, and reads the editor's drawing, its LedView and its
 * dialogs. The click and release helpers call idle() after acting, before any assertion. The save
 * tests work on the drawings that saveDrawing writes, where five saved drawings fill the list. The
 * last tests follow the editor into LedPlay and back, and through the three buttons of the
 * back-key dialog.
 */
package com.melteto.LedTextDisplay;

import static com.melteto.LedTextDisplay.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainEditTest {

    /**
     * Each call starts a new manager screen, so every test gets its own editor holding only the
     * given text.
     */
    private MainEdit editorWith(String text) {
        MainEdit editor = newEditor(startManager().get());
        enterText(editor, text);
        return editor;
    }

    private void click(MainEdit editor, int id) {
        editor.findViewById(id).performClick();
        idle();
    }

    /**
     * Setting progress in code does not call the listener's touch callbacks. So the start and end
     * of a drag are called by hand, which runs whatever the adjuster does on release.
     */
    private void release(SeekBar.OnSeekBarChangeListener listener, MainEdit editor, int id, int progress) {
        SeekBar bar = editor.findViewById(id);
        bar.setProgress(progress);
        listener.onStartTrackingTouch(bar);
        listener.onStopTrackingTouch(bar);
        idle();
    }

    @Test
    public void newDrawingFromPlusRowDrawsTextAsDots() {
        MainEdit editor = editorWith("HELLO");

        assertEquals("HELLO", editor.drawing.text);
        assertFalse(editor.ledView.ledPath.isEmpty());
        assertNotNull(editor.hostView.getBackground());
        assertEquals(R.id.textMenuLayout, editor.mainMenuId);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeEditorUsesHalfTheScreenForThePreview() {
        MainEdit editor = editorWith("HELLO");
        // In landscape the preview takes half the screen width, and the editor's preview ratio is
        // 2.
        assertEquals(editor.screenWidth / 2, editor.previewWidth);
        assertEquals(2f, editor.previewRatio, 0f);
        assertFalse(editor.ledView.ledPath.isEmpty());
    }

    @Test
    public void textOfMoreThanThreeLinesIsRefusedAndBlankTextEmptiesTheEditor() {
        MainEdit editor = editorWith("HELLO");
        // Four lines are refused with a toast, and the old text stays. Whitespace alone then drops
        // the drawing, empties the dots and leaves no menu selected (id 0).
        editor.showText("A\nB\nC\nD");
        assertEquals(text(R.string.tooManyLines), toast());
        assertEquals("HELLO", editor.drawing.text);

        editor.showText("  ");
        assertNull(editor.drawing);
        assertTrue(editor.ledView.ledPath.isEmpty());
        assertEquals(0, editor.mainMenuId);
    }

    @Test
    public void plusRowRefusesANewDrawingWhenTheListIsFull() {
        // With five saved drawings the list is full, so clicking the plus row at position 0 starts
        // nothing and shows the list-full toast.
        for (int i = 1; i <= 5; i++) saveDrawing(String.valueOf(i), "D" + i);
        LedManager manager = startManager().get();
        list(manager).performItemClick(null, 0, 0);
        assertNull(nextStarted(manager));
        assertEquals(text(R.string.drawingListFull), toast());
    }

    @Test
    public void textMenuChangesTextFontsDotsAndColour() {
        MainEdit editor = editorWith("HELLO");
        click(editor, R.id.textItem);
        enterText(editor, "AB");
        assertEquals("AB", editor.drawing.text);

        Spinner fonts = editor.findViewById(R.id.textFont);
        // Each of the selections 1 to 4 is stored in the drawing and still yields dots.
        for (int font = 1; font <= 4; font++) {
            fonts.setSelection(font);
            idle();
            assertEquals(font, editor.drawing.textFont);
            assertFalse(editor.ledView.ledPath.isEmpty());
        }

        click(editor, R.id.squareDotButton);
        assertEquals(LedView.SQUARE, editor.drawing.dotShape);
        click(editor, R.id.circleDotButton);
        assertEquals(LedView.CIRCLE, editor.drawing.dotShape);

        ColorPickerDialog dialog = openPicker(editor);
        ColorPickerView picker = dialog.findViewById(R.id.colorPickerView);
        // Straight below the centre on the ring is a quarter turn: halfway from yellow to green.
        touch(picker, picker.wheelCenterX, picker.wheelCenterY + picker.ringRadius);
        ((SeekBar) dialog.findViewById(R.id.colorAlphaBar)).setProgress(50);
        // This point lies 1.5 button radii above the wheel's top edge, and tapping it applies the
        // colour and closes the dialog. Bar progress 50 becomes alpha 128, and the quarter-turn
        // hue gives red 128, green 255, blue 0. The back colour becomes getLedContrast of that
        // main colour.
        touch(picker, picker.wheelCenterX, picker.wheelCenterY - picker.wheelRadius - 1.5f * picker.btnRadius);
        idle();

        assertEquals(Color.argb(128, 128, 255, 0), editor.drawing.mainColor);
        assertEquals(editor.getLedContrast(editor.drawing.mainColor), editor.drawing.backColor);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void colourPickerStartsFromTheDrawingAndItsDiskPicksWhite() {
        MainEdit editor = editorWith("HELLO");
        editor.setMainColor(Color.argb(128, 255, 0, 0));
        ColorPickerDialog dialog = openPicker(editor);
        // Alpha 128 maps back to bar progress 50, and the picker starts from the drawing's colour.
        assertEquals(50, ((SeekBar) dialog.findViewById(R.id.colorAlphaBar)).getProgress());
        ColorPickerView picker = dialog.findViewById(R.id.colorPickerView);
        assertEquals(Color.argb(128, 255, 0, 0), picker.getSelectColor());
        // The centre disk picks white but keeps the alpha, and tapping there leaves the dialog
        // open.
        touch(picker, picker.wheelCenterX, picker.wheelCenterY);
        assertEquals(Color.argb(128, 255, 255, 255), picker.getSelectColor());
        assertTrue(dialog.isShowing());
    }

    /** Opens the colour dialog and lets the picker draw once, which sizes its wheel. */
    private ColorPickerDialog openPicker(MainEdit editor) {
        click(editor, R.id.mainColorButton);
        waitFor(50);
        // The dialog is found by its tag, mainColor, after the short wait.
        ColorPickerDialog dialog = (ColorPickerDialog) dialog(editor, "mainColor").getDialog();
        ColorPickerView picker = dialog.findViewById(R.id.colorPickerView);
        picker.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(
                picker.getWidth(), picker.getHeight(), android.graphics.Bitmap.Config.ARGB_8888)));
        return dialog;
    }

    /**
     * A down and an up at the same point and time make one tap on the picker.
     */
    private static void touch(ColorPickerView picker, float x, float y) {
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void sizeMenuBarsChangeTheDrawing() {
        MainEdit editor = editorWith("HELLO");
        click(editor, R.id.widthButton);
        assertEquals(R.id.sizeMenuLayout, editor.mainMenuId);

        // Progress 4 on the row bar gives 12 rows, and the LedView gets the same count.
        release(editor.rowCountAdjuster, editor, R.id.rowCountBar, 4);
        assertEquals(12, editor.drawing.rowCount);
        assertEquals(12, editor.ledView.winRows);

        release(editor.dotSizeAdjuster, editor, R.id.widthBar, 50);
        assertEquals(0.5f, editor.drawing.dotSize, 0.001f);

        // A full glow spread widens the painted matrix, so the column count afterwards must be
        // larger than before.
        int columns = editor.ledView.paintColumns;
        release(editor.spreadAdjuster, editor, R.id.spreadBar, 100);
        assertEquals(1f, editor.drawing.glowSpread, 0.001f);
        assertTrue(editor.ledView.paintColumns > columns);

        int plain = editor.ledView.brightPaint.getColor();
        editor.setMainColor(Color.RED);
        // With a red main colour, brightness 0.5 makes the bright paint differ from the main
        // paint.
        release(editor.brightAdjuster, editor, R.id.brightBar, 50);
        assertEquals(0.5f, editor.drawing.brightness, 0.001f);
        assertNotEquals(editor.ledView.mainPaint.getColor(), editor.ledView.brightPaint.getColor());
    }

    @Test
    public void playMenuStartsAndStopsBlinkAndScroll() {
        MainEdit editor = editorWith("HELLO");
        click(editor, R.id.playButton);
        assertEquals(R.id.playMenuLayout, editor.mainMenuId);

        // Before any animation is checked, the left button sets blink 1 and starts playing. Speed
        // bar 2000 then gives blink speed 500.
        click(editor, R.id.leftButton);
        assertEquals(1, editor.drawing.blinkId);
        assertTrue(editor.drawing.isPlaying);
        assertNotNull(editor.ledView.getAnimation());
        release(editor.blinkSpeedAdjuster, editor, R.id.speedBar, 2000);
        assertEquals(500, editor.drawing.blinkSpeed);

        ((RadioGroup) editor.findViewById(R.id.animationGroup)).check(R.id.scrollButton);
        idle();
        // With scroll checked, the four direction buttons set scrollId 1 to 4 in this order, and
        // each one makes a scroll animation.
        int[] directions = { R.id.leftButton, R.id.rightButton, R.id.topButton, R.id.bottomButton };
        for (int i = 0; i < directions.length; i++) {
            click(editor, directions[i]);
            assertEquals(i + 1, editor.drawing.scrollId);
            assertNotNull(editor.scrollAnimation);
        }
        // Speed bar 90 gives scroll speed 100.
        release(editor.scrollSpeedAdjuster, editor, R.id.speedBar, 90);
        assertEquals(100, editor.drawing.scrollSpeed);

        // Stop with scroll selected ends only the scroll, so playing stays true. Pressing stop
        // again with blink selected ends playing and removes the view's animation.
        click(editor, R.id.stopButton);
        assertEquals(0, editor.drawing.scrollId);
        assertTrue(editor.drawing.isPlaying);
        ((RadioGroup) editor.findViewById(R.id.animationGroup)).check(R.id.blinkButton);
        idle();
        click(editor, R.id.stopButton);
        assertEquals(0, editor.drawing.blinkId);
        assertFalse(editor.drawing.isPlaying);
        assertNull(editor.ledView.getAnimation());
    }

    @Test
    public void saveWritesANewDrawingAndUpdateReplacesTheOpenedOne() {
        // One saved drawing, with id 1 and text OLD, exists before the editor starts.
        saveDrawing("1", "OLD");
        ActivityController<LedManager> screen = startManager();
        LedManager manager = screen.get();
        MainEdit editor = newEditor(manager);
        enterText(editor, "HELLO");
        click(editor, R.id.saveButton);
        // The positive button saves a new drawing, whose id the editor keeps in drawIdName. Its
        // file is drawFileName plus that id plus .dat.
        clickButton(dialog(editor, "saveSetting"), DialogInterface.BUTTON_POSITIVE);
        String saved = editor.drawIdName;
        assertEquals(text(R.string.settingSavedMsg), toast());
        assertTrue(new File(editor.getFilesDir(), text(R.string.drawFileName) + saved + ".dat").exists());
        // Pausing and resuming the manager reloads its list: the plus row and two drawings, with
        // the new one first.
        screen.pause().resume();
        idle();
        assertEquals(3, list(manager).getCount());
        assertArrayEquals(new String[] { saved, "1" }, LedManager.getDrawingList(editor));

        // Row 2 is the older drawing 1, so the editor opened from it shows OLD.
        contextAction(manager, 2, R.id.drawingEdit);
        MainEdit opened = start(MainEdit.class, nextStarted(manager)).get();
        assertEquals("OLD", opened.drawing.text);
        click(opened, R.id.saveButton);
        // The negative button updates the opened drawing. It moves to the front under a new id,
        // and the file for id 1 is gone.
        clickButton(dialog(opened, "saveSetting"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(text(R.string.settingUpdatedMsg), toast());
        assertArrayEquals(new String[] { opened.drawIdName, saved }, LedManager.getDrawingList(editor));
        assertFalse(new File(editor.getFilesDir(), text(R.string.drawFileName) + "1.dat").exists());
    }

    @Test
    public void saveIsDisabledWhenTheListIsFull() {
        MainEdit editor = editorWith("HELLO");
        // The list fills after the editor opened, and the save dialog then disables both save and
        // update.
        for (int i = 1; i <= 5; i++) saveDrawing(String.valueOf(i), "D" + i);
        click(editor, R.id.saveButton);
        android.support.v7.app.AlertDialog dialog =
                (android.support.v7.app.AlertDialog) dialog(editor, "saveSetting").getDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        assertFalse(dialog.getButton(DialogInterface.BUTTON_NEGATIVE).isEnabled());
    }

    @Test
    public void fullScreenPlaysTheDrawingAndBackShowsTheInterstitial() {
        MainEdit editor = editorWith("HELLO");
        click(editor, R.id.playButton);
        click(editor, R.id.leftButton);
        click(editor, R.id.fullScreenButton);
        // The full-screen button starts LedPlay with the drawing under the package name plus
        // .drawing. Pressing back there returns RESULT_OK.
        Intent intent = nextStarted(editor);
        assertEquals(LedPlay.class.getName(), intent.getComponent().getClassName());

        ActivityController<LedPlay> play = start(LedPlay.class, intent);
        assertEquals("HELLO", ((Drawing) intent.getSerializableExtra(editor.getPackageName() + ".drawing")).text);
        assertNotNull(play.get().ledView.getAnimation());
        play.get().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(play.get()).getResultCode());

        // The interstitial is loaded before the result comes back, and is no longer loaded once
        // the editor receives it.
        assertTrue(editor.interAd.isLoaded());
        shadowOf(editor).receiveResult(intent, Activity.RESULT_OK, null);
        assertFalse(editor.interAd.isLoaded());
    }

    @Test
    public void backDialogClearsExitsOrKeepsTheDrawing() {
        MainEdit editor = editorWith("HELLO");
        // In the back-key dialog, negative keeps the drawing, positive clears it and its dots, and
        // neutral finishes the editor.
        editor.onBackPressed();
        idle();
        clickButton(dialog(editor, "backey"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("HELLO", editor.drawing.text);

        editor.onBackPressed();
        idle();
        clickButton(dialog(editor, "backey"), DialogInterface.BUTTON_POSITIVE);
        assertNull(editor.drawing);
        assertTrue(editor.ledView.ledPath.isEmpty());

        editor.showText("HELLO");
        editor.onBackPressed();
        idle();
        clickButton(dialog(editor, "backey"), DialogInterface.BUTTON_NEUTRAL);
        assertTrue(editor.isFinishing());
    }
}
