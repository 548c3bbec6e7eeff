package com.lanvilor.music.plus;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/** The music settings: file_transfer_wifi keeps uploads and downloads to Wi-Fi. */
public class MusicSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.music_settings);
    }
}
