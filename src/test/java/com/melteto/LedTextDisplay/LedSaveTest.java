/*
 * Covers saving a drawing as a video. On the LedManager side, a rewarded-ad dialog leads to
 * LedSave; on the LedSave side, the tests check screen-capture recording, animation timing,
 * cancel, and the recorder's info and error callbacks. ScreenCaptureDevice shadows provide the
 * capture manager, projection and display, so the recorder's surface can be compared with
 * ScreenCaptureDevice.surface. MediaScannerReporter catches the scan of the finished file. LedSave
 * asks for capture permission when it starts, so recorder() answers that request before any button
 * is pressed.
 */
package com.melteto.LedTextDisplay;

import static com.melteto.LedTextDisplay.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.google.android.gms.ads.rewarded.RewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { MediaScannerReporter.class, ScreenCaptureDevice.Manager.class,
        ScreenCaptureDevice.Projection.class, ScreenCaptureDevice.Display.class })
public class LedSaveTest {

    // saveDrawing stores a still drawing. Rewriting through writeData puts this playing, blinking
    // copy under the same file name, so later reads get it.
    private static Drawing blinking() {
        Drawing drawing = saveDrawing("1", "BLINK");
        drawing.isPlaying = true;
        drawing.blinkId = 1;
        Drawing.writeData(app(), text(R.string.drawFileName) + "1.dat", drawing);
        return drawing;
    }

    /** Starts LedSave as LedManager asks for it, and grants the capture. */
    private static LedSave recorder(Intent intent, int captureResult) {
        // LedSave starts the capture request itself. The answer, OK or canceled, decides whether
        // recording can be set up at all.
        ActivityController<LedSave> save = start(LedSave.class, intent);
        Intent capture = nextStarted(save.get());
        shadowOf(save.get()).receiveResult(capture, captureResult, new Intent());
        idle();
        return save.get();
    }

    // Builds the intent that LedManager sends, so LedSave can be tested alone with a chosen output
    // path.
    private static Intent drawingIntent(Drawing drawing, String path) {
        String pkg = app().getPackageName();
        return new Intent(app(), LedSave.class).putExtra(pkg + ".drawing", drawing)
                .putExtra(pkg + ".videoPathName", path);
    }

    private static String videoPath() {
        // App-specific external output path, used by the LedSave-only tests to create the file and
        // check that it is removed.
        return new File(app().getExternalFilesDir(null), "video.mp4").getPath();
    }

    @Test
    public void saveVideoWaitsForTheRewardedAdThenOpensTheRecorder() {
        allowStorage();
        blinking();
        LedManager manager = startManager().get();
        // Replacing the ad loaded at startup with a new RewardedAd makes the dialog open in its
        // waiting state.
        manager.rewardedAd = new RewardedAd(manager, "unit");

        contextAction(manager, 1, R.id.drawingSaveVideo);
        AlertDialog dialog = (AlertDialog) dialog(manager, "SaveVideo").getDialog();
        TextView message = dialog.findViewById(R.id.saveVideoMsgView);
        assertEquals(text(R.string.rewardWaitMsg), message.getText().toString());
        // OK stays disabled while the ad is not ready. After 200 ms on the clock, both the message
        // and the button change.
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        waitFor(200);
        assertEquals(text(R.string.rewardSaveMsg), message.getText().toString());
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent intent = nextStarted(manager);
        String pkg = manager.getPackageName();
        assertEquals(LedSave.class.getName(), intent.getComponent().getClassName());
        assertEquals("BLINK", ((Drawing) intent.getSerializableExtra(pkg + ".drawing")).text);
        String path = intent.getStringExtra(pkg + ".videoPathName");
        // Videos go to the same Pictures subfolder as images, as an .mp4, and the media-store row
        // at that path is deleted.
        assertTrue(path.startsWith(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + text(R.string.app_imageDirName)));
        assertTrue(path.endsWith(".mp4"));
        assertEquals(path, MediaStoreProvider.deletedPath);
    }

    /** Asks LedManager for a video of the first drawing and watches the rewarded ad. */
    private static Intent requestVideo(LedManager manager, int itemId) {
        // Picks the menu item, confirms the SaveVideo dialog, then lets 50 ms pass before taking
        // the intent that LedManager started.
        contextAction(manager, 1, itemId);
        clickButton(dialog(manager, "SaveVideo"), DialogInterface.BUTTON_POSITIVE);
        waitFor(50);
        return nextStarted(manager);
    }

    @Test
    public void recordingRunsTheBlinkAndTheManagerKeepsTheScannedVideo() {
        allowStorage();
        blinking();
        LedManager manager = startManager().get();
        Intent intent = requestVideo(manager, R.id.drawingSaveVideo);
        String path = intent.getStringExtra(manager.getPackageName() + ".videoPathName");

        // With capture granted, the recorder must write to the requested path and record from the
        // shadow display's surface, and x1 must be enabled.
        LedSave save = recorder(intent, Activity.RESULT_OK);
        ShadowMediaRecorder recorder = shadowOf(save.recorder);
        assertEquals(path, recorder.getOutputPath());
        assertEquals(ScreenCaptureDevice.surface, save.recorder.getSurface());
        assertTrue(save.findViewById(R.id.x1Button).isEnabled());

        // Pressing x1 prepares the recorder and shows recordMsg1 at once. Recording must start
        // within 200 ms and the recorder be released by 3200 ms, when LedSave finishes with
        // RESULT_OK.
        save.findViewById(R.id.x1Button).performClick();
        idle();
        assertEquals(text(R.string.recordMsg1), ((TextView) save.findViewById(R.id.recordMsgView)).getText());
        assertEquals(ShadowMediaRecorder.STATE_PREPARED, recorder.getState());
        waitFor(200);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        waitFor(3000);
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        assertTrue(save.isFinishing());

        // On RESULT_OK the manager scans the path and toasts videoSaved. The URI the scan reports
        // is kept at index 0 for the drawing.
        shadowOf(manager).receiveResult(intent, Activity.RESULT_OK, null);
        assertEquals(path, MediaScannerReporter.path);
        assertEquals(text(R.string.videoSaved), toast());
        Uri video = Uri.parse("content://media/external/video/media/9");
        MediaScannerReporter.report(video);
        assertEquals(video, LedManager.GetVideoUri(app(), 0));
    }

