/*
 * Enables Save only once the field holds a non-blank name, and returns that name, trimmed, with
 * RESULT_OK; backing out leaves the default canceled result.
 */
package com.lanvilor.music.plus;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

/**
 * Asks the name of a new playlist and returns it as the extra "playlist"; Save is off while the
 * name is empty.
 */
public class CreatePlaylist extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_playlist);
        final EditText name = (EditText) findViewById(R.id.playlist_name);
        final Button save = (Button) findViewById(R.id.playlist_save);
        // Off until the first text change, whatever text the layout starts with.
        save.setEnabled(false);
        name.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                // Trimmed before testing, so a name made only of spaces keeps Save off.
                save.setEnabled(s.toString().trim().length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Trimmed again, so the returned name has no outer spaces; for example, "  Road
                // Trip " returns "Road Trip".
                setResult(RESULT_OK, new Intent().putExtra("playlist", name.getText().toString().trim()));
                finish();
            }
        });
    }
}
