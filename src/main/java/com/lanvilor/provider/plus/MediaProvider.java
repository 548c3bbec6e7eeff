/*
 * Stores playlists, tracks and download rows in a SQLite database and maps URIs onto its tables
 * through one matcher. Item URIs share the table of their collection and add an _id condition to
 * the caller's selection, so the same query, update and delete code serves both. Track reads go
 * through the audio view, while writes go to the media table, since a SQLite view cannot be
 * written. Every write notifies observers of the URI it was given.
 */
package com.lanvilor.provider.plus;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * The content provider behind MediaStore. Queries of the tracks read the view "audio", which adds
 * the status of each track's download row.
 */
public class MediaProvider extends ContentProvider {
    private static final int PLAYLISTS = 1;
    private static final int PLAYLIST = 2;
    private static final int MEDIA = 3;
    private static final int MEDIA_ITEM = 4;
    private static final int MEDIA_PLAYLIST = 5;
    private static final int DOWNLOADS = 6;
    private static final int DOWNLOAD = 7;
    /**
     * Indexed by match code, with index 0 unused. MEDIA_PLAYLIST maps to null because query
     * handles it with its own join.
     */
    private static final String[] TABLES = { null, "playlists", "playlists", "media", "media", null, "downloads", "downloads" };

    private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        sMatcher.addURI(MediaStore.AUTHORITY, "playlists", PLAYLISTS);
        sMatcher.addURI(MediaStore.AUTHORITY, "playlists/#", PLAYLIST);
        sMatcher.addURI(MediaStore.AUTHORITY, "media", MEDIA);
        sMatcher.addURI(MediaStore.AUTHORITY, "media/#", MEDIA_ITEM);
        // Resolves a track's playlist: media/12/playlist returns the playlists row of track 12.
        sMatcher.addURI(MediaStore.AUTHORITY, "media/#/playlist", MEDIA_PLAYLIST);
        sMatcher.addURI(MediaStore.AUTHORITY, "downloads", DOWNLOADS);
        sMatcher.addURI(MediaStore.AUTHORITY, "downloads/#", DOWNLOAD);
    }

    private SQLiteOpenHelper mHelper;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        DatabaseHelper(Context context) {
            super(context, "media.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE playlists (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, remote_id INTEGER)");
            db.execSQL("CREATE TABLE media (_id INTEGER PRIMARY KEY AUTOINCREMENT, playlist_id INTEGER, name TEXT,"
                    + " remote_id INTEGER, direct_link TEXT, _data TEXT, download_id INTEGER)");
            // control defaults to 1 when an insert leaves it out.
            db.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER, status INTEGER,"
                    + " reason INTEGER, control INTEGER DEFAULT 1, total_bytes INTEGER, current_bytes INTEGER)");
            // The LEFT JOIN keeps tracks that have no download row and gives them a null status,
            // which ClientService's status IS NULL test picks up.
            db.execSQL("CREATE VIEW audio AS SELECT media.*, downloads.status AS status FROM media"
                    + " LEFT JOIN downloads ON media.download_id = downloads._id");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    @Override
    public boolean onCreate() {
        mHelper = new DatabaseHelper(getContext());
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = mHelper.getReadableDatabase();
        int match = match(uri);
        Cursor cursor;
        if (match == MEDIA_PLAYLIST) {
            cursor = db.rawQuery("SELECT playlists.* FROM playlists JOIN media ON media.playlist_id = playlists._id"
                    + " WHERE media._id = ?", new String[] { uri.getPathSegments().get(1) });
        } else {
            // Track reads use the audio view so the status column is available; every other URI
            // reads its own table.
            String table = match == MEDIA || match == MEDIA_ITEM ? "audio" : TABLES[match];
            cursor = db.query(table, projection, withId(uri, match, selection), withId(uri, match, selectionArgs), null, null, sortOrder);
        }
        // Lets the cursor refresh when a write calls notifyChange on this URI or one below it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // insertOrThrow raises on a database error instead of returning -1. The returned URI is
        // the given one plus the new row id; for example, inserting into playlists returns
        // playlists/7.
        long id = mHelper.getWritableDatabase().insertOrThrow(TABLES[match(uri)], null, values);
        getContext().getContentResolver().notifyChange(uri, null);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().update(TABLES[match], values, withId(uri, match, selection), withId(uri, match, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = match(uri);
        int count = mHelper.getWritableDatabase().delete(TABLES[match], withId(uri, match, selection), withId(uri, match, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    private static int match(Uri uri) {
        int match = sMatcher.match(uri);
        if (match == UriMatcher.NO_MATCH) {
            // Unknown URIs fail here, before TABLES could be indexed with the matcher's no-match
            // value.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return match;
    }

    private static boolean isItem(int match) {
        return match == PLAYLIST || match == MEDIA_ITEM || match == DOWNLOAD;
    }

    /** Adds the row id of an item URI to the selection, as its last argument. */
    private static String withId(Uri uri, int match, String selection) {
        // Example: selection remote_id=? on playlists/7 becomes (remote_id=?) AND (_id=?) with the
        // arguments [x, 7]; a null selection gives just _id=?.
        return isItem(match) ? DatabaseUtils.concatenateWhere(selection, "_id=?") : selection;
    }

    /**
     * Must be used together with the selection overload, so that the id fills the placeholder of
     * the added _id=?.
     */
    private static String[] withId(Uri uri, int match, String[] selectionArgs) {
        return isItem(match)
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { uri.getLastPathSegment() })
                : selectionArgs;
    }
}
