package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Draws text as a matrix of dots: each fully white pixel of the rendered text becomes one dot, and
 * the dot background is painted on the host view.
 */
public class LedView extends View {

   private static final String TAG = "LedView";
   private static final boolean DBG = false;

   private static final int PAINT_FLAGS = Paint.ANTI_ALIAS_FLAG;

   private static final int ERR_MSG_TEXTSIZE = 20; // Scaled by screen density.

   // Dot shapes.
   static final int NONE = 0;
   static final int CIRCLE = 1;
   static final int SQUARE = 2;

   Paint mainPaint; // Controls the shape and color of a dot.
   Paint brightPaint; // Also controls a dot shape (a highlight).
   Paint backPaint; // Background paint.
   Paint glowPaint; // Glow effect of LED text image.
   TextPaint textPaint; // For text generation.
   TextPaint errorPaint; // For drawing an error text.
   BlurMaskFilter glowFilter; // A glow filter.

   View hostView; // The view to be scrolled.

   boolean verticalAligned; // Scrollable view is vertically aligned.

   Path dotPath; // Path of the dot in the foreground.
   Path backDotPath; // Path of the dot in the background.

   float screenDensity; // Screen density.
   float dotSize; // Size (diameter) of a foreground dot.
   float brightness; // Brightness of an image.

   int dotDensity; // LED text size.
   int textRows; // Height and
   int textColumns; // width of the text dots.

   float textHeight; // Text height
   float textWidth; // and width.
   float textCharSize; // Size of the adjacent square shaped characters.

   int paintRows; // Height and
   int paintColumns; // width of the dot matrix.

   int viewWidth; // View width and
   int viewHeight; // height.

   float paintWidth; // Width and
   float paintHeight; // height of the dots matrix.

   int backColumns; // Dot matrix for a plain background .. columns .. no rows.

   int textColOffset; // Text matrix offset, columns and
   int textRowOffset; // rows.

   int winRows; // Dot matrix that fits exactly in the displayed
   int winColumns; // window. Uses window width and dot density as
                   // parameters.
   float dotSpacing; // Dots space.
   float winWidth; // Displayed window width and
   float winHeight; // height.

   float glowSpread; // Dots glow spread size.

   int maxBmpSize; // Bitmap max size.
   int maxBmpWidth; // Bimap max width and
   int maxBmpHeight; // height.

   boolean hardwareAccelerated; // View hardware accelerated or not.

   Bitmap ledBmp; // LED display image.
   Bitmap backBmp; // Background image.

   Path textPath; // Text image.
   Path ledPath; // LED display image.
   Path backPath; // Background image.

   String ledText; // Input text for LED display.
   String[] ledLines; // Each line of input text.
   Rect lineRect; // Text-lines enclosing-rectangle.

   String imageTooLargeMsg; // Error message text.
   String imageUnaccelerableMsg; // Error message text.
	
	public LedView(Context context) {
      super(context);
      initView();
	}

   public LedView(Context context, AttributeSet attrs) {
      super(context, attrs);
      initView();
   }

   public LedView(Context context, AttributeSet attrs, int defStyle) {
      super(context, attrs, defStyle);
      initView();
   }

   private void initView() {

      screenDensity = getResources().getDisplayMetrics().density;

      imageTooLargeMsg = getContext().getString(R.string.imageTooLarge);
      imageUnaccelerableMsg = getContext().getString(R.string.imageUnaccelerable);

      maxBmpSize = Integer.MAX_VALUE; // Assume LED view max bitmap size is infinite.

      // Use a Glow paint for text and highlight glows.
      glowPaint = new Paint();
      glowPaint.setFlags(PAINT_FLAGS);
      glowPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      // Use main paint for text and highlight.
      mainPaint = new Paint();
      mainPaint.setFlags(PAINT_FLAGS);
      mainPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      brightPaint = new Paint();
      brightPaint.setFlags(PAINT_FLAGS);
      brightPaint.setStyle(Paint.Style.FILL_AND_STROKE);
      // Paint for a plain background.
      backPaint = new Paint(PAINT_FLAGS);
      backPaint.setFlags(PAINT_FLAGS);

      // For drawing text. Without anti-aliasing (on by default in newer Android), each pixel of
      // the text is either fully white or not drawn, so every stroke becomes whole dots.
      textPaint = new TextPaint();
      textPaint.setAntiAlias(false);
      // For drawing an error text.
      errorPaint = new TextPaint();
      errorPaint.setColor(Color.WHITE);
      errorPaint.setTextSize(ERR_MSG_TEXTSIZE * screenDensity);
      errorPaint.setTextAlign(Paint.Align.CENTER);

      dotPath = new Path();
      backDotPath = new Path();
      ledPath = new Path();
      textPath = new Path();
      backPath = new Path();

   }

