/*
 * Screen for reporting a public file: it reads the file's URL and name from its intent, and a
 * SendTask sends the trimmed reason off the UI thread through Client.reportAbuse with the stored
 * account. The task returns null or an error text; on null the activity shows a confirmation and
 * closes, otherwise it shows the error and lets the user send again.
 */
package com.pribetro.core;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Preferences;
import com.pribetro.R;
import com.pribetro.ServerException;
import com.pribetro.account.Utils;

/**
 * Reports a public file (extras ABUSE_URL and ABUSE_FILENAME) to the service with the reason
 * that the user gives; Send is off while the reason is empty.
 */
public class ReportAbuseActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.report_abuse);
        final String url = getIntent().getStringExtra("ABUSE_URL");
        final String name = getIntent().getStringExtra("ABUSE_FILENAME");
        ((TextView) findViewById(R.id.abuse_file_name)).setText(name);
        final EditText reason = (EditText) findViewById(R.id.abuse_reason);
        final Button send = (Button) findViewById(R.id.abuse_send);
        // Starts off because the reason field starts empty; the watcher turns it on only while the
        // reason has non-whitespace text.
        send.setEnabled(false);
        reason.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
                send.setEnabled(s.toString().trim().length() > 0);
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
        });
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Turned off at once so a second tap can't start another report while one is
                // running.
                send.setEnabled(false);
                new SendTask(url, name, reason.getText().toString().trim()).execute();
            }
        });
    }

    private class SendTask extends AsyncTask<Object, Object, String> {
        private final String mUrl;
        private final String mName;
        private final String mReason;

        SendTask(String url, String name, String reason) {
            mUrl = url;
            mName = name;
            mReason = reason;
        }

        /** Null once the report is sent, else the error to show. */
        @Override
        protected String doInBackground(Object... params) {
            // With no stored account, the invalid username or password message is returned without
            // contacting the service.
            Account account = Preferences.getPreferences(ReportAbuseActivity.this).getAccount();
            if (account == null) {
                return getString(R.string.error_invalid_username_or_password);
            }
            try {
                // The app id is sent only when the encode_password resource is true; otherwise the
                // client omits it.
                Client.getClient(account.getConnectionUrl(), account.getLogin(), account.getPassword(),
                        getResources().getBoolean(R.bool.encode_password) ? Account.getAppId(ReportAbuseActivity.this) : null)
                        .reportAbuse(mUrl, mName, mReason);
                return null;
            } catch (ServerException e) {
                // A service error is worded by translateMessage; a client error gets its text from
                // getClientExceptionMessage.
                return Utils.translateMessage(ReportAbuseActivity.this, e.getMessage());
            } catch (Client.ClientException e) {
                return Utils.getClientExceptionMessage(ReportAbuseActivity.this, e);
            }
        }

        @Override
        protected void onPostExecute(String error) {
            Toast.makeText(ReportAbuseActivity.this, error == null ? getString(R.string.report_abuse_sent) : error,
                    Toast.LENGTH_LONG).show();
            if (error == null) {
                finish();
            } else {
                // Re-enabled only after a failure, so the user can retry with the same or an
                // edited reason.
                findViewById(R.id.abuse_send).setEnabled(true);
            }
        }
    }
}
