/*
 * Runs one upload of a local file on its own background thread, holding a partial wake lock for
 * the whole run. run() first checks the account's size and free-space limits and either resumes a
 * server-side file already started or creates a new one. It then posts the file as a multipart
 * request in a loop that repeats only when a redirect throws RetryUpload, and finishes by sending
 * an MD5 digest of the file. Failures travel as StopRequest carrying a final status. Whatever the
 * outcome, the finally block closes the source stream and writes that status, retry data and file
 * details to the upload's database row.
 */
package com.pribetro.providers.uploads;

import android.content.ContentValues;
import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.CommonUtils;
import com.pribetro.Preferences;
import com.pribetro.R;
import com.pribetro.ServerException;
import com.pribetro.provider.Uploads;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.AbstractHttpMessage;

/**
 * Runs an actual upload.
 */
public class UploadThread extends Thread {
    private Context mContext;
    /**
     * Supplies the current time for database stamps and progress throttling, and is passed to the
     * network availability check.
     */
    private SystemFacade mSystemFacade;
    /**
     * The upload's row data: read for ids, file details, retry count and control flags. Its
     * mHasActiveThread flag is cleared when the thread ends.
     */
    private UploadInfo mInfo;

    /**
     * State for the entire upload.
     */
    private static class State {
        /**
         * Taken from the upload's total bytes and compared against the server's maximum file size
         * and free space before any request.
         */
        public long mFileSize;
        /**
         * Server-side file id, sent as the resumableFileId part of each request and to
         * uploadFinishFile.
         */
        public long mFileId;
        public long mParentDirId;
        /**
         * Address each POST goes to; handleRedirect replaces it before the retry.
         */
        public String mUploadUri;
        public String mFilename;
        public String mMimeType;
        /** The source file's stream of the last attempt, closed when the thread ends. */
        public InputStream mStream;
        /**
         * Set in startUploadSession when the server still reports the previously started file, so
         * its stored id and address are reused.
         */
        public boolean mContinuingUpload = false;
        /**
         * Set only by a 301 or 303 redirect, and written to the "parent" column when not null.
         */
        public String mNewUri;
        /**
         * Set by handleServiceUnavailable and by getFinalStatusForHttpError when they choose
         * retry; notifyThroughDatabase then raises numfailed instead of resetting it.
         */
        public boolean mCountRetry = false;
        /**
         * Delay in milliseconds derived from a Retry-After header; it stays 0 when there is none.
         */
        public int mRetryAfter = 0;
        /**
         * Starts from the count held in the upload info, so the limit of five in handleRedirect
         * includes that count too.
         */
        public int mRedirectCount = 0;
        public boolean mGotData = false;

        /**
         * Bytes written to the request body so far. It is sent as resumableFirstByte and is the
         * offset skipped in the source file.
         */
        public long mBytesSoFar = 0;

        public State(UploadInfo info) {
            // Normalised so that parameters and case differences don't reach the database.
            mMimeType = sanitizeMimeType(info.mMimeType);
            mParentDirId = info.mParentDirId;
            mRedirectCount = info.mRedirectCount;
            mFilename = info.mFileName;
            mFileSize = info.mTotalBytes;
            mBytesSoFar = 0;
        }
    }

    /**
     * Created fresh for each request attempt, so progress throttling starts over whenever the
     * upload is retried.
     */
    private static class InnerState {
        /**
         * Nothing in this class assigns it; while it is null, handleEndOfUpload also records
         * total_bytes.
         */
        public String mHeaderContentLength;
        /**
         * Byte count and time of the last progress write; reportProgress compares against both.
         */
        public long mBytesNotified = 0;
        public long mTimeLastNotification = 0;
     }
    
    /**
     * Raised from methods called by executeUpload() to indicate that the upload should be
     * retried immediately.
     */
    private class RetryUpload extends Throwable {}

    /**
     * Raised from methods called from executeUpload to indicate that the upload should not
     * continue
     */
    private class StopRequest extends Throwable {
        /**
         * Status written to the database by notifyUploadCompleted when this request ends the
         * upload.
         */
        public int mFinalStatus;

