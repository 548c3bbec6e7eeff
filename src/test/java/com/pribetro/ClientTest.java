/*
 * Checks how Client reports failures and how Account is persisted. Faults returned by the server
 * surface as ServerException, whose message Utils.translateMessage maps to app strings. Connection
 * and parse failures surface as Client.ClientException carrying the underlying cause. An Account
 * saved to Preferences comes back with the same fields.
 */
package com.pribetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.preference.PreferenceManager;

import com.pribetro.account.Utils;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class ClientTest extends ServiceTestSupport {

    @Test
    public void faultsBecomeServerExceptionsWithTheServiceMessage() throws Exception {
        // A fresh account makes the wrong-password case depend only on the password. The later
        // sign-up uses a login without an at sign, which the server rejects as not an e-mail.
        String login = newServiceAccount();
        try {
            client(login, "wrong").getRoot();
            fail();
        } catch (ServerException e) {
            assertEquals(context.getString(R.string.error_invalid_username_or_password),
                    Utils.translateMessage(context, e.getMessage()));
        }
        try {
            client("no-email", "pw").signup();
            fail();
        } catch (ServerException e) {
            assertEquals(context.getString(R.string.error_not_email), Utils.translateMessage(context, e.getMessage()));
        }
    }

    @Test
    public void ioAndParseFailuresBecomeClientExceptionsWithTheCause() throws Exception {
        String api = context.getString(R.string.app_api_url);
        try {
            // Nothing answers on localhost port 1, so login fails while connecting and the
            // IOException becomes the cause.
            Client.getClient("http://localhost:1/api", "a@b.c", "pw", null).login();
            fail();
        } catch (Client.ClientException e) {
            assertTrue(e.getCause() instanceof IOException);
            assertEquals(context.getString(R.string.network_error), Utils.getClientExceptionMessage(context, e));
        }
        try {
            // Replacing /api with /test/account points the client at a test route whose reply the
            // parser cannot read, so the cause is an XmlPullParserException.
            Client.getClient(api.replace("/api", "/test/account"), "a@b.c", "pw", null).login();
            fail();
        } catch (Client.ClientException e) {
            assertTrue(e.getCause() instanceof XmlPullParserException);
            assertEquals(context.getString(R.string.incorrect_server_response), Utils.getClientExceptionMessage(context, e));
        }
    }

    @Test
    public void accountSurvivesSaveAndRestore() {
        // The Account constructor reads connection_url from the default preferences, which is how
        // the restored copy comes back with the port 2 address.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("connection_url", "http://localhost:2/api").commit();
        Account account = new Account(context, "me@example.com", "pw");
        account.setPremium(true);
        account.save(Preferences.getPreferences(context));

        Account restored = new Account(Preferences.getPreferences(context));
        assertEquals("me@example.com", restored.getLogin());
        assertEquals("pw", restored.getPassword());
        assertEquals("http://localhost:2/api", restored.getConnectionUrl());
        assertTrue(restored.isPremium());
        // Saving also records the login as prev_username, which the welcome tour passes to the
        // sign-in screen.
        assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(context).getString("prev_username", null));
    }
}
