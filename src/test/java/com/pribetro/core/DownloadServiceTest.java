package com.pribetro.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.R;
import com.pribetro.ServiceTestSupport;
import com.pribetro.app.DownloadManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadServiceTest extends ServiceTestSupport {
    private ContentResolver cr;
    private long playlist;

    /** Adds a track with a download row and returns the download row's _id. */
    private long track(String name, String link, int status, int control, long managerId) {
        // The download row goes in first because the track stores its generated _id as
        // download_id; the manager id need not name a real download.
        ContentValues download = new ContentValues();
        download.put("status", status);
        download.put("control", control);
        download.put("id", managerId);
        long downloadId = ContentUris.parseId(cr.insert(MediaStore.Downloads.CONTENT_URI, download));
        ContentValues track = new ContentValues();
        track.put("playlist_id", playlist);
        track.put("name", name);
        track.put("direct_link", link);
        track.put("download_id", downloadId);
        cr.insert(MediaStore.Audio.Media.CONTENT_URI, track);
        return downloadId;
    }

    private void addPlaylist() {
        cr = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("name", "Road trip");
        values.put("remote_id", 77);
        playlist = ContentUris.parseId(cr.insert(MediaStore.Audio.Playlists.CONTENT_URI, values));
    }

    @Test
    public void tracksShowTheirDownloadStatusAndPlaylist() {
        addPlaylist();
        long download = track("a.mp3", "http://localhost/a", 2, 1, 5);
        // status is not a track column; it comes from the track's download row, here the 2
        // inserted.
        try (Cursor c = cr.query(MediaStore.Audio.Media.CONTENT_URI, new String[] { "_id", "status" }, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2, c.getInt(1));
            // This URI answers with the track's playlist row, not the track itself.
            try (Cursor p = cr.query(MediaStore.Audio.Media.getContentUri(c.getLong(0)), null, null, null, null)) {
                assertTrue(p.moveToFirst());
                assertEquals("Road trip", p.getString(p.getColumnIndexOrThrow("name")));
            }
        }
        // Deleting the download row keeps the track, whose status then reads NULL, so exactly one
        // track matches.
        cr.delete(ContentUris.withAppendedId(MediaStore.Downloads.CONTENT_URI, download), null, null);
        try (Cursor c = cr.query(MediaStore.Audio.Media.CONTENT_URI, new String[] { "status" }, "status IS NULL", null, null)) {
            assertEquals(1, c.getCount());
        }
    }

    @Test
    public void failedCancelledAndOrphanDownloadsAreSettled() throws Exception {
        addPlaylist();
        DownloadManager manager = new DownloadManager(cr, context.getPackageName());
        String missing = context.getString(R.string.app_api_url).replace("/api", "/download/987654321");
        // Manager id 0 and status 1; the service must settle this row as 16 with reason 404.
        long failed = track("failed.mp3", missing, 1, 1, 0);
        // A real manager download, so the empty manager below shows the cancel removed it there
        // too.
        long queued = manager.enqueue(new DownloadManager.Request(Uri.parse(missing))
                .setDestinationUri(Uri.parse("file://" + context.getCacheDir() + "/cancelled.part")));
        long cancelled = track("cancelled.mp3", missing, 2, 0, queued);
        // Manager id 4242 was never enqueued, so the manager knows nothing of this running row.
        long orphan = track("orphan.mp3", missing, 2, 1, 4242);

        // waitFor creates and runs the queued service, repeating until it stops itself.
        context.startService(new Intent(context, DownloadService.class));
        waitFor(() -> stoppedBySelf(DownloadService.class));

        assertEquals("16 404", row(failed));
        assertEquals("16 1000", row(orphan));
        assertEquals("gone", row(cancelled));
        try (Cursor c = manager.query(new DownloadManager.Query())) {
            assertEquals(0, c.getCount());
        }
        // No track may have a file recorded in _data.
        try (Cursor c = cr.query(MediaStore.Audio.Media.CONTENT_URI, new String[] { "_data" }, "_data IS NOT NULL", null, null)) {
            assertFalse(c.moveToFirst());
        }
    }

    @Test
    public void aFailedRenameKeepsItsDownloadWhileAnotherOneCompletes() throws Exception {
        addPlaylist();
        DownloadManager manager = new DownloadManager(cr, context.getPackageName());
        // The stand-in's first public file.
        Uri song = Uri.parse(context.getString(R.string.app_api_url).replace("/api", "/download/2"));
        File done = new File(context.getCacheDir(), "done.mp3");
        File blocked = new File(context.getCacheDir(), "blocked.mp3");
        // A non-empty directory at blocked.mp3 keeps blocked.mp3.part from taking that name until
        // the test removes it.
        File inTheWay = new File(blocked, "in the way");
        inTheWay.mkdirs();
        long first = track(done.getName(), song.toString(), 2, 1, manager.enqueue(new DownloadManager.Request(song)
                .setDestinationUri(Uri.fromFile(new File(done + ".part")))));
        long second = track(blocked.getName(), song.toString(), 2, 1, manager.enqueue(new DownloadManager.Request(song)
                .setDestinationUri(Uri.fromFile(new File(blocked + ".part")))));
        waitFor(() -> manager.query(new DownloadManager.Query().setFilterByStatus(8)).getCount() == 2);

        context.startService(new Intent(context, DownloadService.class));
        // Only the first row is awaited, since the second stays while its target is blocked.
        waitFor(() -> "gone".equals(row(first)));
        assertTrue(done.isFile());
        // The blocked row stays, still status 2 with reason 0.
        assertEquals("2 0", row(second));

        // The child goes first, as File.delete does not remove a non-empty directory.
        inTheWay.delete();
        blocked.delete();
        waitFor(() -> stoppedBySelf(DownloadService.class));
        assertEquals("gone", row(second));
        assertTrue(blocked.isFile());
        // A service created and destroyed must leave the downloads URI's observer count as it was,
        // so it unregisters what it registers.
        int observers = shadowOf(cr).getContentObservers(MediaStore.Downloads.CONTENT_URI).size();
        Robolectric.buildService(DownloadService.class).create().destroy();
        assertEquals(observers, shadowOf(cr).getContentObservers(MediaStore.Downloads.CONTENT_URI).size());
    }

    /**
     * Gives "status reason", such as "16 404", or "gone" when the row is deleted.
     */
    private String row(long download) {
        try (Cursor c = cr.query(ContentUris.withAppendedId(MediaStore.Downloads.CONTENT_URI, download),
                new String[] { "status", "reason" }, null, null, null)) {
            return c.moveToFirst() ? c.getInt(0) + " " + c.getInt(1) : "gone";
        }
    }
}