        public StopRequest(int finalStatus, String message) {
            super(message);
            mFinalStatus = finalStatus;
        }

        public StopRequest(int finalStatus, String message, Throwable throwable) {
            super (message, throwable);
            mFinalStatus = finalStatus;
        }
    }

    /**
     * Constructor for the upload thread
     */
    public UploadThread(Context context, SystemFacade systemFacade, UploadInfo uploadInfo) {
        mContext = context;
        mSystemFacade = systemFacade;
        mInfo = uploadInfo;
    }

    /**
     * Performs upload
     */
    @Override
    public void run() {
        // Background priority keeps the upload from competing with foreground work.
        android.os.Process.setThreadPriority(
                android.os.Process.THREAD_PRIORITY_BACKGROUND);

        State state = new State(mInfo);

        DefaultHttpClient client = null;
        // Starting value only; the success path and each catch assign the status the finally block
        // reports.
        int finalStatus = 491;
        PowerManager.WakeLock wakeLock = null;

        try {
            PowerManager pm = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock keeps the CPU running while the screen is off. The finally block
            // releases it on every exit.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "UploadManager");
            wakeLock.acquire();

            // Must run before the request loop, because it sets mFileId and mUploadUri, which the
            // request needs.
            startUploadSession(state);

            if (Constants.LOGV) {
                Log.v("UploadManager", "initiating upload for " + mInfo.mFileName);
            }
            // One client serves every attempt in the loop; its connection manager is shut down in
            // the finally block.
            client = new DefaultHttpClient();

            boolean finished = false;
            // Only RetryUpload, thrown after a redirect, repeats the loop. A StopRequest or any
            // other throwable leaves it for the outer catches.
            while (!finished) {
                Log.i("UploadManager", "Initiating request for upload " + mInfo.mId);
                // A new request is built each time because a redirect may have changed mUploadUri.
                HttpPost request = new HttpPost(state.mUploadUri);
                try {
                    executeUpload(state, client, request);
                    finished = true;
                } catch (RetryUpload exc) {
                    // fall through
                } finally {
                    // Aborting releases the connection after both success and failure, so the next
                    // attempt starts clean.
                    request.abort();
                }
            }

            // Reached only after a request got status 200.
            finishUploadSession(state);

            if (Constants.LOGV) {
                Log.v("UploadManager", "download completed for " + mInfo.mFileName);
            }

            finalStatus = 200;
        } catch (StopRequest error) {
            Log.w("UploadManager", "Aborting request for upload " + mInfo.mId + ": " + error.getMessage());
            finalStatus = error.mFinalStatus;
        } catch (Throwable ex) {
            Log.w("UploadManager", "Exception for id " + mInfo.mId + ": " + ex);
            finalStatus = 491;
        } finally {
            if (wakeLock != null) {
                wakeLock.release();
            }
            if (client != null) {
                client.getConnectionManager().shutdown();
            }

            // Runs on every outcome so the source stream opened for the last attempt is closed
            // before the status is recorded.
            cleanupDestination(state, finalStatus);
            notifyUploadCompleted(finalStatus, state.mCountRetry, state.mRetryAfter, state.mRedirectCount,
                    state.mGotData, state.mFilename, state.mNewUri, state.mMimeType);
            
            mInfo.mHasActiveThread = false;
        }
    }
    
