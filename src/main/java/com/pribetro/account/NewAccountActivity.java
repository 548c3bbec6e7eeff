/*
 * Registers a new account by reusing the sign-in layout with a reworked form: the login hint asks
 * for an email, the password drawable is removed, the confirmation field is shown and two optional
 * sections are hidden. One TextWatcher enables the button only when login and password are filled
 * and the confirmation matches the password. A click checks the email format; a valid address
 * starts AuthAsyncTask, which signs up and then does the same root and top-folder setup as
 * sign-in. On success the task saves the Account, returns both user and password and finishes. As
 * in sign-in, mDestroyed keeps callbacks away from a destroyed activity.
 */
package com.pribetro.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.EmailAddressValidator;
import com.pribetro.Preferences;
import com.pribetro.R;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;

/**
 * Activity that registers a new account
 */
public class NewAccountActivity extends Activity implements OnClickListener {
  /**
   * Set in onDestroy; it keeps posted alerts and onPostExecute from touching dialogs afterwards.
   */
  private boolean mDestroyed;
  private AuthAsyncTask mAsyncTask;

  private Button mButtonLaunch;

  /**
   * Bound to the main thread at construction, so showAlert can be called from the background task.
   */
  private Handler mMainThreadHandler = new Handler();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_account);

    final EditText loginView = (EditText) findViewById(R.id.editTextLogin);
    final EditText passwordView = (EditText) findViewById(R.id.editTextPassword);
    final EditText confirmPasswordView = (EditText) findViewById(R.id.editTextPasswordConfirm);

    // The confirmation never needs its own emptiness check: once it equals a non-empty password it
    // is non-empty too. Example: password "abc" with confirmation "ab" keeps the button disabled;
    // typing "c" enables it.
    TextWatcher tw = new TextWatcher() {
      public void afterTextChanged(Editable s) {
        boolean valid = false;

        if (Utils.requiredFieldValid(loginView) && Utils.requiredFieldValid(passwordView))
        {
          if (passwordView.getText().toString().equals(confirmPasswordView.getText().toString()))
          {
            valid = true;
          }
        }

        mButtonLaunch.setEnabled(valid);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    };

    loginView.addTextChangedListener(tw);
    passwordView.addTextChangedListener(tw);
    // Needed so that editing only the confirmation field also rechecks the match.
    confirmPasswordView.addTextChangedListener(tw);

    mButtonLaunch = (Button) findViewById(R.id.buttonAuth);
    mButtonLaunch.setText(R.string.account_sign_up);
    // The layout is shared with sign-in, so the button and the confirmation field are set to
    // visible here.
    mButtonLaunch.setVisibility(View.VISIBLE);
    mButtonLaunch.setEnabled(false);
    mButtonLaunch.setOnClickListener(this);

    loginView.setHint(R.string.account_email);
    // Removes every compound drawable from the password field, including the right-hand one that
    // sign-in uses for its forgot-password link.
    passwordView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    confirmPasswordView.setVisibility(View.VISIBLE);

    // The button label depends on the package name; other packages keep the label set above.
    if (getApplication().getPackageName().equals("com.lanvilor")) {
        mButtonLaunch.setText(R.string.account_sign_up);    
    } else if (getApplication().getPackageName().equals("com.forsync")) {
        mButtonLaunch.setText(R.string.account_register);
    }

    // Both sections may be missing from the layout, so each lookup is checked for null before it
    // is hidden.
    View shelfLayout = findViewById(R.id.layout_login_shelf);
    if (shelfLayout != null) {
        shelfLayout.setVisibility(View.GONE);
    }
    
    View choiceLayout = findViewById(R.id.layout_login_choice);
    if (choiceLayout != null) {
        choiceLayout.setVisibility(View.GONE);
    }

    WelcomeActivity.setupAppUrlLink(this);

    adjustToScreen(loginView, passwordView, confirmPasswordView);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    mDestroyed = true;

    // Null until a registration has been started.
    if (mAsyncTask != null) {
      mAsyncTask.cancel(true);
      // A cancelled task skips onPostExecute, so its progress dialog is closed here.
      mAsyncTask.mProgress.dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    // Adds no activity state of its own.
    super.onSaveInstanceState(outState);
  }

  public void onClick(View v) {
    if (v == mButtonLaunch) {
      final EditText userView = (EditText) findViewById(R.id.editTextLogin);
      final EditText passwordView = (EditText) findViewById(R.id.editTextPassword);
      final String user = userView.getText().toString();
      final String password = passwordView.getText().toString();
      // The email format is checked only on click, not in the watcher, so the button can be
      // enabled while the address is still invalid.
      if (EmailAddressValidator.isValidAddress(user)) {
        runRegistrationTask(user, password);
      } else {
        Toast.makeText(this, R.string.account_warning_email_not_valid, Toast.LENGTH_LONG).show();
        // Focus returns to the login field so the address can be fixed.
        userView.requestFocus();
      }

    }
  }

  private void runRegistrationTask(final String user, final String password) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // A "connection_url" preference overrides the built-in API address, the same way sign-in does.
    final String connectionUrl = prefs.getString("connection_url",
        getString(R.string.app_api_url));

    // A new task for each attempt, because an AsyncTask runs only once; onDestroy uses this
    // reference to cancel it.
    mAsyncTask = new AuthAsyncTask(connectionUrl, user, password);
    mAsyncTask.execute();
  }

  /**
   * Posts to the main thread because it is called from doInBackground.
   */
  private void showAlert(final String message) {
    final Activity activity = this;
    mMainThreadHandler.post(new Runnable() {
      public void run() {
        // The answer may come after the user has left the screen, which has no window then.
        if (mDestroyed) {
          return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(R.string.account_error)
            .setMessage(message)
            .setCancelable(true)
            .setPositiveButton(R.string.button_close, null);
        builder.show();
      }
    });
  }

  /**
   * Large screens get the recommended width and free orientation; other screens fill the parent
   * and are locked to portrait. The button is resized only for one package name.
   */
  private void adjustToScreen(final View loginView, final View passwordView, final View confirmPasswordView) {
    int width = ViewGroup.LayoutParams.FILL_PARENT;
    if (Utils.isScreenSizeLarge()) {
        width = WelcomeActivity.LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH;
    } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    if (getApplication().getPackageName().equals("com.lanvilor")) {
        mButtonLaunch.getLayoutParams().width = width;
    }

    loginView.getLayoutParams().width = width;
    passwordView.getLayoutParams().width = width;
    confirmPasswordView.getLayoutParams().width = width;
  }
  
  /**
   * An inner class, so it can read mDestroyed and call the activity's showAlert, setResult and
   * finish.
   */
  private class AuthAsyncTask extends AsyncTask<Object, Object, Boolean> {
    private Context mContext = NewAccountActivity.this;
    private String mConnectionUrl;
    private String mUser;
    private String mPassword;

    private boolean mIsPremium;

    private ProgressDialog mProgress;

    public AuthAsyncTask(final String connectionUrl, final String user, final String password) {
      mConnectionUrl = connectionUrl;
      mUser = user;
      mPassword = password;
    }

    @Override
    protected void onPreExecute() {
      // Not cancelable, so Back cannot dismiss the dialog while signup runs.
      mProgress = ProgressDialog.show(mContext, "",
          getString(R.string.account_progress), true, false);
    }

    @Override
    protected Boolean doInBackground(final Object... params) {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      // The app id is passed only when the encode_password resource is true.
      final Client client = Client.getClient(mConnectionUrl, mUser, mPassword,
          (getResources().getBoolean(R.bool.encode_password))? Account.getAppId(mContext) : null);

      try {
        // Creates the account. After that, the steps match sign-in: store the root id, read the
        // premium flag and ensure the top folder exists.
        client.signup();

        final RemoteFile rootDir = client.getRoot();
        final Preferences prefs = Preferences.getPreferences(getApplicationContext());
        // The root id is stored before the later steps, so it survives a failure further on.
        prefs.setRoot(rootDir.getId());

        mIsPremium = client.isAccountPremium();

        String topDirName = getString(R.string.app_top_dir);
        if (!TextUtils.isEmpty(topDirName)) {
          RemoteFile topDir = null;

          RemoteFile[] rootDirContents = client.getItems(rootDir.getId());

          // Looks for an exact, case-sensitive name match; a new folder is created only when
          // nothing matches.
          for (RemoteFile f : rootDirContents) {
            if (f.getName().equals(topDirName)) {
              topDir = f;
              break;
            }
          }

          if (topDir == null) {
            long topDirId = client.createNewFolder(rootDir.getId(), topDirName);
            topDir = client.getItemInfo(topDirId, true);
          }
          
          // Only these two names have their folder id recorded.
          if (topDirName.compareTo("4music") == 0) {
            prefs.setMusicRoot(topDir.getId());
          } else if (topDirName.compareTo("4photo") == 0) {
            prefs.setPhotoRoot(topDir.getId());
          }
        }
      } catch (ServerException e) {
        // On failure the alert is posted and false is returned, which leaves the form open.
        showAlert(Utils.translateMessage(mContext, e.getMessage()));
        return false;
      } catch (Client.ClientException e) {
        showAlert(Utils.getClientExceptionMessage(mContext, e));
        return false;
      }
      return true;
    }

    @Override
    protected void onPostExecute(final Boolean success) {
      // Does nothing after onDestroy, which has already closed the progress dialog.
      if (!mDestroyed) {
        mProgress.dismiss();

        if (success) {
          final Account account = new Account(mContext, mUser, mPassword);
          account.setPremium(mIsPremium);

          account.save(Preferences.getPreferences(mContext));

          // Unlike sign-in, the result carries the password as well as the user.
          setResult(Activity.RESULT_OK, new Intent()
              .putExtra("user", mUser)
              .putExtra("password", mPassword));
          finish();
        }
      }
    }
  }
}
