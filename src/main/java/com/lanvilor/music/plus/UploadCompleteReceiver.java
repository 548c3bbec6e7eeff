/*
 * Reacts to three upload broadcasts, told apart by action string. A notification click marks the
 * upload named by the data URI's last path segment as deleted and opens Welcome. A completion
 * reads the upload's parent and status; unless the status is an error, it marks the upload
 * deleted, finds the playlist whose remote_id equals that parent, and starts ClientService with
 * proc 3 and the playlist's local id. A failure is ignored.
 */
package com.lanvilor.music.plus;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.account.Welcome;
import com.pribetro.provider.Uploads;

public class UploadCompleteReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (action.equals("com.pribetro.intent.action.UPLOAD_NOTIFICATION_CLICKED")) {
			Uri data = intent.getData();
			Long id = Long.valueOf(data.getLastPathSegment());

			if (id != null) {
				deleteUpload(context, id.longValue());
			}

			Intent i = new Intent(context, Welcome.class);
			// A receiver's context is not an activity, so the new activity needs its own task.
			i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else if (action.equals("com.pribetro.intent.action.UPLOAD_COMPLETE")) {
			// A missing extra gives id 0, which is then looked up like any other id.
			long id = intent.getLongExtra("extra_upload_id", 0);
			Cursor cursor = null;
			Cursor cur = null;

			try {
				cursor = context.getContentResolver().query(
						ContentUris.withAppendedId(Uploads.Impl.CONTENT_URI, id),
						new String[] { "parent", "status" },
						null, null, null);

				if (cursor.moveToFirst()) {
					long parent = cursor.getLong(0);
					int status = cursor.getInt(1);
					cursor.close();

					if (!Uploads.Impl.isStatusError(status)) {
						deleteUpload(context, id);
						cur = context.getContentResolver().query(
									MediaStore.Audio.Playlists.CONTENT_URI,
									new String[] {
											"_id"
									}, "remote_id = " + parent, null, null);

						if (cur.moveToFirst()) {
							context.startService(new Intent(context, ClientService.class)
												.putExtra("proc", 3)
												.putExtra("id", cur.getLong(0)));
						}
					}
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}

				if (cur != null) {
					cur.close();
				}
			}
		} else if (action.equals("com.pribetro.intent.action.UPLOAD_FAILED")) {
			// failed uploads need no handling here
		}
	}

	private void deleteUpload(final Context context, long id) {
		ContentValues values = new ContentValues();
		values.put("deleted", 1);
		// The row is flagged with deleted = 1 through an update rather than removed with a delete
		// call.
		context.getContentResolver().update(ContentUris.withAppendedId(Uploads.Impl.CONTENT_URI, id), values, null, null);
	}
}