    /**
     * Create upload session, get the file id from it and upload start file.
     */
    private void startUploadSession(State state) throws StopRequest {
        // getClient returns null when no account is stored; the upload then ends with 491.
        Client client = getClient(mContext);
        if ( client == null ) {
            throw new StopRequest(491,
                    "Client account not authorized");
        }

        try {
            // Example: a 10,000,000-byte file against a 5,000,000-byte maximum stops with 488
            // before any data is sent.
            long maxFileSize = client.getMaxFileSize();
            if ( state.mFileSize > maxFileSize ) {
                throw new StopRequest(488,
                        "File size shouldn't exceed " + maxFileSize
                        + " bytes; attempt to upload " + state.mFileSize + " bytes");
            }

            long freeSpace = client.getFreeSpace();
            if ( state.mFileSize > freeSpace ) {
                throw new StopRequest(498,
                        "Only " + freeSpace + " bytes free left on server");
            }

            // Resumes only when a stored file id and bytes already sent are both present and the
            // server still reports the started file.
            if (mInfo.mFileId != 0 && state.mBytesSoFar > 0) {
                state.mContinuingUpload = client.uploadStartedFileExists(mInfo.mFileId);
            }

            if ( state.mContinuingUpload ) {
                state.mFileId = mInfo.mFileId;
                state.mUploadUri = mInfo.mUploadUri;
            } else {
                // A new upload needs a session key for the parent directory and the data center
                // that will receive the file. Together they give the form URL the body is posted
                // to.
                String sessionKey = client.createUploadSessionKey(state.mParentDirId);
                Integer dataCenter = client.getNewFileDataCenter();
                String uploadFormUrl = client.getUploadFormUrl(dataCenter, sessionKey);
                String fileName = (new File(state.mFilename)).getName();
                // Registers only the base name and size with the server, which returns the new
                // file's id.
                state.mFileId = client.uploadStartFile(
                        state.mParentDirId, fileName, state.mFileSize);
                state.mUploadUri = uploadFormUrl;
            }

            // Storing the id and address in the upload's row lets a later run find the started
            // file again.
            ContentValues values = new ContentValues();
            values.put("file_id", state.mFileId);
            values.put("upload_uri", state.mUploadUri);
            mContext.getContentResolver().update(
                    mInfo.getMyUploadsUri(), values, null, null);

        } catch (ServerException e) {
            // The status depends on network availability and the number of earlier failures, as
            // chosen in getFinalStatusForHttpError.
            throw new StopRequest(getFinalStatusForClientError(state),
                    "soap api response: " + e.toString(), e);
        } catch (Client.ClientException e) {
            // Uses the underlying cause, when there is one, so the log shows the real failure
            // rather than the wrapper.
            Throwable cause = e.getCause() == null ? e : e.getCause();
            throw new StopRequest(getFinalStatusForClientError(state),
                    "while trying to execute soap api request: " + cause.toString(), cause);
        }
    }

    /**
     * Called once the request body has been accepted. It computes the MD5 of the whole source file
     * and passes it with the file id to uploadFinishFile. Any server or client error ends the
     * upload with 491 and sets no retry counting.
     */
    private void finishUploadSession(State state) throws StopRequest {
        Client client = getClient(mContext);
        if ( client == null ) {
            throw new StopRequest(491,
                    "Client account not authorized");
        }

        try {
            String messageDigest = getFileMessageDigest(state);
            client.uploadFinishFile(state.mFileId, messageDigest);
        } catch (ServerException e) {
            throw new StopRequest(491,
                    "failed to finish upload");
        } catch (Client.ClientException e) {
            throw new StopRequest(491,
                    "failed to finish upload - server error");
        }
    }

    /**
     * Reads the entire source file in 64 KiB chunks into an MD5 digest and returns it as hex text
     * through CommonUtils. Open and read errors stop the upload with 492.
     */
    private String getFileMessageDigest(State state) throws StopRequest {
        BufferedInputStream istream = null;
        try {
            try {
                istream = new BufferedInputStream(new FileInputStream(state.mFilename));
                MessageDigest md = MessageDigest.getInstance("MD5");
                byte[] buffer = new byte[65536];
                int read;
                // read returns -1 at end of file, which ends the loop.
                while (0 < (read = istream.read(buffer))) {
                    md.update(buffer, 0, read);
                }
                // Closed and set to null here so the finally block doesn't close it a second time.
                istream.close();
                istream = null;
                return CommonUtils.digestToHexString(md);
            } catch (FileNotFoundException ex) {
                throw new StopRequest(492,
                        "while opening source for calculating message digist: " + ex.toString(), ex);
            } catch (IOException ex) {
                throw new StopRequest(492,
                        "while opening source for calculating message digist: " + ex.toString(), ex);
            } catch (NoSuchAlgorithmException ex) {
                // Every Java platform must provide MD5, so a missing algorithm is rethrown
                // unchecked rather than given a status.
                throw new RuntimeException(ex);
            }
        } finally {
            if (istream != null) {
                try {
                    istream.close();
                } catch (IOException ignored) {}
            }
        }
    }

