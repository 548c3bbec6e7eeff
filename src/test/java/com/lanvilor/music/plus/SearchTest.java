/*
 * Robolectric tests of PublicMusicActivity, the screen that searches the service's public files
 * and plays, files and reports the results. Before each test, accountAndPlayback signs in an
 * account and wires up MediaPlaybackService and ShadowMediaPlayer, so playback runs inside the
 * test. search builds the screen from an intent and waits for its results or a dialog. results
 * reads the screen's private mSearchResult list, and the tests wait for its last entry to be
 * non-null before they trust a page. pick drives the context menu. The tests cover paging, a
 * search replacing a running one, retrying a failed page, intent routing, playback and seeking,
 * adding to playlists, abuse reports, search history and the Wi-Fi setting.
 */
package com.lanvilor.music.plus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.preference.CheckBoxPreference;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.Client;
import com.pribetro.PublicRemoteFile;
import com.pribetro.RemoteFile;
import com.pribetro.ServiceTestSupport;
import com.pribetro.app.UploadManager;
import com.pribetro.core.ReportAbuseActivity;
import com.pribetro.provider.Uploads;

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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import standin.MediaStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends ServiceTestSupport {
    /**
     * Every MediaPlayer created during a test, in creation order; the tests take the last one as
     * the stream now playing.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private String login;
    private long musicRoot;

    /** A signed-in account, and the device's playback: a bound service and a player for any stream. */
    @Before
    public void accountAndPlayback() throws Exception {
        login = newServiceAccount();
        musicRoot = signIn(login);
        // The service instance is created here and its binder handed to Robolectric, so the
        // screen's bind to MediaPlaybackService reaches this instance.
        MediaPlaybackService playback = Robolectric.buildService(MediaPlaybackService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(context, MediaPlaybackService.class), playback.onBind(null));
        // Every data source reports a duration of 200000 ms with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    private PublicMusicActivity search(Intent intent) throws Exception {
        PublicMusicActivity screen = Robolectric.buildActivity(PublicMusicActivity.class, intent).setup().get();
        // Reads as (last result loaded) or (a dialog shown), since && binds tighter than ||; the
        // dialog case covers a search with no matches.
        waitFor(() -> !results(screen).isEmpty() && results(screen).get(results(screen).size() - 1) != null
                || ShadowAlertDialog.getLatestAlertDialog() != null);
        return screen;
    }

    private static Intent query(String text) {
        return new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text);
    }

    private static List<PublicRemoteFile> results(PublicMusicActivity screen) {
        // Reads the screen's private mSearchResult field on each call, so a waiting loop sees new
        // entries.
        return ReflectionHelpers.getField(screen, "mSearchResult");
    }

    private static ListView list(PublicMusicActivity screen) {
        return (ListView) screen.findViewById(R.id.search_results_listview);
    }

    /** Scrolls the list to its last row, as a user does. */
    private static void scrollToEnd(PublicMusicActivity screen) {
        list(screen).setSelection(list(screen).getCount() - 1);
        // Idling the main looper lets the list lay out and ask the screen for its next page.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void searchShowsPagesUntilTheTotalAndSaysWhenNothingMatches() throws Exception {
        PublicMusicActivity screen = search(query("blues"));
        // The toast reports all 13 matches while only the first 10 have loaded.
        assertEquals(context.getString(R.string.search_results_count, 13), ShadowToast.getTextOfLatestToast());
        assertEquals(10, results(screen).size());
        assertEquals("Blues 01.mp3", results(screen).get(0).getName());

        scrollToEnd(screen);
        // The second page fills entries 10 to 12.
        waitFor(() -> results(screen).size() == 13 && results(screen).get(12) != null);
        scrollToEnd(screen);
        // A further scroll at the total adds no row: the adapter stays at 13.
        assertEquals(13, list(screen).getAdapter().getCount());

        // The advanced search with sortOrder 2 puts Blues 13 first, the reverse of the default
        // order.
        screen.onNewIntent(new Intent(PublicMusicActivity.ACTION_PUBLIC_SEARCH_ADVANCED)
                .putExtra(SearchManager.QUERY, "blues").putExtra("sortOrder", 2));
        waitFor(() -> !results(screen).isEmpty() && results(screen).get(0) != null);
        assertEquals("Blues 13.mp3", results(screen).get(0).getName());

        search(query("no such song"));
        // A search without matches shows a dialog instead of a list.
        assertEquals(context.getString(R.string.search_results_empty),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void aNewSearchTakesOverFromOneStillRunningAndStartsUnselected() throws Exception {
        // The server holds back its next search answer for 1500 ms, so the rock search is sent
        // while blues is still pending.
        control("next-search?delay=1500");
        PublicMusicActivity screen = Robolectric.buildActivity(PublicMusicActivity.class, query("blues")).setup().get();
        screen.onNewIntent(query("rock"));
        waitFor(() -> !results(screen).isEmpty() && results(screen).get(results(screen).size() - 1) != null);
        // Only rock's single result may show; the late blues answer must neither replace nor join
        // it.
        assertEquals(1, results(screen).size());
        assertEquals("Morning Rock.mp3", results(screen).get(0).getName());

        screen.findViewById(R.id.player_prev).performClick();
        // With no result chosen, the previous button must not start playback.
        assertFalse(MusicUtils.sService.isPlaying());
    }

    @Test
    public void aFailedPageShowsTheRetryRow() throws Exception {
        PublicMusicActivity screen = search(query("blues"));
        // control makes the server's next search fail, so the second page arrives as an error.
        control("next-search");
        scrollToEnd(screen);
        waitFor(() -> context.getString(R.string.error_xml_pull_parser).equals(ShadowToast.getTextOfLatestToast()));
        // Position 10 is the row after the first page, which now offers a retry with the network
        // error text.
        View retryRow = list(screen).getAdapter().getView(10, null, list(screen));
        Button retry = (Button) retryRow.findViewById(R.id.Button01);
        assertEquals(View.VISIBLE, retry.getVisibility());
        assertEquals(context.getString(R.string.network_error), ((TextView) retryRow.findViewById(R.id.TextView01)).getText().toString());

        // Retrying loads the same page again and brings the list to all 13.
        retry.performClick();
        waitFor(() -> results(screen).size() == 13 && results(screen).get(12) != null);
    }

    @Test
    public void queryFromTheMainScreenLandsHere() throws Exception {
        String searchable = context.getPackageManager().getActivityInfo(
                new ComponentName(context, PlaylistBrowserActivity.class), PackageManager.GET_META_DATA)
                .metaData.getString("android.app.default_searchable");
        // The main screen names this activity as its default searchable in the manifest, and a
        // search intent resolves here, so a query typed there opens this screen.
        assertEquals(".PublicMusicActivity", searchable);
        assertEquals(PublicMusicActivity.class.getName(),
                context.getPackageManager().resolveActivity(query("rock"), 0).activityInfo.name);
    }

    @Test
    public void resultsPlayStepAndSeek() throws Exception {
        PublicMusicActivity screen = search(query("blues"));
        UKProgressBar bar = (UKProgressBar) screen.findViewById(R.id.player_progressbar);
        shadowOf(list(screen)).performItemClick(0);
        waitFor(() -> "Blues 01.mp3".equals(bar.getTrackName()));
        // 200000 ms is 200 s, shown as 3:20.
        assertEquals("3:20", bar.getTrackTime());
        assertTrue(MusicUtils.sService.isPlaying());
        // The newest player must stream the first result's preview URL.
        assertEquals(DataSource.toDataSource(results(screen).get(0).getFlashPreviewUrl()),
                shadowOf(players.get(players.size() - 1)).getDataSource());

        screen.findViewById(R.id.player_next).performClick();
        waitFor(() -> "Blues 02.mp3".equals(bar.getTrackName()));
        screen.findViewById(R.id.player_prev).performClick();
        waitFor(() -> "Blues 01.mp3".equals(bar.getTrackName()));

        MediaPlayer player = players.get(players.size() - 1);
        // The listener is reached by reflection to report the stream as 100 percent buffered
        // before the drag.
        ReflectionHelpers.<MediaPlayer.OnBufferingUpdateListener>getField(player, "mOnBufferingUpdateListener")
                .onBufferingUpdate(player, 100);
        // Advances the main looper by one second so posted work runs before the touch events.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        float y = bar.getHeight() / 2f;
        // Press just inside the left padding, then drag to the middle: the pin shows while
        // dragging and hides on release.
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + 1, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, bar.getWidth() / 2f, y, 0));
        assertTrue(bar.isPinVisible());
        bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, bar.getWidth() / 2f, y, 0));
        assertFalse(bar.isPinVisible());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Releasing at half the width seeks to about half of 200000 ms, within 10000 ms.
        assertEquals(100000, MusicUtils.sService.position(), 10000);
    }

    /** Opens the result's context menu and picks an item from it or from its playlist submenu. */
    private void pick(PublicMusicActivity screen, int position, int itemId, String title) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ListView list = list(screen);
        // The menu info carries the row's view and uses the position as the id.
        screen.onCreateContextMenu(menu, list, new AdapterView.AdapterContextMenuInfo(list.getChildAt(position), position, position));
        // Item 1 holds the playlist submenu, where an entry matches only when both id and title
        // agree, for example id 3 with the title Favourites.
        MenuItem addTo = menu.findItem(1);
        for (int i = 0; i < addTo.getSubMenu().size(); i++) {
            MenuItem item = addTo.getSubMenu().getItem(i);
            if (item.getItemId() == itemId && item.getTitle().toString().equals(title)) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // A null title never matches in the submenu, so a call such as pick(screen, 0, 101, null)
        // falls through to the top-level item.
        if (menu.findItem(itemId) != null) {
            screen.onContextItemSelected(menu.findItem(itemId));
            return;
        }
        throw new AssertionError("no menu item " + itemId + " " + title);
    }

    @Test
    public void resultsGoIntoAnExistingOrANewPlaylist() throws Exception {
        Client client = client(login, "secret");
        long favourites = client.createNewFolder(musicRoot, "Favourites");
        // Starting ClientService with proc 0 syncs the new Favourites folder in as the one
        // playlist.
        context.startService(new Intent(context, ClientService.class).putExtra("proc", 0));
        waitFor(() -> count(MediaStore.Audio.Playlists.CONTENT_URI) == 1);
        PublicMusicActivity screen = search(query("blues"));

        pick(screen, 0, 3, "Favourites");
        // Adding a result writes one media row; the test then checks the copy on the server.
        waitFor(() -> count(MediaStore.Audio.Media.CONTENT_URI) == 1);
        RemoteFile[] copied = client.getItems(favourites);
        assertEquals("Blues 01.mp3", copied[0].getName());
        try (InputStream in = new URL(copied[0].getInfo().downloadLink).openStream()) {
            // The copy must be downloadable from its link with the expected bytes.
            assertArrayEquals("ID3 Blues 01.mp3".getBytes("UTF-8"), in.readAllBytes());
        }

        // Item 4 titled new_playlist starts CreatePlaylist for a result instead of adding it at
        // once.
        pick(screen, 1, 4, context.getString(R.string.new_playlist));
        Intent request = shadowOf(screen).getNextStartedActivity();
        CreatePlaylist create = Robolectric.buildActivity(CreatePlaylist.class, request).setup().get();
        Button save = (Button) create.findViewById(R.id.playlist_save);
        // Save stays disabled until a name is typed.
        assertFalse(save.isEnabled());
        ((EditText) create.findViewById(R.id.playlist_name)).setText("Road");
        save.performClick();
        // The created playlist's result is handed back to the search screen by hand, and the
        // screen then adds Blues 02 to it.
        shadowOf(screen).receiveResult(request, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        waitFor(() -> count(MediaStore.Audio.Media.CONTENT_URI) == 2);
        // Road is the second item of the music folder, after Favourites.
        RemoteFile road = client.getItems(musicRoot)[1];
        assertEquals("Road", road.getName());
        assertEquals("Blues 02.mp3", client.getItems(road.getId())[0].getName());
    }

    @Test
    public void abuseReportsHistoryAndSettings() throws Exception {
        PublicMusicActivity screen = search(query("rock"));
        // Item 101 with a null title is the top-level report entry for the first result.
        pick(screen, 0, 101, null);
        Intent report = shadowOf(screen).getNextStartedActivity();
        ReportAbuseActivity abuse = Robolectric.buildActivity(ReportAbuseActivity.class, report).setup().get();
        assertEquals("Morning Rock.mp3", ((TextView) abuse.findViewById(R.id.abuse_file_name)).getText().toString());
        Button send = (Button) abuse.findViewById(R.id.abuse_send);
        assertFalse(send.isEnabled());
        ((EditText) abuse.findViewById(R.id.abuse_reason)).setText("not mine");
        send.performClick();
        waitFor(abuse::isFinishing);
        // The server's list of abuse reports sits at the API URL with /api replaced by
        // /test/abuse-reports and returns the report as URL, file name and reason separated by
        // tabs.
        try (InputStream in = new URL(context.getString(R.string.app_api_url).replace("/api", "/test/abuse-reports")).openStream()) {
            assertEquals(report.getStringExtra("ABUSE_URL") + "\tMorning Rock.mp3\tnot mine", new String(in.readAllBytes(), "UTF-8"));
        }

        Uri suggestions = Uri.parse("content://com.lanvilor.music.MySuggestionProvider/suggestions");
        // The rock search left one saved suggestion; clearing the history from the menu and
        // confirming must empty it.
        waitFor(() -> count(suggestions) == 1);
        shadowOf(screen).clickMenuItem(R.id.clear);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> count(suggestions) == 0);

        shadowOf(screen).clickMenuItem(R.id.settings);
        // Checking file_transfer_wifi in the settings must make new uploads Wi-Fi only.
        MusicSettings settings = Robolectric.buildActivity(MusicSettings.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        ((CheckBoxPreference) settings.findPreference("file_transfer_wifi")).setChecked(true);
        File song = new File(Environment.getExternalStorageDirectory(), "Music/song.mp3");
        song.getParentFile().mkdirs();
        Files.write(song.toPath(), "ID3 song".getBytes());
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Uploads the audio item with id 1 into the music folder; the new upload row must carry
        // allowed network type 2, which UploadInfo.checkCanUseNetwork treats as Wi-Fi only.
        UploadManager.uploadContentToPlaylist(context,
                ContentUris.withAppendedId(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 1), musicRoot);
        try (Cursor row = context.getContentResolver().query(Uploads.Impl.CONTENT_URI,
                new String[] { "allowed_network_types" }, null, null, null)) {
            assertTrue(row.moveToFirst());
            assertEquals(2, row.getInt(0));
        }
    }

    private int count(Uri uri) {
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            // A missing provider gives -1 instead of throwing, so a wait on a count just keeps
            // polling.
            return c == null ? -1 : c.getCount();
        }
    }
}
