/*
 * Keeps the local playlist and track tables in step with folders on the remote service, handling
 * one queued intent at a time. Each start raises a shared static counter, and the handler lowers
 * it once the request has run, so inProgress covers both queued and running work. run builds a
 * Client from the stored account, dispatches on the request code, maps service and connection
 * exceptions to result codes, and on success starts DownloadService. Playlists are provider rows
 * whose remote_id holds the service folder id, and folderOf turns a playlist _id back into that
 * folder before any remote call.
 */
package com.lanvilor.music.plus;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Preferences;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;
import com.pribetro.app.UploadManager;
import com.pribetro.core.DownloadService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs the service requests off the main thread, one at a time. The extra "proc" picks the
 * request: 0 refreshes the premium flag and all playlists, 3 the playlist "id", 11 puts the public
 * file "track_url" into the playlist "playlist_id", 13 makes the playlist "playlist" with it, and
 * 14 makes the playlist "title" and uploads the local audio "files" into it. The PendingIntent in
 * "callback" gets an intent with "proc" and "result": 0 done, -3 the account was refused, -1 the
 * service failed the request, -2 it could not be reached.
 */
public class ClientService extends IntentService {
    /**
     * Counts requests that have been delivered but not finished. It is static so inProgress can be
     * asked without a service instance, and atomic because onStartCommand runs on the main thread
     * while onHandleIntent runs on the worker thread.
     */
    private static final AtomicInteger sRequests = new AtomicInteger();

    public ClientService() {
        super("ClientService");
    }

