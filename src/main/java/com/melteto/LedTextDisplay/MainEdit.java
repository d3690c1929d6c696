/*
 * Runs the editing screen for an LED text sign. It takes a serialized Drawing from the launching
 * intent or from saved state, renders it in LedView inside a sized preview, and opens text, size
 * and play menus from toolbar buttons. Those menus write changes back into the Drawing and redraw.
 * The Drawing field is the shared state: null means no text yet, and most handlers test it first.
 * Blink and scroll animations are kept as separate fields and are combined into one AnimationSet
 * each time playback starts, while dialog fragments handle text entry, saving, color picking and
 * leaving by calling back into the activity.
 */
package com.melteto.LedTextDisplay;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.AppCompatEditText;
import android.util.Log;
import android.view.Gravity;
import android.view.InflateException;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.Serializable;

/**
 * Lifecycle callbacks keep the animation in step with visibility: onPause drops a running
 * animation and its bitmap, and onResume rebuilds both when the Drawing is still marked as
 * playing.
 */
public class MainEdit extends AppCompatActivity {

    /**
     * Inner container that drawText and spreadAdjuster size to the full image width; it is handed
     * to ledView.setHostView and sits inside hostScrollView.
     */
    View hostView;
    /**
     * Outer preview frame, sized to the preview in onCreate and then to the LED window in
     * drawText; horizontal scrolling attaches touchDisabler to it so the user cannot drag it.
     */
    View hostScrollView;

    LedView ledView;

    private static final String TAG = "MainEdit";

    private static final boolean DBG = BuildConfig.DEBUG & false;

    /**
     * Current blink and scroll animations, either of which may be null. startAnimation rebuilds
     * animationSet from them, and stopAnimation sets all three to null when every animation ends.
     */
    Animation blinkAnimation;
    Animation scrollAnimation;
    AnimationSet animationSet;

    /**
     * Order matters: setPlayMenu indexes this array with blinkId or scrollId, so entry 0 is the
     * stop button and entries 1 to 4 follow blinkModeClicker's numbering of left 1, right 2, top 3
     * and bottom 4.
     */
    private static final int[] dirButtonIds = {
            R.id.stopButton,
            R.id.leftButton,R.id.rightButton,
            R.id.topButton,R.id.bottomButton
    };

    /**
     * Request code compared in onRequestPermissionsResult.
     */
    private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 1;

    /**
     * Both flags come from the launching intent and survive recreation through the saved state;
     * adMobInited decides whether initAdMob runs, and hasAdMobExtra decides what setAdRequest adds
     * to the request.
     */
    boolean adMobInited;
    boolean hasAdMobExtra;
    AdView adView;
    InterstitialAd interAd;
    AdRequest adRequest;
    /**
     * Reloads the interstitial with the same request as soon as it is closed, so a new one can
     * load before the next return from LedPlay.
     */
    class InterAdListener extends AdListener {
        @Override
        public void onAdClosed() {
            interAd.loadAd(adRequest);
        }
    };

    /**
     * The sign being edited. It is null until text is entered, and revertEdit or blank text set it
     * back to null; the handlers that open menus, save or play check it first.
     */
    Drawing drawing;

    // Current screen dimensions
    int screenWidth;
    /**
     * Read once in onCreate; the density turns the scroll speed setting into pixels in every
     * scroll duration formula.
     */
    int screenHeight;
    float screenDensity;

    // Preview dimensions stems from device orientation
    int previewWidth;
    /**
     * Set in onCreate according to orientation; previewRatio also multiplies every scroll cycle
     * duration.
     */
    int previewHeight;
    float previewRatio;
    private static final int PREVIEW_RATIO = 2;

    // drawing settings constants
    private static final int TEXT = 1;

    /**
     * Defaults for new drawings, given as fractions: a dot size of 0.8 and an outline of 0.125.
     */
    private static final float DEFAULT_DOTSIZE = (float)4/5;
    private static final float DEFAULT_OUTLINE = (float)1/8;

    /**
     * Multiplier on the HSV value in getLedContrast, so the background is one tenth as bright as
     * the main color.
     */
    private static final float LED_CONTRAST = (float)1/10;

    /**
     * Upper limit on the number of newline-separated lines that showText accepts.
     */
    private static final int LINE_COUNT_MAX = 3;

    /**
     * Name under which the current drawing was saved, and its list position. saveSetting removes
     * the entry under these before an update, and a null name disables the update button in
     * SaveDialogFragment.
     */
    String drawIdName;
    int listPosition;
    /**
     * Resource id of the visible menu layout, or 0 when none is shown; it is saved with the
     * instance state so onCreate can reopen the same menu.
     */
    int mainMenuId;
    /**
     * Last checked id in the animation radio group, saved across recreation. setMainMenu uses it
     * to choose the blink or scroll panel, and falls back to the Drawing when the id is 0 or -1.
     */
    int playGroupId;

    /**
     * Tint for the selected direction button, read from the theme in onCreate.
     */
    int checkedColor;
    /**
     * Request code for the full-screen LedPlay activity; a RESULT_OK return from it shows the
     * interstitial.
     */
    private static final int REQUEST_PLAY = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        Log.i(TAG, getResources().getDisplayMetrics().toString());

