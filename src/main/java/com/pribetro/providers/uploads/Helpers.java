/*
 * Static checks for the upload code: whether external media is mounted, whether the active network
 * that SystemFacade reports is connected, and whether a path resolves inside external storage.
 * sRandom is one shared generator seeded from uptime.
 */
package com.pribetro.providers.uploads;

import android.net.NetworkInfo;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.IOException;
import java.util.Random;

public class Helpers {
    public static Random sRandom = new Random(SystemClock.uptimeMillis());

    public static boolean isExternalMediaMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isNetworkAvailable(SystemFacade system) {
        NetworkInfo info = system.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** Whether the file lies in external storage. */
    public static boolean isFilenameValid(String filename) {
        try {
            // Canonical paths fold away .. and symlinks first. The added separator keeps a sibling
            // such as /sdcard2/x from passing the prefix test for /sdcard.
            String storage = Environment.getExternalStorageDirectory().getCanonicalPath() + File.separator;
            return new File(filename).getCanonicalPath().startsWith(storage);
        } catch (IOException e) {
            return false;
        }
    }
}
