/*
 * Shows a Drawing passed in the launching intent as a full-screen LED sign. onCreate validates the
 * extra and configures an LedView from the drawing's fields. It sizes the host view to the view's
 * window rectangle, then builds one AnimationSet from up to three parts: a back-and-forth shift
 * when the painted text is wider than the window, a blink, and a scroll. The blink and scroll are
 * used only when the isPlaying extra is true. The lifecycle callbacks clear and restart that
 * shared set and release the view's bitmaps. Bitmap limits read from default preferences decide
 * whether hardware acceleration is requested, and onBackPressed saves the view's limits back.
 */
package com.melteto.LedTextDisplay;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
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
import android.widget.Toast;

import java.io.Serializable;

public class LedPlay extends AppCompatActivity {

	private static final String TAG = "LedPlay";
	private static final boolean DBG = false;

	LedView ledView;
	AnimationSet animationSet;
	/**
	 * Bitmap limits loaded from preferences; hardwareAccelerable treats a width or height of 0 or
	 * less as no known limit.
	 */
	int maxBmpWidth, maxBmpHeight, maxBmpSize;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Parse Bundle Argument
		Serializable drawObj = getIntent().getSerializableExtra(getPackageName() + ".drawing");
		boolean isPlaying = getIntent().getBooleanExtra(getPackageName() + ".isPlaying", false);
		// A missing or wrong-typed extra finishes before setContentView, so ledView stays null;
		// onResume, onPause and onDestroy check for that.
		if (drawObj == null) {
			Toast.makeText(this, R.string.dataNotFound, Toast.LENGTH_LONG).show();
			finish();
			return;
		}
		if (!(drawObj instanceof Drawing)) {
			Toast.makeText(this, R.string.dataClassErr, Toast.LENGTH_LONG).show();
			finish();
			return;
		}


		// Get max bmp
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		maxBmpWidth = settings.getInt("maxBmpWidth", 0);
		maxBmpHeight = settings.getInt("maxBmpHeight", 0);
		maxBmpSize = settings.getInt("maxBmpSize", Integer.MAX_VALUE);



		// Get Window Parameters
		Resources res = getResources();
		int winWidth = res.getDisplayMetrics().widthPixels;
		int winHeight = res.getDisplayMetrics().heightPixels;
		float scaledDensity = res.getDisplayMetrics().density;

		// Get Typeface and Font Metrics
		Drawing drawing = (Drawing) drawObj;
		Typeface typeface = Drawing.getTypeface(this, drawing.textFont);
		// Only element 0 of the returned metrics is used, as the text size passed to setLedText.
		float[] fontMetrics = Drawing.getFontMetrics(this, drawing.textFont);

		// Construct LedView
		setContentView(R.layout.led_play);
		View playHostView = findViewById(R.id.playHostView);
		ledView = (LedView) findViewById(R.id.playLedView);
		ledView.setHostView(playHostView);
		ledView.setLedText(drawing.text, typeface, fontMetrics[0], drawing.dotDensity);
		ledView.setWindowBounds(winWidth, winHeight, drawing.rowCount);
		ledView.setDot(drawing.dotShape, drawing.dotSize, drawing.outlineWidth);
		ledView.setMainColor(drawing.mainColor);
		ledView.setBackColor(drawing.backColor);
		ledView.setGlowSpread(drawing.glowSpread);
		ledView.setBrightness(drawing.brightness);
		ledView.showImageLayout(true, false);

		// Set playHostView size
		int hostViewWidth = ledView.getWinRect().width();
		int hostViewHeight = ledView.getWinRect().height();
		playHostView.setLayoutParams(new FrameLayout.LayoutParams(hostViewWidth, hostViewHeight,
				Gravity.CENTER_VERTICAL | Gravity.CENTER_HORIZONTAL));


		// Get Unit Scale
		Rect winDotRect = ledView.getWinDotRect();
		Rect paintDotRect = ledView.getPaintDotRect();


