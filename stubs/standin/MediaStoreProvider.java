/*
 * Stand-in for Android's media store of external audio (MediaStore.Audio.Media.
 * EXTERNAL_CONTENT_URI, authority "media"), which Robolectric does not have. Like the platform's
 * media scanner it lists the audio files under external storage, skipping folders that hold a
 * .nomedia file: .mp3 as audio/mpeg and .ogg as audio/ogg, with _id, _data, _display_name, title,
 * _size and mime_type. It scans when it starts and when a rescan is asked for with
 * ACTION_MEDIA_MOUNTED, which it answers with ACTION_MEDIA_SCANNER_FINISHED. The start and the
 * tests install it with Robolectric.setupContentProvider(MediaStoreProvider.class, "media").
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class MediaStoreProvider extends ContentProvider {
    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT UNIQUE, _display_name TEXT,"
                + " title TEXT, _size INTEGER, mime_type TEXT)");
        scan();
        IntentFilter rescan = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        rescan.addDataScheme("file");
        getContext().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                scan();
                context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED, intent.getData()));
            }
        }, rescan);
        return true;
    }

    /** Brings the table in line with the audio files under external storage; ids stay. */
    private synchronized void scan() {
        Set<String> found = new HashSet<String>();
        scan(Environment.getExternalStorageDirectory(), found);
        try (Cursor c = mDb.query("audio", new String[] { "_data" }, null, null, null, null, null)) {
            while (c.moveToNext()) {
                if (!found.contains(c.getString(0))) {
                    mDb.delete("audio", "_data=?", new String[] { c.getString(0) });
                }
            }
        }
    }

    private void scan(File dir, Set<String> found) {
        File[] files = dir.listFiles();
        if (files == null || new File(dir, ".nomedia").exists()) {
            return;
        }
        for (File file : files) {
            String name = file.getName();
            String type = name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".ogg") ? "audio/ogg" : null;
            if (file.isDirectory()) {
                scan(file, found);
            } else if (type != null) {
                found.add(file.getAbsolutePath());
                ContentValues values = new ContentValues();
                values.put("_data", file.getAbsolutePath());
                values.put("_display_name", name);
                values.put("title", name.substring(0, name.lastIndexOf('.')));
                values.put("_size", file.length());
                values.put("mime_type", type);
                if (mDb.update("audio", values, "_data=?", new String[] { file.getAbsolutePath() }) == 0) {
                    mDb.insert("audio", null, values);
                }
            }
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String id = uri.getLastPathSegment();
        if (id.matches("\\d+")) {
            selection = DatabaseUtils.concatenateWhere(selection, "_id=?");
            selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { id });
        }
        return mDb.query("audio", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
