/*
 * Renders a Drawing passed in the launching intent on an LedView sized to half the screen and
 * records its animation to an MP4 file through screen capture. onCreate builds the view and asks
 * for capture permission, onActivityResult prepares the MediaRecorder and a mirroring virtual
 * display, and a record button runs performAnimation, whose listener starts the recorder and
 * finishes with RESULT_OK when the animation ends. Cancel, recorder errors, projection stop,
 * onPause and onDestroy tear down the same shared state and delete the partial file. Nulling
 * recorder, longestAnimate and mediaProjection during teardown makes repeated cleanup calls skip
 * work already done.
 */
package com.melteto.LedTextDisplay;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.hardware.display.DisplayManager;
import android.hardware.display.VirtualDisplay;
import android.media.MediaRecorder;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.List;
import java.util.TreeMap;

/**
 * A {@link LedSave} starts recording and saves the video after the animation is finished.
 */
@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class LedSave extends AppCompatActivity {
    private static final String TAG = "LedSave";
    private static final boolean DBG = false;
    /**
     * Request code for the screen capture permission; onActivityResult ignores results carrying
     * any other code.
     */
    private static final int REQUEST_CAPTURE = 1;
    /**
     * Divisor from screen size to recording size, so the video is half the screen in each
     * direction.
     */
    private static final int PREVIEW_RATIO = 2;
    /**
     * Passed to setMaxDuration; reaching it raises an info event, which ends the activity with
     * RESULT_OK and keeps the file.
     */
    private static final int REC_TIME_MAX = 60000;  // 60sec.

    /**
     * Flat pairs of recorder info code and message string resource; initRecorder reads even
     * indexes as keys and odd ones as values, so the length must stay even.
     */
    private static final int[] REC_INFOS = {
        MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN, R.string.recordInfoUnknown,
        MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED, R.string.recordInfoMaxDuration,
    };

    /**
     * Same pair layout as REC_INFOS, for recorder error codes.
     */
    private static final int[] REC_ERRORS = {
        MediaRecorder.MEDIA_RECORDER_ERROR_UNKNOWN, R.string.recordErrorUnknown,
        MediaRecorder.MEDIA_ERROR_SERVER_DIED, R.string.recordErrorDied,
    };

    /**
     * Set to this activity in onCreate so the anonymous listeners can show Toasts.
     */
    Context context;
    String pkgName;

    LedView ledView;
    Drawing drawing;
    float screenDensity;
    /**
     * Half of the screen size rounded down to an even number; used for both the preview frame and
     * the encoder size.
     */
    int recordWidth, recordHeight;
    /**
     * Output path from the intent; every abort path deletes this file, and only the animation end
     * and info paths keep it.
     */
    String videoPathName;
    Animation shiftAnimate, blinkAnimate, scrollAnimate;
    AnimationSet animationSet;
    /**
     * The animation carrying animationRecorder and driving recording length; non-null means an
     * animation is running, which the teardown paths test before cancelAnimation.
     */
    Animation longestAnimate;
    /**
     * Filled in initRecorder to map recorder codes to message resources.
     */
    TreeMap<Integer, Integer> recordInfoMap, recordErrorMap;

    MediaRecorder recorder;
    MediaProjectionManager projectionManager;
    MediaProjection mediaProjection;
    VirtualDisplay virtualDisplay;
    MediaProjection.Callback mediaProjectionCallback;

    /**
     * Bitmap limits loaded from preferences; width or height 0 means no limit is known yet.
     */
    int maxBmpWidth, maxBmpHeight, maxBmpSize;

    View.OnClickListener recordClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Buttons are disabled first so a second tap cannot start another animation on the
            // same recorder.
            enableRecordButtons(false);
            // The button tag must be a decimal string; it is the recordTime multiplier passed to
            // performAnimation.
            int recordTime = Integer.parseInt((String) view.getTag());
            // 0 on success, otherwise a string resource id that is shown directly in the Toast
            // below.
            int errCode = performAnimation(drawing, recordTime);
            if (errCode == 0) {
                ((TextView) findViewById(R.id.recordMsgView)).setText(R.string.recordMsg1);
            } else {
                // The recorder was prepared in onActivityResult, so it is released and its empty
                // output file removed before leaving.
                if (recorder != null) {
                    finishRecorder();
                    new File(videoPathName).delete();
                }
                Toast.makeText(view.getContext(), errCode, Toast.LENGTH_LONG).show();
                finish();
            }
        }
    };

    View.OnClickListener cancelClicker = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Disabling before teardown keeps a record tap from racing the cancel.
            enableRecordButtons(false);
            if (longestAnimate != null) {
                cancelAnimation();
            }
            if (recorder != null) {
                finishRecorder();
                new File(videoPathName).delete();
            }
            finish();
        }
    };

    /**
     * Attached only to longestAnimate; it adds hidden lead-in passes and a short final pass around
     * the recorded passes by changing the repeat count while the animation runs, counting down
     * recCount. Example with repeat count R=3 in RESTART mode: the count becomes 5, the first pass
     * is hidden, recording starts at the first repeat, four full passes are recorded, and the last
     * repeat cuts the sixth pass to about 51 ms.
     */
    Animation.AnimationListener animationRecorder = new Animation.AnimationListener() {
        private long duration, startOffset;
        private int repeatCount, repeatMode, recCount;

        @Override
        public void onAnimationStart(Animation animation) {
            startOffset = animation.getStartOffset();
            duration = animation.getDuration();
            repeatMode = animation.getRepeatMode();
            repeatCount = animation.getRepeatCount();
            // One more than the repeat count, so the final repeat event (recCount 1) can shorten a
            // trailing extra pass instead of a recorded one.
            recCount = repeatCount + 1;
            List<Animation> animations = animationSet.getAnimations();
            // A lone shift has no lead-in because it starts with its own visible pause at the
            // start offset.
            if (animations.size() == 1 && animations.contains(shiftAnimate)) {
                // shiftAnimate only: start recording at once
                recorder.start();
            } else {
                // hidden lead-in pass before recording starts
                ledView.setAlpha(0);
                animation.setStartOffset(50);
                // The hidden pass is made near instant; blink uses duration 0 while the others use
                // 1 ms.
                animation.setDuration(animations.contains(blinkAnimate) ? 0 : 1);
                // REVERSE needs two hidden passes so the recorded passes begin in the forward
                // direction; RESTART needs one.
                recCount += (repeatMode == Animation.RESTART) ? 1 : 2;
            }
            animation.setRepeatCount(recCount);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
            // recCount equals repeatCount + 3 only on the first repeat in REVERSE mode, the first
            // hidden pass, which is just counted down.
            if (recCount != repeatCount + 3) {
                // Reached on the last hidden pass in either mode, so recording starts exactly when
                // the real timing begins.
                if (recCount == repeatCount + 2) {
                    // end of lead-in: restore timing, show the view and start recording
                    animation.setStartOffset(startOffset);
                    animation.setDuration(duration);
                    ledView.setAlpha(1);
                    recorder.start();
                } else if (recCount == 1) {
                    // last pass: restart mode with minimal duration
                    animation.setRepeatMode(Animation.RESTART);
                    animation.setStartOffset(50);
                    animation.setDuration(1);
                }
            }
            recCount--;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // stop is called before release so the file is finalized; the file is kept and the
            // result set to RESULT_OK.
            if (recorder != null) {
                recorder.stop();
                finishRecorder();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Any info event, including the maximum duration, ends recording without deleting the file and
     * reports RESULT_OK.
     */
    MediaRecorder.OnInfoListener recordInfoHandler = new MediaRecorder.OnInfoListener() {
        @Override
        public void onInfo(MediaRecorder mr, int what, int extra) {
            if (recorder != null) {
                finishRecorder();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            // Codes missing from REC_INFOS fall back to a generic message.
            Integer message = recordInfoMap.get(what);
            if (message == null) message = R.string.recordInfoUndefined;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            setResult(RESULT_OK);
            finish();
        }
    };

    /**
     * Errors delete the file and leave the RESULT_CANCELED set in onCreate.
     */
    MediaRecorder.OnErrorListener recordErrorHandler = new MediaRecorder.OnErrorListener() {
        @Override
        public void onError(MediaRecorder mr, int what, int extra) {
            if (recorder != null) {
                finishRecorder();
                new File(videoPathName).delete();
            }
            if (longestAnimate != null) {
                cancelAnimation();
            }
            Integer message = recordErrorMap.get(what);
            if (message == null) message = R.string.recordErrorUndefined;
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            finish();
        }
    };

    /**
     * Registered in onActivityResult; runs when the projection stops from outside this class,
     * since every stop here unregisters it first.
     */
    class MediaProjectionCallback extends MediaProjection.Callback {
        @Override
        public void onStop() {
            if (longestAnimate != null) {
                cancelAnimation();
            }
            if (recorder != null) {
                finishRecorder();
                new File(videoPathName).delete();
            }
            if (mediaProjection != null) {
                virtualDisplay.release();
                mediaProjection.unregisterCallback(mediaProjectionCallback);
                mediaProjection.stop();
                mediaProjection = null;
            }
            Toast.makeText(context, R.string.mediaProjectionStop, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result, so only paths that call setResult(RESULT_OK) report success to the
        // caller.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        // Extras are keyed by package name plus a suffix; a missing or wrong-typed drawing ends
        // the activity before any view is built.
        Serializable drawObj = intent.getSerializableExtra(this.getPackageName() + ".drawing");
        videoPathName = intent.getStringExtra(this.getPackageName() + ".videoPathName");
        if (drawObj == null) {
            Toast.makeText(this, R.string.dataNotFound, Toast.LENGTH_LONG).show();
            finish();
            return;
        } else if (! (drawObj instanceof Drawing)) {
            Toast.makeText(this, R.string.dataClassErr, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        context = this;
        pkgName = getPackageName();
        Resources res = getApplicationContext().getResources();
        int screenWidth = res.getDisplayMetrics().widthPixels;
        int screenHeight = res.getDisplayMetrics().heightPixels;
        screenDensity = res.getDisplayMetrics().density;
        // must be a multiple of 2
        recordWidth = (screenWidth / PREVIEW_RATIO) / 2 * 2;
        recordHeight = (screenHeight / PREVIEW_RATIO) / 2 * 2;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Defaults of 0 for width and height make hardwareAccelerable allow acceleration; the size
        // default of Integer.MAX_VALUE never limits.
        maxBmpWidth = pref.getInt("maxBmpWidth", 0);
        maxBmpHeight = pref.getInt("maxBmpHeight", 0);
        maxBmpSize = pref.getInt("maxBmpSize", Integer.MAX_VALUE);

        setContentView(R.layout.led_save);
        findViewById(R.id.x1Button).setOnClickListener(recordClicker);
        findViewById(R.id.x5Button).setOnClickListener(recordClicker);
        findViewById(R.id.x10Button).setOnClickListener(recordClicker);
        findViewById(R.id.cancelButton).setOnClickListener(cancelClicker);
        drawing = (Drawing) drawObj;
        Typeface drawingTypeface = Drawing.getTypeface(this, drawing.textFont);
        float[] metrics = Drawing.getFontMetrics(this, drawing.textFont);
        findViewById(R.id.recordSaveView).setLayoutParams(new LinearLayout.LayoutParams(
                        recordWidth, recordHeight));
        View hostView = findViewById(R.id.saveHostView);
        ledView = (LedView) findViewById(R.id.saveLedView);
        ledView.setHostView(hostView);

        ledView.setLedText(drawing.text, drawingTypeface, metrics[0],
                drawing.dotDensity);
        ledView.setWindowBounds(recordWidth, recordHeight, drawing.rowCount);
        ledView.setDot(drawing.dotShape, drawing.dotSize, drawing.outlineWidth);
        ledView.setMainColor(drawing.mainColor);
        ledView.setBackColor(drawing.backColor);
        ledView.setGlowSpread(drawing.glowSpread);
        ledView.setBrightness(drawing.brightness);
        ledView.showImageLayout(true, false);
        ledView.alignVertical(true);
        // Returns 0 on success or a string resource id, shown in the Toast below.
        int errCode = ledView.createBitmap();
        if (errCode == 0) {
            // The host view is shrunk to the LED window and centered inside the recording frame.
            int recordingWidth = ledView.getWinRect().width();
            int recordingHeight = ledView.getWinRect().height();
            hostView.setLayoutParams(new FrameLayout.LayoutParams(
                    recordingWidth, recordingHeight, Gravity.CENTER));
            // Set before the capture request so the window is accelerated only when the bitmap
            // fits the limits stored from earlier runs.
            if (hardwareAccelerable()) {
                getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
            projectionManager =
                    (MediaProjectionManager) getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            Intent captureIntent = projectionManager.createScreenCaptureIntent();
            // The user's answer arrives in onActivityResult, which alone builds the recorder and
            // enables the record buttons.
            startActivityForResult(captureIntent, REQUEST_CAPTURE);
        } else {
            Toast.makeText(this, errCode, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Runs before teardown while ledView still holds the limits it measured.
        saveHardwareAccelerationLimit();
        // Leaving the screen discards any recording in progress and deletes its file.
        if (longestAnimate != null) {
            cancelAnimation();
        }
        if (recorder != null) {
            finishRecorder();
            new File(videoPathName).delete();
        }
        if (mediaProjection != null) {
            // The callback is unregistered before stop so MediaProjectionCallback.onStop does not
            // run this teardown a second time.
            virtualDisplay.release();
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
            // The activity ends only when a projection was active, as the recorded screen is no
            // longer shown.
            if (!isFinishing()) { finish(); }
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Same teardown as onPause; the null checks turn it into a no-op when onPause already ran
        // it.
        if (longestAnimate != null) {
            cancelAnimation();
        }
        if (recorder != null) {
            finishRecorder();
            new File(videoPathName).delete();
        }
        if (mediaProjection != null) {
            virtualDisplay.release();
            mediaProjection.unregisterCallback(mediaProjectionCallback);
            mediaProjection.stop();
            mediaProjection = null;
        }
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQUEST_CAPTURE) {
            return;
        }

        if (resultCode != RESULT_OK) {
            Toast.makeText(this, R.string.recordSetupFailed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The recorder is prepared before the virtual display because getSurface is only valid
        // after prepare.
        initRecorder(recordWidth, recordHeight, videoPathName);
        try {
            recorder.prepare();
        } catch (IOException e) {
            finishRecorder();
            new File(videoPathName).delete();
            Toast.makeText(this, R.string.recordPrepareFailed, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        DisplayMetrics realDisplayMetrics = new DisplayMetrics();
        // The virtual display mirrors the full real screen at its density, while the encoder
        // output is recordWidth by recordHeight.
        getWindowManager().getDefaultDisplay().getRealMetrics(realDisplayMetrics);
        mediaProjectionCallback = new MediaProjectionCallback();
        mediaProjection = projectionManager.getMediaProjection(resultCode, data);
        // Registered before the display is created so an early projection stop is handled.
        mediaProjection.registerCallback(mediaProjectionCallback, null);
        virtualDisplay = mediaProjection.createVirtualDisplay("NeonSave",
                realDisplayMetrics.widthPixels, realDisplayMetrics.heightPixels,
                realDisplayMetrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR,
                recorder.getSurface(), null, null);

        // Buttons become usable only once recorder and display exist, which recordClicker relies
        // on.
        enableRecordButtons(true);
    }

    void initRecorder(int width, int height, String videoPathName) {
        recorder = new MediaRecorder();
        // MediaRecorder requires this order: source, then output format, then output file, size
        // and encoder.
        recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setOutputFile(videoPathName);
        recorder.setMaxDuration(REC_TIME_MAX);
        recorder.setVideoSize(width, height);
        recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // Eight bits per pixel per second; for 540 by 960 this is 4,147,200 bit/s.
        int nbps = width * height * 8;
        recorder.setVideoEncodingBitRate(nbps);
        final int fps = 30;
        recorder.setVideoFrameRate(fps);

        recorder.setOnInfoListener(recordInfoHandler);
        recorder.setOnErrorListener(recordErrorHandler);
        // Maps are rebuilt from the pair arrays on every call.
        recordInfoMap = new TreeMap<>();
        for (int i = 0; i < REC_INFOS.length; i += 2)
            recordInfoMap.put(REC_INFOS[i], REC_INFOS[i + 1]);
        recordErrorMap = new TreeMap<>();
        for (int i = 0; i < REC_ERRORS.length; i += 2)
            recordErrorMap.put(REC_ERRORS[i], REC_ERRORS[i + 1]);
    }

    /**
     * Callers must check recorder for null first; setting it to null afterwards makes the other
     * teardown paths skip it. The output file is left for the caller to keep or delete.
     */
    void finishRecorder() {
        recorder.reset();
        recorder.release();
        recorder = null;
    }

    /**
     * @param drawing Drawing data
     * @param recordTime recording length multiplier
     * @return error code (zero: success)
     */
    int performAnimation(Drawing drawing, int recordTime) {
        // Intervals are milliseconds per full cycle multiplied by recordTime, compared to find
        // which animation runs longest.
        long shiftInterval = 0, blinkInterval = 0, scrollInterval = 0;
        int repeatCount = 0;

        Rect winDotRect = ledView.getWinDotRect();
        Rect paintDotRect = ledView.getPaintDotRect();

        // Shift runs only when the painted text is wider, in dots, than the window.
        if (paintDotRect.width() > winDotRect.width()) {
            String text = drawing.text.replaceAll("\\s+", "");
            // Whitespace is removed so only visible characters add time.
            long animationTime = Led.CHAR_SHIFT_TIME * text.length();
            // Example: animationTime 6000 with window 40 and text 120 dots gives a 2000 ms pause
            // and a 4000 ms move, so shiftInterval is 12000 for the out and back cycle.
            long startDuration =  Math.max(animationTime * winDotRect.width() / paintDotRect.width(),
                    1000);
            long endDuration = Math.max(animationTime - startDuration, 1000);
            shiftInterval = (startDuration + endDuration) * 2;
            // Moves left by the overflow in dots times dotSpacing pixels, so the text tail ends at
            // the window edge.
            shiftAnimate = new TranslateAnimation(0.0f,
                    -(paintDotRect.width() - winDotRect.width()) * ledView.dotSpacing, 0.0f, 0.0f);
            shiftAnimate.setStartOffset(startDuration);
            shiftAnimate.setDuration(endDuration);
            shiftAnimate.setRepeatCount(Animation.INFINITE);
            shiftAnimate.setRepeatMode(Animation.REVERSE);

            // Overflow is at least one dot here, so the per dot time cannot divide by zero.
            if (endDuration / (paintDotRect.width() - winDotRect.width()) > Led.DOT_STEP_MIN) {
                // duration of each tick is more than 66 msec
                shiftAnimate.setInterpolator(new StairsInterpolator(paintDotRect.width() - winDotRect.width()));
            } else {
                shiftAnimate.setInterpolator(new LinearInterpolator());
            }
        }

        // Window plus text size, so a scroll covers the text fully entering and leaving.
        int bmpDotWidth = paintDotRect.width() + winDotRect.width();
        int bmpDotHeight = paintDotRect.height() + winDotRect.height();
        float bmpWidth = bmpDotWidth * ledView.dotSpacing;
        float bmpHeight = bmpDotHeight * ledView.dotSpacing;

        if (drawing.blinkId != 0 && (drawing.blinkId == 1 || drawing.blinkId == 2
                || drawing.blinkId == 3 || drawing.blinkId == 4)) {
            // Minimum occupancy ratio is 0.1 in proportion to blinkSpeed range.
            float ratio = (Led.BLINK_MAX - drawing.blinkSpeed) * 0.8f / (Led.BLINK_MAX - Led.BLINK_MIN) + 0.1f;
            long blinkStart = Math.round(drawing.blinkSpeed * ratio);
            long blinkEnd = Math.round(drawing.blinkSpeed * (1f - ratio));
            // One blink cycle is two passes of offset plus duration, counted recordTime times.
            blinkInterval = recordTime * ((blinkStart + blinkEnd) * 2);
            blinkAnimate = AnimationUtils.loadAnimation(this, R.anim.blink);
            blinkAnimate.setStartOffset(blinkStart);
            blinkAnimate.setDuration(blinkEnd);

            longestAnimate = blinkAnimate;
            // Two passes per cycle, matching blinkInterval.
            repeatCount = recordTime * 2;
        }

        boolean alignVertical = true;
        if (drawing.scrollId != 0 && (drawing.scrollId == 1 || drawing.scrollId == 2
                || drawing.scrollId == 3 || drawing.scrollId == 4)) {
            // Ids 1 and 2 scroll horizontally and keep vertical alignment; 3 and 4 scroll
            // vertically and measure along the height.
            alignVertical = (drawing.scrollId < 3);
            int timelineWidth = (drawing.scrollId < 3) ? bmpDotWidth : bmpDotHeight;
            float scrollDistance = (drawing.scrollId < 3) ? bmpWidth: bmpHeight;
            // For scrollDistance 300, scrollSpeed 100 and density 2: 300 * 2000 / 200 = 3000 ms per
            // pass, so scrollInterval is recordTime * 3000.
            long scrollDuration = Math.round(scrollDistance * 2000.0f / (drawing.scrollSpeed * screenDensity));
            scrollInterval = recordTime * scrollDuration;

            scrollAnimate = Animate.scroll(drawing.scrollId, paintDotRect, winDotRect,
                    ledView.dotSpacing);
            scrollAnimate.setRepeatCount(Animation.INFINITE);
            scrollAnimate.setDuration(scrollDuration);
            if (scrollDuration / timelineWidth > Led.DOT_STEP_MIN) {
                // duration of each tick is more than 66 msec
                scrollAnimate.setInterpolator(new StairsInterpolator(timelineWidth));
            } else {
                scrollAnimate.setInterpolator(new LinearInterpolator());
            }
            // A horizontal scroll takes over the sideways motion, so the shift is dropped.
            if (drawing.scrollId < 3) shiftAnimate = null;  // horizontal scroll
            // With no blink, blinkInterval stays 0 and the scroll becomes the longest; one pass
            // per recordTime unit.
            if (blinkInterval < scrollInterval) {
                longestAnimate = scrollAnimate;
                repeatCount = recordTime;
            }
        }

        if (shiftAnimate != null || blinkAnimate != null || scrollAnimate != null) {
            animationSet = new AnimationSet(false /*shareInterpolator*/);
            if (shiftAnimate != null) { animationSet.addAnimation(shiftAnimate); }
            if (blinkAnimate != null) { animationSet.addAnimation(blinkAnimate); }
            if (scrollAnimate != null) { animationSet.addAnimation(scrollAnimate); }
        }

        // Vertical alignment is dropped for a vertical scroll.
        ledView.alignVertical(alignVertical);
        if (animationSet != null) {
            // A remaining shift always becomes the timing animation. Example: scrollInterval 30000
            // over shiftInterval 12000 gives ceil(2.5) = 3 cycles, which is 6 passes; with no
            // other animation it is recordTime cycles.
            if (shiftAnimate != null) {
                // repeat the shift long enough to cover the longest other animation
                repeatCount = (longestAnimate == null ? recordTime
                        : (int) Math.ceil((float) Math.max(blinkInterval, scrollInterval) / shiftInterval)) * 2;
                longestAnimate = shiftAnimate;
            }
            // Repeat count excludes the first pass, hence minus one; animationRecorder reads it
            // back as its base count.
            longestAnimate.setRepeatCount(repeatCount - 1);
            longestAnimate.setAnimationListener(animationRecorder);
            ledView.startAnimation(animationSet);

            // Keeps the display on so the mirrored screen keeps producing frames while recording.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

            return 0;
        }

        // No blink, scroll or overflowing shift, so nothing is recorded and recordClicker shows
        // this message.
        return R.string.noAnimation;
    }

    /**
     * Requires longestAnimate to be non-null. The listener is removed first so stopping does not
     * fire onAnimationEnd, which would report RESULT_OK.
     */
    void cancelAnimation() {
        longestAnimate.setAnimationListener(null);
        ledView.setVisibility(View.INVISIBLE);
        ledView.stopAnimation();
        ledView.clearBitmap();
        ledView.clearBackImage();
        longestAnimate = null;
    }

    void enableRecordButtons(boolean enabled) {
        findViewById(R.id.x1Button).setEnabled(enabled);
        findViewById(R.id.x5Button).setEnabled(enabled);
        findViewById(R.id.x10Button).setEnabled(enabled);
    }

    /**
     * Stores the limits ledView found while accelerated when width or height changed or the stored
     * size exceeds the new one, for hardwareAccelerable on the next onCreate.
     */
    void saveHardwareAccelerationLimit() {
        if (ledView != null && ledView.hardwareAccelerated) {
            if ((maxBmpWidth != ledView.maxBmpWidth ||
                    maxBmpHeight != ledView.maxBmpHeight ||
                    maxBmpSize > ledView.maxBmpSize)) {
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
                SharedPreferences.Editor editor = pref.edit();
                editor.putInt("maxBmpWidth", ledView.maxBmpWidth);
                editor.putInt("maxBmpHeight", ledView.maxBmpHeight);
                editor.putInt("maxBmpSize", ledView.maxBmpSize);
                editor.apply();
                Log.i(TAG, "save max bmp " + ledView.maxBmpWidth + " x " + ledView.maxBmpHeight +
                        " size " + ledView.maxBmpSize / 1024 + "KB");
            }
        }
    }

    /**
     * Without stored limits acceleration is allowed; otherwise a missing bitmap, a bitmap wider or
     * taller than the limit, or a byte count at or above maxBmpSize turns it off.
     */
    boolean hardwareAccelerable() {
        boolean accelerable = true;
        if (maxBmpWidth > 0 && maxBmpHeight > 0) {
            Bitmap bmp = ledView.ledBmp;
            if (bmp == null || bmp.getWidth() > maxBmpWidth ||
                    bmp.getHeight() > maxBmpHeight ||
                    bmp.getByteCount() >= maxBmpSize) {
                accelerable = false;
            }
        }
        return accelerable;
    }
}