		// Create Text Animation
		Animation shiftAnimate = null;
		// Overflow is measured in dots: the shift runs only when the painted text has more dot
		// columns than the window.
		if (paintDotRect.width() > winDotRect.width()) {
			// Whitespace is stripped, so only visible characters add CHAR_SHIFT_TIME each.
			long duration = drawing.text.replaceAll("\\s+", "").length() * Led.CHAR_SHIFT_TIME;
			// If duration is 6000 and the window shows 40 of 120 dots, startOffset is 6000*40/120
			// = 2000 and the moving part 6000-2000 = 4000; both are floored at 1000 ms.
			long startOffset = Math.max(duration * winDotRect.width() / paintDotRect.width(), 1000);
			duration = Math.max(duration - startOffset, 1000);  // extra text displace time
			int moveDotNum = paintDotRect.width() - winDotRect.width();
			// Moves left by the overflow dots times dotSpacing; REVERSE repeat brings the text
			// back the same way.
			shiftAnimate = new TranslateAnimation(0, -ledView.dotSpacing * moveDotNum, 0, 0);
			shiftAnimate.setStartOffset(startOffset);
			shiftAnimate.setDuration(duration);
			shiftAnimate.setRepeatCount(Animation.INFINITE);
			shiftAnimate.setRepeatMode(Animation.REVERSE);

			// Integer division gives milliseconds per dot; above DOT_STEP_MIN a stairs
			// interpolator over the dot count is used, otherwise motion is linear.
			if (duration / moveDotNum > Led.DOT_STEP_MIN)           // Stairs Animation
				shiftAnimate.setInterpolator(new StairsInterpolator(moveDotNum));
			else                                                    // Linear Animation
				shiftAnimate.setInterpolator(new LinearInterpolator());
		}

		// Parse Drawing Parameters
		int bmpDotWidth = winDotRect.width() + paintDotRect.width();
		int bmpDotHeight = winDotRect.height() + paintDotRect.height();
		float bmpWidth = bmpDotWidth * ledView.dotSpacing;
		float bmpHeight = bmpDotHeight * ledView.dotSpacing;
		// When not playing, both ids are 0, which disables blink and scroll below.
		int blinkId = isPlaying ? drawing.blinkId : 0;
		int scrollId = isPlaying ? drawing.scrollId : 0;
		boolean alignTop = true;

		// Create Blink Animation
		Animation blinkAnimate = null;
		// Only ids 1 to 4 produce a blink.
		if (blinkId != 0 && (blinkId == 1 || blinkId == 2 || blinkId == 3 || blinkId == 4)) {
			// ratio falls from 0.9 at blinkSpeed 100 to 0.1 at 2500. At 1300, ratio = 0.5, giving a
			// 650 ms offset and a 650 ms blink.
			float ratio = 0.1F + 0.8F * (Led.BLINK_MAX - drawing.blinkSpeed)
					/ (Led.BLINK_MAX - Led.BLINK_MIN);
			// The offset and duration split one blinkSpeed period, so they add up to blinkSpeed
			// apart from rounding.
			long blinkStart = Math.round(ratio * drawing.blinkSpeed);
			long blinkEnd = Math.round((1 - ratio) * drawing.blinkSpeed);
			blinkAnimate = AnimationUtils.loadAnimation(this, R.anim.blink);
			blinkAnimate.setStartOffset(blinkStart);
			blinkAnimate.setDuration(blinkEnd);
		}

		// Create Scroll Animation
		Animation scrollAnimate = null;
		if (scrollId != 0 && (scrollId == 1 || scrollId == 2 || scrollId == 3 || scrollId == 4)) {
			// Ids 1 and 2 scroll along the width and keep top alignment; ids 3 and 4 use the
			// height and set alignTop false.
			alignTop = scrollId < 3;

			int timelineWidth = scrollId < 3 ? bmpDotWidth : bmpDotHeight;
			// With a scrollDistance of 800 px, scrollSpeed 100 and density 2, moveTime is
			// 800*1000/200 = 4000 ms.
			float scrollDistance = scrollId < 3 ? bmpWidth : bmpHeight;
			// scroll speed is given in pixels per second, scaled by the display density
			long moveTime = Math.round(scrollDistance * 1000.0F / (drawing.scrollSpeed * scaledDensity));
			scrollAnimate = Animate.scroll(scrollId, paintDotRect, winDotRect, ledView.dotSpacing);
			scrollAnimate.setRepeatCount(Animation.INFINITE);
			scrollAnimate.setDuration(moveTime);

			// Same stairs-or-linear rule as the shift, measured against the scroll's dot count.
			if (moveTime / timelineWidth > Led.DOT_STEP_MIN)  // Stairs Animation
				scrollAnimate.setInterpolator(new StairsInterpolator(timelineWidth));
			else                                        // Linear Animation
				scrollAnimate.setInterpolator(new LinearInterpolator());

			// A horizontal scroll drops the text shift; a vertical scroll keeps it.
			if (scrollId < 3) shiftAnimate = null;     // skip Text Animation
		}

