package com.pribetro.providers.uploads;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;

import com.lanvilor.music.plus.UploadCompleteReceiver;
import com.pribetro.RemoteFile;
import com.pribetro.ServiceTestSupport;
import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class UploadThreadTest extends ServiceTestSupport {
    private static final byte[] SONG = "a song of twenty-nine bytes..".getBytes();
    private String login;
    private long folder;

    @Before
    public void songAndAccount() throws Exception {
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), SONG);
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        login = newServiceAccount();
        // signIn creates the music root and saves the account; uploads go to a folder inside it.
        folder = client(login, "secret").createNewFolder(signIn(login), "Uploads");
    }

    /** Queues the song and runs its upload thread to the end; returns the row's status and method. */
    private int[] upload() {
        // Queues external audio item 1; sorting by _id DESC then puts the newly queued row first.
        UploadManager.uploadContentToPlaylist(context,
                ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), folder);
        try (Cursor row = context.getContentResolver().query(Uploads.Impl.CONTENT_URI, null, null, null, "_id DESC")) {
            row.moveToFirst();
            UploadInfo info = new UploadInfo(context, new SystemFacade(context), row);
            // run, not start, so the upload finishes here before the row is read again.
            new UploadThread(context, new SystemFacade(context), info).run();
            try (Cursor end = context.getContentResolver().query(info.getMyUploadsUri(), null, null, null, null)) {
                end.moveToFirst();
                // Index 2 is the row's id, which the receiver test needs.
                return new int[] { end.getInt(end.getColumnIndexOrThrow("status")),
                        end.getInt(end.getColumnIndexOrThrow("method")), (int) info.mId };
            }
        }
    }

    @Test
    public void limitsRefuseTheUploadAndTheReceiverKeepsTheErrorRow() throws Exception {
        // The 29-byte song against a 10-byte limit ends at 488; with the size allowed, a 10-byte
        // quota gives 498.
        control("account?login=" + login + "&maxFileSize=10");
        int[] tooLarge = upload();
        assertEquals(488, tooLarge[0]);
        control("account?login=" + login + "&maxFileSize=1000&quota=10");
        assertEquals(498, upload()[0]);

        // Drops the service starts the queued uploads made, so the later check sees only the
        // receiver's.
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // the queued uploads' UploadService starts, which this test does not run
        }
        // Completion of the refused upload must keep its row at deleted 0 and start no service.
        new UploadCompleteReceiver().onReceive(context, new Intent(UploadManager.ACTION_UPLOAD_COMPLETE)
                .putExtra(UploadManager.EXTRA_UPLOAD_ID, (long) tooLarge[2]));
        try (Cursor row = context.getContentResolver().query(
                ContentUris.withAppendedId(Uploads.Impl.CONTENT_URI, tooLarge[2]), new String[] { "deleted" }, null, null, null)) {
            row.moveToFirst();
            assertEquals(0, row.getInt(0));
        }
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
        assertEquals(0, client(login, "secret").getItems(folder).length);
    }

    @Test
    public void serverAnswersDecideTheStatus() throws Exception {
        // A 302 answer still ends at 200, and the single stored file holds the song's bytes.
        control("next-upload?code=302");
        assertEquals(200, upload()[0]);
        RemoteFile[] files = client(login, "secret").getItems(folder);
        assertEquals(1, files.length);
        try (InputStream in = new URL(files[0].getInfo().downloadLink).openStream()) {
            assertArrayEquals(SONG, in.readAllBytes());
        }

        control("next-upload?code=503&header=Retry-After:10");
        int[] unavailable = upload();
        // A 503 with Retry-After 10 leaves the row waiting at 194, its method column between 30000
        // and 60000.
        assertEquals(194, unavailable[0]);
        assertTrue(unavailable[1] >= 30000 && unavailable[1] <= 60000);

        control("next-upload?code=200");
        // A plain 200 answer ends at 491 and adds no second file.
        assertEquals(491, upload()[0]);
        assertEquals(1, client(login, "secret").getItems(folder).length);
    }
}