    /**
     * Fully executes a single upload request - setup, send the request, handle the response.
     */
    private void executeUpload(
            State state, DefaultHttpClient client, HttpPost request)
                    throws StopRequest, RetryUpload {
        // One attempt's steps, in order: build the body, check the network, send, then vet the
        // status.
        InnerState innerState = new InnerState();

        // The source stream is opened here, before the network check. If that check stops the
        // upload, closeDestination closes the stream.
        setupSourceFile(state, innerState, request);
        addRequestHeaders(innerState, request);

        checkConnectivity(state);

        HttpResponse response = sendRequest(state, client, request);
        // Returns normally only for status 200; every other status throws StopRequest or
        // RetryUpload.
        handleExceptionalStatus(state, innerState, response);

        if (Constants.LOGV) {
            Log.v("UploadManager", "received response for " + mInfo.mFileName);
        }

        // Records the byte counts that a successful attempt sent.
        handleEndOfUpload(state, innerState);
    }

    /**
     * Check the current connectivity based on the network preferences for this upload
     */
    private void checkConnectivity(State state) throws StopRequest {
        // Any value other than 1 stops the upload. 3 and 4 give status 196 and call
        // notifyPauseDueToSize with true and false respectively; every other value gives 195.
        int networkUsable = mInfo.checkCanUseNetwork();
        if (networkUsable != 1) {
            int status = 195;
            if (networkUsable == 3) {
                status = 196;
                mInfo.notifyPauseDueToSize(true);
            } else if (networkUsable == 4) {
                status = 196;
                mInfo.notifyPauseDueToSize(false);
            }
            throw new StopRequest(status, mInfo.getLogMessageForNetworkError(networkUsable));
        }
    }

    private void cleanupDestination(State state, int finalStatus) {
        // Delegates to closeDestination for every outcome, success included.
        closeDestination(state);
    }

    /**
     * Called just before the thread finishes, regardless of status, to close the input/output
     * streams
     */
    private void closeDestination(State state) {
        try {
            // Closes the stream of a request whose entity never read it to the end, and clears it
            // so it isn't closed again.
            if (state.mStream != null) {
                state.mStream.close();
                state.mStream = null;
            }
        } catch (IOException ex) {
            if (Constants.LOGV) {
                Log.v("UploadManager", "exception when closing the file after download : " + ex);
            }
            // nothing can really be done if the file can't be closed
        }
    }

    /**
     * Check if the upload was paused or cancelled.
     */
    private void checkPausedOrCanceled(State state) throws StopRequest {
        // Reads mControl under the upload info's lock; a value of 1 stops the upload with 193. A
        // status of 490 stops it with 490.
        synchronized (this.mInfo) {
            if (mInfo.mControl == 1) {
                throw new StopRequest(
                        193, "download paused by owner");
            }
        }
        if (mInfo.mStatus == 490) {
            throw new StopRequest(490, "download canceled");
        }
    }

    /**
     * Report upload progress through the database if necessary.
     */
    private void reportProgress(State state, InnerState innerState) {
        // Writes progress only when both thresholds are passed. Example: 10,000 new bytes after
        // 2,000 ms are written, while 3,000 new bytes are not, however long ago the last write
        // was. The first write of an attempt waits only for the byte threshold, because the last
        // time starts at 0.
        long now = mSystemFacade.currentTimeMillis();
        long bytesDelta = state.mBytesSoFar - innerState.mBytesNotified;
        long timeDelta = now - innerState.mTimeLastNotification;

        if (bytesDelta > 4096L
                && timeDelta > 1500L) {
            ContentValues values = new ContentValues();
            values.put("current_bytes", state.mBytesSoFar);
            mContext.getContentResolver().update(
                    mInfo.getMyUploadsUri(), values, null, null);
            innerState.mBytesNotified = state.mBytesSoFar;
            innerState.mTimeLastNotification = now;
        }
    }

