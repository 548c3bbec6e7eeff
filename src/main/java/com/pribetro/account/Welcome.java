/*
 * Routes app start-up: when Preferences holds a saved account, it opens the main action inside
 * this app's own package with that account, marked as not new; otherwise it opens WelcomeActivity.
 * It finishes itself in both cases, so it never stays in the back stack.
 */
package com.pribetro.account;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.pribetro.Account;
import com.pribetro.Preferences;

/**
 * Opens the main screen for a saved account, or the welcome screen otherwise
 */
public class Welcome extends Activity {
  public static final String ACCOUNT_USERNAME_KEY = "account_username";
  public static final String ACCOUNT_PREMIUM_KEY = "account_premium";

  public static final String ACCOUNT_PASSWORD_KEY = "account_password";

  public static final String ACTION_4SHARED_MAIN = "com.lanvilor.intent.action.MAIN";

  public static final String EXTRA_4SHARED_ACCOUNT = "com.lanvilor.intent.extra.ACCOUNT";

  public static final String EXTRA_4SHARED_ACCOUNT_IS_NEW = "com.lanvilor.intent.extra.ACCOUNT_IS_NEW";

  public static final String EXTRA_FORCE_CHECK = "EXTRA_FORCE_CHECK";

  /**
   * CLEAR_TOP closes any activities above an existing Welcome in the task before routing starts
   * again.
   */
  public static void actionStart(final Activity fromActivity) {
    final Intent i = new Intent(fromActivity, Welcome.class);
    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    fromActivity.startActivity(i);
  }

  @Override
  public void onCreate(Bundle icicle) {
    super.onCreate(icicle);

    Account account = Preferences.getPreferences(this).getAccount();

    if (account != null) {
      Intent intent = new Intent(ACTION_4SHARED_MAIN);
      // Limiting the intent to this app's package means only its own activity receives the main
      // action.
      intent.setPackage(Utils.getPackageName(this));
      intent.putExtra(EXTRA_4SHARED_ACCOUNT, account);
      intent.putExtra(EXTRA_4SHARED_ACCOUNT_IS_NEW, false);
      startActivity(intent);
    } else {
      startActivity(new Intent(this, WelcomeActivity.class));
    }

    finish();
  }

}
