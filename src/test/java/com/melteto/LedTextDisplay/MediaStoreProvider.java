/*
 * Content provider that only records deletes. delete stores the URI and the first selection
 * argument in static fields for tests to read and reports no rows deleted. query, getType and
 * insert return null, and update returns 0.
 */
package com.melteto.LedTextDisplay;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/** Stands in for the phone's media store: it keeps the last row that was asked to be deleted. */
public class MediaStoreProvider extends ContentProvider {
    static Uri deletedFrom;
    static String deletedPath;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        deletedFrom = uri;
        // Only the first selection argument is kept, so selectionArgs needs at least one entry.
        deletedPath = selectionArgs[0];
        return 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