    /**
     * Finish a successful upload - store the number of bytes sent.
     */
    private void handleEndOfUpload(State state, InnerState innerState) throws StopRequest {
        // The final current_bytes replaces the throttled progress value with the exact count of
        // bytes sent.
        ContentValues values = new ContentValues();
        values.put("current_bytes", state.mBytesSoFar);
        if (innerState.mHeaderContentLength == null) {
            values.put("total_bytes", state.mBytesSoFar);
        }
        mContext.getContentResolver().update(
                mInfo.getMyUploadsUri(), values, null, null);
    }

    private void logNetworkState() {}

    /**
     * Check the HTTP response for status and other data.
     */
    private void handleExceptionalStatus(
            State state, InnerState innerState, HttpResponse response)
                    throws StopRequest, RetryUpload {
        // A 503 with fewer than five earlier failures always throws from handleServiceUnavailable.
        // A 503 after five or more failures falls through to handleOtherStatus.
        int statusCode = response.getStatusLine().getStatusCode();
        if (statusCode == 503
                && mInfo.mNumFailed < 5) {
            handleServiceUnavailable(state, response);
        }
        // A redirect throws unless the response has no Location header. In that case
        // handleOtherStatus handles the 3xx code.
        if (statusCode == 301 ||
                statusCode == 302 ||
                statusCode == 303 ||
                statusCode == 307) {
            handleRedirect(state, response, statusCode);
        }
        if (statusCode != 200) {
            handleOtherStatus(state, innerState, statusCode);
        } 
    }

    /**
     * Handle a status that we don't know how to deal with properly.
     */
    private void handleOtherStatus(State state, InnerState innerState, int statusCode)
            throws StopRequest {
        int finalStatus;
        // Codes that Uploads.Impl treats as errors are kept as the final status. Any other 3xx
        // becomes 493, and everything else becomes 494.
        if (Uploads.Impl.isStatusError(statusCode)) {
            finalStatus = statusCode;
        } else if (statusCode >= 300 && statusCode < 400) {
            finalStatus = 493;
        } else {
            finalStatus = 494;
        }
        throw new StopRequest(finalStatus, "http error " + statusCode);
    }

    /**
     * Handle a 3xx redirect status.
     */
    private void handleRedirect(State state, HttpResponse response, int statusCode)
            throws StopRequest, RetryUpload {
        if (Constants.LOGVV) {
            Log.v("UploadManager", "got HTTP redirect " + statusCode);
        }
        // Checked before the Location header is read. Example: a redirect arriving when the count
        // is already 5 stops with 497 instead of following it.
        if (state.mRedirectCount >= 5) {
            throw new StopRequest(497, "too many redirects");
        }
        Header header = response.getFirstHeader("Location");
        if (header == null) {
            return;
        }
        if (Constants.LOGVV) {
            Log.v("UploadManager", "Location :" + header.getValue());
        }

        String newUri;
        try {
            newUri = new URI(state.mUploadUri).resolve(new URI(header.getValue())).toString();
        } catch(URISyntaxException ex) {
            if (Constants.LOGV) {
                Log.d("UploadManager", "Couldn't resolve redirect URI " + header.getValue()
                        + " for " + state.mUploadUri);
            }
            throw new StopRequest(495, "Couldn't resolve redirect URI");
        }
        // The count rises and the address changes before RetryUpload, so run() builds the next
        // request for the new address.
        ++state.mRedirectCount;
        state.mUploadUri = newUri;
        if (statusCode == 301 || statusCode == 303) {
            // permanent redirects are also recorded as the new URI
            state.mNewUri = newUri;
        }
        // The new URI has received nothing yet, so the file is sent again from its first byte.
        state.mBytesSoFar = 0;
        throw new RetryUpload();
    }

