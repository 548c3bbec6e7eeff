/*
 * Keeps the media provider's download records in step with a DownloadManager from one background
 * loop. Each start command launches an UpdateThread unless one is running. About every 1.5 s it
 * marks orphaned records failed, drops canceled ones, and copies failures and progress into the
 * Downloads table. It also renames finished .part files onto their media rows and enqueues pending
 * media while fewer than CONCURRENT_DOWNLOADS run. When no media row has status 1 or 2, the thread
 * clears mUpdateThread and stops the service. A Downloads row's id holds the manager id, and a
 * media row's download_id holds the Downloads row's _id.
 */
package com.pribetro.core;

import android.app.Service;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.R;
import com.pribetro.app.DownloadManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class DownloadService extends Service {
    
    /**
     * Cap on manager downloads kept running. With the value 1, each pass enqueues at most one
     * media row, and only when none is running.
     */
    private static final int CONCURRENT_DOWNLOADS = 1;
    
    private ContentResolver mCr;
    private DownloadManager mDm;
    
    /**
     * Handler() binds to the looper of the thread that constructs the service, and the observer's
     * callbacks are delivered through it.
     */
    private Handler mHandler = new Handler();
    private DownloadObserver mDownloadObserver = new DownloadObserver(mHandler);
    /**
     * Non-null exactly while a loop is running. It is read and written only inside blocks
     * synchronized on the service.
     */
    private UpdateThread mUpdateThread;

    
    @Override
    public void onCreate() {
        super.onCreate();
        
        mCr = getContentResolver();
        mCr.registerContentObserver(MediaStore.Downloads.CONTENT_URI,
                false, mDownloadObserver);
        try {
            // A NoClassDefFoundError raised while constructing the manager surfaces as a
            // RuntimeException from onCreate.
            mDm = new DownloadManager(mCr, getPackageName());
        } catch (NoClassDefFoundError e) {
            throw new RuntimeException(e);
        }
        
    }

    @Override
    public void onDestroy() {
        // Paired with the registration in onCreate.
        mCr.unregisterContentObserver(mDownloadObserver);
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command, whatever its intent, only makes sure the loop is running, and
        // passes through the default return value from super.
        int returnValue = super.onStartCommand(intent, flags, startId);
        updateFromProvider();
        return returnValue;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
    
    /**
     * Starts the update thread unless it is already running.
     */
    private void updateFromProvider() {
        // The lock is the service itself, the same lock UpdateThread holds while deciding to stop.
        // So a start command never sees a non-null mUpdateThread whose loop has already decided to
        // exit.
        synchronized (this) {
            if (mUpdateThread == null) {
                mUpdateThread = new UpdateThread();
                // UpdateThread is a Thread, but here it serves only as the Runnable of a new
                // Thread.
                new Thread(mUpdateThread).start();
            }
        }
    }
    
    /**
     * Corrects the situation when there are running downloads with ID not contained in download IDs list.
     * Such downloads are marked as failed in DB.
     */
    private void checkOrphanDownloads() {
        // No status filter is set on this query, unlike the queries in the handlers below.
        DownloadManager.Query query = new DownloadManager.Query();
        Cursor c = mDm.query(query);
        
        // A null cursor counts as zero entries and takes the else branch.
        final int concurrFetchCount = (c == null ? 0 : c.getCount());
        if (concurrFetchCount > 0) {
            Long[] ids = new Long[concurrFetchCount];
            int idx = 0;
            
            if (c.moveToFirst()) {
                do {
                    ids[idx++] = c.getLong(c.getColumnIndex("_id"));
                } while (c.moveToNext());
            }

            ContentValues updateContentValues = new ContentValues();
            updateContentValues.put("status", 16);
            updateContentValues.put("reason", 1000);
            
            // Example: manager ids 5 and 9 give status=? AND (id NOT IN (5,9)), so only Downloads
            // rows with status 2 whose id is neither 5 nor 9 get status 16 and reason 1000.
            String whereClause = "status=? AND (id NOT IN ("
                    + TextUtils.join(",", ids) + "))";
            String[] whereArgs = new String[] {String.valueOf(2)}; 
            
            mCr.update(MediaStore.Downloads.CONTENT_URI, updateContentValues, whereClause, whereArgs);
        } else {
            ContentValues updateContentValues = new ContentValues();
            updateContentValues.put("status", 16);
            updateContentValues.put("reason", 1000);
            
            // With no manager entries, every Downloads row with status 2 is marked the same way.
            String whereClause = "status=?";
            String[] whereArgs = new String[] {String.valueOf(2)}; 
            
            mCr.update(MediaStore.Downloads.CONTENT_URI, updateContentValues, whereClause, whereArgs);
        }
        
        if (c != null) {
            c.close();
        }
    }
    
    /**
     * Removes all to-be-canceled downloads from queue and provider  
     */
    private void checkCanceledDownloads() {
        // Rows whose control is 0 are removed from the manager and then from the provider.
        String selection = "control=?";
        String[] selectionArgs = new String[] {String.valueOf(0)};
        Cursor c = mCr.query(MediaStore.Downloads.CONTENT_URI,
                new String[] { "id" }, selection,
                selectionArgs, null);
        
        final int concurrFetchCount = c.getCount();
        if (concurrFetchCount > 0) {
            long[] ids = new long[concurrFetchCount];
            int idx = 0;
            if (c.moveToFirst()) {
                do {
                    // Column 0 is the projected id column, which holds the manager's download id.
                    ids[idx++] = c.getLong(0);
                } while (c.moveToNext());
            }
            mDm.remove(ids);
            // The delete reuses the query's selection. Playlist observers are notified only when
            // at least one row matched.
            mCr.delete(MediaStore.Downloads.CONTENT_URI, selection, selectionArgs);
            getContentResolver().notifyChange(com.lanvilor.provider.plus.MediaStore.Audio.Playlists.CONTENT_URI, null);
        }
        c.close();
    }

    /**
     * Enqueue pending downloads in download manager.
     */
    private void checkPendingDownloads(int additionalFetchCount) {
        // Pending media rows are those with status 1.
        String selection = "status=?";
        String[] selectionArgs = new String[] {String.valueOf(1)};
        // The LIMIT is appended to the sort order, so at most additionalFetchCount rows come back
        // in _id order. With one free slot, only the lowest-_id pending row is handled this pass.
        Cursor c1 = mCr.query(MediaStore.Audio.Media.CONTENT_URI,
                new String[] {
            "_id",
            "name",
            "direct_link",
            "download_id"
    }, selection, selectionArgs, "_id LIMIT " + String.valueOf(additionalFetchCount));

        final int pendingFetchCount = c1.getCount();
        if (pendingFetchCount > 0 && c1.moveToFirst()) {

            do {
                // Column 2 is direct_link, the source URL for the manager request.
                Uri uri = Uri.parse(c1.getString(2));
                // The name column of this per-item query becomes the playlist directory. The file
                // name comes from column 1 of c1.
                Cursor c2 = mCr.query(MediaStore.Audio.Media.getContentUri(c1.getLong(0)), 
                        null, null, null, null);
                // When this lookup returns no row, nothing is done for this media row in this
                // pass.
                if (c2.moveToFirst()) {
                    String playlistName = c2.getString(c2.getColumnIndexOrThrow("name"));
                    c2.close();
                    String name = c1.getString(1);
                    StringBuilder sb = new StringBuilder();
                    sb.append(Environment.getExternalStorageDirectory().getPath());
                    sb.append(File.separator);
                    sb.append(getString(R.string.app_root_dir));
                    sb.append(File.separator);
                    sb.append(getString(R.string.app_top_dir));
                    sb.append(File.separator);
                    sb.append(playlistName);
                    sb.append(File.separator);
                    sb.append(name);
                    // Example: with playlist Rock and name a.mp3, the path is <external
                    // storage>/<app_root_dir>/<app_top_dir>/Rock/a.mp3, and the download itself
                    // writes a.mp3.part.
                    File partialFile = new File(sb.toString());
                    File baseDir = new File(Environment.getExternalStorageDirectory().getPath()
                            + File.separator + getString(R.string.app_root_dir)
                            + File.separator + getString(R.string.app_top_dir));
                    // Canonical paths resolve .. segments and symbolic links before the prefix
                    // test, so a name such as ../../x is caught here.
                    if (!isInsideDirectory(baseDir, partialFile)) {
                        // destination would leave the application directory: mark the download as failed
                        ContentValues failedValues = new ContentValues();
                        failedValues.put("status", 16);
                        failedValues.put("reason", 1000);
                        // The Downloads row is matched by _id, taken from column 3 (download_id)
                        // of the media row.
                        mCr.update(MediaStore.Downloads.CONTENT_URI, failedValues, "_id=?",
                                new String[] {c1.getString(3)});
                    } else if (partialFile.exists()) {
                        // already downloaded: drop the download record and point the media at the file
                        ArrayList<ContentProviderOperation> getUpdateOps = new ArrayList<ContentProviderOperation>();
                        // The delete of the Downloads row and the update of the media _data are
                        // sent in one applyBatch call to the media authority.
                        getUpdateOps.add(
                                ContentProviderOperation.newDelete(
                                        ContentUris.withAppendedId(MediaStore.Downloads.CONTENT_URI, c1.getLong(3)))
                                .build());
                        getUpdateOps.add(
                                ContentProviderOperation
                                .newUpdate(ContentUris.withAppendedId(MediaStore.Audio.Media.CONTENT_URI, c1.getLong(0)))
                                .withValue("_data", partialFile.getAbsolutePath()).build());
                        try {
                            mCr.applyBatch("com.lanvilor.provider.plus.media", getUpdateOps);
                            mCr.notifyChange(com.lanvilor.provider.plus.MediaStore.Audio.Playlists.CONTENT_URI, null);
                        } catch (RemoteException e) {
                            throw new RuntimeException(e);
                        } catch (OperationApplicationException e) {
                            throw new RuntimeException(e);
                        }
                    } else {
                        // The manager writes to name.part. handleCompletedDownloads later renames
                        // it by stripping the suffix.
                        sb.append(".part");
                        File file = new File(sb.toString());
                        // The playlist directory chain is created first, because both the .nomedia
                        // file and the destination live in it.
                        file.getParentFile().mkdirs();

                        // Android's media scanner skips directories that contain a .nomedia file.
                        // An IOException while creating it is ignored, so the download is still
                        // enqueued.
                        File file_nomedia = new File(file.getParentFile().getAbsoluteFile() + "/.nomedia");
                        try {
                            file_nomedia.createNewFile();
                        } catch (IOException ignored) {
                        }
                        // Any leftover .part file is deleted before enqueueing, so the request
                        // starts with no file at its destination.
                        file.delete();
                        DownloadManager.Request request = new DownloadManager.Request(uri);
                        request.setTitle(name);
                        request.setDestinationUri(Uri.fromFile(file));
                        request.setVisibleInDownloadsUi(false);
                        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                        final boolean wifi = preferences.getBoolean("file_transfer_wifi", false);
                        if (wifi) {
                            // restrict the download to Wi-Fi
                            request.setAllowedNetworkTypes(2);
                        } 
                        // The returned manager id is stored in the id column of the Downloads row
                        // and its status is set to 2. The failed, completed and running handlers
                        // find the row by that id.
                        long id  = mDm.enqueue(request);
                        ContentValues cv = new ContentValues();
                        cv.put("status", 2);
                        cv.put("id", id);
                        String whereClause = "_id=?";
                        String[] whereArgs = new String[] {c1.getString(3)};
                        mCr.update(MediaStore.Downloads.CONTENT_URI, cv, whereClause, whereArgs);
                    }
                }

            } while (c1.moveToNext());
        }

        c1.close();
    }
    
    /**
     * Appending a separator stops a sibling from matching by prefix. For example, dir /a/b becomes
     * /a/b/, which is not a prefix of /a/bc/x. An IOException from resolving either path counts as
     * outside.
     */
    private static boolean isInsideDirectory(File dir, File file) {
        try {
            String dirPath = dir.getCanonicalPath();
            if (!dirPath.endsWith(File.separator)) {
                dirPath = dirPath + File.separator;
            }
            return file.getCanonicalPath().startsWith(dirPath);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Checks for all pending and waiting downloads.
     * If any exist, DownloadService should be continued,
     * otherwise, DownloadService should be stopped. 
     */
    private boolean shouldStop() {
        // Looks only at media rows, not at the manager. Putting LIMIT 1 in the sort order caps the
        // query at one row, since only whether any such row exists matters.
        String selection = "status=? OR status=?";
        String[] selectionArgs = new String[] {String.valueOf(1), String.valueOf(2)};
        Cursor c = mCr.query(MediaStore.Audio.Media.CONTENT_URI,
                                new String[] {
                                        "_id"
                                    }, selection, selectionArgs, "_id LIMIT 1");
        final int concurrFetchCount = c.getCount();
        c.close();
        return (0 == concurrFetchCount);
    }
    
    /**
     * Updates all failed downloads in the DB and removes them from
     * DownloadManager.
     */
    private void handleFailedDownloads() {
        long[] ids;
        
        DownloadManager.Query query = new DownloadManager.Query();
        // Only manager entries with status 16 are read here.
        query.setFilterByStatus(16);
        Cursor c = mDm.query(query);    
        
        final int concurrFetchCount = c.getCount();
        
        if (concurrFetchCount > 0) {
            ids = new long[concurrFetchCount];
            int idx = 0;
            ArrayList<ContentProviderOperation> getUpdateOps = new ArrayList<ContentProviderOperation>();
            
            if (c.moveToFirst()) {
                do {
                    long id = c.getLong(c.getColumnIndexOrThrow("_id")); 
                    ids[idx++] = id;
                    // The manager's reason for each entry is copied into the Downloads row whose
                    // id equals that manager id.
                    long reason = c.getLong(c.getColumnIndexOrThrow("reason"));
                    ContentValues cv = new ContentValues();
                    cv.put("status", 16);
                    cv.put("reason", reason);
                    getUpdateOps.add(ContentProviderOperation.newUpdate(MediaStore.Downloads.CONTENT_URI)
                            .withSelection("id=?", new String[] {String.valueOf(id)})
                            .withValues(cv)
                            .build());
                } while (c.moveToNext());
            }
            
            try {
                mCr.applyBatch("com.lanvilor.provider.plus.media", getUpdateOps);
                mCr.notifyChange(com.lanvilor.provider.plus.MediaStore.Audio.Playlists.CONTENT_URI, null);
            } catch (RemoteException e) {
                throw new RuntimeException(e);
            } catch (OperationApplicationException e) {
                throw new RuntimeException(e);
            }
            
            // Entries leave the manager only after the batch returns. An exception from applyBatch
            // is rethrown first, so in that case they stay for the next pass.
            mDm.remove(ids);
        }
        c.close();
    }

    /**
     * Renames completed downloads to their final names, updates them in the DB
     * and removes them from DownloadManager.
     */
    private void handleCompletedDownloads() {
        DownloadManager.Query query = new DownloadManager.Query();
        // Only manager entries with status 8 are read here.
        query.setFilterByStatus(8);
        Cursor c = mDm.query(query);    

        final int concurrFetchCount = c.getCount();
        
        if (concurrFetchCount > 0) {
            ArrayList<Long> ids = new ArrayList<Long>();
            ArrayList<ContentProviderOperation> getUpdateOps = new ArrayList<ContentProviderOperation>();
            if (c.moveToFirst()) {
                do {
                    long downloadId = c.getLong(c.getColumnIndex("_id"));
                    // Only downloads that still have a download row are renamed, and only renamed
                    // ones are collected. Others are left in the manager.
                    Cursor c1 = mCr.query(MediaStore.Downloads.CONTENT_URI, new String[] {"_id"}, "id=?", new String[] {String.valueOf(downloadId)}, null);
                    if (c1.moveToFirst()) {
                        String tmpDataPath = c.getString(c.getColumnIndex("local_uri"));
                        // getPath turns the local_uri value into a filesystem path.
                        tmpDataPath = Uri.parse(tmpDataPath).getPath();
                        // The pattern is anchored with $, so only a trailing .part is removed. For
                        // example, /x/Rock/a.mp3.part becomes /x/Rock/a.mp3.
                        String dataPath = tmpDataPath.replaceAll(".part$", "");
                        File f = new File(tmpDataPath);
                        boolean isRenamed = f.renameTo(new File(dataPath));
                        // Only a successful rename clears download_id and points _data at the
                        // final file, and lets its download row and manager entry go; a failed one
                        // is tried again on the next pass.
                        if (isRenamed) {
                            ids.add(downloadId);
                            ContentValues cv = new ContentValues();
                            cv.putNull("download_id");
                            cv.put("_data", dataPath);
                            getUpdateOps.add(ContentProviderOperation.newUpdate(MediaStore.Audio.Media.CONTENT_URI)
                                    .withSelection("download_id=?", new String[] {c1.getString(0)})
                                    .withValues(cv)
                                    .build());
                        } 
                    }
                    c1.close();
                } while (c.moveToNext());
            }
            // Rows are deleted and manager entries removed only for the renamed downloads.
            if (getUpdateOps.size() > 0) {
                // Example: renamed ids 4 and 7 append a delete with id in (4,7) after the media
                // updates in the same batch.
                getUpdateOps.add(ContentProviderOperation.newDelete(MediaStore.Downloads.CONTENT_URI)
                    .withSelection("id in (" + TextUtils.join(",", ids) + ")",
                            null)
                    .build());
                try {
                    mCr.applyBatch("com.lanvilor.provider.plus.media", getUpdateOps);
                    mCr.notifyChange(com.lanvilor.provider.plus.MediaStore.Audio.Playlists.CONTENT_URI, null);
                } catch (RemoteException e) {
                    throw new RuntimeException(e);
                } catch (OperationApplicationException e) {
                    throw new RuntimeException(e);
                }
                // The manager's remove takes a long[], so the boxed list is copied into one.
                long[] downloadIds = new long[ids.size()];
                for (int i = 0; i < ids.size(); i++) {
                    downloadIds[i] = ids.get(i);
                }
                mDm.remove(downloadIds);
            } 
        }
        c.close();
    }

    /**
     * Update information for all running downloads.
     * @return Number of downloads records.
     */
	private int handleRunningDownloads() {
		long[] ids;
		
	    DownloadManager.Query query = new DownloadManager.Query();
	    // Only manager entries with status 7 are read, and their count is what the loop treats as
	    // running.
	    query.setFilterByStatus(7);
	    Cursor c = mDm.query(query);    

	    final int concurrFetchCount = c.getCount();
	    
	    if (concurrFetchCount > 0) {
	        ids = new long[concurrFetchCount];
	        int idx = 0;
	        ArrayList<ContentProviderOperation> getUpdateOps = new ArrayList<ContentProviderOperation>();

	        if (c.moveToFirst()) {
	            do {
	                long id = c.getLong(c.getColumnIndex("_id")); 
	                ids[idx++] = id;
	                // Byte counts and the reason are written to the matching Downloads row on
	                // every pass, so progress is refreshed about every 1.5 s.
	                long bytesDownloadedSoFar = c.getLong(c.getColumnIndex("bytes_so_far"));
	                long totalBytesSize = c.getLong(c.getColumnIndex("total_size"));

	                int reason = c.getInt(c.getColumnIndexOrThrow("reason"));
	                ContentValues cv = new ContentValues();
	                cv.put("reason", reason);
	                cv.put("total_bytes", totalBytesSize);
	                cv.put("current_bytes", bytesDownloadedSoFar);
	                getUpdateOps.add(ContentProviderOperation.newUpdate(MediaStore.Downloads.CONTENT_URI)
	                        .withSelection("id=?", new String[] {
	                                String.valueOf(id)
	                        })
	                        .withValues(cv)
	                        .build());
	            } while (c.moveToNext());
	        }

	        try {
	            mCr.applyBatch("com.lanvilor.provider.plus.media", getUpdateOps);
	            mCr.notifyChange(com.lanvilor.provider.plus.MediaStore.Audio.Playlists.CONTENT_URI, null);
                // Downloads observers are notified here as well. The other handlers notify only
                // the playlists URI.
                mCr.notifyChange(com.lanvilor.provider.plus.MediaStore.Downloads.CONTENT_URI, null);
	        } catch (RemoteException e) {
	            throw new RuntimeException(e);
	        } catch (OperationApplicationException e) {
	            throw new RuntimeException(e);
	        }
	    }
	    c.close();
		
	    // The count is returned even when it is zero, and the loop subtracts it from
	    // CONCURRENT_DOWNLOADS.
	    return concurrFetchCount;
	}

    private class UpdateThread extends Thread {
        public void run() {
            // Background priority keeps this polling loop from competing with the UI thread.
            android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_BACKGROUND);
            
            int runningDownloads = 0;

            while(true) {
                
                // Each pass runs the same sequence. Pending rows are enqueued last, once the
                // running count is known.
                checkOrphanDownloads();

                checkCanceledDownloads();

                handleFailedDownloads();

                handleCompletedDownloads();
                
                runningDownloads = handleRunningDownloads();
                
                // Example: with CONCURRENT_DOWNLOADS at 1 and one running download, the result is
                // 0 and nothing is enqueued. With none running, one pending row is taken.
                final int additionalFetchCount = CONCURRENT_DOWNLOADS - runningDownloads;
                if (additionalFetchCount > 0) {
                    checkPendingDownloads(additionalFetchCount);
                }

                synchronized(DownloadService.this) {
                    if (shouldStop()) {
                        // Only the thread recorded in mUpdateThread may stop the service. Any
                        // other instance reaching this point throws.
                        if (mUpdateThread != this) {
                            throw new IllegalStateException(
                                    "multiple UpdateThreads in DownloadService");
                        }
                        // Cleared before stopSelf, so the next updateFromProvider starts a fresh
                        // thread.
                        mUpdateThread = null;
                        stopSelf();
                        break;
                    }
                }

                try {
                    // Waits 1.5 s between passes. An interrupt only ends the wait early.
                    Thread.sleep(1500);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
        }
    }

    private class DownloadObserver extends ContentObserver {
        public DownloadObserver(Handler handler) {
            super(handler);
        }

        @Override
        public void onChange(boolean selfChange) {
        }
    }
}