   /**
    * Measures the text lines for the Led display.
    *
    * @param ledText Source text.
    * @param ledFont Text font.
    * @param dotSize Text size factor.
    * @param dotDensity Text size multiplier.
    */
   void setLedText(String ledText, Typeface ledFont, float dotSize, int dotDensity) {

      // Null, missing font or whitespace-only text zeroes the text size, so setWindowBounds()
      // returns early and nothing is drawn; ledText is cleared so createTextMatrix() builds no dots.
      if (ledText == null || ledFont == null || ledText.trim().isEmpty()) {
         this.ledText = null;
         this.textRows = this.textColumns = 0;
         textPath.reset();
         ledPath.rewind();

         invalidate();

         return;
      }

      this.ledText = ledText;
      this.dotDensity = dotDensity;

      // Set text Typeface.
      glowPaint.setTypeface(ledFont);
      mainPaint.setTypeface(ledFont);
      brightPaint.setTypeface(ledFont);
      textPaint.setColor(Color.WHITE);
      textPaint.setTypeface(ledFont);
      textPaint.setTextSize(this.dotDensity * dotSize);

      String[] textLines = ledText.split("\n"); // Split lines.

      Path mosaicPath; // Outline of a text line.
      Rect textRect; // Text line bounding rectangle.
      RectF tmpPathRectf; // Text path bounding rectangle.
      RectF tmpRectf; // Temporary bounding rectangle.
      int interline; // Space between the text-lines. Aesthetic gap.

      // Starts as a one-pixel-wide box at the origin, reaching dotSize / 2 above the baseline, so
      // every line's box is unioned with the origin and a minimum height.
      lineRect = new Rect(0, -(int) (dotSize / 2.0f), 1, 0);
      ledLines = new String[textLines.length];

      for (int i = 0; i < ledLines.length; i++) {
         // Trailing spaces would widen the measured line and add empty dot columns.
         ledLines[i] = textLines[i].replaceFirst("\\s++$", ""); // Trim right spaces.

         mosaicPath = new Path();
         textRect = new Rect();
         tmpPathRectf = new RectF();
         tmpRectf = new RectF();

         textPaint.getTextPath(ledLines[i], 0, ledLines[i].length(), 0, 0, mosaicPath);
         textPaint.getTextBounds(ledLines[i], 0, ledLines[i].length(), textRect);
         float textWidth = textPaint.measureText(ledLines[i]);

         mosaicPath.computeBounds(tmpPathRectf, true);

         tmpRectf.set(textRect);
         // Include the drawing origin (start x, baseline), because lines are drawn from it in
         // createTextMatrix().
         tmpRectf.union(0, 0);
         // Widen to the measured text width, equally on the right and left.
         float diff = (textWidth - tmpRectf.width()) / 2;
         if (diff > 0) {
            tmpRectf.inset(-diff, 0);
         }
         // Include the path bounds and add a small margin against round-off errors.
         tmpRectf.union(tmpPathRectf);
         tmpRectf.inset(-0.35f, -0.35f);
         // Rounded to whole pixels, since one pixel becomes one dot.
         tmpRectf.round(textRect);

         // Enlarge the lines' rectangle to enclose this line.
         lineRect.union(textRect);
      }

      // E.g. a line height of 20 gives a gap of 2 rows; below 16 it is 1. createTextMatrix() must
      // use the same formula.
      interline = Math.max(lineRect.height() / 8, 1); // Aesthetic gap.
      textColumns = lineRect.width();
      // E.g. 3 lines of height 20 with a gap of 2 give 3 * 20 + 2 * 2 = 64 rows.
      textRows = lineRect.height() * ledLines.length + interline * (ledLines.length - 1);

      invalidate();
   }

