package com.melteto.LedTextDisplay;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by the screens: messages, storage and media-store entries.
 */
final class Util {

    private static final String TAG = "Util";

    /**
     * Shows the messages of the given string ids in one toast; an id of zero means no message.
     */
    static void ShowToastMessage(Context context, int[] ids) {
        StringBuilder message = new StringBuilder();
        for (int id : ids) {
            if (id != 0) {
                if (message.length() > 0) message.append('\n');
                message.append(context.getString(id));
            }
        }
        if (message.length() > 0) {
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
        }
    }

    static boolean isStorageDeviceAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Returns {directory, base name}: dirName under the public Pictures directory, and fileName
     * followed by the time, e.g. "LED_20261217_093015".
     */
    static String[] GetDefaultFileName(String dirName, String fileName) {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        String time = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        return new String[] { new File(pictures, dirName).getPath(), fileName + "_" + time };
    }

    /**
     * Writes the bitmap as a JPEG to dir/name; [0] is 0 on success, else the id of the error.
     */
    static int[] WriteBitmapExternal(String dir, String name, Bitmap bitmap) {
        int[] error = new int[2];
        File directory = new File(dir);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                error[0] = R.string.dirErr;
                return error;
            }
        }
        catch (SecurityException e) {
            error[0] = R.string.securityErr;
            return error;
        }

        try (FileOutputStream out = new FileOutputStream(new File(directory, name))) {
            if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
                error[0] = R.string.dataSaveErr;
            }
        }
        catch (IOException e) {
            error[0] = R.string.dataSaveErr;
        }
        return error;
    }

    static void DeleteImageUri(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Images.Media.DATA + "=?", new String[] { path });
    }

    static void DeleteVideoUri(Context context, String path) {
        context.getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                MediaStore.Video.Media.DATA + "=?", new String[] { path });
    }

    static void ShowMemory() {
        Runtime runtime = Runtime.getRuntime();
        long used = runtime.totalMemory() - runtime.freeMemory();
        Log.i(TAG, "memory used " + used / 1024 + "KB of " + runtime.maxMemory() / 1024 + "KB");
    }
}
