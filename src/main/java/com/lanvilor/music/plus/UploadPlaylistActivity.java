/*
 * Lists the directories on external storage that hold MP3 files known to MediaStore and returns
 * the one the user picks. The result carries the directory as its data URI, the directory name as
 * "title" and the MediaStore ids of its files as "files". createMediaDirsAdapter fills mMediaDirs
 * and mMatrixCur in step, and the click handler reads both by list position. A "Scan" menu item
 * starts a media scan and shows a progress dialog. When the scan finishes, the receiver rebuilds
 * the list the same way onCreate did.
 */
package com.lanvilor.music.plus;

import android.annotation.SuppressLint;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class UploadPlaylistActivity extends ListActivity {
    private static final int MENU_ITEM_SCAN = 0;
    private BroadcastReceiver mMediaScannerReceiver;
    /**
     * Keys are directories and values are the _ID values of the MP3 files in them. TreeMap orders
     * the rows by path.
     */
    private Map<File, ArrayList<Long>> mMediaDirs;
    /**
     * Row n describes the nth entry of mMediaDirs, so a list position is also a row position here.
     */
    private MatrixCursor mMatrixCur;
    /**
     * Built on the first call to isExcludedDir that gets a directory other than the storage root.
     * It is then kept for the life of the activity.
     */
    private List<File> mExcludedTopDirs;
    /**
     * Set only when a scan is started from the menu.
     */
    private ProgressDialog mProgress;

    @Override
    protected void onCreate(Bundle icicle) {
        setTheme(R.style.Theme_actionbar);
        super.onCreate(icicle);
        setTitle(getString(R.string.upload_file_to_folder, getString(R.string.app_name)));

        ListView listView = getListView();
        TextView emptyView = new TextView(this);
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
        emptyView.setLayoutParams(layoutParams);
        emptyView.setText(R.string.no_media_found);
        emptyView.setTextSize(18);
        emptyView.setGravity(Gravity.CENTER);
        // The empty view is added to the list's parent so the list can show it in place of itself
        // when there are no rows.
        ViewGroup viewGroup = (ViewGroup) listView.getParent();
        viewGroup.addView(emptyView);
        listView.setEmptyView(emptyView);

        ListAdapter adapter = createMediaDirsAdapter();

        // A null adapter means the MediaStore query returned no cursor, so the activity closes
        // without setting a result.
        if (adapter == null) {
            finish();
        } else {
            setListAdapter(adapter);

            listView.setOnItemClickListener(new OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    mMatrixCur.moveToPosition(position);

                    // Rebuilds the absolute directory path as storage root + PATH + separator +
                    // NAME. For example, with root /sdcard, the row path "/Music" and the name
                    // "Rock" give /sdcard/Music/Rock.
                    Uri uri = Uri.parse(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                            .append(mMatrixCur.getString(mMatrixCur
                                    .getColumnIndexOrThrow(AlbumColumn.PATH)))
                            .append(File.separator)
                            .append(mMatrixCur.getString(mMatrixCur
                                    .getColumnIndexOrThrow(AlbumColumn.NAME)))
                            .toString());
                    // File equality compares paths, so this matches the key the row was built
                    // from.
                    ArrayList<Long> files = mMediaDirs.get(new File(uri.toString()));
                    Intent resultIntent = new Intent().setData(uri)
                    		.putExtra("title", mMatrixCur.getString(mMatrixCur.getColumnIndexOrThrow(AlbumColumn.NAME)))
                    		.putExtra("files", files);

                    setResult(RESULT_OK, resultIntent);
                    finish();
                }
            });

            // The listener is registered only when the list was built. That is why onDestroy
            // checks it for null.
            registerMediaScannerListener();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterMediaScannerListener();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_SCAN, 0, "Scan");
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ITEM_SCAN:
                try {
                    // A media-mounted broadcast for the storage root makes the scanner rescan it.
                    // Its end arrives later as ACTION_MEDIA_SCANNER_FINISHED.
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED,
                            Uri.parse("file://" + Environment.getExternalStorageDirectory())));
                } catch (SecurityException e) {
                    // From Android 4.4 only the system may send that broadcast, so the scanner is
                    // asked for the storage root directly and its completion is handled as
                    // ACTION_MEDIA_SCANNER_FINISHED.
                    MediaScannerConnection.scanFile(this,
                            new String[] { Environment.getExternalStorageDirectory().getAbsolutePath() }, null,
                            new MediaScannerConnection.OnScanCompletedListener() {
                                @Override
                                public void onScanCompleted(String path, Uri uri) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The scan ends asynchronously, so the activity may
                                            // already be gone when the callback runs.
                                            if (!isDestroyed()) {
                                                // The receiver is called directly, so this path
                                                // rebuilds the list just as a real broadcast would.
                                                mMediaScannerReceiver.onReceive(UploadPlaylistActivity.this,
                                                        new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
                                            }
                                        }
                                    });
                                }
                            });
                }

                // The dialog is indeterminate and cancelable. Cancelling it closes the whole
                // activity, not just the scan.
                mProgress = ProgressDialog.show(this, "", "Scanning media...", true, true);
                mProgress.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        UploadPlaylistActivity.this.finish();
                    }
                });

                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * _ID comes from BaseColumns. SimpleCursorAdapter needs an _id column in its cursor.
     */
    private final class AlbumColumn implements BaseColumns {
        public static final String NAME = "name";
        public static final String PATH = "path";
        public static final String COUNT = "count";
    }

    private void registerMediaScannerListener() {
        if (mMediaScannerReceiver == null) {
            mMediaScannerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Every other action is ignored.
                    boolean isFinished = action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED);

                    if (isFinished) {
                        ListAdapter adapter = createMediaDirsAdapter();

                        if (adapter == null) {
                            finish();
                        } else {
                            setListAdapter(adapter);

                            // The adapter was just replaced, so the notification goes to the new
                            // one.
                            BaseAdapter baseAdapter = (BaseAdapter) getListView().getAdapter();
                            baseAdapter.notifyDataSetChanged();

                            if (mProgress != null) {
                                mProgress.dismiss();
                            }
                        }
                    }
                }
            };

            // register media scanner listener
            IntentFilter intentFilter = new IntentFilter();
            // Scanner-finished broadcasts carry a file: URI, and a filter without the scheme would
            // not match them. The intent built in onScanCompleted has no data, but it skips the
            // filter because it is passed to onReceive directly.
            intentFilter.addDataScheme("file");
            intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            registerReceiver(mMediaScannerReceiver, intentFilter);
        }
    }

    private void unregisterMediaScannerListener() {
        if (mMediaScannerReceiver != null) {
            unregisterReceiver(mMediaScannerReceiver);
        }
    }

    /**
     * Queries every audio/mpeg file ordered by path and groups the file ids by parent directory,
     * skipping excluded ones. It then adds one row per directory with its name, root-relative
     * parent path and file count.
     */
    private ListAdapter createMediaDirsAdapter() {
        // Not a managed cursor: it is closed below, and a managed one would be requeried on
        // restart.
        Cursor cur = getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA },
                MediaStore.Audio.Media.MIME_TYPE + " = ?",
                new String[] { "audio/mpeg" }, MediaStore.Audio.Media.DATA);

        if (cur != null) {
            // Both the map and the cursor are replaced on each call, so a rescan drops directories
            // that no longer hold files.
            mMediaDirs = new TreeMap<File, ArrayList<Long>>();
            String[] columnsFrom = new String[] { AlbumColumn.NAME, AlbumColumn.PATH };
            int[] columnTo = new int[] { android.R.id.text1, android.R.id.text2 };

            mMatrixCur = new MatrixCursor(new String[] { AlbumColumn._ID, AlbumColumn.NAME,
                    AlbumColumn.PATH, AlbumColumn.COUNT }, mMediaDirs.size());

            // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
            // skipped and the empty view shows.
            cur.moveToFirst();

            while (!cur.isAfterLast()) {
                // Column 1 is DATA, the file's full path. Its parent is the directory used as the
                // key.
                File mediaDir = new File(cur.getString(1)).getParentFile();

                if (!isExcludedDir(mediaDir)) {
                    ArrayList<Long> files = mMediaDirs.get(mediaDir);

                    if (files == null) {
                        files = new ArrayList<Long>(1);
                        mMediaDirs.put(mediaDir, files);
                    }

                    // Column 0 is the file's _ID.
                    files.add(cur.getLong(0));
                }

                cur.moveToNext();
            }

            cur.close();
            int cursorPosition = 0;
            // The anchored pattern strips the storage root from the front of the parent path. For
            // example, /sdcard/Music/Rock has parent /sdcard/Music, which becomes "/Music". A
            // directory directly under the root gets "".
            String regularExpression = "^" + Environment.getExternalStorageDirectory().getAbsolutePath();

            Iterator<Map.Entry<File, ArrayList<Long>>> iter = mMediaDirs.entrySet().iterator();

            while (iter.hasNext()) {
                Map.Entry<File, ArrayList<Long>> entry = iter.next();
                File mediaDir = entry.getKey();
                String name = mediaDir.getName();
                String path = mediaDir.getParentFile().getAbsolutePath()
                        .replaceAll(regularExpression, "");
                int count = entry.getValue().size();
                // _id is the running row number, so it equals the list position.
                mMatrixCur.addRow(new Object[] { cursorPosition++, name, path, count });
            }

            return new SimpleCursorAdapter(this,
                    android.R.layout.simple_list_item_2, mMatrixCur,
                    columnsFrom, columnTo);
        }

        return null;
    }

    @SuppressLint("NewApi")
    private boolean isExcludedDir(File mediaDir) {
        File externalStorageDirectory = Environment.getExternalStorageDirectory();

        if (!mediaDir.getAbsolutePath().equals(externalStorageDirectory.getAbsolutePath())) {
            if (mExcludedTopDirs == null) {
                mExcludedTopDirs = new LinkedList<File>();

                // getExternalStoragePublicDirectory exists from API level 8 on. Below it, only the
                // two fixed directories that follow are excluded.
                if (Build.VERSION.SDK_INT >= 8) {
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS));
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS));
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES));
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS));
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PODCASTS));
                    mExcludedTopDirs.add(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES));
                }

                mExcludedTopDirs.add(new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append("/4SHARED.COM").toString()));
                mExcludedTopDirs.add(new File(new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath())
                        .append("/QIP Sync").toString()));
            }

            for (File publicDir : mExcludedTopDirs) {
                // The trailing separators keep a sibling such as Movies2 from matching Movies.
                if ((mediaDir.getAbsolutePath() + "/").startsWith(publicDir.getAbsolutePath() + "/")) {
                    return true;
                }
            }

            return false;
        }

        // Files stored directly in the storage root are never offered as a directory.
        return true;
    }
}