   /**
    * Sets the displayed window bounds.
    * setLedText() must be called first.
    *
    * @param winWidth Displayed window (screen) width in pixels.
    * @param winHeight Displayed window (screen) height in pixels.
    * @param dotDensity Number of dot rows in the window.
    */
   void setWindowBounds(int winWidth, int winHeight, int dotDensity) {

      // setLedText() was not called or text was not entered.
      if (dotDensity == 0 || textColumns == 0 || textRows == 0) {
         return;
      }

      this.winRows = dotDensity;

      // E.g. a 480-pixel-high window with 16 rows gives a spacing of 30; a width of 1000 then
      // gives 33 columns and winWidth 990.
      dotSpacing = winHeight / (float) winRows;
      this.winColumns = (int) (winWidth / dotSpacing); // Make exact number of winColumns as disused portion would not be in view.
      this.winWidth = winColumns * dotSpacing;
      this.winHeight = winHeight;

      this.textHeight = textRows * dotSpacing;
      this.textWidth = textColumns * dotSpacing;

      // Get text bounding rectangle dimensions.
      Rect textBoundingRect = new Rect();
      // The text holds at least one non-space character after the check in setLedText(), so the
      // divisor below is never zero.
      String ledBounds = ledText.replaceAll("\\s+", ""); // Remove newline and spaces.
      textPaint.getTextBounds(ledBounds, 0, ledBounds.length(), textBoundingRect);
      // Get the smaller of the dimensions for glow size.
      textCharSize = Math.min((textBoundingRect.width() * dotSpacing) / ledBounds.length(),
            textBoundingRect.height() * dotSpacing);
   }

   /**
    * Dot designs. Sets the background and foreground dot sizes and shapes.
    *
    * @param shape Shape of the dot NONE, CIRCLE, SQUARE.
    * @param dotSize Size of a dot relative to the dot spacing.
    * @param dotStrokeRatio Ratio of dot stroke to dot size.
    */
   float setDot(int shape, float dotSize, float dotStrokeRatio) {

      // The dot is at least (screenDensity + 1) pixels in size.
      dotSize = Math.max(dotSize, (screenDensity + 1) / dotSpacing);
      float dotDim = dotSize * dotSpacing;
      // The stroke adds to the foreground dot, so the total size stays dotDim.
      this.dotSize = dotDim / (dotStrokeRatio + 1);
      float r = dotDim / 2; // Radius.
      float rf = this.dotSize / 2; // Radius of the foreground dot.
      float strokeW = Math.max(dotStrokeRatio * this.dotSize, 0.1f); // Stroke width.
      mainPaint.setStrokeWidth(strokeW); // Main dot stroke width. Glow needs it too.

      dotPath.rewind();
      backDotPath.rewind();
      // NONE leaves both paths empty, so no dots are drawn.
      switch (shape) {
         case NONE:
            break;

         case CIRCLE:
            // Background.
            backDotPath.addCircle(0, 0, r, Path.Direction.CW);
            // Foreground.
            dotPath.addCircle(0, 0, rf, Path.Direction.CW);
            break;

         case SQUARE:
            // Background.
            backDotPath.addRect(-r, -r, r, r, Path.Direction.CW);
            // Foreground.
            dotPath.addRect(-rf, -rf, rf, rf, Path.Direction.CW);
            break;

         default:
            break;
      }

      // Returns the ratio, raised if it was below the minimum.
      return dotSize;
   }

   /**
    * Creates and displays a text matrix.
    */
   void showTextImage(boolean newTextMatrix, boolean animated) {

      if (newTextMatrix) {
         createTextMatrix();
      }

      if (!animated) {
         // Center align text image on screen, as scrolling setup is not needed.
         textPath.offset((winWidth - textWidth) / 2, (winHeight - textHeight) / 2,
               ledPath);
      }
      else {
         // Place the text at its dot offset in the matrix.
         textPath.offset(textColOffset * dotSpacing, textRowOffset * dotSpacing,
               ledPath);
      }

      invalidate();
   }

