/*
 * Polls the uploads provider from one background thread, which onStartCommand starts and which
 * runs while any row still needs attention. Each pass of updateFromProvider walks every row: it
 * starts an UploadThread for a ready row, deletes rows marked deleted, posts or cancels a
 * notification keyed by the row id, and drops in-memory entries for rows that are gone. Only the
 * polling thread touches mUploads. The service's monitor guards mUpdateThread between
 * onStartCommand and the pass that stops the service.
 */
package com.pribetro.providers.uploads;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;

import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Runs the uploads: an UploadThread for each row that is ready and has none running, a
 * notification for each running upload, and removes the rows marked deleted, cancelling a running
 * one first. It stops itself when nothing is left to run.
 */
public class UploadService extends Service {
    private final Map<Long, UploadInfo> mUploads = new HashMap<Long, UploadInfo>();
    private SystemFacade mSystemFacade;
    private NotificationManager mNotifications;
    private Thread mUpdateThread;

    @Override
    public void onCreate() {
        super.onCreate();
        mSystemFacade = new SystemFacade(this);
        mNotifications = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int result = super.onStartCommand(intent, flags, startId);
        // Under the lock at most one polling thread exists, so a start command that arrives while
        // one runs creates no second thread.
        synchronized (this) {
            if (mUpdateThread == null) {
                mUpdateThread = new Thread("UploadService") {
                    @Override
                    public void run() {
                        // Passes run 500 ms apart, and the loop ends after the pass in which the
                        // service stopped itself.
                        while (updateFromProvider()) {
                            try {
                                Thread.sleep(500);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                };
                mUpdateThread.start();
            }
        }
        return result;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** One pass over the rows; false when the service has stopped itself. */
    private boolean updateFromProvider() {
        boolean keepRunning = false;
        Set<Long> seen = new HashSet<Long>();
        Cursor c = getContentResolver().query(Uploads.Impl.CONTENT_URI, null, null, null, "_id");
        try {
            while (c.moveToNext()) {
                long id = c.getLong(c.getColumnIndexOrThrow("_id"));
                // An entry whose thread is running keeps the object that thread holds; every other
                // entry is rebuilt from the row on each pass, so changes to the row are picked up.
                UploadInfo info = mUploads.get(id);
                boolean running = info != null && info.mHasActiveThread;
                if (c.getInt(c.getColumnIndexOrThrow("deleted")) == 1) {
                    if (!running) {
                        // A deleted row skips seen, so the sweep below also drops its entry and
                        // notification.
                        getContentResolver().delete(ContentUris.withAppendedId(Uploads.Impl.CONTENT_URI, id), null, null);
                        continue;
                    }
                    // The running thread sees the cancel and stops; the row goes once it has ended.
                    info.mStatus = 490;
                } else if (!running) {
                    info = new UploadInfo(this, mSystemFacade, c);
                    mUploads.put(id, info);
                    if (info.isReadyToStart()) {
                        // The entry is marked running before the thread starts, so the next pass
                        // neither rebuilds it nor starts a second thread for it.
                        info.mHasActiveThread = true;
                        ContentValues values = new ContentValues();
                        values.put("status", 192);
                        getContentResolver().update(info.getMyUploadsUri(), values, null, null);
                        new UploadThread(this, mSystemFacade, info).start();
                        running = true;
                    } else if (!Uploads.Impl.isStatusCompleted(info.mStatus) && info.mStatus != 193) {
                        keepRunning = true;
                    }
                }
                seen.add(id);
                if (running) {
                    keepRunning = true;
                    notifyRunning(info, c.getLong(c.getColumnIndexOrThrow("current_bytes")));
                } else {
                    // Notification ids are the row id cast to int.
                    mNotifications.cancel((int) id);
                }
            }
        } finally {
            c.close();
        }
        // Iterates over a copy of the keys so entries can be removed from mUploads inside the
        // loop.
        for (Long id : new HashSet<Long>(mUploads.keySet())) {
            if (!seen.contains(id)) {
                mUploads.remove(id);
                mNotifications.cancel(id.intValue());
            }
        }
        synchronized (this) {
            // Clearing mUpdateThread under the same lock that onStartCommand takes lets a later
            // start command create a fresh thread.
            if (!keepRunning) {
                mUpdateThread = null;
                stopSelf();
            }
        }
        return keepRunning;
    }

    /** A notification for the running upload; a click broadcasts the upload's URI. */
    private void notifyRunning(UploadInfo info, long currentBytes) {
        Intent click = new Intent(UploadManager.ACTION_NOTIFICATION_CLICKED, info.getMyUploadsUri())
                .setPackage(getPackageName());
        // With no known size the bar is indeterminate with a maximum of 0; a total of 5000 bytes
        // with 1200 sent shows 1200 of 5000. Using the row id as the request code gives each
        // upload its own PendingIntent.
        Notification notification = new Notification.Builder(this)
                .setSmallIcon(android.R.drawable.stat_sys_upload)
                .setContentTitle(info.mTitle)
                .setOngoing(true)
                .setProgress((int) Math.max(info.mTotalBytes, 0), (int) currentBytes, info.mTotalBytes <= 0)
                .setContentIntent(PendingIntent.getBroadcast(this, (int) info.mId, click, 0))
                .build();
        mNotifications.notify((int) info.mId, notification);
    }
}
