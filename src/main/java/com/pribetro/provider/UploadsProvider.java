/*
 * Stores uploads in one SQLite table in uploads.db; query, insert, update and delete all act on
 * it, and a URI with a second path segment is narrowed by where and args to the row with that _id.
 * Each change notifies observers of the URI used, and query cursors watch that URI, so open lists
 * refresh.
 */
package com.pribetro.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The provider behind Uploads: one table of uploads; a new row starts pending (190). A URI with
 * an id stands for that row.
 */
public class UploadsProvider extends ContentProvider {
    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // The helper creates and opens the database only on the first getReadableDatabase or
        // getWritableDatabase call, so onCreate does no disk work.
        mHelper = new SQLiteOpenHelper(getContext(), "uploads.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // Defaults set a new row's state: status 190 (pending), control 0, current_bytes
                // 0, numfailed 0, file_id 0 and deleted 0.
                db.execSQL("CREATE TABLE uploads (_id INTEGER PRIMARY KEY AUTOINCREMENT, parent TEXT, _data TEXT,"
                        + " title TEXT, mimetype TEXT, total_bytes INTEGER, current_bytes INTEGER DEFAULT 0,"
                        + " allowed_network_types INTEGER, allow_roaming INTEGER, visibility INTEGER,"
                        + " status INTEGER DEFAULT 190, control INTEGER DEFAULT 0, numfailed INTEGER DEFAULT 0,"
                        + " method INTEGER DEFAULT 0, lastread INTEGER, file_id INTEGER DEFAULT 0, upload_uri TEXT,"
                        + " deleted INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = mHelper.getReadableDatabase().query("uploads", projection, where(uri, selection),
                args(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises an SQLException instead of returning -1 when the row can't be
        // inserted.
        long id = mHelper.getWritableDatabase().insertOrThrow("uploads", null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().update("uploads", values, where(uri, selection), args(uri, selectionArgs));
        // Observers are notified even when no row matched.
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = mHelper.getWritableDatabase().delete("uploads", where(uri, selection), args(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static String where(Uri uri, String selection) {
        // For my_uploads/5 the segments are my_uploads and 5, so _id=? is ANDed onto any caller
        // selection; the id itself goes in through args, not the SQL text.
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    private static String[] args(Uri uri, String[] selectionArgs) {
        // The id is appended after the caller's arguments, matching _id=? coming last in the
        // clause.
        return uri.getPathSegments().size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }
}