   /**
    * Displays LED background.
    */
   int showBackImage(boolean fullScroll) {

      // Need the host holder for the bitmap in the Led view, to paint the background.
      if (hostView == null) {
         return 0;
      }

      int errMessage = 0; // Resource id of an error message.

      // Create background matrix.
      createBackgroundMatrix(fullScroll);
      // Create background bitmap.
      int backImageWidth = !fullScroll ? getWinRect().width() : viewWidth;
      int backImageHeight = getWinRect().height();

      // Check whether the existing background bitmap is defined for the current
      // LED text string.
      if (backBmp == null || backBmp.isRecycled() ||
            backBmp.getWidth() != backImageWidth || backBmp.getHeight() != backImageHeight) {
         try {
            // Detaches and recycles the old bitmap before allocating the new one.
            clearBackImage();
            backBmp = Bitmap.createBitmap(backImageWidth, backImageHeight, Bitmap.Config.ARGB_8888);
            if (backBmp == null) {
               errMessage = R.string.bmpCreationErr;
            }
         }
         catch (NullPointerException e) {
            errMessage = R.string.bmpCreationErr;
         }
         catch (IllegalArgumentException e) {
            errMessage = R.string.bmpSizeErr;
         }
         catch (OutOfMemoryError e) {
            errMessage = R.string.outOfMemErr;
         }
      }
      else {
         // If bitmap is already defined, just let it be renewed.
         backBmp.eraseColor(Color.TRANSPARENT);
      }

      Drawable backDrawable = null;

      if (backBmp != null) {
         Canvas backCanvas = new Canvas(backBmp); // Has new background bitmap.
         backCanvas.drawPath(backPath, backPaint);
         backDrawable = new BitmapDrawable(getResources(), backBmp);
      }
      else {
         // No bitmap; draw the background path as a shape.
         ShapeDrawable shapeDrawable = new ShapeDrawable();
         shapeDrawable.setIntrinsicWidth(backImageWidth);
         shapeDrawable.setIntrinsicHeight(backImageHeight);
         shapeDrawable.setShape(new PathShape(backPath, backImageWidth, backImageHeight));
         shapeDrawable.getPaint().setAntiAlias(true);
         shapeDrawable.getPaint().setColor(backPaint.getColor());

         backDrawable = shapeDrawable;
      }

      // The background goes on the host view, not on this view.
      hostView.setBackground(backDrawable);

      invalidate();

      return errMessage;
   }

   /**
    * Clear background image of the LED scroller.
    */
   void clearBackImage() {

      // Need the host holder for the bitmap in the Led scroller.
      if (hostView == null) {
         return;
      }

      hostView.setBackground(null);
      if (backBmp != null) {
         backBmp.recycle(); // Destroy the background image.
         backBmp = null;
      }

      invalidate();
   }

   int showImageLayout(boolean newTextMatrix, boolean fullScroll) {

      // Compute layout columns and rows.
      computeImageLayout();

      // Adjust view width and height according to the images.
      setLayoutParams(new FrameLayout.LayoutParams(viewWidth, viewHeight));
      requestLayout();

      return showImage(newTextMatrix, fullScroll);
   }

   /**
    * Computes the layout view's dot matrix columns and rows for a static or
    * scrolling image, as well as the view width and height for
    * view.setLayoutParams(int, int) call.
    */
   void computeImageLayout() {

      // How far the glow extends past the gap between dots. E.g. glow 40, spacing 30, dot 20: (40
      // - 10) / 2 = 15, so one extra dot on each side.
      float matrixGap = (glowSpread - (dotSpacing - dotSize)) / 2;

      // Margin in dots on each side for the glow.
      int horDif = (int) Math.ceil(matrixGap / dotSpacing);

      paintColumns = textColumns + 2 * horDif;
      // Keep the difference to the window rows even if rows exceed the window.
      paintRows = textRows + 2 * horDif;
      // E.g. 21 rows against a window of 16 differ by 5, so a row is added to make 22, and the
      // text and window center on whole rows.
      paintRows += (paintRows > winRows) ? (paintRows - winRows) % 2 : 0;

      // Center the text in the larger of the window and paint matrices.
      textColOffset = (paintColumns <= winColumns) ?
            (winColumns - textColumns) / 2 : (paintColumns - textColumns) / 2;
      textRowOffset = (paintRows <= winRows) ?
            (winRows - textRows) / 2 : (paintRows - textRows) / 2;

      // Define paint bounds.
      paintWidth = paintColumns * dotSpacing;
      paintHeight = paintRows * dotSpacing;

      // Rounded up so the view holds the whole window and glow matrix.
      viewWidth = (int) Math.ceil(Math.max(paintWidth, winWidth));
      viewHeight = (int) Math.ceil(Math.max(paintHeight, winHeight));

   }

