package com.pribetro.provider;

import android.net.Uri;

/**
 * The uploads that UploadService runs. Statuses follow HTTP: 190-196 still to run or waiting,
 * 200 done, 400-599 errors (such as 488 too large, 491 unknown, 492 file error, 495 HTTP data
 * error, 498 no space left).
 */
public final class Uploads {
    public static final class Impl {
        public static final String AUTHORITY = "com.pribetro.provider.uploads";
        public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/my_uploads");

        public static boolean isStatusCompleted(int status) {
            return (status >= 200 && status < 300) || isStatusError(status);
        }

        public static boolean isStatusError(int status) {
            return status >= 400 && status < 600;
        }
    }
}
