/*
 * Stand-in for Android's platform download provider (content://downloads/my_downloads), which
 * Robolectric does not have. It keeps the requests that com.pribetro.app.DownloadManager enqueues
 * and fetches each URL with an HTTP GET into its destination on a thread of its own, updating the
 * status (1 pending, 2 running, 8 successful, 16 failed, with the HTTP code or 1000 as the
 * reason) and the byte counts. Removing a download stops it and deletes its file. The start and
 * the tests install it with Robolectric.setupContentProvider(DownloadsProvider.class, "downloads").
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadsProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE downloads (_id INTEGER PRIMARY KEY AUTOINCREMENT, uri TEXT, title TEXT, hint TEXT,"
                + " is_visible_in_downloads_ui INTEGER, allowed_network_types INTEGER, notificationpackage TEXT,"
                + " status INTEGER DEFAULT 1, reason INTEGER DEFAULT 0, current_bytes INTEGER DEFAULT 0,"
                + " total_bytes INTEGER DEFAULT -1)");
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        final long id = mDb.insertOrThrow("downloads", null, values);
        final String source = values.getAsString("uri");
        final File destination = new File(Uri.parse(values.getAsString("hint")).getPath());
        new Thread("download " + id) {
            @Override
            public void run() {
                fetch(id, source, destination);
            }
        }.start();
        return ContentUris.withAppendedId(uri, id);
    }

    private void fetch(long id, String source, File destination) {
        ContentValues values = new ContentValues();
        values.put("status", 2);
        if (!set(id, values)) {
            return;
        }
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(source).openConnection();
            int code = connection.getResponseCode();
            if (code != 200) {
                values.put("status", 16);
                values.put("reason", code);
                set(id, values);
                return;
            }
            values.put("total_bytes", connection.getContentLengthLong());
            long done = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(destination)) {
                byte[] buffer = new byte[16384];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                    done += read;
                    values.put("current_bytes", done);
                    if (!set(id, values)) {
                        destination.delete();
                        return;
                    }
                }
            }
            values.put("total_bytes", done);
            values.put("status", 8);
            set(id, values);
        } catch (IOException e) {
            values.put("status", 16);
            values.put("reason", 1000);
            set(id, values);
        }
    }

    /** Updates the download; false once it was removed. */
    private boolean set(long id, ContentValues values) {
        return mDb.update("downloads", values, "_id=?", new String[] { String.valueOf(id) }) > 0;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return mDb.query("downloads", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String[] id = { uri.getLastPathSegment() };
        try (Cursor c = mDb.query("downloads", new String[] { "hint" }, "_id=?", id, null, null, null)) {
            if (!c.moveToFirst()) {
                return 0;
            }
            new File(Uri.parse(c.getString(0)).getPath()).delete();
        }
        return mDb.delete("downloads", "_id=?", id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