        // A fresh start reads everything from intent extras keyed by the package name and leaves
        // the menu and radio ids at 0. A recreation restores from the bundle that
        // onSaveInstanceState wrote, including the open menu and the radio selection.
        if (savedInstanceState == null) {
            final String packageName = getPackageName();
            Intent intent = getIntent();
            Serializable saveObj = intent.getSerializableExtra(packageName + ".drawing");
            drawIdName = intent.getStringExtra(packageName + ".drawIdName");
            listPosition = intent.getIntExtra(packageName + ".listPosition", 0);
            adMobInited = intent.getBooleanExtra(packageName + ".adMobInited", false);
            hasAdMobExtra = intent.getBooleanExtra(packageName + ".hasAdMobExtra", false);
            // A missing drawing extra is allowed and leaves drawing null. An extra of any other
            // class shows a toast and ends the activity before any layout is set.
            if (saveObj != null) {
                if (saveObj instanceof Drawing) {
                    drawing = (Drawing)saveObj;
                } else {
                    Toast.makeText(this, R.string.dataClassErr,
                            Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
            }
        } else {
            drawing = (Drawing)savedInstanceState.getSerializable("drawing");
            drawIdName = savedInstanceState.getString("drawIdName");
            listPosition = savedInstanceState.getInt("listPosition");
            adMobInited = savedInstanceState.getBoolean("adMobinited");
            hasAdMobExtra = savedInstanceState.getBoolean("hasAdMobExtra");
            mainMenuId = savedInstanceState.getInt("mainMenuId");
            playGroupId = savedInstanceState.getInt("playGroupId");
        }

        // get current screen dimensions
        Resources res = getResources();
        screenWidth = res.getDisplayMetrics().widthPixels;
        screenHeight = res.getDisplayMetrics().heightPixels;
        screenDensity = res.getDisplayMetrics().density;

        //  get the requested orientation setting
        final boolean isLand;
        boolean isReqLand = false;
        boolean isReqPort = false;
        final int configOption
                = res.getConfiguration().orientation;
        if (configOption == Configuration.ORIENTATION_LANDSCAPE) {
            isLand = true;
        }
        else {
            isLand = false;
        }
        // An unspecified request is pinned to the current orientation, so the screen then stays in
        // the orientation it opened in.
        final int reqOrient = getRequestedOrientation();
        if (reqOrient == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            isReqLand = true;
        }
        if (reqOrient == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            isReqPort = true;
        }
        if (reqOrient == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            setRequestedOrientation(isLand ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE :
                    ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else {
            // When a fixed orientation was requested but the configuration does not match it yet,
            // onCreate returns before any theme or layout is applied, so ledView, adView and the
            // buttons stay null. The null checks in onResume, onPause and onDestroy cover that
            // state.
            if ((isReqLand & !isLand) | (isReqPort & isLand)) return;
        }
        // set activity theme
        if (isLand) {
            // The theme is set before setContentView so that the inflated layout uses it.
            setTheme(R.style.EditLandscapeTheme);
        } else {
            setTheme(R.style.EditPortraitTheme);
        }

        // inflate appropriate layout
        if (isLand) {
            setContentView(R.layout.main_edit_land);
            // Landscape gives half the screen in each dimension with a ratio of 2; for example, a
            // 1920x1080 screen gives a 960x540 preview.
            previewWidth = screenWidth / PREVIEW_RATIO;
            previewHeight = screenHeight / PREVIEW_RATIO;
            previewRatio = PREVIEW_RATIO;
        }
        else {
            setContentView(R.layout.main_edit);
            previewWidth = screenWidth;
            // Portrait uses the full width and a height of width*width/height. For example,
            // 1080x1920 gives a height of round(607.5) = 608 and a ratio of 1920/1080, about 1.78.
            previewHeight = Math.round((float)previewWidth * screenWidth / screenHeight);
            previewRatio = (float) screenHeight / screenWidth;
        }

        // initAdMob looks up the banner view, so it must run after setContentView.
        if (adMobInited) initAdMob();

        int defaultColor
                = getResources().getColor(R.color.colorControlActivated);
        // Reads colorControlActivated from the current theme, falling back to the color resource
        // when the attribute is absent; the TypedArray is recycled as soon as the color is read.
        TypedArray output = obtainStyledAttributes(
                new int[] { R.attr.colorControlActivated });
        checkedColor = output.getColor(0, defaultColor);
        output.recycle();
        // Buttons on the first row.
        // The first of these, (text) needs some additional code
        Button textButton = (Button) findViewById(R.id.textButton);
        textButton.setOnClickListener(textClicker);
        ImageButton widthButton = (ImageButton) findViewById(R.id.widthButton);
        widthButton.setOnClickListener(widthClicker);
        ImageButton playButton = (ImageButton) findViewById(R.id.playButton);
        playButton.setOnClickListener(playClicker);
        ImageButton saveButton = (ImageButton) findViewById(R.id.saveButton);
        saveButton.setOnClickListener(saveClicker);
        ImageButton fullScreenButton = (ImageButton) findViewById(R.id.fullScreenButton);
        fullScreenButton.setOnClickListener(fullScreenClicker);

        // Set ledView size.
        hostScrollView = findViewById(R.id.hostScrollView);
        // The frame starts at preview size; drawText later replaces these params with the LED
        // window size.
        hostScrollView.setLayoutParams(
                new FrameLayout.LayoutParams(previewWidth,previewHeight,
                        Gravity.CENTER));
        hostView = findViewById(R.id.hostView);
        ledView = (LedView) findViewById(R.id.ledView);
        ledView.setHostView(hostView);

        // Set main menu, if any.
        setMainMenu(mainMenuId);

        // With no drawing on a fresh start, clicking the text button opens EditTextFragment,
        // because textClicker does that while drawing is null. After a recreation, no click is
        // simulated.
        if (drawing == null) {
            if (savedInstanceState == null) {
                textButton.performClick();
            }
        }
        else {
            drawText(drawing);
            // A drawing that is not marked as playing has its blink and scroll ids reset, so the
            // play menu opens with the stop button selected.
            if (!drawing.isPlaying) {
                drawing.scrollId = 0;
                drawing.blinkId = 0;
            }
            else {
                animateText(drawing);
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // These keys must match the ones read in onCreate; the Drawing is stored as a
        // Serializable.
        savedInstanceState.putSerializable("drawing", drawing);
        savedInstanceState.putString("drawIdName", drawIdName);
        savedInstanceState.putInt("listPosition", listPosition);
        savedInstanceState.putBoolean("adMobinited", adMobInited);
        savedInstanceState.putBoolean("hasAdMobExtra", hasAdMobExtra);
        savedInstanceState.putInt("mainMenuId",mainMenuId);
        savedInstanceState.putInt("playGroupId",playGroupId);

        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) adView.resume();
        // Restarts playback only when nothing is running on ledView; passing true rebuilds the
        // bitmap that onPause cleared.
        if ((drawing != null) && drawing.isPlaying) {
            if ((ledView != null) && (ledView.getAnimation() == null)) {
                startAnimation(true);
                ledView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void onPause() {
        // Only a view with an attached animation is hidden and has its animation and bitmap
        // cleared; onResume rebuilds both.
        if ((ledView != null) && (ledView.getAnimation() != null)) {
            ledView.setVisibility(View.INVISIBLE);
            ledView.clearAnimation();
            ledView.clearBitmap();
        }
        if (adView != null) adView.pause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Releases the animation, bitmap and background image held by ledView, and destroys the
        // banner.
        if (ledView != null) {
            ledView.clearAnimation();
            ledView.clearBitmap();
            ledView.clearBackImage();
        }
        if (adView != null) adView.destroy();
        super.onDestroy();
    }

    /**
     * Builds the shared ad request, loads the banner, then creates the interstitial, attaches a
     * listener that reloads it after closing, and loads it. The same adRequest is reused by every
     * later load.
     */
    void initAdMob() {
        setAdRequest(hasAdMobExtra);
        adView = (AdView) findViewById(R.id.editAdView);
        adView.loadAd(adRequest);
        String interAdUnitId = getResources().getString(R.string.interAdUnitId);
        interAd = new InterstitialAd(this);
        interAd.setAdUnitId(interAdUnitId);
        interAd.setAdListener(new InterAdListener());
        interAd.loadAd(adRequest);
    }

    void setAdRequest (boolean hasAdMobExtra) {
        AdRequest.Builder builder = new AdRequest.Builder();
        // When the flag is set, an extras bundle with key "npa" and value "1" is attached for the
        // AdMob adapter; otherwise the request carries no extras.
        if (hasAdMobExtra) {
            Bundle extras = new Bundle();
            extras.putString("npa", "1");
            builder = builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        }
        adRequest = builder.build();
    }

    /**
     * Lays out the drawing in ledView and sizes both containers, then returns the painted area.
     * Null or blank text returns null without touching the view. setDot may change the dot size,
     * so its return value is written back into the drawing. Error codes from showImageLayout are
     * shown only after the containers have been sized.
     */
    RectF drawText(final Drawing drawing) {
        if ((drawing.text == null) || drawing.text.trim().isEmpty())
            return null;

        Typeface typeFace = Drawing.getTypeface(this,drawing.textFont);
        float[] rowLimits =
                Drawing.getFontMetrics(this, drawing.textFont);

        // required for sequence:
        // dotDensity, dotSize, glowSpread, mainColor, backColor, brightness
        // 1. Initiate ledView instance
        ledView.setLedText(drawing.text,typeFace,rowLimits[0],drawing.dotDensity);
        // 2. Adjust window bounds
        ledView.setWindowBounds(previewWidth,previewHeight,drawing.rowCount);
        // 3. Apply the new dot settings to the paint
        drawing.dotSize = ledView.setDot(drawing.dotShape, drawing.dotSize,
                drawing.outlineWidth);
        // 4. Reapply the new spread factor
        ledView.setGlowSpread(drawing.glowSpread);
        // 5. Apply the new colors
        ledView.setMainColor(drawing.mainColor);
        ledView.setBackColor(drawing.backColor);
        // 6. Apply the new contrast factor
        ledView.setBrightness(drawing.brightness);
        // 7. Apply the vertical alignment
        ledView.alignVertical(true);

        // show layout
        int errResult = ledView.showImageLayout(true,true);

        // hostView gets the full image width at window height, while hostScrollView gets the
        // window size and is centered, so a wide image can scroll inside a fixed window.
        int fillWidth = ledView.getViewRect().width();

        // set LedView dimensions
        int winWidth = ledView.getWinRect().width();
        int winHeight = ledView.getWinRect().height();
        hostView.setLayoutParams(
                new FrameLayout.LayoutParams(fillWidth, winHeight));
        hostScrollView.setLayoutParams(
                new FrameLayout.LayoutParams(winWidth, winHeight,
                        Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL));

        // Non-zero results are string resource ids, passed directly to Toast.makeText.
        if (errResult != 0) {
            Toast.makeText(this, errResult, Toast.LENGTH_LONG).show();
        }

        return ledView.getPaintRectf();
    }

    /**
     * Rebuilds the blink and scroll animations from the drawing's ids and speeds, then starts them
     * with a fresh bitmap. An id of 0 clears that animation, and an id outside 1 to 4 leaves the
     * previous one as it was. fillWidth and fillHeight add the image and the window in dots, so
     * one cycle moves the text fully in and out; hstep and vstep turn those counts into pixels
     * with dotSpacing.
     */
    void animateText(final Drawing drawing) {
        boolean isCentered = true;
        Rect paintRect = ledView.getPaintDotRect();
        Rect winRect = ledView.getWinDotRect();

        int fillWidth = paintRect.width() + winRect.width();
        int fillHeight = paintRect.height() + winRect.height();
        float hstep = fillWidth * ledView.dotSpacing;
        float vstep = fillHeight * ledView.dotSpacing;

        // Create blink animation model
        if (drawing.blinkId == 0) {
            blinkAnimation = null;
        }
        else if (   (drawing.blinkId == 1)
                | (drawing.blinkId == 2)
                | (drawing.blinkId == 3)
                | (drawing.blinkId == 4) ) {
            // blinkSpeed is the cycle length and interval is the off fraction, running from 0.1 at
            // speedMax to 0.9 at speedMin. For example, with speedMin 200, speedMax 1000 and a
            // speed of 600, interval is 0.1+0.8*400/800 = 0.5, which gives a 300 ms start offset
            // and 300 ms on.
            int speedFactor = blinkMode.speedMax - blinkMode.speedMin;
            float interval = 0.1f + 0.8f * (blinkMode.speedMax - drawing.blinkSpeed) / speedFactor;

            long cycleDuration = drawing.blinkSpeed;
            long startOffset = Math.round(interval * cycleDuration);
            long onDuration = Math.round((1- interval) * cycleDuration);

            blinkAnimation = AnimationUtils.loadAnimation (this, R.anim.blink);

            blinkAnimation.setStartOffset(startOffset);
            blinkAnimation.setDuration(onDuration);
        }

        //Create all scroll animations
        if (drawing.scrollId == 0) {
            scrollAnimation = null;
        }
        else if ((drawing.scrollId >= 1) && (drawing.scrollId <= 4)) {
            // Horizontal scrolling disables manual scrolling of the preview
            if ( (drawing.scrollId == 1) | (drawing.scrollId == 2) ) {
                // Only ids 1 and 2 install touchDisabler here. animateText never removes it; the
                // stop and vertical buttons in scrollModeClicker, showText and revertEdit do.
                hostScrollView.setOnTouchListener(touchDisabler);
            }
            // Horizontal scrolling is vertically centered
            isCentered = drawing.scrollId < 3;
            int timelineWidth = ((drawing.scrollId < 3) ? fillWidth : fillHeight);
            float scrollDistance = (drawing.scrollId < 3) ? hstep : vstep;
            float distanceRate = drawing.scrollSpeed * screenDensity;
            // The speed is scaled by density into pixels, and previewRatio stretches the time. For
            // example, a 1500 px distance at speed 100, density 2 and ratio 2 gives
            // 2*1000*1500/200 = 15000 ms per cycle.
            long cycleDuration = Math.round(previewRatio * 1000 * scrollDistance / distanceRate);

            scrollAnimation = Animate.scroll(
                    drawing.scrollId, paintRect, winRect,ledView.dotSpacing);
            scrollAnimation.setRepeatCount(Animation.INFINITE);
            scrollAnimation.setDuration(cycleDuration);
            // The division is integer, and DOT_STEP_MIN is 66. When one dot step lasts longer than
            // 66 ms, the text snaps dot by dot; otherwise it moves linearly. For example, 2449 ms
            // over 150 dots is 16 ms per dot, so linear.
            if (cycleDuration / timelineWidth > Led.DOT_STEP_MIN) {
                scrollAnimation.setInterpolator(new StairsInterpolator(timelineWidth));
            }
            else {
                scrollAnimation.setInterpolator(new LinearInterpolator());
            }
        }

        // Re-orient the vertical alignment for the current scroll mode
        ledView.alignVertical(isCentered);
        // Always refreshes the bitmap, since drawText may have changed the layout just before this
        // call.
        startAnimation(true);

    } // animateText

    /**
     * Puts whichever of the two animations exist into a new set and starts it on ledView. Pass
     * refresh as true when the image changed or the bitmap was cleared. The blink and scroll
     * clickers pass false when already playing, which reuses the current bitmap because only the
     * timing changed.
     */
    void startAnimation(boolean refresh) {
        // A false argument lets each child keep its own interpolator, so stepped scrolling and
        // blink timing do not interfere with each other.
        animationSet = new AnimationSet(false);
        if (blinkAnimation != null) {
            animationSet.addAnimation(blinkAnimation);
        }
        if (scrollAnimation != null) {
            animationSet.addAnimation(scrollAnimation);
        }

        if (refresh) {
            int errorResult = ledView.createBitmap();
            if (errorResult != 0) {
                Toast.makeText(this, errorResult, Toast.LENGTH_LONG).show();
            }
        }

        ledView.startAnimation(animationSet);
    } // startAnimation

    /**
     * Stops a single animation or all of them; null does nothing. Given the blink or scroll
     * animation, it drops that field and restarts ledView with whatever remains, keeping the
     * bitmap. Given a set, or when nothing remains, it clears both fields and the set, stops
     * ledView and frees its bitmap.
     */
    void stopAnimation(Animation animation) {
        if (animation == null) return;
        if (!(animation instanceof AnimationSet)) {
            animationSet = new AnimationSet(false);
            if (animation == blinkAnimation) blinkAnimation = null;
            else if (blinkAnimation != null) {
                animationSet.addAnimation(blinkAnimation);
            }
            if (animation == scrollAnimation) scrollAnimation = null;
            else if (scrollAnimation != null) {
                animationSet.addAnimation(scrollAnimation);
            }
            if (!animationSet.getAnimations().isEmpty()) {
                ledView.startAnimation(animationSet);
                return;
            }
            // Nothing is left to play, so control falls through to the full stop below.
            animation = animationSet;
        }
        if ((animation instanceof AnimationSet)) {
            blinkAnimation = scrollAnimation = null;
            animationSet = null;
            ledView.stopAnimation();
            ledView.clearBitmap();
        }
    } // stopAnimation

    /**
     * Rescales the scroll duration to the new painted size so the scroll rate stays the same, then
     * restarts with a new bitmap; the blink animation is reused unchanged.
     */
    void restartAnimation(RectF newRect, RectF oldRect) {
        if (scrollAnimation != null) {
            scrollAnimation = resizeAnimation
                    (drawing.scrollId, scrollAnimation, newRect, oldRect);
        }
        startAnimation(true);
    } // restartAnimation

    // Calculate the animation duration to keep a constant scrolling rate
    Animation resizeAnimation(int dir, Animation anim,
                                          RectF newImageRectf, RectF oldImageRectf) {
        // Returns anim unchanged when the size did not change or dir is not a scroll direction.
        // Otherwise it builds a new scroll animation whose duration scales with the travel
        // distance, which is image plus window. For example, an old width of 800 with a 400 window
        // gives a pitch of 1200, and a new width of 1000 gives 1400, so 6000 ms becomes 7000 ms.
        // The repeat count is carried over and the interpolator is chosen again.
        if ((newImageRectf.width() == oldImageRectf.width())
                & (newImageRectf.height() == oldImageRectf.height())) {
            return anim;
        }

        float duration;
        int repeatCount;
        Animation modAnim;
        RectF imageRectf = ledView.getWinRectf();
        Rect paintRect = ledView.getPaintDotRect();
        Rect winRect = ledView.getWinDotRect();

        float newPitch = 0;
        float oldPitch = 0;
        int timelineWidth = 0;
        switch (dir) {
            case Animate.LEFT: case Animate.RIGHT:
                newPitch = newImageRectf.width() + imageRectf.width();
                oldPitch = oldImageRectf.width() + imageRectf.width();
                timelineWidth = paintRect.width()+ winRect.width();
                break;
            case Animate.UP: case Animate.DOWN:
                newPitch = newImageRectf.height() + imageRectf.height();
                oldPitch = oldImageRectf.height() + imageRectf.height();
                timelineWidth = paintRect.height()+ winRect.height();
                break;
            default:
                return anim;
        }
        duration = anim.getDuration() * newPitch / oldPitch;
        repeatCount = anim.getRepeatCount();

        modAnim = Animate.scroll(dir,paintRect,winRect,ledView.dotSpacing);
        modAnim.setDuration(Math.round(duration));
        modAnim.setRepeatCount(repeatCount);
        // Here duration is a float, so the step test uses floating-point division, while
        // animateText divides a long by an int.
        if (duration / timelineWidth > Led.DOT_STEP_MIN) {
            modAnim.setInterpolator(new StairsInterpolator(timelineWidth));
        }
        else {
            modAnim.setInterpolator(new LinearInterpolator());
        }

        return modAnim;
    } // resizeAnimation

    /**
     * With no drawing, back behaves as usual. Otherwise a dialog offers to clear the edit, exit or
     * cancel, so back does not leave directly while text is shown.
     */
    @Override
    public void onBackPressed() {
        if (drawing == null) {
            super.onBackPressed();
            return;
        }

        FragmentManager fragments = getSupportFragmentManager();
        if (fragments != null) {
            BackDialogFragment dialogFragment = new BackDialogFragment();
            dialogFragment.show(fragments, "backey");
        }
        else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the screen to the no-text state: it stops all animation, empties ledView, hides the
     * menus, re-enables dragging of the preview and drops the drawing. drawIdName and listPosition
     * are left as they were.
     */
    void revertEdit() {
        stopAnimation(animationSet);
        ledView.setLedText(null,null,0,1);
        ledView.clearBackImage();
        setMainMenu(0);
        hostScrollView.setOnTouchListener(null);
        drawing = null;
    }

    /**
     * Applies text from the edit dialog. Null or blank text resets the screen the same way
     * revertEdit does. More than three lines shows a toast and keeps the old drawing. split drops
     * trailing empty strings, so A, B and C each followed by a newline count as three lines.
     */
    void showText(String text) {
        if ((text == null) || text.trim().isEmpty()) {
            stopAnimation(animationSet);
            ledView.setLedText(null,null,0,1);
            ledView.clearBackImage();
            setMainMenu(0);
            hostScrollView.setOnTouchListener(null);
            drawing = null;
            return;
        }
        String[] lines = text.split("\n");
        int reqLines = lines.length;
        if (reqLines > LINE_COUNT_MAX) {
            Toast.makeText(this, R.string.tooManyLines,
                    Toast.LENGTH_LONG).show();
            return;
        }

        // We have the wherewithall to put this text up on display
        if (drawing == null) {
            // The first text creates a drawing with default values: circle dots, the second font
            // metric as the row count, a background dimmed from the main color, and the typical
            // blink and scroll speeds.
            float[] metrics = Drawing.getFontMetrics(this, 0);
            drawing = new Drawing(TEXT, DEFAULT_DOTSIZE, DEFAULT_OUTLINE);
            drawing.rowCount = (int)metrics[1];
            drawing.dotShape = LedView.CIRCLE;
            drawing.backColor = getLedContrast(drawing.mainColor);
            drawing.blinkSpeed = Led.BLINK_TYP;
            drawing.scrollSpeed = Led.SCROLL_TYP;
        }

        drawing.text = text;

        // When the text menu is already open, only its label is updated; otherwise setMainMenu
        // opens the menu and fills all of its controls.
        if (mainMenuId == R.id.textMenuLayout) {
            TextView textLabel = (TextView) findViewById(R.id.textItem);
            textLabel.setText(text);
        }
        else {
            // put up a clean EDIT TEXT menu. (treat it as a new text entry)
            setMainMenu(R.id.textMenuLayout);
        }

        // Layout runs first because animateText reads the dot rects that drawText produced.
        drawText(drawing);
        if (drawing.isPlaying) {
            animateText(drawing);
        }
    } // showText

    /**
     * Stores the color and its dimmed background in the drawing, applies both to ledView and
     * repaints. A playing animation restarts with a new bitmap, and the menu button is recolored.
     */
    void setMainColor(int color) {
        drawing.mainColor = color;
        drawing.backColor = getLedContrast(color);
        ledView.setMainColor(color);
        ledView.setBackColor(drawing.backColor);

        // Show the image with the new colors.
        int errResult = ledView.showImage(false,true);

        if (drawing.isPlaying) {
            startAnimation(true);
        }

        DrawMainButtonColor(color);

        if (errResult != 0) {
            Toast.makeText(this, errResult, Toast.LENGTH_LONG).show();
        }

    }

    // Dim the color for the LED background
    int getLedContrast(int color) {
        // Keeps hue and saturation and scales the HSV value by LED_CONTRAST, so a value of 1.0
        // becomes 0.1 and black stays black.
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        hsv[2] = hsv[2] * LED_CONTRAST;
        return Color.HSVToColor(hsv);
    }

    /**
     * Dialog with a single edit field prefilled with the current text; OK passes the field's text
     * to showText, and cancel does nothing.
     */
    public static class EditTextFragment extends AppCompatDialogFragment {
        AppCompatEditText editText;
        MainEdit host;
        DialogInterface.OnClickListener textShower =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String text = editText.getText().toString();
                        host.showText(text);
                    }
                };
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // host is set here and used by both the button listener and onStart.
            host = (MainEdit) getActivity();

            editText = new AppCompatEditText(host);

            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setView(editText);
            builder.setPositiveButton(android.R.string.ok,textShower);
            builder.setNegativeButton(android.R.string.cancel,null);

            return builder.create();
        }

        @Override
        public void onStart() {

            // Asks for the soft keyboard to be shown when the dialog appears.
            Window win = getDialog().getWindow();
            if (win != null) win.setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

            // initialize the text definition
            if ( (host.drawing != null) && (host.drawing.text != null) ) {
                editText.setText(host.drawing.text);
            }
            editText.requestFocus();

            super.onStart();
        }

    } // EditTextFragment

    /**
     * Offers to save as new with the positive button or to update with the negative button. Both
     * buttons call saveSetting with the button constant, and saveSetting tells them apart by that
     * value.
     */
    public static class SaveDialogFragment extends AppCompatDialogFragment {
        MainEdit host;
        DialogInterface.OnClickListener settingSaver =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.saveSetting(which);
                    }
                };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            host = (MainEdit) getActivity();

            View dialogView;
            // If the layout cannot be inflated, the base-class dialog is returned instead of the
            // save dialog.
            try {
                dialogView
                        = host.getLayoutInflater().inflate(R.layout.dialog_save,
                        null);
            }
            catch (OutOfMemoryError exc) {
                return super.onCreateDialog(savedInstanceState);
            }
            catch (InflateException exc) {
                return super.onCreateDialog(savedInstanceState);
            }

            String saveMsg = getString(R.string.saveMsg);
            TextView saveMsgView = (TextView) dialogView.findViewById(R.id.saveMsg);
            saveMsgView.setText(saveMsg);

            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setView(dialogView);
            builder.setTitle(R.string.saveDialogTitle);
            builder.setPositiveButton(R.string.saveSetting,settingSaver);
            builder.setNegativeButton(R.string.updateSetting,settingSaver);
            builder.setNeutralButton(android.R.string.cancel,null);

            return builder.create();
        }

        @Override
        public void onStart() {

            // super.onStart runs first so the dialog is shown and its buttons exist before they
            // are enabled or disabled.
            super.onStart();

            AlertDialog dialog = ((AlertDialog)getDialog());
            // Saving as new needs room in the list and a drawing; updating needs a drawing that
            // already has a saved name.
            boolean listHasRoom =
                    !LedManager.isDrawingListFull(host);
            boolean drawIdNonNull =
                    (host.drawIdName != null);
            boolean drawingNonNull =
                    (host.drawing != null);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                    .setEnabled(listHasRoom & drawingNonNull);
            dialog.getButton(DialogInterface.BUTTON_NEGATIVE)
                    .setEnabled(drawIdNonNull & drawingNonNull);
        }

    } // SaveDialogFragment

    /**
     * Shows ColorPickerDialog, and a picked color is passed to setMainColor.
     */
    public static class ColorDialogFragment extends AppCompatDialogFragment {
        MainEdit host;
        ColorPickerDialog.OnColorClickListener mainColorSelector =
                new ColorPickerDialog.OnColorClickListener() {
                    @Override
                    public void onColorClick(int color) {
                        host.setMainColor(color);
                    }
                };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            host = (MainEdit) getActivity();
            return new ColorPickerDialog(host,
                    R.style.Theme_AppCompat_Dialog, mainColorSelector);
        }

        @Override
        public void onStart() {
            // The fullscreen flag is added before super.onStart shows the dialog, and the current
            // main color is preselected afterwards.
            getDialog().getWindow()
                    .addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            super.onStart();
            if (host.drawing != null) ((ColorPickerDialog)getDialog()).
                    setPickColor(host.drawing.mainColor);
        }
    } // ColorDialogFragment

    /**
     * Choices for the back key: clear calls revertEdit, exit finishes the activity, and cancel
     * keeps editing. The base dialog is used if the layout cannot be inflated.
     */
    public static class BackDialogFragment extends AppCompatDialogFragment {
        MainEdit host;

        DialogInterface.OnClickListener editReverter =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.revertEdit();
                    }
                };