   /**
    * Display created text matrix image on screen.
    */
   int showImage(boolean newTextMatrix, boolean fullScroll) {

      showTextImage(newTextMatrix, true);

      return showBackImage(fullScroll);
   }

   /**
    * Creates the text dot matrix from the text lines.
    */
   private void createTextMatrix() {

      textPath.rewind();

      if (ledText == null) {
         return;
      }

      // Must match the gap used for textRows in setLedText().
      int interline = Math.max(lineRect.height() / 8, 1); // Aesthetic gap.

      // Draw each line in a bitmap and put a dot for each white pixel.
      Bitmap mosaicBmp =
            Bitmap.createBitmap(lineRect.width(), lineRect.height(), Bitmap.Config.RGB_565);
      Canvas mosaicCanvas = new Canvas(mosaicBmp);
      // Create text matrix.
      float mosaicTop = dotSpacing / 2;
      float mosaicStartX;
      for (int line = 0; line < ledLines.length; line++) {
         // Shifting by lineRect's top-left places every line at the same spot in the bitmap.
         mosaicCanvas.drawText(ledLines[line], -lineRect.left, -lineRect.top, textPaint);

         for (int r = 0; r < mosaicBmp.getHeight(); r++) {
            // Dots sit at cell centers, half a spacing from the cell edge.
            mosaicStartX = dotSpacing / 2;

            for (int c = 0; c < mosaicBmp.getWidth(); c++) {
            	if (mosaicBmp.getPixel(c, r) == Color.WHITE) {
                  textPath.addPath(dotPath, mosaicStartX, mosaicTop);
                }

               mosaicStartX += dotSpacing;
            }

            mosaicTop += dotSpacing;
         }

         // mosaicTop carries on from line to line, so lines stack with the gap between them.
         mosaicTop += interline * dotSpacing;

         // Clear the image.
         mosaicBmp.eraseColor(Color.TRANSPARENT);
      }

      textPath.close();
   }

   /**
    * Creates dot matrix for scrolling background.
    **/
   private void createBackgroundMatrix(boolean full) {

      // The full background spans the wider of the window and the paint matrix.
      backColumns = !full ? winColumns : Math.max(winColumns, paintColumns);

      backPath.rewind();

      // Create background matrix.
      float mosaicStartX = dotSpacing / 2;
      for (int c = 0; c < backColumns; c++) {
         float mosaicTop = dotSpacing / 2;
         // The background always has the window's rows, whatever the paint rows.
         for (int r = 0; r < winRows; r++) {
            backPath.addPath(backDotPath, mosaicStartX, mosaicTop);

            mosaicTop += dotSpacing;
         }

         mosaicStartX += dotSpacing;
      }

      backPath.close();
   }

   RectF getPaintRectf() {

      return new RectF(0, 0, paintWidth, paintHeight);
   }

   RectF getWinRectf() {

      return new RectF(0, 0, winWidth, winHeight);
   }

   Rect getWinRect() {

      // Rounded up so the fractional window size fits in whole pixels.
      int right = (int) Math.ceil(winWidth);
      int bottom = (int) Math.ceil(winHeight);

      return new Rect(0, 0, right, bottom);
   }

   Rect getViewRect() {

      return new Rect(0, 0, viewWidth, viewHeight);
   }

   Rect getPaintDotRect() {

      return new Rect(0, 0, paintColumns, paintRows);
   }

   Rect getWinDotRect() {

      return new Rect(0, 0, winColumns, winRows);
   }

   void setMainColor(int color) {
      mainPaint.setColor(color);
      glowPaint.setColor(color);
      // This will bring brightness level to the set level by a new user paint-color selection.
      setBrightness(brightness);
   }

