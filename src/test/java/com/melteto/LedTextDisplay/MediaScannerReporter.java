/*
 * Robolectric shadow for MediaScannerConnection.scanFile: instead of scanning, it records the
 * first path, the first MIME type and the callback in static fields. A test then calls report to
 * finish the scan with a URI of its choosing.
 */
package com.melteto.LedTextDisplay;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stands in for the phone's media scanner: it keeps the last request and reports when told. */
@Implements(MediaScannerConnection.class)
public class MediaScannerReporter {
    static String path;
    static String mimeType;
    static MediaScannerConnection.OnScanCompletedListener listener;

    @Implementation
    protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
            MediaScannerConnection.OnScanCompletedListener callback) {
        path = paths[0];
        mimeType = mimeTypes[0];
        listener = callback;
    }

    /**
     * Must follow a scanFile call, since it hands the stored path and the given URI to the stored
     * callback.
     */
    static void report(Uri uri) {
        listener.onScanCompleted(path, uri);
    }
}