        DialogInterface.OnClickListener editExiter =
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        host.finish();
                    }
                };

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            host = (MainEdit) getActivity();

            View dialogView;
            try {
                dialogView
                        = host.getLayoutInflater().inflate(R.layout.dialog_backey,
                        null);
            }
            catch (OutOfMemoryError exc) {
                return super.onCreateDialog(savedInstanceState);
            }
            catch (InflateException exc) {
                return super.onCreateDialog(savedInstanceState);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(host);
            builder.setView(dialogView);
            builder.setTitle(R.string.backDialogTitle);
            builder.setPositiveButton(R.string.clear,editReverter);
            builder.setNeutralButton(R.string.exit,editExiter);
            builder.setNegativeButton(android.R.string.cancel,null);

            return builder.create();
        }

    } // BackDialogFragment

    /**
     * Saves the drawing under a new name made from the current time in milliseconds; for an
     * update, the old entry and its image and video URIs at listPosition are removed first. A
     * resources[0] of 0 means success: the media store image and video content URIs are added,
     * listPosition becomes 0, and a saved or updated message is shown. Otherwise the returned ids
     * are shown as messages.
     */
    void saveSetting(int which) {

        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // update existing drawing template
            LedManager.removeSetting(this, drawIdName);
            LedManager.RemoveImageUri(this, listPosition);
            LedManager.RemoveVideoUri(this, listPosition);
        }

        // drawIdName is replaced before saving, whether or not the save then succeeds.
        drawIdName = String.valueOf(System.currentTimeMillis());
        int[] resources
                = LedManager.saveSetting(this, drawIdName, drawing);

        if (resources[0] == 0) {
            LedManager.AddImageUri(this,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            LedManager.AddVideoUri(this,MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            listPosition = 0;
        }

        // modify success message, if updating existing
        int successMsg = (which == DialogInterface.BUTTON_POSITIVE)
                ? R.string.settingSavedMsg : R.string.settingUpdatedMsg;

        Util.ShowToastMessage(this,
                (resources[0] == 0) ? new int[] { successMsg } : resources);

    } // saveSetting

    /**
     * Reports whether the single requested write permission was granted; other request codes show
     * nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_WRITE_EXTERNAL_STORAGE :
                boolean isAllowed =
                        (grantResults.length == 1)
                                && (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                Util.ShowToastMessage(this, new int[] {
                        isAllowed ? R.string.permissionGranted
                                : R.string.permissionDenied});
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Returning from LedPlay with RESULT_OK shows the interstitial only if one has finished
        // loading.
        switch (requestCode) {
            case REQUEST_PLAY:
                if (resultCode == RESULT_OK) {
                    if (interAd != null && interAd.isLoaded()) interAd.show();
                }
                break;
            default:
                break;
        }
    }

    // Draw the primary color of the main menu on the "main color" button.
    void DrawMainButtonColor(int color) {
        // The button's drawable is cast to GradientDrawable and its fill color is set; invalidate
        // redraws the button.
        View container = findViewById(R.id.mainColorButton);
        Drawable frame = ((ImageButton)container).getDrawable();
        ((GradientDrawable)frame).setColor(color);
        container.invalidate();

    } // DrawMainButtonColor

    /**
     * Tints the button with the given id in checkedColor and sets a filter color of 0 on the
     * others, so only one direction looks selected.
     */
    void setDirButtonColor(int id) {
        for (int idn : dirButtonIds) {
            View button = findViewById(idn);
            ((ImageButton)button).setColorFilter((idn == id) ? checkedColor : 0);
        }
    }

    /**
     * Hides the current menu and shows the one for id, filling its controls from the drawing
     * first, which must then be non-null. An id of 0 only hides. An unknown id hides the old menu
     * but leaves mainMenuId unchanged.
     */
    void setMainMenu(int id) {
        if (mainMenuId != 0)
            findViewById(mainMenuId).setVisibility(View.INVISIBLE);
        if (id == 0) {
            mainMenuId = id;
            return;
        }

        View dynaView;

        switch (id) {
            case R.id.playMenuLayout :
                dynaView = findViewById(id);
                int mode = 0;
                // A radio id of 0 or -1 means no choice was saved, so the panel follows the
                // drawing: scroll when only scrolling is set, blink otherwise.
                switch (playGroupId)
                {
                    case -1 :
                    case 0 :
                        if ( (drawing.scrollId > 0) && (drawing.blinkId == 0) ) {
                            mode = Led.SCROLL;
                        }
                        else {
                            mode = Led.BLINK;
                        }
                        break;
                    case R.id.blinkButton :
                        mode = Led.BLINK;
                        break;
                    case R.id.scrollButton :
                        mode = Led.SCROLL;
                        break;
                    default:
                }
                setPlayMenu(drawing, mode, true);
                break;
            case R.id.sizeMenuLayout :
                dynaView = findViewById(id);
                setSizeMenu(drawing);
                break;
            case R.id.textMenuLayout :
                dynaView = findViewById(id);
                setTextMenu(drawing);
                break;
            default:
                return;
        }
        mainMenuId = id;
        dynaView.setVisibility(View.VISIBLE);
    }

    /**
     * Fills the text menu: clicking the text field opens the edit dialog, the font spinner shows
     * the current font, the dot-shape radios match the drawing, and the color button shows the
     * main color.
     */
    void setTextMenu (Drawing drawing) {
        View menuItem = findViewById(R.id.textItem);
        menuItem.setOnClickListener(editClicker);
        EditText editTextItem = (EditText)menuItem;
        editTextItem.setText(drawing.text);
        editTextItem.requestFocus();
        Resources res = getResources();
        String [] names = res.getStringArray(R.array.fontNames);
        int [] scales = res.getIntArray(R.array.fontScales);
        int layoutHeight = res.getDimensionPixelSize(R.dimen.fontHeight);
        FontAdapter fontAdapter =
                new FontAdapter(this, android.R.layout.simple_spinner_item,
                        names,scales,layoutHeight,false,false);
        fontAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);
        Spinner fontSpinner = (Spinner) findViewById(R.id.textFont);
        fontSpinner.setAdapter(fontAdapter);
        // If the spinner reports this initial selection to the listener, textFontSelector returns
        // early because the font is unchanged.
        fontSpinner.setSelection(drawing.textFont,true);
        fontSpinner.setOnItemSelectedListener(textFontSelector);

        boolean circleChecked = (drawing.dotShape == LedView.CIRCLE);
        boolean squareChecked = (drawing.dotShape == LedView.SQUARE);

        RadioButton dotButton = (RadioButton) findViewById(R.id.circleDotButton);
        dotButton.setChecked(circleChecked); dotButton.setOnClickListener(circleClicker);
        dotButton = (RadioButton) findViewById(R.id.squareDotButton);
        dotButton.setChecked(squareChecked); dotButton.setOnClickListener(squareClicker);

        ImageButton namedButton = (ImageButton)findViewById(R.id.mainColorButton);
        namedButton.setOnClickListener(mainColorClicker);
        DrawMainButtonColor(drawing.mainColor);
    }

    /**
     * Fractions from 0 to 1 for dot size, glow and brightness become progress from 0 to 100; for
     * example, a dot size of 0.8 gives 80. The row bar counts from the minimum, so with limits of
     * 5 to 12 and 8 rows, the bar max is 7 and the progress is 3.
     */
    void setSizeMenu (Drawing drawing) {
        // use rowCount as progress criteria, because it's what the user can actually manipulate
        float[] vertical = Drawing.getFontMetrics(this, -1);
        int min = (int) vertical[0];
        int max = (int) vertical[1];
        float dotSize = drawing.dotSize * 100;
        float glowSpread = drawing.glowSpread * 100;
        float brightness = drawing.brightness * 100;
        TextView textView = (TextView) findViewById(R.id.rowCountView);
        textView.setText(String.valueOf(drawing.rowCount));
        SeekBar seekBar = (SeekBar) findViewById(R.id.rowCountBar);
        seekBar.setOnSeekBarChangeListener(rowCountAdjuster);
        seekBar.setMax(max - min);
        seekBar.setProgress(drawing.rowCount - min);
        seekBar = (SeekBar) findViewById(R.id.widthBar);
        seekBar.setOnSeekBarChangeListener(dotSizeAdjuster);
        seekBar.setMax(100);
        seekBar.setProgress(Math.round(dotSize));
        seekBar = (SeekBar) findViewById(R.id.spreadBar);
        seekBar.setOnSeekBarChangeListener(spreadAdjuster);
        seekBar.setMax(100);
        seekBar.setProgress(Math.round(glowSpread));
        seekBar = (SeekBar) findViewById(R.id.brightBar);
        seekBar.setOnSeekBarChangeListener(brightAdjuster);
        seekBar.setMax(100);
        seekBar.setProgress(Math.round(brightness));
    }

    /**
     * Points the radio group, direction buttons and speed bar at the blink or scroll handlers for
     * mode. mode indexes playMode, whose entry 0 is null, so a mode of 0 returns first.
     */
    void setPlayMenu (Drawing drawing, int mode, boolean init) {
        if (mode == 0)
            return;

        // animation selection group
        RadioGroup group = (RadioGroup)findViewById(R.id.animationGroup);
        // On the first call the radio listener is not yet attached, so this check does not call
        // back into setPlayMenu.
        group.check(playMode[mode].buttonId);
        group.setOnCheckedChangeListener(animationChangeListener);
        // direction buttons
        View button = findViewById(R.id.stopButton);
        button.setOnClickListener(playMode[mode].dirListener);
        button = findViewById(R.id.topButton);
        button.setOnClickListener(playMode[mode].dirListener);
        button = findViewById(R.id.bottomButton);
        button.setOnClickListener(playMode[mode].dirListener);
        button = findViewById(R.id.leftButton);
        button.setOnClickListener(playMode[mode].dirListener);
        button = findViewById(R.id.rightButton);
        button.setOnClickListener(playMode[mode].dirListener);
        // make the correct button look selected
        int index = 0;
        if (mode == Led.BLINK) index = drawing.blinkId;
        if (mode == Led.SCROLL) index = drawing.scrollId;
        setDirButtonColor(dirButtonIds[index]);

        // If first time here, use the reference rate, otherwise use the updated rate.
        if (init) {
            // With init true, the mode speeds are loaded from the drawing; with false, when
            // switching panels, the mode speeds are written back into the drawing.
            blinkMode.speed = drawing.blinkSpeed;
            scrollMode.speed = drawing.scrollSpeed;
        }
        else {
            drawing.blinkSpeed = blinkMode.speed;
            drawing.scrollSpeed = scrollMode.speed;
        }

        // The blink bar is reversed, with progress equal to speedMax minus speed, so moving right
        // shortens the cycle; the scroll bar uses speed minus speedMin. For example, a scroll
        // speedMin of 10 and a speed of 40 give a progress of 30.
        int barIndex = 0;
        if (mode == Led.BLINK) {
            barIndex = blinkMode.speedMax - blinkMode.speed;
        }
        if (mode == Led.SCROLL) {
            barIndex = scrollMode.speed - scrollMode.speedMin;
        }
        SeekBar seekBar = (SeekBar) findViewById(R.id.speedBar);
        seekBar.setOnSeekBarChangeListener(playMode[mode].speedListener);
        seekBar.setMax(playMode[mode].speedMax - playMode[mode].speedMin);
        seekBar.setProgress(barIndex);
    }

    /**
     * Opens the edit dialog while there is no drawing; once a drawing exists, it toggles the text
     * menu.
     */
    View.OnClickListener textClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawing == null) {
                        EditTextFragment dialogFragment
                                = new EditTextFragment();
                        dialogFragment.show(getSupportFragmentManager(),"editText");}
                    else {
                        if (mainMenuId == R.id.textMenuLayout) setMainMenu(0);
                        else setMainMenu(R.id.textMenuLayout);
                    }
                }
            };

    /**
     * Toggles the size menu; the menu only opens when a drawing exists.
     */
    View.OnClickListener widthClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainMenuId == R.id.sizeMenuLayout)
                        setMainMenu(0);
                    else if (drawing != null)
                        setMainMenu(R.id.sizeMenuLayout);
                }
            };

    /**
     * Toggles the play menu; the menu only opens when a drawing exists.
     */
    View.OnClickListener playClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mainMenuId == R.id.playMenuLayout)
                        setMainMenu(0);
                    else if (drawing != null)
                        setMainMenu(R.id.playMenuLayout);
                }
            };

    /**
     * The save dialog appears only when there is a drawing to save.
     */
    View.OnClickListener saveClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawing != null) {
                        (new SaveDialogFragment())
                                .show(getSupportFragmentManager(), "saveSetting");
                    }
                }
            };

    /**
     * Starts LedPlay with the drawing and its playing state, requesting a result so an
     * interstitial can follow. An interstitial that is neither loaded nor loading is requested
     * first so it may be ready by then.
     */
    View.OnClickListener fullScreenClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (drawing != null) {
                        if ((interAd != null) && !interAd.isLoaded()
                                && !interAd.isLoading()) interAd.loadAd(adRequest);
                        Intent intent
                                = new Intent(view.getContext(), LedPlay.class);
                        intent.putExtra(getPackageName() + ".drawing", drawing);
                        intent.putExtra(getPackageName() + ".isPlaying", drawing.isPlaying);
                        startActivityForResult(intent,REQUEST_PLAY);
                    }
                }
            };

    /**
     * The text field in the text menu reopens the edit dialog, prefilled with the current text.
     */
    View.OnClickListener editClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    EditTextFragment dialogFragment
                            = new EditTextFragment();
                    dialogFragment.show(getSupportFragmentManager(),"editText");
                }
            };

    /**
     * Redraws in the new font, and re-animates when playing, only when the font actually changed.
     */
    AdapterView.OnItemSelectedListener textFontSelector =
            new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                    int textFont = which;
                    if (drawing.textFont == textFont) return;   // no action, if nothing changed
                    drawing.textFont = textFont;
                    drawText(drawing);
                    if (drawing.isPlaying) animateText(drawing);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };  // textFontSelector

    /**
     * Switches to circle dots and repaints; a playing animation restarts with a new bitmap.
     */
    View.OnClickListener circleClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawing.dotShape = LedView.CIRCLE;
                    ledView.setDot(
                            LedView.CIRCLE,drawing.dotSize,drawing.outlineWidth);
                    int errResult = ledView.showImage(true, true);
                    if (drawing.isPlaying) startAnimation(true);
                    if (errResult != 0) {
                        Toast.makeText(view.getContext(), errResult, Toast.LENGTH_LONG).show();
                    }
                }
            };

    /**
     * Switches to square dots and repaints; a playing animation restarts with a new bitmap.
     */
    View.OnClickListener squareClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    drawing.dotShape = LedView.SQUARE;
                    ledView.setDot(
                            LedView.SQUARE,drawing.dotSize,drawing.outlineWidth);
                    int errResult = ledView.showImage(true, true);
                    if (drawing.isPlaying) startAnimation(true);
                    if (errResult != 0) {
                        Toast.makeText(view.getContext(), errResult, Toast.LENGTH_LONG).show();
                    }
                }
            };

    View.OnClickListener mainColorClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    (new ColorDialogFragment()).show(
                            getSupportFragmentManager(), "mainColor");
                }
            };

    /**
     * While dragging, only the label follows the bar. The drawing is laid out again when the touch
     * ends; for example, a minimum of 5 and a progress of 3 give 8 rows.
     */
    SeekBar.OnSeekBarChangeListener rowCountAdjuster =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar view, int progress, boolean fromUser) {
                    float[] vertical = Drawing.getFontMetrics(view.getContext(), -1);
                    int min = (int) vertical[0];
                    int currentCount = min + progress;
                    TextView textView = (TextView) findViewById(R.id.rowCountView);
                    textView.setText(String.valueOf(currentCount));
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    float[] metrics = Drawing.getFontMetrics(seekBar.getContext(), -1);
                    int min = (int) metrics[0];
                    drawing.rowCount = min + progress;
                    drawText(drawing);
                    if (drawing.isPlaying) animateText(drawing);
                }
            };  // rowCountAdjuster.OnSeekBarChangeListener

    /**
     * On release, the progress becomes a fraction of max, so 60 of 100 gives 0.6. setDot may
     * adjust that value, and the adjusted result is stored.
     */
    SeekBar.OnSeekBarChangeListener dotSizeAdjuster =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    drawing.dotSize = (float)progress / max;
                    drawing.dotSize = ledView.setDot(
                            drawing.dotShape, drawing.dotSize, drawing.outlineWidth);
                    // show the image with the new dot size
                    int errResult = ledView.showImage(true, true);
                    if (drawing.isPlaying) startAnimation(true);
                    if (errResult != 0) {
                        Toast.makeText(seekBar.getContext(), errResult, Toast.LENGTH_LONG).show();
                    }
                }
            }; // dotSizeAdjuster.OnSeekBarChangeListener

    /**
     * Glow changes the painted size, so when playing, the old painted rect is captured at touch
     * start and compared after the change to rescale the scroll duration. Only hostView's size is
     * updated here, not the window frame.
     */
    SeekBar.OnSeekBarChangeListener spreadAdjuster =
            new SeekBar.OnSeekBarChangeListener() {
                RectF oldRectf;
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                    if (drawing.isPlaying) oldRectf = ledView.getPaintRectf();
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    drawing.glowSpread = (float) progress / max;
                    ledView.setGlowSpread(drawing.glowSpread);
                    // show layout
                    int errorResult = ledView.showImageLayout(false,true);
                    int fillWidth = ledView.getViewRect().width();
                    int winHeight = ledView.getWinRect().height();
                    hostView.setLayoutParams(
                            new FrameLayout.LayoutParams(fillWidth, winHeight));
                    if (drawing.isPlaying) {
                        RectF newRectf = ledView.getPaintRectf();
                        restartAnimation(newRectf, oldRectf);
                    }
                    if (errorResult != 0) {
                        Toast.makeText(seekBar.getContext(), errorResult, Toast.LENGTH_LONG).show();
                    }
                }
            }; // spreadAdjuster.OnSeekBarChangeListener

    /**
     * Stores the brightness as a fraction and applies it; a playing animation restarts with a new
     * bitmap.
     */
    SeekBar.OnSeekBarChangeListener brightAdjuster =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }
                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    int max = seekBar.getMax();
                    drawing.brightness = (float) progress / max;
                    ledView.setBrightness(drawing.brightness);
                    if (drawing.isPlaying) startAnimation(true);
                }
            }; // brightAdjuster.OnSeekBarChangeListener

    /**
     * Remembers the checked id for recreation and rebuilds the play panel for blink or scroll; any
     * other id gives a mode of 0, and setPlayMenu returns.
     */
    RadioGroup.OnCheckedChangeListener animationChangeListener =
            new RadioGroup.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    playGroupId = checkedId;
                    int mode = 0;
                    if (checkedId == R.id.blinkButton) {
                        mode = Led.BLINK;
                    }
                    else if (checkedId == R.id.scrollButton) {
                        mode = Led.SCROLL;
                    }
                    setPlayMenu(drawing, mode, false);
                }
            }; // animationChangeListener.OnCheckedChangeListener

    /**
     * Stop removes only the blink animation and leaves isPlaying true if a scroll remains. A
     * direction sets blinkId to 1 through 4 and builds a new blink animation from the current
     * speed. A drawing that is already playing reuses the bitmap; otherwise playback starts with a
     * new bitmap and the drawing is marked as playing.
     */
    View.OnClickListener blinkModeClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int id = view.getId();
                    setDirButtonColor(id);
                    switch (id) {
                        case R.id.stopButton:
                            stopAnimation(blinkAnimation);
                            drawing.blinkId = 0;
                            drawing.isPlaying = scrollAnimation != null;
                            return;
                        case R.id.leftButton: drawing.blinkId = 1; break;
                        case R.id.rightButton: drawing.blinkId = 2; break;
                        case R.id.topButton: drawing.blinkId = 3; break;
                        case R.id.bottomButton: drawing.blinkId = 4; break;
                    }

                    // Re-create the blink animation with the current speed.
                    int speedFactor = blinkMode.speedMax - blinkMode.speedMin;
                    float interval =
                            0.1f + 0.8f * (blinkMode.speedMax - blinkMode.speed) / speedFactor;

                    long cycleDuration = blinkMode.speed;
                    long startOffset = Math.round(interval * cycleDuration);
                    long onDuration = Math.round((1 - interval) * cycleDuration);
                    blinkAnimation = AnimationUtils.loadAnimation(view.getContext(),
                            R.anim.blink);
                    blinkAnimation.setStartOffset(startOffset);
                    blinkAnimation.setDuration(onDuration);

                    if (drawing.isPlaying)
                        startAnimation(false);
                    else {
                        startAnimation(true);
                        drawing.isPlaying = true;
                    }

                }
            }; // blinkModeClicker

    /**
     * The bar is reversed, so the speed is speedMax minus progress. The blink animation gets a new
     * offset and duration only while one is active; otherwise the speed is only stored for later.
     */
    SeekBar.OnSeekBarChangeListener blinkSpeedAdjuster =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    int progress = seekBar.getProgress();
                    blinkMode.speed = blinkMode.speedMax - progress;
                    drawing.blinkSpeed = blinkMode.speed;

                    if ((ledView.getAnimation() != null) && (blinkAnimation != null)) {
                        int speedFactor = blinkMode.speedMax - blinkMode.speedMin;
                        float interval =
                                0.1f + 0.8f * (blinkMode.speedMax - blinkMode.speed) / speedFactor;
                        long cycleDuration = blinkMode.speed;
                        long startOffset = Math.round(interval * cycleDuration);
                        long onDuration = Math.round((1 - interval) * cycleDuration);

                        blinkAnimation.setStartOffset(startOffset);
                        blinkAnimation.setDuration(onDuration);

                        startAnimation(false);
                    }
                }
            };

    /**
     * Builds a scroll animation for the pressed direction. Horizontal directions reset the preview
     * to its origin and block dragging, while vertical ones allow dragging and use the
     * non-centered alignment. Stop removes only the scroll and keeps playing if a blink remains.
     */
    View.OnClickListener scrollModeClicker =
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    long cycleDuration = 0;
                    boolean isCentered = true;
                    int timelineWidth = 0;
                    Rect paintRect = ledView.getPaintDotRect();
                    Rect winRect = ledView.getWinDotRect();
                    int fillWidth = paintRect.width() + winRect.width();
                    int fillHeight = paintRect.height() + winRect.height();
                    float hstep = fillWidth * ledView.dotSpacing;
                    float vstep = fillHeight * ledView.dotSpacing;
                    int id = view.getId();

                    setDirButtonColor(id);

                    switch (id) {
                        case R.id.stopButton:
                            hostScrollView.setOnTouchListener(null);
                            ledView.alignVertical(true);
                            if (scrollAnimation != null)
                                stopAnimation(scrollAnimation);
                            drawing.scrollId = 0;
                            drawing.isPlaying = blinkAnimation != null;
                            return;
                        case R.id.leftButton:
                            hostScrollView.scrollTo(0, 0);
                            hostScrollView.setOnTouchListener(touchDisabler);
                            drawing.scrollId = Animate.LEFT;
                            isCentered = true;
                            timelineWidth = fillWidth;
                            // Uses the same formula as animateText. For example, 200 dots at 12 px
                            // (2400 px), speed 50, density 3 and ratio 1.5 give 1.5*1000*2400/150
                            // = 24000 ms, which is 120 ms per dot, so the stairs interpolator is
                            // chosen.
                            cycleDuration = Math.round(previewRatio * 1000 * hstep / (scrollMode.speed * screenDensity));
                            scrollAnimation = Animate.scroll(
                                    drawing.scrollId, paintRect, winRect ,ledView.dotSpacing);
                            break;
                        case R.id.rightButton:
                            hostScrollView.scrollTo(0, 0);
                            hostScrollView.setOnTouchListener(touchDisabler);
                            drawing.scrollId = Animate.RIGHT;
                            isCentered = true;
                            timelineWidth = fillWidth;
                            cycleDuration = Math.round(previewRatio * 1000 * hstep / (scrollMode.speed * screenDensity));
                            scrollAnimation = Animate.scroll(
                                    drawing.scrollId, paintRect, winRect,ledView.dotSpacing);
                            break;
                        case R.id.topButton:
                            hostScrollView.setOnTouchListener(null);
                            isCentered = false;
                            drawing.scrollId = Animate.UP;
                            timelineWidth = fillHeight;
                            cycleDuration = Math.round(previewRatio * 1000 * vstep / (scrollMode.speed * screenDensity));
                            scrollAnimation = Animate.scroll(
                                    drawing.scrollId, paintRect, winRect,ledView.dotSpacing);
                            break;
                        case R.id.bottomButton:
                            hostScrollView.setOnTouchListener(null);
                            isCentered = false;
                            drawing.scrollId = Animate.DOWN;
                            timelineWidth = fillHeight;
                            cycleDuration = Math.round(previewRatio * 1000 * vstep / (scrollMode.speed * screenDensity));
                            scrollAnimation = Animate.scroll(
                                    drawing.scrollId, paintRect, winRect,ledView.dotSpacing);
                            break;
                    }
                    // set appropriate ledView alignment
                    ledView.alignVertical(isCentered);

                    scrollAnimation.setRepeatCount(Animation.INFINITE);
                    scrollAnimation.setDuration(cycleDuration);

                    // Integer division of the duration by the number of dots decides between
                    // stepping dot by dot and moving linearly.
                    if (cycleDuration / timelineWidth > Led.DOT_STEP_MIN) {
                        scrollAnimation.setInterpolator(new StairsInterpolator(timelineWidth));
                    }
                    else {
                        scrollAnimation.setInterpolator(new LinearInterpolator());
                    }

                    if (drawing.isPlaying)
                        startAnimation(false);
                    else {
                        startAnimation(true);
                        drawing.isPlaying = true;
                    }


                }
            }; // scrollModeClicker

    /**
     * The speed is speedMin plus progress. If a scroll is running, its duration and interpolator
     * are recomputed for the new speed and playback restarts on the current bitmap; otherwise only
     * the stored speed changes.
     */
    SeekBar.OnSeekBarChangeListener scrollSpeedAdjuster =
            new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                    long cycleDuration;
                    int progress = seekBar.getProgress();
                    scrollMode.speed = scrollMode.speedMin + progress;
                    drawing.scrollSpeed = scrollMode.speed;

                    if ((ledView.getAnimation() != null) && (scrollAnimation != null)) {
                        Rect paintRect = ledView.getPaintDotRect();
                        Rect winRect = ledView.getWinDotRect();
                        int fillWidth = paintRect.width() + winRect.width();
                        int fillHeight = paintRect.height() + winRect.height();
                        float hstep = fillWidth * ledView.dotSpacing;
                        float vstep = fillHeight * ledView.dotSpacing;
                        int timelineWidth = (drawing.scrollId < 3) ? fillWidth : fillHeight;
                        float scrollDistance = (drawing.scrollId < 3) ? hstep : vstep;
                        cycleDuration = Math.round(previewRatio * 1000 * scrollDistance /
                                (scrollMode.speed * screenDensity));
                        scrollAnimation.setDuration(cycleDuration);
                        if (cycleDuration / timelineWidth > Led.DOT_STEP_MIN) {
                            scrollAnimation.setInterpolator(new StairsInterpolator(timelineWidth));
                        }
                        else {
                            scrollAnimation.setInterpolator(new LinearInterpolator());
                        }

                        startAnimation(false);
                    }
                }
            }; // scrollSpeedAdjuster

    /**
     * Speed range, typical speed, radio id and handlers for each mode; setPlayMenu switches
     * between them and keeps the live speed in their speed field. They are declared after the
     * listeners they reference, so those fields are already set when these initializers run.
     */
    PlayMode blinkMode = new PlayMode
            (Led.BLINK_MIN, Led.BLINK_TYP, Led.BLINK_MAX, R.id.blinkButton,
                    blinkModeClicker, blinkSpeedAdjuster);
    PlayMode scrollMode = new PlayMode(Led.SCROLL_MIN, Led.SCROLL_TYP, Led.SCROLL_MAX,
            R.id.scrollButton, scrollModeClicker,scrollSpeedAdjuster);

    /**
     * Indexed by mode in setPlayMenu; slot 0 is null, and a mode of 0 returns before any indexing.
     */
    PlayMode playMode [] = { null, blinkMode, scrollMode};

    /**
     * Consumes every touch so the preview cannot be dragged during horizontal scrolling.
     */
    View.OnTouchListener touchDisabler =
            new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    return true;
                }
            };

}
