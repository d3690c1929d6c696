package com.melteto.LedTextDisplay;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import java.time.Duration;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** Drives the app as a user would, for the tests. */
final class AppDriver {

    /**
     * Runs what is due and one frame. Frames wait for the clock, so that an endless animation does
     * not keep the looper busy for ever.
     */
    static void idle() {
        waitFor(16);
    }

    /** Lets the clock run on, a frame at a time. */
    static void waitFor(long millis) {
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        shadowOf(Looper.getMainLooper()).idle();
        for (long time = 0; time < millis; time += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts LedManager and picks non-personalized ads on the consent form. */
    static ActivityController<LedManager> startManager() {
        idle();
        ActivityController<LedManager> controller = Robolectric.buildActivity(LedManager.class).setup();
        idle();
        AlertDialog form = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        form.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(200);
        return controller;
    }

    static ListView list(LedManager manager) {
        return manager.findViewById(android.R.id.list);
    }

    static Intent nextStarted(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        idle();
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    /** Taps the "+" row and starts the editor that it asks for. */
    static MainEdit newEditor(LedManager manager) {
        list(manager).performItemClick(null, 0, 0);
        return start(MainEdit.class, nextStarted(manager)).get();
    }

    /** Types the text into the editor's open text dialog and presses OK. */
    static void enterText(MainEdit editor, String text) {
        MainEdit.EditTextFragment dialog = (MainEdit.EditTextFragment)
                editor.getSupportFragmentManager().findFragmentByTag("editText");
        dialog.editText.setText(text);
        clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
    }

    static void clickButton(DialogFragment fragment, int which) {
        ((android.support.v7.app.AlertDialog) fragment.getDialog()).getButton(which).performClick();
        idle();
    }

    static DialogFragment dialog(AppCompatActivity activity, String tag) {
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    static String text(int id) {
        return app().getString(id);
    }

    /** Mounts storage, grants the write permission and runs background tasks at once. */
    static void allowStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((Application) app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Robolectric.buildContentProvider(MediaStoreProvider.class).create(MediaStore.AUTHORITY);
    }

    /** Opens the context menu of the list row (1 is the first drawing) and picks the item. */
    static void contextAction(LedManager manager, int row, int itemId) {
        list(manager).getChildAt(row).findViewById(R.id.menuIcon).performClick();
        idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        android.widget.ListAdapter items = menu.getListView().getAdapter();
        for (int i = 0; i < items.getCount(); i++) {
            if (((android.view.MenuItem) items.getItem(i)).getItemId() == itemId) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        idle();
    }

    /** A drawing as the editor makes one, saved at the head of the list. */
    static Drawing saveDrawing(String id, String text) {
        Drawing drawing = new Drawing(1, 0.8f, 0.125f);
        drawing.text = text;
        drawing.rowCount = 20;
        drawing.dotShape = LedView.CIRCLE;
        drawing.mainColor = Color.RED;
        drawing.blinkSpeed = 1300;
        drawing.scrollSpeed = 245;
        LedManager.saveSetting(app(), id, drawing);
        LedManager.AddImageUri(app(), android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        LedManager.AddVideoUri(app(), android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
        return drawing;
    }
}
