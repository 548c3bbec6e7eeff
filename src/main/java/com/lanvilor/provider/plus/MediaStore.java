package com.lanvilor.provider.plus;

import android.net.Uri;

/**
 * The app's music data: playlists (folders under the music root on the service), their tracks,
 * and the tracks' downloads.
 */
public final class MediaStore {
    public static final String AUTHORITY = "com.lanvilor.provider.plus.media";

    public static final class Audio {
        /** Columns _id, name, remote_id (the playlist's folder on the service). */
        public static final class Playlists {
            public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/playlists");
        }

        /**
         * Columns _id, playlist_id, name, remote_id, direct_link, _data, download_id; queries
         * also show the status of the track's download row.
         */
        public static final class Media {
            public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/media");

            /** The playlist row of track id. */
            public static Uri getContentUri(long id) {
                return CONTENT_URI.buildUpon().appendPath(String.valueOf(id)).appendPath("playlist").build();
            }
        }
    }

    /**
     * Columns _id, id (the DownloadManager id), status, reason, control, total_bytes,
     * current_bytes; control starts at 1, and 0 asks DownloadService to cancel the download.
     */
    public static final class Downloads {
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/downloads");
    }
}
