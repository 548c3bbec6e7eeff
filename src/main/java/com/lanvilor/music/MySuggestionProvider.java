package com.lanvilor.music;

import android.content.SearchRecentSuggestionsProvider;

/** The recent public-music searches, offered as suggestions. */
public class MySuggestionProvider extends SearchRecentSuggestionsProvider {
    public MySuggestionProvider() {
        setupSuggestions("com.lanvilor.music.MySuggestionProvider", DATABASE_MODE_QUERIES);
    }
}
