package com.pribetro.providers.uploads;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/** What the uploads ask of the system: the time and the active network. */
public class SystemFacade {
    private final Context mContext;

    public SystemFacade(Context context) {
        mContext = context;
    }

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }

    /** The active network, or null when there is none. */
    public NetworkInfo getActiveNetworkInfo() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm == null ? null : cm.getActiveNetworkInfo();
    }
}