   /**
    * Set paint colors to the requested level of brightness.
    *
    * @param brightness Brightness level; 0 or less for none.
    */
   void setBrightness(float brightness) {

      this.brightness = brightness;

      if (brightness <= 0.0f) {
         // No highlight: the bright paint uses the main color.
         brightPaint.setColor(mainPaint.getColor());
         glowPaint.setAlpha(128);
      }
      else {
         // Reduce the saturation of the main color for the highlight.
         int color = mainPaint.getColor();
         float[] hsv = new float[3];
         Color.colorToHSV(color, hsv);
         // E.g. brightness 0.25 turns a saturation of 0.8 into 0.6.
         hsv[1] *= (1 - brightness);
         color = Color.HSVToColor(hsv);

         brightPaint.setColor(color);
         if (glowPaint.getMaskFilter() != null) {
            // Make the glow more opaque with the brightness.
            int alpha = (int) (128 * brightness * 0.8f) + 128;
            glowPaint.setAlpha(alpha);
         }
      }
      // Without a mask filter the glow is off, so its paint stays transparent.
      if (glowPaint.getMaskFilter() == null) glowPaint.setAlpha(0);

      invalidate();
   }

   void setBackColor(int color) {
      backPaint.setColor(color);
   }

   void setGlowSpread(float value) {
      if (value == 0.0f) {
         // No glow.
         glowPaint.setMaskFilter(null);
         glowPaint.setStrokeWidth(1.0f);
         glowPaint.setAlpha(0);
         glowSpread = 0.0f;
      }
      else {
         float strokeWidth = mainPaint.getStrokeWidth();
         // Blur radius from the stroke width and the character size.
         float blurRadius = value * (strokeWidth + textCharSize / 2) / 2;
         float strokeW = Math.max(strokeWidth + blurRadius, 1.0f);
         // Make sure it's not less than 1.
         blurRadius = Math.max(blurRadius, 1.0f);
         glowFilter = new BlurMaskFilter(blurRadius, BlurMaskFilter.Blur.NORMAL);
         glowPaint.setMaskFilter(glowFilter);
         glowPaint.setStrokeWidth(strokeW);
         // computeImageLayout() reads this to size the glow margin.
         glowSpread = strokeW + 2 * blurRadius;
      }

      // Reapplies the glow alpha, which depends on whether a mask filter is set.
      setBrightness(brightness);
   }

   /**
    * Redraws LED display in bitmap.
    *
    * @return Resource id of an error message, or 0.
    */
   int createBitmap() {

      // With no text the bitmap is freed, so onDraw() draws nothing.
      if (ledPath.isEmpty()) {
         clearBitmap();
         return 0;
      }

      int errMessage = 0; // Resource id of an error message.

      // Check whether the existing bitmap is defined for the current LED text string.
      if (ledBmp == null || ledBmp.isRecycled() ||
            ledBmp.getWidth() != viewWidth || ledBmp.getHeight() != viewHeight) {
         try {
            clearBitmap();
            ledBmp = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
            if (ledBmp == null) {
               errMessage = R.string.bmpCreationErr;
            }
         }
         catch (NullPointerException e) {
            errMessage = R.string.bmpCreationErr;
         }
         catch (IllegalArgumentException e) {
            errMessage = R.string.bmpSizeErr;
         }
         catch (OutOfMemoryError e) {
            errMessage = R.string.outOfMemErr;
         }
      }
      else {
         // If bitmap is already defined, just let it be renewed.
         ledBmp.eraseColor(Color.TRANSPARENT);
      }

      if (ledBmp != null) {
         Canvas canvas = new Canvas(ledBmp);
         // Glow is drawn first so that the dot and its highlight lie on top of it.
         canvas.drawPath(ledPath, glowPaint);
         canvas.drawPath(ledPath, mainPaint);
         canvas.drawPath(ledPath, brightPaint);
      }

      return errMessage;
   }

   /**
    * Clears the LED display bitmap.
    */
   void clearBitmap() {

      if (ledBmp != null) {
         ledBmp.recycle(); // Destroy the bitmap.
         ledBmp = null; // Release the reference to the original bitmap.
      }
   }