    @Test
    public void cancelRefusalAndNothingToAnimateEndWithoutAVideo() throws Exception {
        // Three runs of LedSave that each end without a video: cancel, a refused capture, and a
        // drawing with nothing to animate.
        Drawing drawing = blinking();
        LedSave save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        // A file already at the output path must be deleted by cancel, which returns
        // RESULT_CANCELED.
        assertTrue(new File(videoPath()).createNewFile());
        save.findViewById(R.id.cancelButton).performClick();
        assertFalse(new File(videoPath()).exists());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
        assertTrue(save.isFinishing());

        // Refusing the capture must toast recordSetupFailed and finish.
        save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_CANCELED);
        assertEquals(text(R.string.recordSetupFailed), toast());
        assertTrue(save.isFinishing());

        // With blinkId 0 and the text "I", x5 must end at once with the noAnimation toast.
        drawing.blinkId = 0;
        drawing.text = "I";
        save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        save.findViewById(R.id.x5Button).performClick();
        assertEquals(text(R.string.noAnimation), toast());
        assertTrue(save.isFinishing());
    }

    @Test
    public void shareVideoRecordsFirstThenSharesTheScannedUri() {
        allowStorage();
        blinking();
        LedManager manager = startManager().get();

        Intent intent = requestVideo(manager, R.id.drawingShareVideo);
        assertTrue(intent.getBooleanExtra(manager.getPackageName() + ".shared", false));
        shadowOf(manager).receiveResult(intent, Activity.RESULT_OK, null);
        Uri video = Uri.parse("content://media/external/video/media/9");
        MediaScannerReporter.report(video);
        assertEquals("video/mp4", MediaScannerReporter.mimeType);
        LedManagerListTest.assertShared(manager, video, "video/*");

        // A second share reuses the kept URI without recording again.
        contextAction(manager, 1, R.id.drawingShareVideo);
        LedManagerListTest.assertShared(manager, video, "video/*");
    }

    @Test
    public void theLongestAnimationCarriesTheRecordingPasses() {
        Drawing drawing = blinking();
        drawing.scrollId = 1;
        drawing.scrollSpeed = 10;
        LedSave save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        // A repeat count of n plays n + 1 times. At scrollSpeed 10 the scroll is longest and
        // repeats 4 times, so it plays once for each of the 5 passes.
        assertEquals(0, save.performAnimation(drawing, 5));
        assertSame(save.scrollAnimate, save.longestAnimate);
        assertEquals(4, save.scrollAnimate.getRepeatCount());

        // At scrollSpeed 480 the blink becomes the longest and repeats 9 times, playing 10 times
        // over the 5 passes.
        drawing.scrollSpeed = 480;
        save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        save.performAnimation(drawing, 5);
        assertSame(save.blinkAnimate, save.longestAnimate);
        assertEquals(9, save.blinkAnimate.getRepeatCount());

        // Wider than the window with no horizontal scroll: the pan covers the 2600 ms blink
        // cycles in whole back-and-forth passes.
        drawing.scrollId = 0;
        drawing.text = "A WIDE TEXT";
        save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        save.performAnimation(drawing, 1);
        assertSame(save.shiftAnimate, save.longestAnimate);
        // pan is one forth-and-back pass. The count of passes needed to cover the 2600 ms is
        // rounded up and doubled for one-way runs, less one for the first play. For example, a
        // 1000 ms pan gives ceil(2.6) = 3 passes, so 3 * 2 - 1 = 5 repeats.
        long pan = (save.shiftAnimate.getStartOffset() + save.shiftAnimate.getDuration()) * 2;
        assertEquals((int) Math.ceil(2600f / pan) * 2 - 1, save.shiftAnimate.getRepeatCount());
    }

    @Test
    public void recorderInfoKeepsTheVideoAndErrorsDeleteIt() throws Exception {
        Drawing drawing = blinking();
        // MAX_DURATION_REACHED keeps the video: it toasts, sets RESULT_OK and drops the recorder
        // reference.
        LedSave save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        save.recordInfoHandler.onInfo(save.recorder, MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, 0);
        assertEquals(text(R.string.recordInfoMaxDuration), toast());
        assertEquals(Activity.RESULT_OK, shadowOf(save).getResultCode());
        assertNull(save.recorder);

        save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        // An info code LedSave does not know, here 999, still gets a toast: recordInfoUndefined.
        save.recordInfoHandler.onInfo(save.recorder, 999, 0);
        assertEquals(text(R.string.recordInfoUndefined), toast());

        save = recorder(drawingIntent(drawing, videoPath()), Activity.RESULT_OK);
        // A server-died error must toast recordErrorDied, delete the partial file, set
        // RESULT_CANCELED and finish.
        assertTrue(new File(videoPath()).createNewFile());
        save.recordErrorHandler.onError(save.recorder, MediaRecorder.MEDIA_ERROR_SERVER_DIED, 0);
        assertEquals(text(R.string.recordErrorDied), toast());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(save).getResultCode());
        assertFalse(new File(videoPath()).exists());
        assertTrue(save.isFinishing());
    }
}
