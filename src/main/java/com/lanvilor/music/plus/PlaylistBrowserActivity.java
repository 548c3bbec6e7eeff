/*
 * Lists the local playlists from the provider, sorted by name, and asks ClientService for a full
 * sync each time the activity is created. The sync's result comes back as a broadcast through a
 * PendingIntent, and only a refused account closes the screen. The options menu either launches
 * the folder picker, whose result becomes an upload request, or cancels pending uploads.
 */
package com.lanvilor.music.plus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.app.UploadManager;
import com.pribetro.core.AdsHandler;

/**
 * The main screen: the playlists, synced from the service when the screen opens.
 */
public class PlaylistBrowserActivity extends AdsHandler.AdsListActivity {
    /**
     * The action of the broadcast that the ClientService callback sends; the receiver registered
     * for it is its only listener here.
     */
    private static final String ACTION_CLIENT_RESULT = "com.pribetro.ACTION_CLIENT_RESULT";
    private static final int MENU_UPLOAD_FOLDER = 1;
    private static final int MENU_CANCEL_UPLOADS = 2;
    private static final int REQUEST_UPLOAD_FOLDER = 1;

    /**
     * Other results, including failures, leave the screen open.
     */
    private final BroadcastReceiver mClientResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getIntExtra("result", -1) == -3) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist_browser);
        // managedQuery lets the activity manage this cursor's lifecycle along with its own.
        Cursor playlists = managedQuery(MediaStore.Audio.Playlists.CONTENT_URI, new String[] { "_id", "name" },
                null, null, "name");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, playlists,
                new String[] { "name" }, new int[] { android.R.id.text1 }));
        // Registered before the service is started, so the result of this sync cannot arrive
        // unheard.
        registerReceiver(mClientResult, new IntentFilter(ACTION_CLIENT_RESULT));
        // Request code 0 with no flags means a later activity instance gets back the same
        // PendingIntent, which broadcasts the same action.
        startService(new Intent(this, ClientService.class).putExtra("proc", 0).putExtra("callback",
                PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_CLIENT_RESULT), 0)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_UPLOAD_FOLDER, 0, R.string.upload_folder);
        menu.add(0, MENU_CANCEL_UPLOADS, 0, R.string.cancel_uploads);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_UPLOAD_FOLDER:
                startActivityForResult(new Intent(this, UploadPlaylistActivity.class), REQUEST_UPLOAD_FOLDER);
                return true;
            case MENU_CANCEL_UPLOADS:
                UploadManager.cancelUploads(this);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** A chosen local folder becomes a new playlist whose files are uploaded. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_UPLOAD_FOLDER && resultCode == RESULT_OK) {
            // No callback is attached, so the outcome of this upload request is not reported back
            // to the screen.
            startService(new Intent(this, ClientService.class).putExtra("proc", 14)
                    .putExtra("title", data.getStringExtra("title"))
                    .putExtra("files", data.getSerializableExtra("files")));
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistered to match onCreate; a result that arrives after this is not received.
        unregisterReceiver(mClientResult);
        super.onDestroy();
    }
}
