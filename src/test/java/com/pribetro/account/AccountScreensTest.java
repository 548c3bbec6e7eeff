/*
 * Exercises the account screens in Robolectric: the launcher activity that routes to the tour or
 * the main screen, the welcome tour, sign-in, registration and the testing settings. Sign-in and
 * registration talk to the server that ServiceTestSupport runs, so tests use fresh logins and let
 * waitFor poll until background tasks finish. latestAlert finds error dialogs while skipping
 * progress dialogs. Saved state is checked through Preferences, and the server side through
 * Client.
 */
package com.pribetro.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetro.Account;
import com.pribetro.Preferences;
import com.pribetro.R;
import com.pribetro.RemoteFile;
import com.pribetro.ServiceTestSupport;
import com.pribetro.account.testing.TestingSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest extends ServiceTestSupport {

    @Test
    public void launchOpensTheTourWithoutAccountAndTheMainScreenWithOne() {
        // With no saved account, Welcome opens the tour and finishes itself.
        Welcome first = Robolectric.buildActivity(Welcome.class).setup().get();
        assertEquals(WelcomeActivity.class.getName(),
                shadowOf(first).getNextStartedActivity().getComponent().getClassName());
        assertTrue(first.isFinishing());

        new Account(context, "saved@example.com", "pw").save(Preferences.getPreferences(context));
        // Once an account is saved, the same launch sends the main action limited to this package.
        // The intent carries the Account as a serializable extra and the is-new flag false,
        // because this account was loaded rather than created.
        Welcome again = Robolectric.buildActivity(Welcome.class).setup().get();
        Intent main = shadowOf(again).getNextStartedActivity();
        assertEquals(Welcome.ACTION_4SHARED_MAIN, main.getAction());
        assertEquals(context.getPackageName(), main.getPackage());
        assertEquals("saved@example.com",
                ((Account) main.getSerializableExtra(Welcome.EXTRA_4SHARED_ACCOUNT)).getLogin());
        assertFalse(main.getBooleanExtra(Welcome.EXTRA_4SHARED_ACCOUNT_IS_NEW, true));
    }

    @Test
    public void welcomeTourShowsFourPagesWithDotsAndOpensTheOtherScreens() {
        // The tour passes the remembered prev_username to the sign-in screen as the "user" extra.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("prev_username", "old@example.com").commit();
        WelcomeActivity tour = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        ViewPager pager = (ViewPager) tour.findViewById(R.id.welcome_view_pager);
        WelcomeDotsLayout dots = (WelcomeDotsLayout) tour.findViewById(R.id.welcome_dots_layout);
        // There are four pages and one dot per page.
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(4, dots.getChildCount());
        TextView firstPage = (TextView) pager.getChildAt(0).findViewById(R.id.textView1);
        // The first page shows the first feature string with the app name filled into its format
        // placeholder.
        assertEquals(String.format(context.getResources().getStringArray(R.array.welcome_features)[0],
                context.getString(R.string.app_name)), firstPage.getText().toString());

        // Dragging left by one full pager width moves to page 1. Dot 1 then shows the active
        // drawable and dot 0 the plain one, and getCreatedFromResId tells which resource each
        // drawable came from.
        pager.beginFakeDrag();
        pager.fakeDragBy(-pager.getWidth());
        pager.endFakeDrag();
        assertEquals(R.drawable.dot_active, shadowOf(((ImageView) dots.getChildAt(1)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.dot, shadowOf(((ImageView) dots.getChildAt(0)).getDrawable()).getCreatedFromResId());

        tour.findViewById(R.id.buttonAuth).performClick();
        Intent signIn = shadowOf(tour).getNextStartedActivity();
        assertEquals(AccountActivity.class.getName(), signIn.getComponent().getClassName());
        assertEquals("old@example.com", signIn.getStringExtra("user"));
        tour.findViewById(R.id.buttonRegisterMode).performClick();
        assertEquals(NewAccountActivity.class.getName(),
                shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
        // The tap point lands inside the container's top padding, horizontally centred and halfway
        // down the padding. For example, with the container at (0, 100), width 480 and top padding
        // 40, the point is (240, 120).
        View container = tour.findViewById(R.id.viewPagerContainer);
        int[] at = new int[2];
        container.getLocationInWindow(at);
        float x = at[0] + container.getWidth() / 2f, y = at[1] + container.getPaddingTop() / 2f;
        // A down and an up at the same point 10 ms apart form a plain tap. Idling the main looper
        // lets the click handler run, and it opens TestingSettings.
        tour.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        tour.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(TestingSettings.class.getName(),
                shadowOf(tour).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInChecksTheAccountCreatesTheMusicFolderAndSavesIt() throws Exception {
        // Only the user extra is passed, so the password field starts empty and the sign-in button
        // is disabled.
        String login = newServiceAccount();
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("user", login)).setup().get();
        EditText password = (EditText) screen.findViewById(R.id.editTextPassword);
        Button enter = (Button) screen.findViewById(R.id.buttonAuth);
        assertFalse(enter.isEnabled());

        password.setText("wrong");
        enter.performClick();
        // Sign-in runs in the background, so waitFor polls until a non-progress alert appears. A
        // failed check saves no account.
        waitFor(() -> latestAlert() != null);
        assertEquals(context.getString(R.string.error_invalid_username_or_password),
                shadowOf(latestAlert()).getMessage().toString());
        assertNull(Preferences.getPreferences(context).getAccount());

        password.setText("secret");
        enter.performClick();
        // With the right password the screen saves the account and finishes with RESULT_OK.
        waitFor(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Preferences prefs = Preferences.getPreferences(context);
        assertEquals(login, prefs.getAccount().getLogin());
        // The saved root id matches the server's root. That root holds exactly one item, the music
        // folder created at sign-in, whose id is saved as the music root.
        RemoteFile root = client(login, "secret").getRoot();
        assertEquals(root.getId(), prefs.getRoot());
        RemoteFile[] top = client(login, "secret").getItems(root.getId());
        assertEquals(1, top.length);
        assertEquals("4music", top[0].getName());
        assertEquals(top[0].getId(), prefs.getMusicRoot());
    }

    @Test
    public void registeringNeedsAnEmailLoginThenCreatesAndSavesTheAccount() throws Exception {
        WelcomeActivity tour = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        tour.findViewById(R.id.buttonRegisterMode).performClick();
        Intent request = shadowOf(tour).getNextStartedActivity();
        // The register button started this screen for a result, and the same request later routes
        // that result back to the tour.
        NewAccountActivity screen = Robolectric.buildActivity(NewAccountActivity.class, request).setup().get();
        EditText login = (EditText) screen.findViewById(R.id.editTextLogin);
        ((EditText) screen.findViewById(R.id.editTextPassword)).setText("pass1");
        ((EditText) screen.findViewById(R.id.editTextPasswordConfirm)).setText("pass1");

        // A login without an at sign is caught on the device: a toast appears and no dialog opens.
        login.setText("no-at-sign");
        screen.findViewById(R.id.buttonAuth).performClick();
        assertEquals(context.getString(R.string.account_warning_email_not_valid), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());

        // nanoTime keeps the address unique, so the sign-up does not collide with an account
        // already on the shared server.
        String email = "new" + System.nanoTime() + "@example.com";
        login.setText(email);
        screen.findViewById(R.id.buttonAuth).performClick();
        waitFor(screen::isFinishing);
        // Logging in with the new address shows the account exists on the server, not only in
        // preferences.
        client(email, "pass1").login();
        assertEquals(email, Preferences.getPreferences(context).getAccount().getLogin());

        // Once the screen's result is handed back, the tour opens the main screen with the is-new
        // flag true and finishes.
        shadowOf(tour).receiveResult(request, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Intent main = shadowOf(tour).getNextStartedActivity();
        assertEquals(Welcome.ACTION_4SHARED_MAIN, main.getAction());
        assertTrue(main.getBooleanExtra(Welcome.EXTRA_4SHARED_ACCOUNT_IS_NEW, false));
        assertTrue(tour.isFinishing());

        // This is a second registration with the address just taken. The task is read from the
        // mAsyncTask field, and the activity is destroyed while the task runs. Once the task has
        // finished, no alert may appear, so its result is not shown on a destroyed screen.
        ActivityController<NewAccountActivity> left = Robolectric.buildActivity(NewAccountActivity.class, request).setup();
        ((EditText) left.get().findViewById(R.id.editTextLogin)).setText(email);
        left.get().findViewById(R.id.buttonAuth).performClick();
        AsyncTask<?, ?, ?> task = ReflectionHelpers.getField(left.get(), "mAsyncTask");
        left.pause().stop().destroy();
        waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertNull(latestAlert());
    }

    @Test
    public void testingSettingsHoldTheApiAddressThatSignInUses() throws Exception {
        TestingSettings settings = Robolectric.buildActivity(TestingSettings.class).setup().get();
        // After setup, connection_url in the default preferences holds the API address from the
        // resources.
        assertNotNull(settings.findPreference("connection_url"));
        assertEquals(context.getString(R.string.app_api_url),
                PreferenceManager.getDefaultSharedPreferences(context).getString("connection_url", null));

        // Pointing connection_url at port 1 affects sign-in but not newServiceAccount. That method
        // builds its client from the resource string, so the account is still created.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("connection_url", "http://localhost:1/api").commit();
        String login = newServiceAccount();
        // With both extras filled in, the button works at once. Sign-in then goes to the
        // unreachable address, ends in the network error alert and saves nothing.
        AccountActivity screen = Robolectric.buildActivity(AccountActivity.class,
                new Intent().putExtra("user", login).putExtra("password", "secret")).setup().get();
        screen.findViewById(R.id.buttonAuth).performClick();
        waitFor(() -> latestAlert() != null);
        assertEquals(context.getString(R.string.network_error), shadowOf(latestAlert()).getMessage().toString());
        assertNull(Preferences.getPreferences(context).getAccount());
    }

    /**
     * ProgressDialog extends AlertDialog, so a request's progress dialog would otherwise count as
     * the latest alert. Returning null for it keeps waitFor polling until a real alert replaces
     * it.
     */
    private static AlertDialog latestAlert() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog instanceof ProgressDialog ? null : dialog;
    }
}