   /**
    * Stops animation.
    */
   void stopAnimation() {

      // Enforce view to vertically center.
      alignVertical(true);

      // Stop scrolling.
      clearAnimation();

      invalidate();
   }

   /**
    * Draws the full view width at window height into a new bitmap that the caller owns. Errors go
    * in errMessage[0], and null is returned. Rebuilds the background, text and LED paths as a side
    * effect.
    */
   Bitmap generateBitmap(int[] errMessage) {

      Util.ShowMemory();

      int nWidth = viewWidth;

      int nHeight = getWinRect().height();
      Bitmap pictureBmp = null;
      try {
         pictureBmp = Bitmap.createBitmap(nWidth, nHeight, Bitmap.Config.ARGB_8888);
         if (pictureBmp == null) {
            errMessage[0] = R.string.bmpCreationErr;
            return null;
         }
      }
      catch (NullPointerException e) {
         errMessage[0] = R.string.bmpCreationErr;
         return null;
      }
      catch (IllegalArgumentException e) {
         errMessage[0] = R.string.bmpSizeErr;
         return null;
      }
      catch (OutOfMemoryError e) {
         errMessage[0] = R.string.outOfMemErr;
         return null;
      }

      Canvas saveCanvas = new Canvas(pictureBmp);

      // Draw background image.
      createBackgroundMatrix(true);
      saveCanvas.drawPath(backPath, backPaint);

      // Draw LED code on top of the background.
      createTextMatrix();
      textPath.offset(textColOffset * dotSpacing, textRowOffset * dotSpacing, ledPath);
      // Shift up to the window's vertical portion of the view.
      saveCanvas.translate(0, -((viewHeight - nHeight) / 2));
      saveCanvas.drawPath(ledPath, glowPaint);
      saveCanvas.drawPath(ledPath, mainPaint);
      saveCanvas.drawPath(ledPath, brightPaint);

      return pictureBmp;
   }

   /**
    * Accepts host view to paint the background.
    */
   void setHostView(View hostView) {
      this.hostView = hostView;
   }

   /**
    * Vertically aligns (center) the displayed view or denies the alignment.
    */
   void alignVertical(boolean vertAlign) {
      if (hostView != null) {
         verticalAligned = vertAlign;
         int y = 0;
         if (vertAlign) {
            // Vertically center the scrollable view in the view holder.
            int h = getHeight();
            int vh = hostView.getHeight();
            // E.g. a 600-pixel view in a 480-pixel host gives y = 60.
            y = (h - vh) / 2;
         }
         hostView.scrollTo(0, y);
      }
   }

   @Override
   protected void onSizeChanged(int w, int h, int oldw, int oldh) {
      // Keeps the current alignment valid when the size changes.
      alignVertical(verticalAligned);
   }

   @Override
   protected void onDraw(Canvas canvas) {

      if (ledBmp != null) {

         int width = ledBmp.getWidth();
         int height = ledBmp.getHeight();
         int byteCount = ledBmp.getByteCount();

         hardwareAccelerated = canvas.isHardwareAccelerated();

         maxBmpWidth = canvas.getMaximumBitmapWidth();
         maxBmpHeight = canvas.getMaximumBitmapHeight();

         // Bitmaps larger than the canvas allows are not drawn; the error message is shown
         // instead.
         if (width <= maxBmpWidth && height <= maxBmpHeight) {
            try {
               canvas.drawBitmap(ledBmp, 0, 0, null);
               return;
            }
            catch (final RuntimeException e) {
               // Remember the size that failed to draw.
               maxBmpSize = byteCount;
            }
         }

         // Stop scrolling.
         clearAnimation();

         // The image cannot be drawn; show an error message instead.
         String errMsg = hardwareAccelerated ? imageUnaccelerableMsg : imageTooLargeMsg;
         canvas.drawText(errMsg, winWidth / 2, getHeight() / 2, errorPaint);
      }
      else {
         // Without a bitmap, the dots are drawn straight from the path.
         if (!ledPath.isEmpty()) {
            canvas.drawPath(ledPath, glowPaint);
            canvas.drawPath(ledPath, mainPaint);
            canvas.drawPath(ledPath, brightPaint);
         }
      }

   }
}
