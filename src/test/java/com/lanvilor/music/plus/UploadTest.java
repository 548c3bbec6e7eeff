/*
 * Drives the app's folder-to-playlist upload path in Robolectric against the file-hosting server
 * that ServiceTestSupport spawns. Each test starts from the five files that localMusic writes
 * under external storage and registers MediaStoreProvider under the "media" authority so the app
 * can see them. The picker activity returns a chosen folder as a result intent, and the browser
 * screen hands it to UploadManager. UploadService, which the host loop in waitFor runs, then moves
 * the files to the server. Assertions read back the local tables through count and the server's
 * folders through Client.
 */
package com.lanvilor.music.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.os.Environment;

import com.pribetro.Client;
import com.pribetro.RemoteFile;
import com.pribetro.ServiceTestSupport;
import com.pribetro.account.Welcome;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;
import com.pribetro.providers.uploads.UploadService;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class UploadTest extends ServiceTestSupport {
    private File storage;

    @Before
    public void localMusic() throws Exception {
        storage = Environment.getExternalStorageDirectory();
        write("Music/Rock/a.mp3", "rock a");
        write("Music/Rock/b.mp3", "rock b, longer");
        write("Music/Jazz/c.mp3", "jazz c");
        write("Movies/Clips/d.mp3", "movie sound");
        write("Music/Ogg/e.ogg", "not an mp3");
    }

    /**
     * Missing parent folders are created first because Files.write needs the directory to exist.
     * The content is encoded with the platform's default charset.
     */
    private void write(String path, String content) throws Exception {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes());
    }

    @Test
    public void pickerListsTheMp3FoldersAfterARescan() throws Exception {
        // f.mp3 is written after the provider is set up. The test expects it to stay out of the
        // first listing of two folders until menu item 0 rescans.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        write("Music/Late/f.mp3", "added after the scan");
        UploadPlaylistActivity picker = Robolectric.buildActivity(UploadPlaylistActivity.class).setup().get();
        assertEquals(2, picker.getListAdapter().getCount());

        shadowOf(picker).clickMenuItem(0);
        // The rescan completes in the background, so the count is polled until the new Late folder
        // raises it from 2 to 3.
        waitFor(() -> picker.getListAdapter().getCount() == 3);
        // Each list item is a cursor row. Column 1 holds the folder name and column 2 its parent
        // path relative to the storage root, so Music/Late gives "Late" and "/Music" at position
        // 1.
        assertEquals("Late", ((Cursor) picker.getListAdapter().getItem(1)).getString(1));
        assertEquals("/Music", ((Cursor) picker.getListAdapter().getItem(1)).getString(2));

        // After the rescan, position 2 is Rock. The result carries the folder's absolute path as
        // its data, the folder name as "title" and the two MP3s of Music/Rock in "files".
        shadowOf(picker.getListView()).performItemClick(2);
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new File(storage, "Music/Rock").getPath(), result.getData().toString());
        assertEquals("Rock", result.getStringExtra("title"));
        assertEquals(2, ((ArrayList<?>) result.getSerializableExtra("files")).size());
    }

    @Test
    public void chosenFolderIsUploadedAsAPlaylist() throws Exception {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // signIn makes a new, empty music root on the server, so playlists[0] below can only be
        // this test's upload.
        String login = newServiceAccount();
        long musicRoot = signIn(login);
        PlaylistBrowserActivity screen = Robolectric.buildActivity(PlaylistBrowserActivity.class).setup().get();
        // Menu item 1 starts the picker for a result. The recorded intent both builds the picker
        // and, through receiveResult, carries the picker's result back as the platform would.
        shadowOf(screen).clickMenuItem(1);
        Intent request = shadowOf(screen).getNextStartedActivity();
        UploadPlaylistActivity picker = Robolectric.buildActivity(UploadPlaylistActivity.class, request).setup().get();
        // Without the first test's rescan the list holds two folders, so position 1 is Rock here.
        shadowOf(picker.getListView()).performItemClick(1);
        shadowOf(screen).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());

        // This query reads the app's own provider, not android.provider.MediaStore. In SQL LIKE an
        // underscore matches exactly one character, so '_.mp3' counts a.mp3 and b.mp3 once both
        // uploads are recorded.
        waitFor(() -> count(com.lanvilor.provider.plus.MediaStore.Audio.Media.CONTENT_URI, "name LIKE '_.mp3'") == 2);
        assertEquals(1, screen.getListView().getCount());
        // Completed uploads leave no undeleted rows in the uploads table.
        assertEquals(0, count(Uploads.Impl.CONTENT_URI, "deleted = 0"));
        Client client = client(login, "secret");
        RemoteFile[] playlists = client.getItems(musicRoot);
        assertEquals("Rock", playlists[0].getName());
        RemoteFile[] files = client.getItems(playlists[0].getId());
        assertEquals(2, files.length);
        // Each server file is downloaded through its link and compared byte for byte with the
        // local file of the same name. Because a.mp3 and b.mp3 differ in length, swapped contents
        // would fail.
        for (RemoteFile file : files) {
            try (InputStream in = new URL(file.getInfo().downloadLink).openStream()) {
                assertArrayEquals(Files.readAllBytes(new File(storage, "Music/Rock/" + file.getName()).toPath()),
                        in.readAllBytes());
            }
        }
    }

    @Test
    public void uploadsCanBeCancelledAndTheirNotificationOpensTheApp() throws Exception {
        // 8 << 20 is 8,388,608 zero bytes. The file is written before the provider is set up, so,
        // unlike f.mp3 in the first test, it is found below by its path without a rescan.
        File big = new File(storage, "Music/Big/big.mp3");
        big.getParentFile().mkdirs();
        Files.write(big.toPath(), new byte[8 << 20]);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        String login = newServiceAccount();
        // Uploads target a new Mix folder inside the music root, so the getItems checks count only
        // this test's files.
        long folder = client(login, "secret").createNewFolder(signIn(login), "Mix");
        try {
            // media("audio/ogg", 0) is e.ogg, the only Ogg file, and UploadManager refuses it with
            // IllegalArgumentException.
            UploadManager.uploadContentToPlaylist(context, media("audio/ogg", 0), folder);
            fail("an ogg file was queued");
        } catch (IllegalArgumentException expected) {
        }
        PlaylistBrowserActivity screen = Robolectric.buildActivity(PlaylistBrowserActivity.class).setup().get();
        // Both requests and the cancel from menu item 2 happen before waitFor lets
        // runStartedServices run UploadService. This first cancel therefore meets uploads that are
        // queued but not yet started.
        UploadManager.uploadContentToPlaylist(context, media("audio/mpeg", 0), folder);
        UploadManager.uploadContentToPlaylist(context, media("audio/mpeg", 1), folder);
        shadowOf(screen).clickMenuItem(2);
        waitFor(() -> stoppedBySelf(UploadService.class));
        // A null selection counts every row, so the cancel left no upload rows at all, and nothing
        // reached the server folder.
        assertEquals(0, count(Uploads.Impl.CONTENT_URI, null));
        assertEquals(0, client(login, "secret").getItems(folder).length);

        // The control call asks the server to delay the next upload, so the upload of big.mp3 can
        // be cancelled while it runs.
        control("next-upload?delay=2000");
        // The platform media store is queried by the file's _data path to get the id that the
        // upload URI is built from.
        try (Cursor c = context.getContentResolver().query(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[] { "_id" }, "_data=?", new String[] { big.getPath() }, null)) {
            assertTrue(c.moveToFirst());
            UploadManager.uploadContentToPlaylist(context,
                    ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, c.getLong(0)), folder);
        }
        // Unlike the first cancel, this one is sent only after the single upload row shows status
        // 192 while the host runs the service.
        waitFor(() -> count(Uploads.Impl.CONTENT_URI, "status = 192") == 1);
        shadowOf(screen).clickMenuItem(2);
        waitFor(() -> stoppedBySelf(UploadService.class));
        assertEquals(0, count(Uploads.Impl.CONTENT_URI, null));
        assertEquals(0, client(login, "secret").getItems(folder).length);

        // A longer delay keeps this upload going while its notification is checked. The test waits
        // until exactly one notification is posted.
        control("next-upload?delay=3000");
        UploadManager.uploadContentToPlaylist(context, media("audio/mpeg", 2), folder);
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> shadowOf(notifications).getAllNotifications().size() == 1);
        // Robolectric gives manifest receivers only their actions, so the host delivers this
        // click, whose intent has data, to the receivers that the manifest resolves for it.
        Intent click = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
        List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(click, 0);
        // The first resolved receiver must be UploadCompleteReceiver, which shows that the
        // manifest's filter matches the click intent, including its data.
        assertEquals(UploadCompleteReceiver.class.getName(), receivers.get(0).activityInfo.name);
        new UploadCompleteReceiver().onReceive(context, click);
        // The receiver's start of Welcome goes through the application context, so the
        // application's shadow records it rather than any activity's.
        waitFor(() -> {
            Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity();
            return started != null && Welcome.class.getName().equals(started.getComponent().getClassName());
        });
        // After the delayed upload and the click, no undeleted upload rows remain.
        assertEquals(0, count(Uploads.Impl.CONTENT_URI, "deleted = 0"));
    }

    /** The URI of the media store's n-th item of that type. */
    private android.net.Uri media(String type, int n) {
        // Rows are sorted by _id, so n picks the n-th row of that MIME type in id order. n must be
        // below the row count, or moveToPosition leaves the cursor off the rows and getLong
        // throws.
        android.net.Uri media = android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        try (Cursor c = context.getContentResolver().query(media, new String[] { "_id" }, "mime_type=?",
                new String[] { type }, "_id")) {
            c.moveToPosition(n);
            return ContentUris.withAppendedId(media, c.getLong(0));
        }
    }

    /**
     * With a null projection and no selection arguments, a null selection counts every row in the
     * table.
     */
    private int count(android.net.Uri uri, String selection) {
        try (Cursor c = context.getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }
}
