/*
 * Drives LedManager's drawing list through AppDriver. It covers the rows built from saved
 * drawings, the upgrade of an old drawing when it is read, playback, each action of the row
 * context menu (edit, show, play, remove, save and share) and the storage-permission path.
 * MediaScannerReporter stands in for the media scanner: tests read its static path and mimeType
 * and call report to hand back a scanned content URI. MediaStoreProvider records which media-store
 * row was deleted. Each test saves drawings before startManager, so the list reads them when it is
 * created.
 */
package com.melteto.LedTextDisplay;

import static com.melteto.LedTextDisplay.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MediaScannerReporter.class)
public class LedManagerListTest {

    /**
     * Takes the next started activity and checks that it is LedPlay, then returns the Drawing
     * passed under the package-prefixed "drawing" extra. getNextStartedActivity removes the
     * intent, so each call sees the one after it.
     */
    private static Drawing played(Activity activity) {
        Intent intent = nextStarted(activity);
        assertEquals(LedPlay.class.getName(), intent.getComponent().getClassName());
        return (Drawing) intent.getSerializableExtra(activity.getPackageName() + ".drawing");
    }

    @Test
    public void listShowsEachDrawingAndAnErrorRowForAnUnreadableFile() throws Exception {
        // Each saveDrawing inserts at the head, so drawing 2 sits in row 1 and drawing 1 in row 2,
        // with the "+" row at 0.
        saveDrawing("1", "ONE");
        saveDrawing("2", "TWO");
        // Overwriting drawing 1's file with bytes that are not a drawing must turn its row into a
        // dataAccessErr row instead of breaking the list.
        try (FileOutputStream out = app().openFileOutput(text(R.string.drawFileName) + "1.dat", 0)) {
            out.write("not a drawing".getBytes());
        }
        LedManager manager = startManager().get();

        // Three rows: the "+" row plus one per drawing, the unreadable one included.
        assertEquals(3, list(manager).getCount());
        LedView first = list(manager).getChildAt(1).findViewById(R.id.listLedView);
        LedView second = list(manager).getChildAt(2).findViewById(R.id.listLedView);
        assertEquals("TWO", first.ledText);
        assertFalse(first.ledPath.isEmpty());
        assertEquals(text(R.string.dataAccessErr), second.ledText);
    }

    @Test
    public void aDrawingOfVersion100IsUpgradedWhenRead() {
        // A drawing stored as version 100 with the old fields. When it is read it must come back
        // as version 300, with font 3 moved to 4 and rowCount set to font 4's maximum. playId 7
        // must become scrollId 2, playSpeed must carry over as scrollSpeed, and blinkSpeed must be
        // 1300.
        Drawing old = new Drawing();
        old.version = 100;
        old.text = "OLD";
        old.textFont = 3;
        old.playId = 7;
        old.playSpeed = 150;
        old.dotDensity = 1;
        LedManager.saveSetting(app(), "1", old);
        LedManager manager = startManager().get();

        // Position 1 is the first drawing. The upgrade is checked on the Drawing handed to
        // LedPlay, not on the stored file.
        list(manager).performItemClick(null, 1, 0);
        Drawing drawing = played(manager);
        assertEquals(300, drawing.version);
        assertEquals(4, drawing.textFont);
        assertEquals((int) Drawing.getFontMetrics(app(), 4)[1], drawing.rowCount);
        assertEquals(2, drawing.scrollId);
        assertEquals(150, drawing.scrollSpeed);
        assertEquals(1300, drawing.blinkSpeed);
    }

    @Test
    public void tappingADrawingPlaysItAndBackShowsTheInterstitial() {
        // Saved again under id "2" with isPlaying and blinkId set, so row 1 is this playing copy.
        Drawing saved = saveDrawing("1", "PLAY");
        saved.isPlaying = true;
        saved.blinkId = 1;
        LedManager.saveSetting(app(), "2", saved);
        LedManager manager = startManager().get();

        list(manager).performItemClick(null, 1, 0);
        // peek leaves the intent queued, so start() can still take it on the next line.
        Intent intent = shadowOf(manager).peekNextStartedActivity();
        assertTrue(intent.getBooleanExtra(manager.getPackageName() + ".isPlaying", false));
        ActivityController<LedPlay> play = start(LedPlay.class, nextStarted(manager));
        // The played drawing blinks, so LedPlay must have an animation set on its view.
        assertNotNull(play.get().ledView.getAnimation());
        play.get().onBackPressed();

        // The interstitial, loaded since the consent choice, stays loaded until LedPlay's result
        // arrives. Receiving that result uses it up, as isLoaded turning false shows.
        assertTrue(manager.interAd.isLoaded());
        shadowOf(manager).receiveResult(intent, shadowOf(play.get()).getResultCode(), null);
        assertFalse(manager.interAd.isLoaded());
    }

