package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

/**
 *  Font adapter which shows font name and is properly
 *  scaled to represent the actual font size.
 */
class FontAdapter extends ArrayAdapter<String> {

    private static final String TAG = "FontAdapter";
    private static final boolean DBG = false;

    private Context context;
    private String[] fontNames;
    private int[] fontScales;
    private int fontHeight;
    private boolean fontBold;
    private boolean fontItalic;

    FontAdapter (Context context, int resource, String[] fontArray, int[] fontScales,
                 int fontHeight, boolean fontBold, boolean fontItalic) {
        super (context, resource, fontArray);
        this.context = context;
        this.fontNames = fontArray;
        this.fontScales = fontScales;
        this.fontHeight = fontHeight;
        this.fontBold = fontBold;
        this.fontItalic = fontItalic;
    }

    /**
     * This method renders each font name in its own font and size.
     * If the layout gives no valid height, fontHeight is used instead.
     */

    @Override
    public View getView (final int position, final View convertView, final ViewGroup parent) {

        String fontText = fontNames[position];
        // fontScales holds a pair per position, so it needs at least twice as many entries as
        // fontNames.
        int fontScale = fontScales[position * 2];
        int scaleHeight = fontScales[position * 2 + 1];

        // Create and set typeface
        Typeface typeface = Drawing.getTypeface(context, position);

        // The TextView comes from the adapter's layout and is modified here.
        TextView textView = (TextView) super.getView(position, convertView, parent);

        // Initialize height attribute from xml
        int canvasHeight = textView.getLayoutParams().height;

        // Override height attribute if invalid
        if (canvasHeight < 0) {
            // Negative heights (MATCH_PARENT, WRAP_CONTENT) are not pixel sizes.
            canvasHeight = fontHeight;
        }

        // Integer math, multiplied first to keep precision: scale 20, height 48, scaleHeight 32
        // gives 30, then text size 45 px. scaleHeight 0 throws.
        int scaledLetterHeight = fontScale * canvasHeight / scaleHeight;

        // Set text size, height, text and typeface
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledLetterHeight * 3 / 2);
        textView.setHeight(canvasHeight);
        textView.setText(fontText);
        textView.setTypeface(typeface);
        textView.setGravity(Gravity.CENTER);

        return textView;
    }

    /**
     * This method modifies Drop-down rendered item in a similar way.
     */

    @Override
    public View getDropDownView (final int position, final View convertView, final ViewGroup parent) {

        String fontText = fontNames[position];
        int fontScale = fontScales[position * 2];
        int scaleHeight = fontScales[position * 2 + 1];

        Typeface typeface = Drawing.getTypeface(context, position);

        TextView textView = (TextView) super.getDropDownView(position, convertView, parent);

        // Used as given, so the drop-down item layout must set a fixed height.
        int canvasHeight = textView.getLayoutParams().height;
        int scaledLetterHeight = fontScale * canvasHeight / scaleHeight;

        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, scaledLetterHeight);
        textView.setText(fontText);
        textView.setTypeface(typeface);
        textView.setGravity(Gravity.CENTER);

        return textView;
    }
}
