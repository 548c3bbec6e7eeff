/*
 * Shows a preference screen loaded from the testing_settings XML. Before loading it, stores
 * app_api_url under connection_url whenever that value is missing or empty.
 */
package com.pribetro.account.testing;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.pribetro.R;

public class TestingSettings extends PreferenceActivity {
    private static final String CONNECTION_URL = "connection_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setTitle("\u0420\u045c\u0420\u00b0\u0421\u0403\u0421\u201a\u0421\u0402\u0420\u0455\u0420\u2116\u0420\u0454\u0420\u0451 \u0420\u0491\u0420\u00bb\u0421\u040f \u0421\u201a\u0420\u00b5\u0421\u0403\u0421\u201a\u0420\u0451\u0421\u0402\u0420\u0455\u0420\u0406\u0420\u00b0\u0420\u0405\u0420\u0451\u0421\u040f");

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String connectionUrl = prefs.getString(CONNECTION_URL, null);
        if (TextUtils.isEmpty(connectionUrl)) {
            // Written with a synchronous commit before the preference XML is loaded, so a
            // preference stored under this key finds the default already present.
            prefs.edit().putString(CONNECTION_URL, getString(R.string.app_api_url)).commit();
        }
        addPreferencesFromResource(R.xml.testing_settings);
    }
}
