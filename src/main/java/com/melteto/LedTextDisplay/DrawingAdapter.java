/*
 * Each list row previews a saved drawing in a LedView. For each position, getView turns the item
 * key into a file name, reads the Drawing through Drawing.readData and passes it to
 * LedManager.updateDrawingVersion. It then applies the drawing's font, bounds, dot, color, glow
 * and brightness to the row's LedView, or shows a red error message when the read returned null.
 * Rows are recycled through a ViewHolder stored as the view tag.
 */
package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.LinkedList;

/**
 *  List view adapter which provides the list item view
*/

class DrawingAdapter extends ArrayAdapter<String> {

    private Context context;
    private LayoutInflater layoutInflater;
    private String drawFileName;
    private int screenWidth;
    private int listHeight;
    private String errorMsg;
    private int errorSize;
    private int errorRow;
    /**
     * Shared by every row; readData writes string resource IDs here only on failure, so slots can
     * keep IDs from earlier failed rows.
     */
    private int[] errorId;


    DrawingAdapter (Context context, LinkedList<String> drawingList) {
        super(context, 0, drawingList);
        this.context  = context;
        layoutInflater = LayoutInflater.from(context);
        drawFileName = context.getString(R.string.drawFileName);
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        listHeight = context.getResources().getDimensionPixelSize(R.dimen.listHeight);
        errorMsg = context.getString(R.string.dataAccessErr);
        // Fixed text size and row count used only for the error preview.
        errorSize = 12;
        errorRow = 48;
        errorId = new int[2];
    }

    private final static class ViewHolder {
        View menuIcon;
        LedView ledView;
    }

    private View.OnClickListener contextMenuOpener = new View.OnClickListener(){
        // Works only if the adapter was built with an AppCompatActivity; any other Context makes
        // this cast throw.
        @Override
        public void onClick (View v) {
            ((AppCompatActivity)context).openContextMenu(v);
        }
    };


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Inflate and wire up a row only when there is no recycled view, so the holder and
        // listener are set once per row view.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.list_drawing, parent, false);
            ViewHolder holder = new ViewHolder();

            holder.menuIcon = convertView.findViewById(R.id.menuIcon);
            holder.menuIcon.setOnClickListener(contextMenuOpener);
            holder.ledView = convertView.findViewById(R.id.listLedView);
            holder.ledView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            convertView.setTag(holder);
        }

        ViewHolder holder = (ViewHolder) convertView.getTag();

        // Make LedView in the list reflect the current style
        LedView ledView = holder.ledView;

        // Create Drawing for using with settings, and assign the Drawing.
        String key = getItem(position);
        // For example, key "7" with a drawFileName of "draw" reads "draw7.dat".
        String fileName = drawFileName + key + ".dat";
        Drawing drawing;

        drawing = Drawing.readData(context, fileName, errorId);
        LedManager.updateDrawingVersion(context, drawing);

        // A null drawing means the file was missing, unreadable or not a Drawing.
        if (drawing == null) {
            ledView.setLedText(errorMsg, Typeface.DEFAULT, errorSize, 1);
            ledView.setWindowBounds(screenWidth, listHeight, errorRow);
            ledView.setDot(LedView.SQUARE, 1.0f, 0f);
            ledView.setMainColor(Color.RED);
            ledView.setGlowSpread(0f);
            ledView.setBrightness(0f);
            ledView.showTextImage(true, false);
        }
        else {
            Typeface typeface = Drawing.getTypeface(context, drawing.textFont);
            // Slot 0 of the font metrics is the per-character width, used here as the font scale.
            float fontScale = Drawing.getFontMetrics(context, drawing.textFont)[0];
            ledView.setLedText(drawing.text, typeface, fontScale, drawing.dotDensity);
            ledView.setWindowBounds(screenWidth, listHeight, drawing.rowCount);
            ledView.setDot(drawing.dotShape, drawing.dotSize, drawing.outlineWidth);
            ledView.setMainColor(drawing.mainColor);
            ledView.setGlowSpread(drawing.glowSpread);
            ledView.setBrightness(drawing.brightness);
            ledView.showTextImage(true, false);
        }

        return convertView;
    }
}
