/*
 * Drives the platform download provider through a ContentResolver: a Request gathers provider
 * column values, enqueue inserts them as a row and returns the id parsed from the returned URI,
 * query reads rows with an optional status filter, and remove deletes rows by id. Every call goes
 * to CONTENT_URI.
 */
package com.pribetro.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * Client of the platform download provider, reached through the given ContentResolver. Statuses
 * are 1 pending, 2 running, 4 paused, 8 successful and 16 failed; a query filter is their bitwise
 * or.
 */
public class DownloadManager {
    public static final Uri CONTENT_URI = Uri.parse("content://downloads/my_downloads");

    /**
     * Provider columns aliased to the names readers use: hint as local_uri, current_bytes as
     * bytes_so_far, total_bytes as total_size.
     */
    private static final String[] COLUMNS = {
            "_id", "status", "reason", "hint AS local_uri", "current_bytes AS bytes_so_far", "total_bytes AS total_size"
    };

    private final ContentResolver mResolver;
    private final String mPackageName;

    public DownloadManager(ContentResolver resolver, String packageName) {
        mResolver = resolver;
        mPackageName = packageName;
    }

    public static class Request {
        private final ContentValues mValues = new ContentValues();

        public Request(Uri uri) {
            mValues.put("uri", uri.toString());
        }

        public Request setTitle(CharSequence title) {
            mValues.put("title", title.toString());
            return this;
        }

        public Request setDestinationUri(Uri uri) {
            mValues.put("hint", uri.toString());
            return this;
        }

        public Request setVisibleInDownloadsUi(boolean visible) {
            mValues.put("is_visible_in_downloads_ui", visible);
            return this;
        }

        public Request setAllowedNetworkTypes(int flags) {
            mValues.put("allowed_network_types", flags);
            return this;
        }
    }

    public static class Query {
        private int mStatusFlags;

        public Query setFilterByStatus(int flags) {
            mStatusFlags = flags;
            return this;
        }
    }

    public long enqueue(Request request) {
        // Copies the request's values so adding notificationpackage leaves the Request unchanged
        // and reusable.
        ContentValues values = new ContentValues(request.mValues);
        values.put("notificationpackage", mPackageName);
        return ContentUris.parseId(mResolver.insert(CONTENT_URI, values));
    }

    public Cursor query(Query query) {
        // Flags of 0 mean no filter: every row, ordered by _id.
        if (query.mStatusFlags == 0) {
            return mResolver.query(CONTENT_URI, COLUMNS, null, null, "_id");
        }
        // A row matches when its status shares a bit with the flags, e.g. 2|4 = 6 selects running
        // and paused rows.
        return mResolver.query(CONTENT_URI, COLUMNS, "(status & ?) != 0",
                new String[] { String.valueOf(query.mStatusFlags) }, "_id");
    }

    /** Cancels the downloads and removes them and their files; returns how many were removed. */
    public int remove(long... ids) {
        // Deletes one id at a time and sums the counts; no ids give 0, and an id with no row adds
        // 0.
        int removed = 0;
        for (long id : ids) {
            removed += mResolver.delete(ContentUris.withAppendedId(CONTENT_URI, id), null, null);
        }
        return removed;
    }
}
