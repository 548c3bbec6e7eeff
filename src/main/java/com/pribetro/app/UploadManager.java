/*
 * Turns a content URI for an MP3 into an upload request, and cancels uploads.
 * uploadContentToPlaylist reads the display name, file path, size and MIME type of the content
 * through the ContentResolver. It inserts a row carrying those values and the playlist id into the
 * uploads provider, then starts UploadService. cancelUploads flags rows of the same provider in
 * one update. The string constants name the intent extras and broadcast actions for uploads.
 */
package com.pribetro.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

public class UploadManager {

    /** An identifier for a particular upload, unique across the system. */
    public static final String EXTRA_UPLOAD_ID = "extra_upload_id";

    /**
     * The status of a finished upload whether upload is successful or not.
     */
    public static final String EXTRA_UPLOAD_STATUS = "extra_upload_status";

    /**
     * Broadcast intent action sent upon upload completion.
     */
    public static final String ACTION_UPLOAD_COMPLETE = "com.pribetro.intent.action.UPLOAD_COMPLETE";

    /**
     * Broadcast intent action sent upon upload failure.
     */
    public static final String ACTION_UPLOAD_FAILED = "com.pribetro.intent.action.UPLOAD_FAILED";
    
    /**
     * Broadcast intent action sent when the user clicks on
     * a running upload in the notifications list.
     */
    public static final String ACTION_NOTIFICATION_CLICKED = "com.pribetro.intent.action.UPLOAD_NOTIFICATION_CLICKED";

    /**
     * Precondition: the content must resolve to a row with DISPLAY_NAME, DATA, SIZE and MIME_TYPE
     * columns, because getColumnIndexOrThrow throws IllegalArgumentException for a missing one. A
     * MIME type other than audio/mpeg also throws before anything is inserted. A null or empty
     * cursor inserts nothing and returns silently, so the caller gets an inserted row, an
     * exception, or no effect.
     */
    public static void uploadContentToPlaylist(Context context, Uri content, long playlistId) {

        ContentResolver cr = context.getContentResolver();
        String[] filePathColumn = {
                MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.DATA,
                MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.MIME_TYPE
        };
        
        Cursor cursor = cr.query(content, filePathColumn, null, null, null);

        int columnIndex = 0;
        String filePath = null;
        String fileName = null;
        String fileSize = null;
        String fileMime = null;
        try {
            if(cursor != null) {
                // Looked up before moveToFirst, so a cursor that lacks DATA throws even when it
                // has no rows.
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
            }
            if(cursor != null && cursor.moveToFirst()) {
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.MIME_TYPE);
                fileMime = cursor.getString(columnIndex);
                // Only the first row of the cursor is checked and uploaded.
                if(!fileMime.equals("audio/mpeg")) {
                    throw new IllegalArgumentException("Incorrect mime type");
                }
                ContentValues file = new ContentValues();
                // The new upload is tied to its playlist only through this parent value.
                file.put("parent", playlistId);
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
                filePath = cursor.getString(columnIndex);
                file.put("_data", filePath);
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE);
                // SIZE is read as a string and stored in total_bytes unchanged.
                fileSize = cursor.getString(columnIndex);
                file.put("total_bytes", fileSize);
                columnIndex = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME);
                fileName = cursor.getString(columnIndex);
                file.put("title", fileName);
                // Starts at -1. Put on the same key below replaces it, so it stays -1 only while
                // the file_transfer_wifi preference is false or absent.
                file.put("allowed_network_types", -1);
                file.put("allow_roaming", true);
                file.put("visibility", 0);

                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                final boolean wifi = preferences.getBoolean("file_transfer_wifi", false);
                if(wifi) {
                    // restrict the upload to Wi-Fi
                    file.put("allowed_network_types", 2);
                } 
                
                // startService runs only after insert returns without throwing, so the service is
                // started once the row has been handed to the provider.
                cr.insert(com.pribetro.provider.Uploads.Impl.CONTENT_URI, file);
                context.startService(new Intent(context,
                        com.pribetro.providers.uploads.UploadService.class));
            }
        } finally {
            // Also runs when DATA is missing or the MIME check throws, so the cursor is closed on
            // those paths too.
            if(cursor != null) {
                cursor.close();
            }
        }
        
    }

    /**
     * A null selection and null arguments make the update apply to every row of the uploads
     * provider, setting deleted to 1 on each.
     */
    public static void cancelUploads(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("deleted", 1);
        context.getContentResolver().update(com.pribetro.provider.Uploads.Impl.CONTENT_URI, cv, null, null);
    }
}
