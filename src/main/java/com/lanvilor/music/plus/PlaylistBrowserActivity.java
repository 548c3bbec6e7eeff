package com.lanvilor.music.plus;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.SimpleCursorAdapter;

import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.core.AdsHandler;

/**
 * The main screen: the playlists, synced from the service when the screen opens.
 */
public class PlaylistBrowserActivity extends AdsHandler.AdsListActivity {
    private static final String ACTION_CLIENT_RESULT = "com.pribetro.ACTION_CLIENT_RESULT";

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
        Cursor playlists = managedQuery(MediaStore.Audio.Playlists.CONTENT_URI, new String[] { "_id", "name" },
                null, null, "name");
        setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_1, playlists,
                new String[] { "name" }, new int[] { android.R.id.text1 }));
        registerReceiver(mClientResult, new IntentFilter(ACTION_CLIENT_RESULT));
        startService(new Intent(this, ClientService.class).putExtra("proc", 0).putExtra("callback",
                PendingIntent.getBroadcast(getApplicationContext(), 0, new Intent(ACTION_CLIENT_RESULT), 0)));
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mClientResult);
        super.onDestroy();
    }
}
