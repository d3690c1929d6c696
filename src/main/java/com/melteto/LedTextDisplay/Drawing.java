package com.melteto.LedTextDisplay;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextPaint;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 *  Drawing describes a single drawing.
 */
class Drawing implements Serializable {

    private static final String TAG = "Drawing";
    private static final boolean DBG = false;

    /**
     * Files are read back only while this value matches the one they were written with; changing
     * it makes earlier saved drawings fail in readData with dataIOErr.
     */
    static final long serialVersionUID = 100L;

    /**
     * Field initializers are not run when an object is deserialized, so a read drawing keeps the
     * version it was saved with.
     */
    int version = 300;
    int type;           // same as 'type' of LedView
    String text;

        // Members for type = 0 (nothing special)

    // General
    int screenWidth;    // display view width
    int screenHeight;   // display view height
    int rowCount;       // height (number of rows) defined for the drawing
    int backColor;

    // Text property
    int textFont;           // font index (0 for default font)
    int dotDensity;         // density in number of dots per row per character

    // Dots
    int dotShape;           // shape of ON dots
    float dotSize;          // shape = 0 circle (r), 1 square (side), 2 rect (w,h)
    float outlineWidth;     // shape = 1 outline width

    // Main text color
    int mainColor;

    // Glow
    float glowSpread;

    // Image brightness and contrast
    float brightness;


        // Additional members for type = 1 (play)

    int playSpeed;      // drawing display time (in millisec)
    boolean isPlaying;  // is playing?


        // Additional members for type = 2 (blink)

    int blinkSpeed;     // rate of dot blinking (in millisec)
    int blinkId;        // seed for rand() sequence for reproducible blinking


        // Additional members for type = 3 (scroll)

    int scrollSpeed;    // how many pixels to scroll per second
    int scrollId;       // seed for rand() sequence for reproducible scrolling


    // Additional members for type = 4 (play + blink)
    // Additional members for type = 5 (play + scroll)

    int playId;         // seed for rand() sequence for reproducible animation


    /**
     * Standard constructor
    */

    Drawing () {
    }

    /**
     * Non-standard constructor (partially initializes the object)
    */

    Drawing (int type, float dotSize, float outlineWidth) {
        this.type = type;
        this.dotSize = dotSize;
        this.outlineWidth = outlineWidth;
        // All fields not set here keep Java defaults (0, false, null text).
        dotDensity = 1;
        mainColor = Color.WHITE;
    }

    /**
     * Returns a string representation of the object
    */

    public String toString() {
        return (getClass().getSimpleName() + ": type " + type + " text \"" + text +
                "\", ver " + String.valueOf(version) + ", UID " + String.valueOf(serialVersionUID));
    }

    /**
     * Returns Typeface corresponding to the font index.
    */

    static Typeface getTypeface (Context context, int index) {
        Typeface typeface;

        if (index == 0) {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL);
        } else {
            String[] fontNames = context.getResources().getStringArray(R.array.fontFamily);
            // Index 0 is handled above, so font index n maps to fontFamily[n - 1]; index must be
            // between 1 and the array length.
            String fontName = fontNames[index - 1];
            typeface = Typeface.createFromAsset(context.getAssets(), fontName);
        }

