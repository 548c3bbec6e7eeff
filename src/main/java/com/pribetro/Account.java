/*
 * Holds the signed-in account's login, password, API address and premium flag, built fresh from a
 * login form or read back from the app's Preferences. save writes every field to those shared
 * preferences and restore reads the same keys back, so a saved account round-trips through
 * restore.
 */
package com.pribetro;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pribetro.account.Welcome;

import java.io.Serializable;

/**
 * The signed-in account: its credentials, the API address it talks to and its premium flag.
 */
public class Account implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Key of the saved connection URL, kept apart from the connection_url testing setting that the
     * first constructor reads.
     */
    static final String CONNECTION_URL_KEY = "account_connection_url";

    private String mLogin;
    private String mPassword;
    private String mConnectionUrl;
    private boolean mPremium;

    /**
     * The connection URL is the testing setting connection_url, else the app's API address.
     */
    public Account(Context context, String login, String password) {
        mLogin = login;
        mPassword = password;
        // A fresh account keeps premium false until setPremium is called.
        mConnectionUrl = PreferenceManager.getDefaultSharedPreferences(context)
                .getString("connection_url", context.getString(R.string.app_api_url));
    }

    public Account(Preferences preferences) {
        restore(preferences);
    }

    public void restore(Preferences preferences) {
        // Missing keys come back as null strings and a false flag, so restoring from empty
        // preferences gives no login, password or URL.
        SharedPreferences prefs = preferences.getSharedPreferences();
        mLogin = prefs.getString(Welcome.ACCOUNT_USERNAME_KEY, null);
        mPassword = prefs.getString(Welcome.ACCOUNT_PASSWORD_KEY, null);
        mPremium = prefs.getBoolean(Welcome.ACCOUNT_PREMIUM_KEY, false);
        mConnectionUrl = prefs.getString(CONNECTION_URL_KEY, null);
    }

    public void save(Preferences preferences) {
        // commit writes synchronously, so the values are stored when save returns; it also marks
        // the account configured and records the login as prev_username.
        preferences.getSharedPreferences().edit()
                .putString(Welcome.ACCOUNT_USERNAME_KEY, mLogin)
                .putString(Welcome.ACCOUNT_PASSWORD_KEY, mPassword)
                .putBoolean(Welcome.ACCOUNT_PREMIUM_KEY, mPremium)
                .putString(CONNECTION_URL_KEY, mConnectionUrl)
                .putBoolean(Preferences.ACCOUNT_CONFIGURED, true)
                .putString("prev_username", mLogin)
                .commit();
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    public boolean isPremium() {
        return mPremium;
    }

    public void setPremium(boolean premium) {
        mPremium = premium;
    }

    public String getLogin() {
        return mLogin;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getConnectionUrl() {
        return mConnectionUrl;
    }
}