    /**
     * Handle a 503 Service Unavailable status by processing the Retry-After header.
     */
    private void handleServiceUnavailable(State state, HttpResponse response)
            throws StopRequest {
        if (Constants.LOGVV) {
            Log.v("UploadManager", "got HTTP response code 503");
        }
        // Set even when the header is missing or unreadable, so the 503 counts as a failed
        // attempt.
        state.mCountRetry = true;
        Header header = response.getFirstHeader("Retry-After");
        if (header != null) {
            try {
                if (Constants.LOGVV) {
                    Log.v("UploadManager", "Retry-After :" + header.getValue());
                }
                // Example: a header of 10 is raised to 30, has a random 0 to 30 added (say 12,
                // giving 42), and becomes 42,000 ms. A value of 100,000 is capped at 86,400 before
                // the random part. A negative value becomes 0 with no random part.
                state.mRetryAfter = Integer.parseInt(header.getValue());
                if (state.mRetryAfter < 0) {
                    state.mRetryAfter = 0;
                } else {
                    if (state.mRetryAfter < 30) {
                        state.mRetryAfter = 30;
                    } else if (state.mRetryAfter > 86400) {
                        state.mRetryAfter = 86400;
                    }
                    state.mRetryAfter += Helpers.sRandom.nextInt(31);
                    state.mRetryAfter *= 1000;
                }
            } catch (NumberFormatException ex) {
                // ignored - retryAfter stays 0 in this case.
            }
        }
        // Always ends the upload with 194; the thread itself never waits out the delay.
        throw new StopRequest(194,
                "got 503 Service Unavailable, will retry later");
    }

    /**
     * Send the request to the server.
     */
    private HttpResponse sendRequest(
            State state, DefaultHttpClient client, HttpPost request)
                    throws StopRequest {
        try {
            // Executing the request writes the entity, so pause checks and progress updates run
            // inside this call.
            return client.execute(request);
        } catch (IllegalArgumentException ex) {
            // Raised by the client for a request it can't execute, such as one with an unusable
            // address; ends with 495.
            throw new StopRequest(495,
                    "while trying to execute request: " + ex.toString(), ex);
        } catch (IOException ex) {
            // A pause or cancel that stopped the body being written ends the upload with its own
            // status.
            checkPausedOrCanceled(state);
            logNetworkState();
            // Media that is not mounted takes priority over the network-based status.
            if (!Helpers.isExternalMediaMounted()) {
                throw new StopRequest(499,
                        "external media not mounted while writing destination file");
            } else {
                throw new StopRequest(getFinalStatusForHttpError(state),
                        "while trying to execute request: " + ex.toString(), ex);
            }
        }
    }

    /**
     * Choose the final status after a failed request: wait for network, retry later,
     * or give up once the retry limit is reached.
     */
    private int getFinalStatusForHttpError(State state) {
        int finalStatus;
        // Example: with a network available, four earlier failures give 194 with retry counting,
        // and five give 495. With no network the status is 195 and the failure isn't counted.
        if (! Helpers.isNetworkAvailable(mSystemFacade)) {
            finalStatus = 195;
        } else if (mInfo.mNumFailed < 5) {
            state.mCountRetry = true;
            finalStatus = 194;
        } else {
            Log.w("UploadManager", "reached max retries for " + mInfo.mId);
            finalStatus = 495;
        }
        return finalStatus;
    }

    /**
     * Errors from the account client are classified by the same network and retry rule as HTTP
     * failures.
     */
    private int getFinalStatusForClientError(State state) {
        return getFinalStatusForHttpError(state);
    }

