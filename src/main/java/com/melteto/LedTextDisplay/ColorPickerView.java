/*
 * Draws a hue ring around a small white disk, with a rounded confirm button above them filled with
 * the current color over a checkerboard. Touches are sorted into those regions. A press in the
 * ring sets the hue, a press in the inner area sets white, and a press and release both on the
 * button report the color as selected. The first draw computes the geometry from the view's size,
 * and touch hit-testing reads that geometry. Alpha is set separately, and color picks keep it.
 */
package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ColorPickerView extends View {
	private static final String TAG = "ColorPickerView";
	private static final boolean DBG = false;

	private static final int MAX_WIDTH = 320;
	private static final int MAX_HEIGHT = 400;
	private static final float ASPECT_RATIO = 1.25f;
	private static final float PI = (float) Math.PI;
	private static final int BUTTON_BMP_WIDTH = 16;
	private static final int BUTTON_BORDER_WIDTH = 1;
	private static final float SV_BORDER_WIDTH = 0.5f;

	/**
	 * Size used when the parent gives no exact size: 320 by 400 dp scaled by display density and
	 * rounded up.
	 */
	int maxViewWidth;
	int maxViewHeight;

	/**
	 * ARGB of the current color. It starts at 0 until set.
	 */
	int selectColor;

	float wheelCenterX;
	float wheelCenterY;
	/**
	 * Zero until the first onDraw, which treats zero as the signal to compute all geometry.
	 * Nothing resets it, so later size changes keep the first layout.
	 */
	float wheelRadius;

	//-- hue ring
	static private final int[] sweepColors =
			{ 0xffff0000, 0xffffff00, 0xff00ff00, 0xff00ffff, 0xff0000ff, 0xffff00ff, 0xffff0000 };

	Paint ringPaint;
	RectF ringRectf;
	float ringWidth;
	float ringRadius;

	//-- sat/val
	Paint svPaint;
	RectF svRectf;
	Paint svBorderPaint;
	Paint svCirclePaint;
	float svSize;
	float svRadius;

	ComposeShader svShader;
	LinearGradient valShader;
	LinearGradient satShader;

	//-- button
	Paint btnPaint;
	Paint btnTilePaint;
	Paint btnBorderPaint;
	Paint btnBkgndPaint;
	Paint btnTickPaint;
	RectF btnRectf;
	float btnRadius;

	/**
	 * HSV of selectColor, kept in step by setSelectColor and PickColor. onDraw reads its value
	 * component.
	 */
	float[] selectHSV;

	OnColorListener colorListener;

	/**
	 * Where the current touch point lies. The down* copies record where the gesture started, and
	 * the two sets are combined to decide picks and selection.
	 */
	boolean inButton;
	boolean inRing;
	boolean inCircle;

	boolean downInButton;
	boolean downInRing;
	boolean downInCircle;


	public ColorPickerView(Context context) {
		super(context);
		InitColorPicker();
	}

	public ColorPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		InitColorPicker();
	}

	public ColorPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		InitColorPicker();
	}

	private void InitColorPicker() {
		float density = getResources().getDisplayMetrics().density;

		maxViewWidth = (int) Math.ceil(MAX_WIDTH*density);
		maxViewHeight = (int) Math.ceil(MAX_HEIGHT*density);

		selectHSV = new float[3];
		Color.colorToHSV(selectColor, selectHSV);

		float btnBorderWidth = BUTTON_BORDER_WIDTH * density;
		if (btnBorderWidth < 1.0f) btnBorderWidth = 1.0f;

		//-- Button ----
		btnRectf = new RectF();

		btnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnPaint.setStyle(Paint.Style.FILL);

		btnBkgndPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBkgndPaint.setStyle(Paint.Style.FILL);
		btnBkgndPaint.setColor(0xffffffff);

		// checkerboard tile shown behind translucent colors
		int bmpWidth = (int)(BUTTON_BMP_WIDTH*density + 0.5f) / 2 * 2;
		// bmpWidth is rounded to a whole pixel and then down to an even number, so the tile splits
		// into four equal squares. At density 1.5, 24.5 becomes 24 with halves of 12. Two diagonal
		// squares are drawn with alpha 0x44, and the rest stays empty in the alpha-only bitmap.
		Bitmap bmp = Bitmap.createBitmap(bmpWidth, bmpWidth, Bitmap.Config.ALPHA_8);
		int halfWidth = bmpWidth / 2;
		Rect rect = new Rect(0, 0, halfWidth, halfWidth);
		Paint rectPaint = new Paint();
		rectPaint.setAlpha(0x44);
		Canvas bmpCanvas = new Canvas(bmp);
		bmpCanvas.drawRect(rect, rectPaint);
		rect.offset(halfWidth, halfWidth);
		bmpCanvas.drawRect(rect, rectPaint);
		BitmapShader tileShader = new BitmapShader(bmp, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		btnTilePaint = new Paint();
		btnTilePaint.setStyle(Paint.Style.FILL);
		btnTilePaint.setShader(tileShader);

		btnBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnBorderPaint.setStyle(Paint.Style.STROKE);
		btnBorderPaint.setStrokeWidth(btnBorderWidth);
		btnBorderPaint.setColor(0xffffffff);

		btnTickPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		btnTickPaint.setStyle(Paint.Style.FILL);
		btnTickPaint.setTextAlign(Paint.Align.CENTER);

		//-- Hue wheel
		ringRectf = new RectF();

		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		// The sweep is centered at the origin because onDraw translates the canvas to the wheel
		// center before drawing the ring.
		ringPaint.setShader(new SweepGradient(0, 0, sweepColors, null));
		ringPaint.setStyle(Paint.Style.STROKE);

		//-- Sat/Val box
		float svBorderWidth = SV_BORDER_WIDTH * density;
		if (svBorderWidth < 1.0f) svBorderWidth = 1.0f;

		svRectf = new RectF();

		svPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svPaint.setStyle(Paint.Style.FILL);

		svBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svBorderPaint.setStyle(Paint.Style.STROKE);
		svBorderPaint.setStrokeWidth(svBorderWidth);
		svBorderPaint.setColor(0xffffffff);

		svCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		svCirclePaint.setStyle(Paint.Style.STROKE);
	}

	int getSelectColor() {
		return selectColor;
	}

	void setSelectColor(int color) {
		selectColor = color;
		Color.colorToHSV(selectColor, selectHSV);
		invalidate();
	}

	void setSelectAlpha(int alpha) {
		// Replaces only the top byte, so alpha must be in 0..255: 191 with 0x00ff0000 gives
		// 0xbfff0000. HSV is left alone because alpha does not affect it.
		selectColor = (alpha << 24) + (selectColor & 0x00ffffff);
		invalidate();
	}

	void setOnColorListener(OnColorListener listener) {
		colorListener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		boolean isFixedW = (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.EXACTLY);
		boolean isFixedH = (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY);

		int width = MeasureLength(widthMeasureSpec, maxViewWidth);
		int height = MeasureLength(heightMeasureSpec, maxViewHeight);

		// Trims the free dimension toward a height-to-width ratio of 1.25, and never changes an
		// exact dimension. At density 1 with AT_MOST 300 by 600, width 300 and height 400 give a
		// ratio of 1.33, so height becomes 375.
		float aspect = (float) height / width;
		if (aspect > ASPECT_RATIO && !isFixedH) {
			height = (int)(ASPECT_RATIO * width);
		} else if (aspect < ASPECT_RATIO && !isFixedW) {
			width = (int)((float) height / ASPECT_RATIO);
		}
		setMeasuredDimension(width, height);
	}

	private static int MeasureLength(int measureSpec, int def) {
		int result;
		int mode = MeasureSpec.getMode(measureSpec);
		int size = MeasureSpec.getSize(measureSpec);

		if (mode == MeasureSpec.EXACTLY) {
			result = size;
		} else if (mode == MeasureSpec.AT_MOST) {
			result = Math.min(def, size);
		} else { /* UNSPECIFIED */
			result = def;
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (wheelRadius == 0.0f) {
			int width = getWidth();
			int height = getHeight();

			// The radius is half of whichever side limits the 1.25 ratio. A 400 by 400 view fails
			// the height test, so the radius is 400/1.25/2 = 160, giving a button radius of 30, a
			// ring width of 80 and a disk half-size of 48.
			if (height >= width*ASPECT_RATIO) {
				wheelRadius = width / 2.0f;
			} else {
				wheelRadius = height / ASPECT_RATIO / 2.0f;
			}

			btnRadius = 3*wheelRadius/BUTTON_BMP_WIDTH;

			ringWidth = wheelRadius / 2;
			ringRadius = wheelRadius - ringWidth / 2;

			svSize = wheelRadius*0.3f;
			svRadius = svSize / 10;

			wheelCenterX = width / 2.0f;
			// The center is moved down by a quarter radius to leave room for the button above the
			// wheel.
			wheelCenterY = height / 2.0f + wheelRadius*0.25f;

			ringRectf.set(-ringRadius, -ringRadius, ringRadius, ringRadius);
			svRectf.set(-svSize, -svSize, svSize, svSize);
			btnRectf.set(-(svSize+ringWidth), -btnRadius, svSize+ringWidth, btnRadius);

			ringPaint.setStrokeWidth(ringWidth);

			btnTickPaint.setTextSize(btnRadius);

			svCirclePaint.setStrokeWidth(svRadius / 3);
			valShader = new LinearGradient(svSize, -svSize, svSize, svSize, 0xffffffff, 0xff000000,
										   Shader.TileMode.CLAMP);
		}
		// All later drawing is relative to the wheel center. The second translate then moves the
		// origin to the button's center.
		canvas.translate(wheelCenterX, wheelCenterY);

		canvas.drawOval(ringRectf, ringPaint);
		svPaint.setColor(0xffffffff);
		canvas.drawOval(svRectf, svPaint);

		int tickColor;
		// The tick is black on light or mostly transparent colors, and white otherwise.
		if (selectHSV[2] > 0.5f || Color.alpha(selectColor) < 128) {
			tickColor = 0xff000000;
		} else {
			tickColor = 0xffffffff;
		}
		btnTickPaint.setColor(tickColor);

		btnPaint.setColor(selectColor);
		canvas.translate(0, -(wheelRadius + 3*btnRadius/2));
		// The layers are drawn in order: white background, checkerboard, color, then border, so a
		// translucent color shows the checks through it.
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBkgndPaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnTilePaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnPaint);
		canvas.drawRoundRect(btnRectf, btnRadius, btnRadius, btnBorderPaint);
		// drawText's y is the text baseline, so moving it down by a third of the radius brings the
		// glyph toward the button's middle.
		canvas.drawText("\u2714",0,btnRadius/3,btnTickPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean reDraw = false;
		boolean picked = false;
		boolean selected = false;

		// The button test uses the same offset as onDraw's second translate, which puts the touch
		// point in the button's coordinates.
		float x = event.getX() - wheelCenterX;
		float y = event.getY() - (wheelCenterY - wheelRadius - 3*btnRadius/2);

		inButton = btnRectf.contains(x, y);

		x = event.getX() - wheelCenterX;
		y = event.getY() - wheelCenterY;

		float r = (float) Math.hypot(x, y);
		// The ring test excludes only the white disk's square bounds. Points between that square
		// and the ring's inner edge therefore count as both ring and circle, and PickColor's
		// circle branch wins there.
		inRing = (r <= wheelRadius) && !svRectf.contains(x, y);
		inCircle = (r <= wheelRadius - ringWidth);

		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downInButton = inButton;
				downInRing = inRing;
				downInCircle = inCircle;
				reDraw = PickColor(x, y);
				break;

			case MotionEvent.ACTION_UP:
				// Selection needs both the press and the release inside the button. A pick is
				// reported for any gesture that started in the ring or inner area, even one
				// released elsewhere.
				selected = (downInButton & inButton);
				picked = (downInRing | downInCircle);
				reDraw = PickColor(x, y);

				inButton = false;
				downInButton = false;
				inRing = false;
				downInRing = false;
				inCircle = false;
				downInCircle = false;
				break;

			case MotionEvent.ACTION_MOVE:
				reDraw = PickColor(x, y);
				break;
		}
		// Because of the else-if, selection is reported only on an event that caused no repick.
		if (reDraw) {
			invalidate();
		} else if (selected) {
			if (colorListener != null) colorListener.OnColorSelected(selectColor);
		}

		if (picked) {
			if (colorListener != null) colorListener.OnColorPicked(selectColor);
		}
		// A press outside every region returns false, so no later events of that gesture arrive.
		// After ACTION_UP all flags are cleared, so the result is false.
		return downInButton | downInRing | downInCircle;
	}

	private boolean PickColor(float x, float y) {
		boolean reDraw = false;
		// A press that began in the inner disk always gives white, even if dragged onto the ring.
		// Both picks keep the alpha that the dialog's slider set.
		if ((inRing||inCircle) && downInCircle) {
			selectColor |= 0x00ffffff;
			reDraw = true;
		} else if (inRing && downInRing) {
			// With screen y pointing down, atan2 increases clockwise, like the sweep gradient.
			// Negative angles wrap around, so straight up (-PI/2) becomes 0.75.
			float angle = (float) Math.atan2(y, x);
			float unit = angle / (2 * PI);

			if (unit < 0) {
				unit += 1;
			}

			// set select color
			selectColor = (selectColor & 0xff000000) | (InterpColor(sweepColors, unit) & 0x00ffffff);
			reDraw = true;
		}
		// onDraw picks the tick color from these values.
		if (reDraw) Color.colorToHSV(selectColor, selectHSV);
		return reDraw;
	}

	private static int InterpColor(int colors[], float unit) {
		if (unit <= 0) {
			return colors[0];
		}
		if (unit >= 1) {
			return colors[colors.length - 1];
		}

		// Spreads unit over the segments between consecutive stops. With seven stops, 0.75 gives p
		// = 4.5, so the result lies halfway between stops 4 and 5.
		float p = unit * (colors.length - 1);
		int i = (int) p;
		p -= i;

		int c0 = colors[i];
		int c1 = colors[i + 1];
		int a = Ave(Color.alpha(c0), Color.alpha(c1), p);
		int r = Ave(Color.red(c0), Color.red(c1), p);
		int g = Ave(Color.green(c0), Color.green(c1), p);
		int b = Ave(Color.blue(c0), Color.blue(c1), p);
		return Color.argb(a, r, g, b);
	}

	/**
	 * Linear blend rounded to the nearest integer: s 0, d 255 and p 0.5 give 128.
	 */
	private static int Ave(int s, int d, float p) {
		return s + Math.round(p * (d - s));
	}

	/**
	 * OnColorSelected fires on a press and release on the button. OnColorPicked fires at the end
	 * of any gesture that started in the ring or inner area.
	 */
	public interface OnColorListener {
		void OnColorSelected(int color);

		void OnColorPicked(int color);
	}
}