		// Format Animation Set
		if (shiftAnimate != null || blinkAnimate != null || scrollAnimate != null) {
			// false means children keep their own interpolators instead of sharing the set's.
			animationSet = new AnimationSet(false);
			if (shiftAnimate != null) animationSet.addAnimation(shiftAnimate);
			if (blinkAnimate != null) animationSet.addAnimation(blinkAnimate);
			if (scrollAnimate != null) animationSet.addAnimation(scrollAnimate);
		}

		// Alignment is set before createBitmap so the bitmap is built with it.
		ledView.alignVertical(alignTop);

		// The LED bitmap is created only when something animates.
		if (animationSet != null) {
			// Create Window LedBitmap
			int errMessage = ledView.createBitmap();

			// Set Animation
			ledView.startAnimation(animationSet);

			// Notice to user if start animation failed
			if (errMessage != 0) {
				// A nonzero result is a string resource id; the animation has already been started
				// regardless.
				Toast.makeText(this, errMessage, Toast.LENGTH_LONG).show();
			} else if (hardwareAccelerable()) {
				// Hardware acceleration is requested only when the bitmap was created without
				// error and fits the stored limits.
				getWindow().setFlags(
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
						WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
			}
		}

		// Keep Screen Awake
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Restarts only when onPause cleared the animation, so the first onResume after onCreate
		// does not restart the running set.
		if (animationSet != null && ledView != null && ledView.getAnimation() == null) {
			ledView.startAnimation(animationSet);
			ledView.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onPause() {
		// The view is hidden before clearing, so it is not seen without its animation.
		if (ledView != null && ledView.getAnimation() != null) {
			ledView.setVisibility(View.INVISIBLE);
			ledView.clearAnimation();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// ledView is null when onCreate finished early.
		if (ledView != null) {
			ledView.clearAnimation();
			ledView.clearBitmap();
			ledView.clearBackImage();
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// The view's limits are saved only when it ran hardware accelerated and its width or
		// height differ from the stored ones or its size is smaller.
		if (ledView.hardwareAccelerated &&
				(maxBmpWidth != ledView.maxBmpWidth || maxBmpHeight != ledView.maxBmpHeight || maxBmpSize > ledView.maxBmpSize)) {

			// Update maxBmp in Preference File
			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
			SharedPreferences.Editor editor = settings.edit();
			editor.putInt("maxBmpWidth", ledView.maxBmpWidth);
			editor.putInt("maxBmpHeight", ledView.maxBmpHeight);
			editor.putInt("maxBmpSize", ledView.maxBmpSize);
			editor.apply();
			Log.i(TAG, "save max bmp " + ledView.maxBmpWidth + " x " + ledView.maxBmpHeight + " size " + ledView.maxBmpSize / 1024 + "KB");
		}
		// RESULT_OK is set on every back press, whether or not limits were saved.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	boolean hardwareAccelerable() {
		// With no stored width or height limit, acceleration is allowed.
		if (maxBmpWidth <= 0 || maxBmpHeight <= 0) return true;
		Bitmap bmp = ledView.ledBmp;
		// Width and height may equal their limits, but the byte count must stay strictly below
		// maxBmpSize; a null bitmap returns false.
		return bmp != null && bmp.getWidth() <= maxBmpWidth && bmp.getHeight() <= maxBmpHeight &&
				bmp.getByteCount() < maxBmpSize;
	}
}