    @Test
    public void contextMenuEditsShowsAndPlays() {
        saveDrawing("1", "ONE");
        saveDrawing("2", "TWO");
        LedManager manager = startManager().get();

        // Row 2 holds drawing 1. listPosition counts drawings without the "+" row, so row 2 gives
        // 1.
        contextAction(manager, 2, R.id.drawingEdit);
        Intent edit = nextStarted(manager);
        String pkg = manager.getPackageName();
        assertEquals(MainEdit.class.getName(), edit.getComponent().getClassName());
        assertEquals("ONE", ((Drawing) edit.getSerializableExtra(pkg + ".drawing")).text);
        assertEquals("1", edit.getStringExtra(pkg + ".drawIdName"));
        assertEquals(1, edit.getIntExtra(pkg + ".listPosition", -1));

        // Show and play both start LedPlay with the same drawing and differ only in isPlaying.
        // Each default is the opposite of the expected value, so a missing extra fails the assert.
        // peek keeps the intent for played() to take.
        contextAction(manager, 1, R.id.drawingShow);
        assertFalse(shadowOf(manager).peekNextStartedActivity().getBooleanExtra(pkg + ".isPlaying", true));
        assertEquals("TWO", played(manager).text);
        contextAction(manager, 1, R.id.drawingPlay);
        assertTrue(shadowOf(manager).peekNextStartedActivity().getBooleanExtra(pkg + ".isPlaying", false));
        assertEquals("TWO", played(manager).text);
    }

    @Test
    public void removeAsksThenDeletesTheDrawingAndItsEntries() {
        saveDrawing("1", "ONE");
        saveDrawing("2", "TWO");
        // URI index 1 belongs to drawing 1, because index 0 is drawing 2, the newest.
        Uri image = Uri.parse("content://media/external/images/media/7");
        LedManager.SaveImageUri(app(), image, 1);
        LedManager manager = startManager().get();

        contextAction(manager, 1, R.id.drawingRemove);
        // The Remove confirmation lives in the list fragment's child fragment manager, not the
        // activity's.
        Fragment list = manager.getSupportFragmentManager().getFragments().get(0);
        clickButton((android.support.v4.app.DialogFragment)
                list.getChildFragmentManager().findFragmentByTag("Remove"), DialogInterface.BUTTON_POSITIVE);

        // Confirming drops id "2" from the list, deletes its .dat file and removes its URI slot.
        // Drawing 1's image moves to index 0, and the list shrinks to the "+" row plus one.
        assertArrayEquals(new String[] { "1" }, LedManager.getDrawingList(app()));
        assertFalse(new File(app().getFilesDir(), text(R.string.drawFileName) + "2.dat").exists());
        assertEquals(image, LedManager.GetImageUri(app(), 0));
        assertEquals(2, list(manager).getCount());
    }

    @Test
    public void saveImageWritesAJpegAndAsksForAScan() {
        // Storage is mounted, the permission is granted and AsyncTasks run inline, so the whole
        // save finishes inside the idle() calls.
        allowStorage();
        saveDrawing("1", "ONE");
        LedManager manager = startManager().get();

        contextAction(manager, 1, R.id.drawingSave);
        idle();
        // The path handed to the scanner is the JPEG that was written.
        File jpeg = new File(MediaScannerReporter.path);
        assertTrue(jpeg.getParentFile().getPath().endsWith(
                Environment.DIRECTORY_PICTURES + File.separator + text(R.string.app_imageDirName)));
        assertTrue(jpeg.getName().endsWith(".jpg"));
        assertTrue(jpeg.length() > 0);
        assertEquals("image/jpeg", MediaScannerReporter.mimeType);
        // A media-store image row with the same path must also be deleted.
        assertEquals(jpeg.getPath(), MediaStoreProvider.deletedPath);
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStoreProvider.deletedFrom);
        assertEquals(text(R.string.pictureSaved), toast());
    }

    @Test
    public void saveImageWithoutPermissionOrStorageSaysSo() {
        // Storage is mounted but no permission is granted, so saving must request
        // WRITE_EXTERNAL_STORAGE instead of writing.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        saveDrawing("1", "ONE");
        LedManager manager = startManager().get();

        contextAction(manager, 1, R.id.drawingSave);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(manager).getLastRequestedPermission().requestedPermissions[0]);
        String[] permissions = { Manifest.permission.WRITE_EXTERNAL_STORAGE };
        // The permission results are fed in by hand, and each outcome must give its own toast.
        manager.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_GRANTED });
        assertEquals(text(R.string.permissionGranted), toast());
        manager.onRequestPermissionsResult(1, permissions, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals(text(R.string.permissionDenied), toast());

        // With storage unmounted, the storage message is shown even though the permission is still
        // not granted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        contextAction(manager, 1, R.id.drawingSave);
        assertEquals(text(R.string.storeDeviceNotAvailable), toast());
    }

    @Test
    public void shareImageSavesFirstThenSharesTheScannedUri() {
        allowStorage();
        saveDrawing("1", "ONE");
        LedManager manager = startManager().get();

        contextAction(manager, 1, R.id.drawingShare);
        idle();
        // Nothing is shared until the scan reports a URI. Then the chooser is started and the URI
        // is kept at index 0 for this drawing.
        Uri scanned = Uri.parse("content://media/external/images/media/12");
        MediaScannerReporter.report(scanned);
        assertShared(manager, scanned, "image/*");
        assertEquals(scanned, LedManager.GetImageUri(app(), 0));

        // A second share finds the kept URI and shares it at once, with no new report from the
        // scanner.
        contextAction(manager, 1, R.id.drawingShare);
        assertShared(manager, scanned, "image/*");
    }

    /**
     * Checks for a chooser wrapping ACTION_SEND with the URI as EXTRA_STREAM and the given MIME
     * type. LedSaveTest reuses it for videos.
     */
    static void assertShared(Activity activity, Uri uri, String type) {
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM));
        assertEquals(type, send.getType());
    }
}