    /**
     * Prepare the multipart request body from the source file, skipping the bytes
     * already uploaded.
     */
    private void setupSourceFile(State state, InnerState innerState, HttpPost request)
            throws StopRequest {
        if (state.mFilename != null) {
            // Each check stops with 492 before any stream is opened.
            if (! Helpers.isFilenameValid(state.mFilename)) {
                throw new StopRequest(492,
                        "found invalid internal source filename");
            }
            File f = new File(state.mFilename);
            if (!f.exists()) {
                throw new StopRequest(492,
                        "source file doesn't exist");
            }
            
            // An empty file is rejected rather than sent as an empty body.
            if (f.length() == 0) {
                throw new StopRequest(492,
                        "found invalid internal source file with empty contents");
            }

            ForSharedFileEntity entity = new ForSharedFileEntity(
                    HttpMultipartMode.BROWSER_COMPATIBLE, state, innerState);
            StringBody fileId, firstByte;
            try {
                // Concatenating with "" turns the numbers into the text the string parts carry.
                fileId = new StringBody(state.mFileId + "");
                firstByte = new StringBody(state.mBytesSoFar + "");
            } catch (UnsupportedEncodingException ex) {
                throw new RuntimeException(ex);
            }
            // The server uses these two parts to know which file the bytes belong to and where
            // they start.
            entity.addPart("resumableFileId", fileId);
            entity.addPart("resumableFirstByte", firstByte);

            BufferedInputStream in;
            try {
                in = new BufferedInputStream(new FileInputStream(state.mFilename));
                // Positions the stream at mBytesSoFar, so only the bytes not yet counted are sent.
                in.skip(state.mBytesSoFar);
            } catch (FileNotFoundException ex) {
                throw new StopRequest(492,
                        "file not found when opening input stream for source file");
            } catch (IOException ex) {
                if (!Helpers.isExternalMediaMounted()) {
                    throw new StopRequest(499,
                            "external media not mounted while opening source file");
                } else {
                    throw new StopRequest(492,
                            "io error when opening input stream for source file");
                }
            }

            // The file part is named after the file itself; the stream stays open because the
            // entity reads from it, and closes it, when the request is written. A request that is
            // never written leaves it to closeDestination.
            state.mStream = in;
            entity.addPart(f.getName(), new InputStreamBody(in, f.getName()));

            request.setEntity(entity);
        } else {
            // Thrown unchecked and caught by run()'s general catch, which reports 491.
            throw new RuntimeException("no upload file name");
        }
    }

    private void addRequestHeaders(InnerState innerState, AbstractHttpMessage request) {
    }
    
    /**
     * Record the final status of the upload in the database and send the completion
     * intent if requested.
     */
    private void notifyUploadCompleted(
            int status, boolean countRetry, int retryAfter, int redirectCount, boolean gotData,
            String filename, String uri, String mimeType) {
        // The row is always updated; the completion intent goes out only for statuses Uploads.Impl
        // treats as completed.
        notifyThroughDatabase(
                status, countRetry, retryAfter, redirectCount, gotData,
                filename, uri, mimeType);
        if (Uploads.Impl.isStatusCompleted(status)) {
            mInfo.sendIntentIfRequested();
        }
    }