    /** Whether a request is queued or running. */
    public static boolean inProgress() {
        return sRequests.get() > 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Counted here, on delivery, rather than in onHandleIntent, so a request still waiting in
        // the queue already counts as in progress.
        sRequests.incrementAndGet();
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        int proc = intent.getIntExtra("proc", -1);
        int result = run(proc, intent);
        // Lowered before the callback is sent, so a receiver that checks inProgress when the
        // result arrives already sees this request as finished.
        sRequests.decrementAndGet();
        PendingIntent callback = intent.getParcelableExtra("callback");
        // The callback is optional, and when its owner has cancelled it the result is silently
        // dropped.
        if (callback != null) {
            try {
                callback.send(this, 0, new Intent().putExtra("proc", proc).putExtra("result", result));
            } catch (PendingIntent.CanceledException ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    private int run(int proc, Intent intent) {
        Preferences prefs = Preferences.getPreferences(this);
        Account account = prefs.getAccount();
        // Without a stored account nothing is tried, and the caller gets the refused-account code.
        if (account == null) {
            return -3;
        }
        // The last argument is the app id only when the encode_password resource is true;
        // otherwise null is passed.
        Client client = Client.getClient(account.getConnectionUrl(), account.getLogin(), account.getPassword(),
                getResources().getBoolean(R.bool.encode_password) ? Account.getAppId(this) : null);
        try {
            switch (proc) {
                // Premium status is saved before the playlists are synced, so it persists even if
                // the sync then fails.
                case 0:
                    account.setPremium(client.isAccountPremium());
                    account.save(prefs);
                    syncPlaylists(client, prefs.getMusicRoot());
                    break;
                case 3:
                    refreshPlaylist(client, intent.getLongExtra("id", 0));
                    break;
                case 11:
                    addPublicTrack(client, intent.getLongExtra("playlist_id", 0), intent.getStringExtra("track_url"));
                    break;
                case 13:
                    // The playlist row and its service folder are created before the copy, so if
                    // copying fails the new playlist remains, empty.
                    addPublicTrack(client, newPlaylist(client, prefs.getMusicRoot(), intent.getStringExtra("playlist")),
                            intent.getStringExtra("track_url"));
                    break;
                case 14:
                    // Each id in files is a row _id in the system audio store, which is turned
                    // into a content URI for the upload. The cast expects an ArrayList of Long.
                    long folder = folderOf(newPlaylist(client, prefs.getMusicRoot(), intent.getStringExtra("title")));
                    for (long file : (ArrayList<Long>) intent.getSerializableExtra("files")) {
                        UploadManager.uploadContentToPlaylist(this, ContentUris.withAppendedId(
                                android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file), folder);
                    }
                    break;
                // An unknown request code, including the -1 used when proc is missing, reports a
                // failed request.
                default:
                    return -1;
            }
        } catch (ServerException e) {
            // Only this exact server message counts as a refused login. Every other
            // ServerException, including the one folderOf throws for a missing playlist, counts as
            // a failed request.
            return "The Login and/or Password did not match our records".equals(e.getMessage()) ? -3 : -1;
        } catch (Client.ClientException e) {
            return -2;
        }
        // Reached only after a successful request, once any download rows have been queued.
        startService(new Intent(this, DownloadService.class));
        return 0;
    }

    /** Makes a new playlist, a folder named title under the music root; returns its _id. */
    private long newPlaylist(Client client, long musicRoot, String title) throws ServerException, Client.ClientException {
        ContentValues values = new ContentValues();
        values.put("name", title);
        // The service folder is created first, so a failure there leaves no local row. The folder
        // id it returns is stored as remote_id.
        values.put("remote_id", client.createNewFolder(musicRoot, title));
        // The insert URI ends in the new row id, which parseId reads.
        return ContentUris.parseId(getContentResolver().insert(MediaStore.Audio.Playlists.CONTENT_URI, values));
    }

    /** Puts the public file at url into the playlist's folder, then refreshes the playlist. */
    private void addPublicTrack(Client client, long playlistId, String url) throws ServerException, Client.ClientException {
        client.copyPublicFile(url, folderOf(playlistId));
        refreshPlaylist(client, playlistId);
    }

    /** The playlist's folder on the service. */
    private long folderOf(long playlistId) throws ServerException {
        // The provider adds this item URI's id to the selection, so at most one row comes back.
        Cursor c = getContentResolver().query(ContentUris.withAppendedId(MediaStore.Audio.Playlists.CONTENT_URI, playlistId),
                new String[] { "remote_id" }, null, null, null);
        try {
            // A missing row becomes a ServerException, so run reports it as a failed request (-1).
            if (!c.moveToFirst()) {
                throw new ServerException("No such playlist: " + playlistId);
            }
            return c.getLong(0);
        } finally {
            c.close();
        }
    }

    /** Makes the folders under the music root the playlists, and refreshes each. */
    private void syncPlaylists(Client client, long musicRoot) throws ServerException, Client.ClientException {
        ContentResolver cr = getContentResolver();
        // Holds the ids of the folders seen in this pass. Any local playlist whose remote_id is
        // not among them is deleted afterwards.
        Set<Long> folders = new HashSet<Long>();
        for (RemoteFile folder : client.getItems(musicRoot)) {
            // Plain files at the music root are ignored; only folders become playlists.
            if (!folder.isDirectory()) {
                continue;
            }
            folders.add(folder.getId());
            ContentValues values = new ContentValues();
            values.put("name", folder.getName());
            values.put("remote_id", folder.getId());
            long id;
            // Matching on remote_id rather than name lets a renamed folder update its existing row
            // instead of adding a second playlist.
            Cursor c = cr.query(MediaStore.Audio.Playlists.CONTENT_URI, new String[] { "_id" }, "remote_id=?",
                    new String[] { String.valueOf(folder.getId()) }, null);
            try {
                if (c.moveToFirst()) {
                    id = c.getLong(0);
                    cr.update(ContentUris.withAppendedId(MediaStore.Audio.Playlists.CONTENT_URI, id), values, null, null);
                } else {
                    id = ContentUris.parseId(cr.insert(MediaStore.Audio.Playlists.CONTENT_URI, values));
                }
            } finally {
                c.close();
            }
            // Each playlist is refreshed as soon as it is synced. A failure partway through
            // therefore leaves the earlier playlists refreshed and skips the removal pass below.
            refreshPlaylist(client, id);
        }
        Cursor c = cr.query(MediaStore.Audio.Playlists.CONTENT_URI, new String[] { "_id", "remote_id" }, null, null, null);
        try {
            while (c.moveToNext()) {
                // Example: local rows with remote_id 5 and 9, while the root now holds only folder
                // 5; the tracks of the row for 9 are deleted, then the row itself.
                if (!folders.contains(c.getLong(1))) {
                    String[] id = { c.getString(0) };
                    // Tracks are deleted first, by playlist_id, so none is left pointing at a
                    // deleted playlist.
                    cr.delete(MediaStore.Audio.Media.CONTENT_URI, "playlist_id=?", id);
                    cr.delete(MediaStore.Audio.Playlists.CONTENT_URI, "_id=?", id);
                }
            }
        } finally {
            c.close();
        }
    }

    /**
     * Adds the playlist folder's new files as tracks, and gives each track without a local file
     * a pending download, unless one is pending or running. A failed download row is replaced.
     */
    private void refreshPlaylist(Client client, long playlistId) throws ServerException, Client.ClientException {
        ContentResolver cr = getContentResolver();
        String[] playlist = { String.valueOf(playlistId) };
        Cursor c;
        // Subfolders of the playlist folder are skipped; only files become tracks.
        for (RemoteFile file : client.getItems(folderOf(playlistId))) {
            if (file.isDirectory()) {
                continue;
            }
            // A track already known by playlist and remote_id is left as it is, so its name and
            // link are not rewritten.
            c = cr.query(MediaStore.Audio.Media.CONTENT_URI, new String[] { "_id" }, "playlist_id=? AND remote_id=?",
                    new String[] { playlist[0], String.valueOf(file.getId()) }, null);
            try {
                if (!c.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("playlist_id", playlistId);
                    values.put("name", file.getName());
                    values.put("remote_id", file.getId());
                    values.put("direct_link", file.getInfo().downloadLink);
                    cr.insert(MediaStore.Audio.Media.CONTENT_URI, values);
                }
            } finally {
                c.close();
            }
        }
        // Reads the audio view, whose status column comes from the joined download row. Tracks
        // with no download row, or whose row has status 16, are the candidates.
        c = cr.query(MediaStore.Audio.Media.CONTENT_URI, new String[] { "_id", "_data", "download_id" },
                "playlist_id=? AND (status IS NULL OR status=?)", new String[] { playlist[0], "16" }, null);
        try {
            while (c.moveToNext()) {
                // A track counts as missing when _data is null or names a file that no longer
                // exists on disk.
                if (c.isNull(1) || !new File(c.getString(1)).exists()) {
                    if (!c.isNull(2)) {
                        // The old download row, if any, is deleted before a new one is made, so
                        // the track ends up pointing at a single download row.
                        cr.delete(ContentUris.withAppendedId(MediaStore.Downloads.CONTENT_URI, c.getLong(2)), null, null);
                    }
                    ContentValues download = new ContentValues();
                    // The new row starts with status 1, and its id is then written into the
                    // track's download_id.
                    download.put("status", 1);
                    Uri row = cr.insert(MediaStore.Downloads.CONTENT_URI, download);
                    ContentValues track = new ContentValues();
                    track.put("download_id", ContentUris.parseId(row));
                    cr.update(ContentUris.withAppendedId(MediaStore.Audio.Media.CONTENT_URI, c.getLong(0)), track, null, null);
                }
            }
        } finally {
            c.close();
        }
    }
}
