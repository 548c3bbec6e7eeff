/*
 * Shares one static handle to the playback service between activities. bindToService sets sService
 * when the connection arrives and clears it on disconnect, and the other helpers check it for null
 * before calling through. Binder RemoteExceptions are swallowed throughout, so a failed call
 * simply leaves the state unchanged. updatePlayer must run again after each state change, because
 * the play button's action is fixed to the state read at that moment.
 */
package com.lanvilor.music.plus;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.SubMenu;
import android.view.View;
import android.widget.Button;

import com.lanvilor.playback.IMediaPlaybackService;
import com.lanvilor.provider.plus.MediaStore;

/**
 * Static helpers around the playback service and the player bar.
 */
public class MusicUtils {
    /** The bound playback service, or null. */
    public static IMediaPlaybackService sService;

    /** Stands for one binding of an activity to the playback service. */
    public static class ServiceToken {
        /**
         * The context that did the binding, kept so that unbinding happens on the same one.
         */
        final Context mContext;
        final ServiceConnection mConnection;

        ServiceToken(Context context, ServiceConnection connection) {
            mContext = context;
            mConnection = connection;
        }
    }

    /** Binds to the playback service; callback hears of the connection. Null when that fails. */
    public static ServiceToken bindToService(Activity activity, final ServiceConnection callback) {
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                // Set before the caller's callback runs, so the callback can already use sService.
                sService = IMediaPlaybackService.Stub.asInterface(service);
                callback.onServiceConnected(name, service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                // The callback runs while sService still holds the old handle; it is nulled
                // afterwards.
                callback.onServiceDisconnected(name);
                sService = null;
            }
        };
        // BIND_AUTO_CREATE starts the service if needed. A false return means no connection will
        // come, so no token is made.
        if (activity.bindService(new Intent(activity, MediaPlaybackService.class), connection, Context.BIND_AUTO_CREATE)) {
            return new ServiceToken(activity, connection);
        }
        return null;
    }

    public static void unbindFromService(ServiceToken token) {
        // A null token, as bindToService returns on failure, is ignored.
        if (token != null) {
            token.mContext.unbindService(token.mConnection);
        }
    }

    /**
     * Shows the player's state on the activity's player bar and wires its buttons to the
     * activity.
     */
    public static void updatePlayer(final PublicMusicActivity activity) {
        boolean loaded = false;
        boolean playing = false;
        try {
            // A service with no track name counts as not loaded, which disables every player
            // button below.
            loaded = sService != null && sService.getTrackName() != null;
            playing = loaded && sService.isPlaying();
        } catch (RemoteException ignored) {
        }
        // Captured so the click acts on the state shown on the button; it then redraws the bar by
        // calling updatePlayer again.
        final boolean wasPlaying = playing;
        Button play = (Button) activity.findViewById(R.id.player_play);
        play.setText(playing ? R.string.player_pause : R.string.player_play);
        play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (wasPlaying) {
                        sService.pause();
                    } else {
                        sService.play();
                    }
                } catch (RemoteException ignored) {
                }
                updatePlayer(activity);
            }
        });
        activity.findViewById(R.id.player_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playPrev();
            }
        });
        activity.findViewById(R.id.player_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.playNext();
            }
        });
        activity.findViewById(R.id.player_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.showMenuDialog(activity, activity);
            }
        });
        // All four buttons follow loaded, so Prev, Next and Add stay disabled until a track has
        // been opened.
        for (int id : new int[] { R.id.player_play, R.id.player_prev, R.id.player_next, R.id.player_add }) {
            activity.findViewById(id).setEnabled(loaded);
        }
    }

    /** "m:ss", or "h:mm:ss" from an hour on. */
    public static String makeTimeString(Context context, long seconds) {
        // Example: 3725 seconds gives 1:02:05; 125 seconds gives 2:05, with the minutes not
        // padded.
        if (seconds >= 3600) {
            return String.format("%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * The playlists as items 3, with the extra playlist = their _id, and item 4, a new playlist.
     * The app keeps no now-playing list, so includeNowPlaying adds nothing.
     */
    public static void makePlaylistsMenu(Context context, ContextMenu menu, boolean includeNowPlaying) {
        addPlaylists(context, menu);
    }

    /** As makePlaylistsMenu, in a submenu. */
    public static void makePlaylistMenu(Context context, SubMenu menu, boolean includeNowPlaying) {
        addPlaylists(context, menu);
    }

    /**
     * Playlists are sorted by name. Each item has id 3 and carries its row _id as the long extra
     * playlist. The new-playlist item is added last, even when the query returns no cursor.
     */
    private static void addPlaylists(Context context, Menu menu) {
        Cursor playlists = context.getContentResolver().query(MediaStore.Audio.Playlists.CONTENT_URI,
                new String[] { "_id", "name" }, null, null, "name");
        if (playlists != null) {
            while (playlists.moveToNext()) {
                menu.add(0, 3, 0, playlists.getString(1))
                        .setIntent(new Intent().putExtra("playlist", playlists.getLong(0)));
            }
            playlists.close();
        }
        menu.add(0, 4, 0, R.string.new_playlist);
    }

    public static void pause() {
        if (sService != null) {
            try {
                sService.pause();
            } catch (RemoteException ignored) {
            }
        }
    }

    /** Plays the search result that the bundle describes (item_name, item_stream_uri). */
    public static void playSearch(Context context, Bundle item) {
        if (sService != null) {
            try {
                // Does nothing when no service is bound. The bundle's name and stream URI go
                // straight to openStream.
                sService.openStream(item.getString("item_name"), item.getString("item_stream_uri"));
            } catch (RemoteException ignored) {
            }
        }
    }
}
