package com.pribetro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import java.io.File;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import standin.FileHostingServer;

/**
 * Base of the tests that run the app against the file-hosting stand-in: one server process for
 * the whole run, fresh preferences for each test.
 */
public abstract class ServiceTestSupport {
    private static Process sServer;
    private static final AtomicInteger sAccounts = new AtomicInteger();

    protected Context context;

    @Before
    public void startServiceAndResetPreferences() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Preferences.sPreferences = null;
        synchronized (ServiceTestSupport.class) {
            if (sServer == null) {
                sServer = FileHostingServer.spawn(new URL(context.getString(R.string.app_api_url)).getPort(),
                        new File("target/standin-tests/storage"));
                final Process server = sServer;
                Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            }
        }
    }

    /** Signs up a new e-mail account, with the password "secret", on the stand-in. */
    protected String newServiceAccount() throws Exception {
        String login = "user" + System.nanoTime() + "-" + sAccounts.incrementAndGet() + "@example.com";
        client(login, "secret").signup();
        return login;
    }

    protected Client client(String login, String password) {
        return Client.getClient(context.getString(R.string.app_api_url), login, password, null);
    }

    /** Runs the main looper until the condition holds, while background threads do their work. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
