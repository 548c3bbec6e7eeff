/*
 * Signs a user in to an existing account and hands the outcome back to the caller. The login and
 * password fields share one TextWatcher, which enables the button only while both fields hold
 * text. A click starts AuthAsyncTask, which shows a blocking progress dialog and logs in on a
 * background thread. It then stores the root folder id, reads the premium flag and makes sure the
 * app's top folder exists. Failures become a message that is posted to the main thread as an
 * alert; on success the task saves an Account, returns RESULT_OK with the user name and finishes.
 * The mDestroyed flag, set in onDestroy, stops the task and posted alerts from touching dialogs
 * once the activity is gone.
 */
package com.pribetro.account;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.pribetro.Account;
import com.pribetro.Client;
import com.pribetro.Preferences;
import com.pribetro.R;
import com.pribetro.RemoteFile;
import com.pribetro.ServerException;

/**
 * Activity that signs in to an existing account
 */
public class AccountActivity extends Activity implements OnClickListener {
  public static final String EXTRA_ACCOUNT = "com.pribetro.intent.extra.ACCOUNT";
  /**
   * Set only in onDestroy, and read by showAlert's runnable and by onPostExecute, so neither shows
   * nor dismisses a dialog on a destroyed activity.
   */
  private boolean mDestroyed;
  /**
   * The most recently started task; it stays null until the first click, which is why onDestroy
   * checks it before cancelling the task and closing its dialog.
   */
  private AuthAsyncTask mAsyncTask;

  private Button mButtonLaunch;

  /**
   * When true, onCreate shows the email-confirmation dialog; it is also written to the saved
   * instance state.
   */
  private boolean mRegistered;

  /**
   * Created while the activity is constructed on the main thread, so runnables posted from the
   * background task run on the UI thread.
   */
  private Handler mMainThreadHandler = new Handler();

  /**
   * Starts empty but can become null when the intent lacks the extra; TextUtils.isEmpty treats
   * null and empty alike.
   */
  private String mRegisteredUser = "";
  private String mRegisteredPassword = "";

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    setContentView(R.layout.activity_account);

