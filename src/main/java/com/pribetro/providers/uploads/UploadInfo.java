/*
 * Holds one upload's fields as read from a provider row and decides from them whether the upload
 * may start now. UploadService builds an instance from its cursor on each pass and calls
 * isReadyToStart, which leans on checkCanUseNetwork and so on the active network read through
 * SystemFacade. UploadService then hands the same object to the upload's thread.
 * sendIntentIfRequested reads the row's status again before it broadcasts the result to this app's
 * package.
 */
package com.pribetro.providers.uploads;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.pribetro.app.UploadManager;
import com.pribetro.provider.Uploads;

/**
 * One upload as its row gave it when it was read.
 */
public class UploadInfo {
    static final int NETWORK_OK = 1;
    static final int NETWORK_NO_CONNECTION = 2;
    static final int NETWORK_TYPE_DISALLOWED_BY_REQUESTOR = 6;

    private final Context mContext;
    private final SystemFacade mSystemFacade;

    public long mId;
    public String mFileName;
    public String mMimeType;
    public long mParentDirId;
    public long mTotalBytes;
    public long mFileId;
    public String mUploadUri;
    public int mStatus;
    public int mControl;
    public int mNumFailed;
    public int mRetryAfter;
    public int mRedirectCount;
    public long mLastMod;
    public int mAllowedNetworkTypes;
    public String mTitle;
    /**
     * UploadService sets this before the upload's thread starts and reads it on each pass;
     * volatile makes a change from another thread visible.
     */
    public volatile boolean mHasActiveThread;

    public UploadInfo(Context context, SystemFacade systemFacade, Cursor row) {
        mContext = context;
        mSystemFacade = systemFacade;
        mId = row.getLong(row.getColumnIndexOrThrow("_id"));
        mFileName = row.getString(row.getColumnIndexOrThrow("_data"));
        mMimeType = row.getString(row.getColumnIndexOrThrow("mimetype"));
        mParentDirId = row.getLong(row.getColumnIndexOrThrow("parent"));
        mTotalBytes = row.getLong(row.getColumnIndexOrThrow("total_bytes"));
        mFileId = row.getLong(row.getColumnIndexOrThrow("file_id"));
        mUploadUri = row.getString(row.getColumnIndexOrThrow("upload_uri"));
        mStatus = row.getInt(row.getColumnIndexOrThrow("status"));
        mControl = row.getInt(row.getColumnIndexOrThrow("control"));
        mNumFailed = row.getInt(row.getColumnIndexOrThrow("numfailed"));
        // The method column packs two values: the low 28 bits give mRetryAfter and the bits above
        // give mRedirectCount, so 0x30000BB8 gives a retry of 3000 and a count of 3.
        int method = row.getInt(row.getColumnIndexOrThrow("method"));
        mRetryAfter = method & 0xfffffff;
        mRedirectCount = method >> 28;
        mLastMod = row.getLong(row.getColumnIndexOrThrow("lastread"));
        mAllowedNetworkTypes = row.getInt(row.getColumnIndexOrThrow("allowed_network_types"));
        mTitle = row.getString(row.getColumnIndexOrThrow("title"));
    }

    public Uri getMyUploadsUri() {
        return ContentUris.withAppendedId(Uploads.Impl.CONTENT_URI, mId);
    }

    /**
     * Whether UploadService should run the upload now: it is new, was left running, waits for the
     * network that is now usable, or its retry time has come.
     */
    boolean isReadyToStart() {
        switch (mStatus) {
            case 190:
            case 192:
                return true;
            case 194:
                // Ready once the clock reaches the last change plus the retry delay: with mLastMod
                // 10000 and mRetryAfter 3000 this is false at 12999 and true from 13000.
                return mSystemFacade.currentTimeMillis() >= mLastMod + mRetryAfter;
            case 195:
            case 196:
                // These two statuses wait on the network and start as soon as checkCanUseNetwork
                // allows it; every other status never starts here.
                return checkCanUseNetwork() == NETWORK_OK;
            default:
                return false;
        }
    }

    /** NETWORK_OK when the upload may use the active network, else why not. */
    public int checkCanUseNetwork() {
        NetworkInfo info = mSystemFacade.getActiveNetworkInfo();
        // No network at all and a network that is not connected both give NETWORK_NO_CONNECTION.
        if (info == null || !info.isConnected()) {
            return NETWORK_NO_CONNECTION;
        }
        // An allowed-types value of 2 permits only Wi-Fi; any other value accepts every connected
        // network.
        if (mAllowedNetworkTypes == 2 && info.getType() != ConnectivityManager.TYPE_WIFI) {
            return NETWORK_TYPE_DISALLOWED_BY_REQUESTOR;
        }
        return NETWORK_OK;
    }

    public String getLogMessageForNetworkError(int networkError) {
        switch (networkError) {
            case NETWORK_NO_CONNECTION:
                return "no network connection available";
            case NETWORK_TYPE_DISALLOWED_BY_REQUESTOR:
                return "network type disallowed by requestor: only Wi-Fi may be used";
            // NETWORK_OK and any unknown code land here.
            default:
                return "unknown error with network connectivity";
        }
    }

    /**
     * Called for a pause because the file is too large for a mobile network; no such limit is
     * kept, so checkCanUseNetwork never gives that reason.
     */
    public void notifyPauseDueToSize(boolean isWifiRequired) {
    }

    /** Broadcasts the upload's end: failed for an error status, else complete. */
    public void sendIntentIfRequested() {
        int status = mStatus;
        // The status is read again from the row because mStatus may be older than what the upload
        // wrote there; if the query gives no cursor or no row, mStatus is used.
        Cursor row = mContext.getContentResolver().query(getMyUploadsUri(), new String[] { "status" }, null, null, null);
        if (row != null) {
            if (row.moveToFirst()) {
                status = row.getInt(0);
            }
            row.close();
        }
        Intent intent = new Intent(Uploads.Impl.isStatusError(status)
                ? UploadManager.ACTION_UPLOAD_FAILED : UploadManager.ACTION_UPLOAD_COMPLETE);
        // Limiting the broadcast to this app's package keeps it from reaching other apps.
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(UploadManager.EXTRA_UPLOAD_ID, mId);
        mContext.sendBroadcast(intent);
    }
}