        return typeface;
    }

    /**
     * Returns width and height settings corresponding to the font index. These are used
     * for setting up width and height of Paint object in order to dimension the text to
     * the desired width and height.
     * <p>
     * By convention:
     * <p>
     * width  = measuredTextWidth (including blank spacing) desired for ONE character
     * <p>
     * height = measuredTextHeight desired for the text
     * <p>
     * The measuredTextWidth is used for setting the number of rows (or dots) per character,
     * while the measuredTextHeight is the desired height for the full text string, in pixels.
    */

    static float[] getFontMetrics (Context context, int index) {
        float[] fontMetrics;
        // Entries come in pairs per font index: [2*index] is width, [2*index + 1] is height.
        TypedArray values = context.getResources().obtainTypedArray(R.array.fontMetrics);

        if (index == -1) {  // fallback default font in case index is -1
            float textHeight = values.getFloat(1, 32);
            // Index -1 takes the last entry as width and the default font's height; 8 and 32 apply
            // only if those entries are undefined.
            fontMetrics = new float[] { values.getFloat(values.length() - 1, 8), textHeight};
        } else {    // index == 0 for the Default Android font, or for all other fonts
            float textWidth = values.getFloat(index * 2, 23.67f);
            float textHeight = values.getFloat(index * 2 + 1, 32);

            if (index == 0) { // OS dependent Default Android font
                TextPaint paint = new TextPaint();
                paint.setTypeface(getTypeface(context, 0));
                paint.setTextSize(textWidth);
                float top = paint.getFontMetrics().top;
                float bottom = paint.getFontMetrics().bottom;
                // top is negative, so this is the rounded line height. E.g. top -25.3, bottom 6.2
                // gives 26 + 7 = 33, and width 23.67 * 32 / 33 ≈ 22.95.
                float spacing = (float)(Math.ceil(bottom) + Math.ceil(-top));
                fontMetrics = new float[] { textWidth * textHeight / spacing, textHeight };
            } else {
                fontMetrics = new float[] { textWidth, textHeight };
            }
        }

        // The TypedArray must not be used after recycle().
        values.recycle();
        return fontMetrics;
    }

    /**
     * Reads a saved Drawing object and returns it or null.
     * <p>
     * Assumes that the data source is correct or exists.
     **/

    static Drawing readData (Context context, String inFileName, int[] errorID) {
        FileInputStream inputStream = null;
        ObjectInputStream objectStream = null;
        Object savedObject = null;
        // 1 means success, 2 an error; it also selects the errorID slot for a close error.
        int resultCode = 1;   // no error
        
        // The IOException subclasses must be caught before IOException itself.
        try {
            inputStream = context.openFileInput(inFileName);
            
            objectStream = new ObjectInputStream(inputStream);
            savedObject = objectStream.readObject();

        } catch (FileNotFoundException e) {
            errorID[0] = R.string.dataFileNotFound;
            resultCode = 2;

        } catch (StreamCorruptedException e) {
            errorID[0] = R.string.dataStreamCorrupted;
            resultCode = 2;

        } catch (ClassNotFoundException e) {
            errorID[0] = R.string.dataClassNotFound;
            resultCode = 2;

        } catch (OptionalDataException e) {
            errorID[0] = R.string.dataOptionErr;
            resultCode = 2;

        } catch (IOException e) {
            errorID[0] = R.string.dataIOErr;
            resultCode = 2;

        } finally {
            
            try {
                if (objectStream != null) {
                    // Closing the object stream also closes inputStream; the second close covers a
                    // failed ObjectInputStream constructor.
                    objectStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                // first slot if reading succeeded, second slot after a read error
                errorID[resultCode - 1] = R.string.dataCloseErr;
                resultCode = 2;
            }
        
            // Any error, including one on close, discards an object that was already read.
            if (resultCode == 2) {
                savedObject = null;
            }
        }

        if (resultCode > 1) {   // error has occurred
            return null;
        }

        // Also reached when the file holds a null or a non-Drawing object. errorID is written only
        // on failure, so earlier values stay on success.
        if (savedObject instanceof Drawing) {
            return (Drawing) savedObject;

        } else {
            errorID[0] = R.string.dataClassErr;
            return null;
        }
    }

    /**
     * Writes out a saved Drawing object and returns error code/ID (if any).
     * <p>
     * Assumes that the data source is correct or exists.
    * */
    
    static int[] writeData (Context context, String outFileName, Drawing d) {
        FileOutputStream outputStream = null;
        ObjectOutputStream objectStream = null;
        int resultCode = 1;   // no error
        // Slot 0 holds the first error, slot 1 a close error after it; both zero means success.
        int[] errorID = new int[2];

        try {
            // Without MODE_APPEND an existing file of this name is overwritten.
            outputStream = context.openFileOutput(outFileName, Context.MODE_PRIVATE);

            objectStream = new ObjectOutputStream(outputStream);
            objectStream.writeObject(d);

        } catch (FileNotFoundException e) {
            errorID[resultCode - 1] = R.string.dataSaveErr;
            resultCode = 2;

        } catch (IOException e) {
            errorID[resultCode - 1] = R.string.dataIOErr;
            resultCode = 2;

        } finally {

            try {
                if (objectStream != null) {
                    objectStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                // Closing flushes buffered data, so a failed write can show up only here.
                errorID[resultCode - 1] = R.string.dataCloseErr;
            }
        }

        return errorID;
    }
}
