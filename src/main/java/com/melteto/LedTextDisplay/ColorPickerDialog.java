/*
 * Shows a dialog with a color wheel and an alpha slider. The wheel reports a confirmed color to
 * the caller's listener, and the dialog then closes. The slider changes the alpha of the color
 * being edited, and it runs inverted: progress 0 is fully opaque and maximum progress is fully
 * transparent. setPickColor finds the views by id, so it needs onCreate to have set the layout
 * first.
 */
package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.widget.SeekBar;

class ColorPickerDialog extends AlertDialog {
    private OnColorClickListener colorClickListener;

    ColorPickerDialog(Context context, OnColorClickListener listener) {
        super(context);

        colorClickListener = listener;
    }

    ColorPickerDialog(Context context, int theme, OnColorClickListener listener) {
        super(context, theme);

        colorClickListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_color);

        ((ColorPickerView) findViewById(R.id.colorPickerView)).setOnColorListener(selectColor);
        ((SeekBar) findViewById(R.id.colorAlphaBar)).setOnSeekBarChangeListener(selectAlpha);
    }

    /**
     * Pushes the color into the wheel and sets the slider to the inverted alpha, rounded to the
     * nearest step. With max 100, alpha 255 gives progress 0 and alpha 0 gives progress 100.
     */
    void setPickColor(int color) {
        ((ColorPickerView) findViewById(R.id.colorPickerView)).setSelectColor(color);

        SeekBar alpha = (SeekBar) findViewById(R.id.colorAlphaBar);
        int max = alpha.getMax();
        int progress = max - (int) ((float) max * Color.alpha(color) / 255.0f + 0.5f);
        alpha.setProgress(progress);
    }

    /**
     * Only a confirmed selection is forwarded, and the listener runs before the dialog is
     * dismissed. Live picks during a drag are ignored.
     */
    private ColorPickerView.OnColorListener selectColor = new ColorPickerView.OnColorListener() {
        @Override
        public void OnColorSelected(int color) {
            colorClickListener.onColorClick(color);
            dismiss();
        }

        @Override
        public void OnColorPicked(int color) { }
    };

    private SeekBar.OnSeekBarChangeListener selectAlpha = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            ColorPickerView colorPicker = (ColorPickerView) findViewById(R.id.colorPickerView);
            int max = seekBar.getMax();
            // Undoes the slider's inversion and maps the result onto 0..255. With max 100,
            // progress 25 gives 75; then 75*255/100 + 0.5 = 191.75, which truncates to 191.
            int alpha = max - progress;
            alpha = (int) (alpha * 255.0f / max + 0.5f);
            colorPicker.setSelectAlpha(alpha);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) { }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) { }
    };

    /**
     * Receives the chosen color, alpha byte included, when the user confirms.
     */
    interface OnColorClickListener {
        void onColorClick(int color);
    }
}
