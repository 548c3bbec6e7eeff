/*
 * Robolectric tests of the main screen, using the account, client and waiting helpers of
 * ServiceTestSupport. Each test first builds an account with two music folders. openMainScreen
 * then follows the intent that Welcome starts to PlaylistBrowserActivity and asserts that it
 * resolves there. The tests check that the folders show as playlists, that their tracks land as
 * files under external storage with finished media rows and no download rows, and how the ad
 * banner and the location listeners behave across the premium switch and the activity's lifecycle.
 */
package com.lanvilor.music.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.location.LocationManager;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.Client;
import com.pribetro.ServiceTestSupport;
import com.pribetro.account.Welcome;
import com.pribetro.core.DownloadService;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest extends ServiceTestSupport {
    private static final byte[] ROCK_1 = "ID3 first rock track".getBytes();
    private static final byte[] ROCK_2 = "ID3 second rock track, a bit longer".getBytes();
    private static final byte[] JAZZ_1 = "ID3 jazz".getBytes();

    /**
     * Id of two.mp3, set by accountWithTwoPlaylists; playlistTracksAreDownloadedIntoPlace uses it
     * to find the stored file.
     */
    private long rockTwo;

    /** An account whose music folder holds the folders Rock (two tracks) and Jazz (one). */
    private String accountWithTwoPlaylists() throws Exception {
        String login = newServiceAccount();
        // signIn gives the id of the account's music folder, whose subfolders the main screen
        // lists as playlists.
        long musicRoot = signIn(login);
        Client client = client(login, "secret");
        long rock = client.createNewFolder(musicRoot, "Rock");
        long jazz = client.createNewFolder(musicRoot, "Jazz");
        putFile(login, rock, "one.mp3", ROCK_1);
        rockTwo = putFile(login, rock, "two.mp3", ROCK_2);
        putFile(login, jazz, "blue.mp3", JAZZ_1);
        return login;
    }

    private PlaylistBrowserActivity openMainScreen() {
        Welcome launcher = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent main = shadowOf(launcher).getNextStartedActivity();
        assertEquals(PlaylistBrowserActivity.class.getName(),
                context.getPackageManager().resolveActivity(main, 0).activityInfo.name);
        return Robolectric.buildActivity(PlaylistBrowserActivity.class, main).setup().get();
    }

    @Test
    public void mainScreenListsThePlaylistsSyncedFromTheService() throws Exception {
        accountWithTwoPlaylists();
        PlaylistBrowserActivity screen = openMainScreen();
        ListView list = screen.getListView();
        waitFor(() -> list.getAdapter().getCount() == 2);
        // Items are cursors with the name in column 1; Jazz comes first although Rock was created
        // first.
        assertEquals("Jazz", ((Cursor) list.getAdapter().getItem(0)).getString(1));
        assertEquals("Rock", ((Cursor) list.getAdapter().getItem(1)).getString(1));
    }

    @Test
    public void playlistTracksAreDownloadedIntoPlace() throws Exception {
        accountWithTwoPlaylists();
        // Moving two.mp3's stored file aside makes its download fail on the first run.
        File stored = new File(STORAGE, String.valueOf(rockTwo)), aside = new File(STORAGE, "aside");
        assertTrue(stored.renameTo(aside));
        openMainScreen();
        waitFor(() -> stoppedBySelf(DownloadService.class));
        try (Cursor failed = context.getContentResolver().query(MediaStore.Audio.Media.CONTENT_URI,
                new String[] { "status" }, "name=?", new String[] { "two.mp3" }, null)) {
            assertTrue(failed.moveToFirst());
            // The first run must leave two.mp3's media row at status 16 once DownloadService has
            // stopped itself.
            assertEquals(16, failed.getInt(0));
        }

        File rock = new File(Environment.getExternalStorageDirectory(),
                context.getString(R.string.app_root_dir) + "/4music/Rock");
        // With the file back in place, a second launch must complete the downloads.
        assertTrue(aside.renameTo(stored));
        openMainScreen();
        waitFor(() -> new File(rock, "two.mp3").exists() && stoppedBySelf(DownloadService.class));
        assertArrayEquals(ROCK_1, Files.readAllBytes(new File(rock, "one.mp3").toPath()));
        assertArrayEquals(ROCK_2, Files.readAllBytes(new File(rock, "two.mp3").toPath()));
        // Jazz lands beside Rock under the same 4music folder.
        assertArrayEquals(JAZZ_1, Files.readAllBytes(new File(rock, "../Jazz/blue.mp3").toPath()));
        // No one.mp3.part file may be left beside the finished track.
        assertFalse(new File(rock, "one.mp3.part").exists());
        try (Cursor tracks = context.getContentResolver().query(MediaStore.Audio.Media.CONTENT_URI,
                new String[] { "name", "_data", "download_id" }, null, null, "_id")) {
            assertEquals(3, tracks.getCount());
            while (tracks.moveToNext()) {
                // Each row's path ends in its own name, and download_id is cleared once the file
                // is in place.
                assertTrue(tracks.getString(1).endsWith("/" + tracks.getString(0)));
                assertTrue(tracks.isNull(2));
            }
        }
        try (Cursor downloads = context.getContentResolver().query(MediaStore.Downloads.CONTENT_URI, null, null, null, null)) {
            // No download rows may remain after the downloads have finished.
            assertEquals(0, downloads.getCount());
        }
    }

    @Test
    public void bannerShowsForFreeAccountsAndHidesOnceTheAccountIsPremium() throws Exception {
        String login = accountWithTwoPlaylists();
        PlaylistBrowserActivity screen = openMainScreen();
        TextView banner = (TextView) screen.findViewById(R.id.ad_banner);
        assertEquals(View.VISIBLE, banner.getVisibility());

        // control switches the account to premium on the server; starting ClientService with proc
        // 0 then lets the app fetch the change, and the banner must hide.
        control("account?login=" + login + "&premium=true");
        screen.startService(new Intent(screen, ClientService.class).putExtra("proc", 0));
        waitFor(() -> banner.getVisibility() == View.GONE);

        LocationManager location = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        int listening = shadowOf(location).getLocationUpdateListeners().size();
        // A fresh activity taken through its whole lifecycle must leave the number of location
        // listeners as it found it, so whatever it registers is removed again.
        Robolectric.buildActivity(PlaylistBrowserActivity.class).setup().pause().stop().destroy();
        assertEquals(listening, shadowOf(location).getLocationUpdateListeners().size());
    }
}