    final EditText loginView = (EditText) findViewById(R.id.editTextLogin);
    final EditText passwordView = (EditText) findViewById(R.id.editTextPassword);
    // A touch on the password field's right-hand drawable opens the forgot-password page in a
    // browser; returning false leaves the touch unconsumed, so the field still takes focus and
    // places the cursor.
    passwordView.setOnTouchListener(new RightDrawableOnTouchListener(passwordView) {
      @Override
      public boolean onDrawableTouch(final MotionEvent event) {
        final Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(getString(R.string.app_forgot_password_url)));
        startActivity(i);
        return false;
      }
    });

    // One watcher serves both fields and rechecks both on any change, so clearing either field
    // disables the button again.
    TextWatcher tw = new TextWatcher() {
      public void afterTextChanged(Editable s) {
        boolean valid = false;

        if (Utils.requiredFieldValid(loginView) && Utils.requiredFieldValid(passwordView)) {
          valid = true;
        }

        mButtonLaunch.setEnabled(valid);
      }

      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
    };

    // The watchers are attached before the fields are prefilled below, so setText triggers them
    // and a fully prefilled form starts with the button enabled.
    loginView.addTextChangedListener(tw);
    passwordView.addTextChangedListener(tw);

    mButtonLaunch = (Button) findViewById(R.id.buttonAuth);
    mButtonLaunch.setText(R.string.account_enter);
    // Disabled until the watcher sees text in both fields.
    mButtonLaunch.setEnabled(false);
    mButtonLaunch.setOnClickListener(this);

    if (savedInstanceState != null) {
      mRegistered = savedInstanceState.getBoolean("registered");

      mRegisteredUser = savedInstanceState.getString("registered_user");
      mRegisteredPassword = savedInstanceState.getString("registered_password");
    }

    final Intent intent = getIntent();

    // The intent is read after the saved state, so its extras replace the restored values; a
    // missing extra gives false or null.
    if (intent != null) {
      mRegistered = intent.getBooleanExtra("registered", false);

      mRegisteredUser = intent.getStringExtra("user");
      mRegisteredPassword = intent.getStringExtra("password");
    }

    // With a known user but no password, focus moves to the password field so the user can type it
    // straight away.
    if (!TextUtils.isEmpty(mRegisteredUser)) {
      loginView.setText(mRegisteredUser);
      if (TextUtils.isEmpty(mRegisteredPassword)) {
        passwordView.requestFocus();
      }
    }
    // With a password supplied as well, the keyboard stays hidden and the button takes focus, so
    // one tap signs in.
    if (!TextUtils.isEmpty(mRegisteredPassword)) {
      passwordView.setText(mRegisteredPassword);
      getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
      mButtonLaunch.requestFocus();
    }

    // Shown each time onCreate runs with the flag set, which includes recreation from saved state.
    if (mRegistered) {
      showEmailConfirmationAlert();
    }

    WelcomeActivity.setupAppUrlLink(this);

    // Must run after mButtonLaunch is assigned, because adjustToScreen may change the button's
    // layout params.
    adjustToScreen(loginView, passwordView);
    
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();

    mDestroyed = true;

    if (mAsyncTask != null) {
      mAsyncTask.cancel(true);
      // A cancelled task skips onPostExecute, so its progress dialog is closed here.
      mAsyncTask.mProgress.dismiss();
    }
  }

  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    // Saved so that a recreated activity can restore the same prefill and dialog flag.
    outState.putBoolean("registered", mRegistered);

    outState.putString("registered_user", mRegisteredUser);
    outState.putString("registered_password", mRegisteredPassword);
  }

  public void onClick(View v) {
    if (v == mButtonLaunch) {
      // Fields are looked up again and read when the click happens, so the task gets the current
      // text.
      final EditText loginView = (EditText) findViewById(R.id.editTextLogin);
      final EditText passwordView = (EditText) findViewById(R.id.editTextPassword);
      final String login = loginView.getText().toString();
      final String password = passwordView.getText().toString();
      runLoginTask(login, password);
    }
  }

  private void runLoginTask(final String user, final String password) {
    final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // A "connection_url" entry in the default shared preferences overrides the built-in API
    // address; without that key the resource value is used.
    final String connectionUrl = prefs.getString("connection_url",
        getString(R.string.app_api_url));

    // Each call builds a new task, because an AsyncTask can be executed only once.
    mAsyncTask = new AuthAsyncTask(connectionUrl, user, password);
    mAsyncTask.execute();
  }

  private void showEmailConfirmationAlert() {
    final AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(getString(R.string.account_warning_verify, getString(R.string.app_base_name)))
        .setPositiveButton(R.string.button_close, null);
    builder.show();
  }

  /**
   * Can be called from any thread: doInBackground runs off the main thread, and dialogs have to be
   * built and shown on it, so the work is posted to the main-thread handler.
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
   * On large or extra-large screens the fields get a fixed recommended width and any orientation
   * is allowed; on other screens they fill the parent and the activity is locked to portrait.
   */
  private void adjustToScreen(final View loginView, final View passwordView) {
    int width = ViewGroup.LayoutParams.FILL_PARENT;
    if (Utils.isScreenSizeLarge()) {
        width = WelcomeActivity.LARGE_SCREEN_RECOMMENDED_FIELD_WIDTH;
    } else {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // Only for one specific package name does the button take the same width as the fields; in
    // other builds it keeps its layout width.
    if (getApplication().getPackageName().equals("com.lanvilor")) {
        mButtonLaunch.getLayoutParams().width = width;
    }

    // This runs in onCreate before the first layout pass, so editing the existing params in place
    // is enough for the new widths to apply.
    loginView.getLayoutParams().width = width;
    passwordView.getLayoutParams().width = width;
  }
  
  /**
   * An inner class, so it reads mDestroyed and calls showAlert, setResult and finish on the
   * activity that started it.
   */
  private class AuthAsyncTask extends AsyncTask<Object, Object, Boolean> {
    private Context mContext = AccountActivity.this;
    private String mConnectionUrl;
    private String mUser;
    private String mPassword;

    /**
     * Written on the background thread and read in onPostExecute; AsyncTask makes values set in
     * doInBackground visible there.
     */
    private boolean mIsPremium;

    /**
     * Set in onPreExecute, and closed by onPostExecute or, when the task is cancelled, by
     * onDestroy.
     */
    private ProgressDialog mProgress;

    public AuthAsyncTask(final String connectionUrl, final String user, final String password) {
      mConnectionUrl = connectionUrl;
      mUser = user;
      mPassword = password;
    }

    @Override
    protected void onPreExecute() {
      // Indeterminate and not cancelable, so the user cannot dismiss it with Back while the
      // request runs.
      mProgress = ProgressDialog.show(mContext, "",
          getString(R.string.account_progress), true, false);
    }

    @Override
    protected Boolean doInBackground(final Object... params) {
      android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

      // The app id goes to the client only when the encode_password resource is true; otherwise
      // null is passed.
      final Client client = Client.getClient(mConnectionUrl, mUser, mPassword,
          (getResources().getBoolean(R.bool.encode_password))? Account.getAppId(mContext) : null);

      try {
        // Any failure here throws, so none of the later steps run.
        client.login();

        final RemoteFile rootDir = client.getRoot();
        final Preferences prefs = Preferences.getPreferences(getApplicationContext());
        // The root id is stored before the remaining calls, so it is kept even if a later step
        // fails.
        prefs.setRoot(rootDir.getId());

        mIsPremium = client.isAccountPremium();

        String topDirName = getString(R.string.app_top_dir);
        // An empty top-folder name skips folder setup entirely.
        if (!TextUtils.isEmpty(topDirName)) {
          RemoteFile topDir = null;

          RemoteFile[] rootDirContents = client.getItems(rootDir.getId());

          // Takes the first item whose name matches exactly (case-sensitive); if none matches, the
          // folder is created under the root and its details are fetched.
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
          
          // The folder id is stored only for these two names; for any other name the folder is
          // made to exist but its id is not recorded.
          if (topDirName.compareTo("4music") == 0) {
            prefs.setMusicRoot(topDir.getId());
          } else if (topDirName.compareTo("4photo") == 0) {
            prefs.setPhotoRoot(topDir.getId());
          }
        }
      } catch (ServerException e) {
        // Both failure paths show an alert and return false, so onPostExecute only closes the
        // progress dialog and the form stays open for another try.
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
      // Skipped entirely after onDestroy, since the dialog has already been closed and the
      // activity no longer has a window.
      if (!mDestroyed) {
        mProgress.dismiss();

        if (success) {
          final Account account = new Account(mContext, mUser, mPassword);
          account.setPremium(mIsPremium);

          account.save(Preferences.getPreferences(mContext));

          // Only the user name is sent back to the caller; the password is kept inside the saved
          // Account.
          setResult(Activity.RESULT_OK, new Intent().putExtra("user", mUser));
          finish();
        }
      }
    }
  }

  /**
   * Reports touches that land on the right compound drawable of a text view.
   */
  public abstract class RightDrawableOnTouchListener implements OnTouchListener {
    /**
     * Tolerance in pixels added around the drawable's area on every side.
     */
    private int fuzz = 10;
    Drawable drawable;

    /**
     * Reads the drawables once, at construction. getCompoundDrawables lists them as left, top,
     * right, bottom, so index 2 is the right one; if it is null the listener never fires.
     */
    public RightDrawableOnTouchListener(final TextView view) {
      final Drawable[] drawables = view.getCompoundDrawables();
      if ((drawables != null) && (drawables.length == 4)) {
        this.drawable = drawables[2];
      }
    }

    public abstract boolean onDrawableTouch(final MotionEvent event);

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
      // Only ACTION_DOWN is checked, so the callback fires once per press.
      if ((event.getAction() == MotionEvent.ACTION_DOWN) && (this.drawable != null)) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final Rect bounds = this.drawable.getBounds();
        // x and y are relative to the view, and getRight() minus getLeft() is its width. Example:
        // width 400, right padding 20, drawable width 48, fuzz 10 accepts x from 322 to 390, and y
        // from the top padding minus 10 down to the height minus the bottom padding plus 10.
        if ((x >= (v.getRight() - v.getLeft() - v.getPaddingRight() - bounds.width() - this.fuzz))
            && (x <= (v.getRight() - v.getLeft() - v.getPaddingRight() + this.fuzz))
            && (y >= (v.getPaddingTop() - this.fuzz))
            && (y <= ((v.getHeight() - v.getPaddingBottom()) + this.fuzz))) {
          return onDrawableTouch(event);
        }
      }
      // Touches elsewhere are left unconsumed for the text field.
      return false;
    }
  }
}