    /**
     * Writes the final status, file name, MIME type, time and retry delay to the upload's row,
     * plus the permanent redirect address when there is one. numfailed is reset to 0 when no retry
     * was counted, set to 1 when gotData is true, and otherwise raised by one. Example: two
     * earlier failures and a 503 give 3.
     */
    private void notifyThroughDatabase(
            int status, boolean countRetry, int retryAfter, int redirectCount, boolean gotData,
            String filename, String uri, String mimeType) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("_data", filename);
        if (uri != null) {
            values.put("parent", uri);
        }
        values.put("mimetype", mimeType);
        values.put("lastread", mSystemFacade.currentTimeMillis());
        values.put("method", retryAfter);
        if (!countRetry) {
            values.put("numfailed", 0);
        } else if (gotData) {
            values.put("numfailed", 1);
        } else {
            values.put("numfailed", mInfo.mNumFailed + 1);
        }
        mContext.getContentResolver().update(
                mInfo.getMyUploadsUri(), values, null, null);
    }

    /**
     * Trims, lower-cases and drops any parameters. Example: " Text/HTML; charset=UTF-8" becomes
     * "text/html". A null input raises a NullPointerException, which is caught and returned as
     * null.
     */
    private static String sanitizeMimeType(String mimeType) {
        try {
            mimeType = mimeType.trim().toLowerCase(Locale.ENGLISH);
            
            final int semicolonIndex = mimeType.indexOf(';');
            if (semicolonIndex != -1) {
                mimeType = mimeType.substring(0, semicolonIndex);
            }
            return mimeType;
        } catch (NullPointerException npe) {
            return null;
        }
    }

    /**
     * Builds a client from the stored account's URL, login and password. The app id is passed only
     * when the encode_password resource is true. Returns null when no account is stored.
     */
    private static Client getClient(Context context) {
        Preferences prefs = Preferences.getPreferences(context);
        Account account = prefs.getAccount();
        if ( account != null ) {
            return Client.getClient(account.getConnectionUrl(),
                    account.getLogin(), account.getPassword(),
                    (context.getResources().getBoolean(R.bool.encode_password) ?
                        Account.getAppId(context) : null) );
        } else {
            return null;
        }
    }

    /**
     * A multipart entity whose writeTo sends the whole body through CountingOutputStream. Every
     * chunk is therefore checked for pause or cancel, counted into mBytesSoFar and reported as
     * progress.
     */
    private class ForSharedFileEntity extends MultipartEntity {
        /**
         * Counts the bytes written to the request and reports upload progress.
         */
        private class CountingOutputStream extends FilterOutputStream {
            /**
             * Array writes go straight to this stream, bypassing FilterOutputStream's byte-by-byte
             * array write.
             */
            private OutputStream wrappedOutputStream;

            public CountingOutputStream(OutputStream out) {
                super(out);
                wrappedOutputStream = out;
            }

            @Override
            public void write(byte[] b, int off, int len) throws IOException {
                try {
                    checkPausedOrCanceled(state);
                } catch (StopRequest stop) {
                    // Ends the request; sendRequest checks again and stops with this status.
                    throw new IOException(stop.getMessage());
                }
                try {
                    wrappedOutputStream.write(b, off, len);
                    // Counts every byte of the body, including multipart boundaries and the string
                    // parts, not only bytes of the file.
                    state.mBytesSoFar += len;
                    reportProgress(state, innerState);
                    if (Constants.LOGVV) {
                        Log.v("UploadManager", "uploaded " + state.mBytesSoFar
                                + " for " + mInfo.mFileName);
                    }
                } catch (IOException ex) {
                    logNetworkState();
                    // Stores the count reached before the failure before rethrowing, so the row
                    // doesn't lag behind the throttled progress.
                    ContentValues values = new ContentValues();
                    values.put("current_bytes", state.mBytesSoFar);
                    mContext.getContentResolver().update(
                            mInfo.getMyUploadsUri(), values, null, null);
                    throw ex;
                }
            }

            @Override
            public void write(int b) throws IOException {
                // Single-byte writes go through FilterOutputStream directly, so they are neither
                // counted nor checked for pause.
                super.write(b);
            }
        }

        /**
         * The wrapper is reused while the same output stream is passed again, and replaced when a
         * different one arrives.
         */
        private OutputStream lastOutputStream_;
        private CountingOutputStream outputStream_;
        /**
         * Shared with CountingOutputStream, which updates the byte count and the throttling state
         * as it writes.
         */
        State state;
        InnerState innerState;

        public ForSharedFileEntity(HttpMultipartMode mode, State state, InnerState innerState) {
            super(mode);
            this.state = state;
            this.innerState = innerState;
        }

        @Override
        public void writeTo(final OutputStream outstream) throws IOException {
            if (lastOutputStream_ == null || !lastOutputStream_.equals(outstream)) {
                lastOutputStream_ = outstream;
                outputStream_ = new CountingOutputStream(outstream);
            }
            super.writeTo(outputStream_);
        }
    }
}
