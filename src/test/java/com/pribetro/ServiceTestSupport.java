package com.pribetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.lanvilor.music.plus.ClientService;
import com.lanvilor.provider.plus.MediaStore;
import com.pribetro.app.UploadManager;
import com.pribetro.core.DownloadService;
import com.pribetro.providers.uploads.UploadService;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DownloadsProvider;
import standin.FileHostingServer;

/**
 * Base of the tests that run the app against the file-hosting stand-in: one server process for
 * the whole run, fresh preferences for each test.
 */
public abstract class ServiceTestSupport {
    /** The stand-in's public MP3 files: 13 blues tracks and one rock track. */
    protected static final String[] PUBLIC_MUSIC = { "Blues 01.mp3", "Blues 02.mp3", "Blues 03.mp3", "Blues 04.mp3",
        "Blues 05.mp3", "Blues 06.mp3", "Blues 07.mp3", "Blues 08.mp3", "Blues 09.mp3", "Blues 10.mp3", "Blues 11.mp3",
        "Blues 12.mp3", "Blues 13.mp3", "Morning Rock.mp3" };
    /** Where the stand-in keeps each file's bytes, under the file's id. */
    protected static final File STORAGE = new File("target/standin-tests/storage");
    private static Process sServer;
    private static final AtomicInteger sAccounts = new AtomicInteger();

    protected Context context;
    private final Map<Class<? extends Service>, ServiceController<? extends Service>> mServices = new HashMap<>();
    private int mStartId;

    @Before
    public void startServiceAndResetPreferences() throws Exception {
        context = RuntimeEnvironment.getApplication();
        Preferences.sPreferences = null;
        Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        synchronized (ServiceTestSupport.class) {
            if (sServer == null) {
                File publicMusic = new File("target/standin-tests/public");
                publicMusic.mkdirs();
                for (String name : PUBLIC_MUSIC) {
                    Files.write(new File(publicMusic, name).toPath(), ("ID3 " + name).getBytes("UTF-8"));
                }
                sServer = FileHostingServer.spawn(new URL(context.getString(R.string.app_api_url)).getPort(),
                        STORAGE, publicMusic);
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

    /**
     * Lets the services' background work end before the next test: waits for the requests, then
     * cancels the downloads and uploads the way the app does and waits until their services stop
     * themselves.
     */
    @After
    public void stopServices() throws Exception {
        waitFor(() -> !ClientService.inProgress());
        if (mServices.containsKey(DownloadService.class)) {
            ContentValues cancel = new ContentValues();
            cancel.put("control", 0);
            context.getContentResolver().update(MediaStore.Downloads.CONTENT_URI, cancel, null, null);
            waitFor(() -> stoppedBySelf(DownloadService.class));
        }
        if (mServices.containsKey(UploadService.class)) {
            UploadManager.cancelUploads(context);
            waitFor(() -> stoppedBySelf(UploadService.class));
        }
        for (ServiceController<? extends Service> service : mServices.values()) {
            service.destroy();
        }
    }

    /**
     * Saves the account as signing in does, with a new music folder on the service as the music
     * root, and returns that folder's id.
     */
    protected long signIn(String login) throws Exception {
        Client client = client(login, "secret");
        Preferences prefs = Preferences.getPreferences(context);
        prefs.setMusicRoot(client.createNewFolder(client.getRoot().getId(), "4music"));
        new Account(context, login, "secret").save(prefs);
        return prefs.getMusicRoot();
    }

    /** Puts a file into a folder of the account on the stand-in, as the service's web site does. */
    protected long putFile(String login, long folder, String name, byte[] bytes) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.app_api_url)
                .replace("/api", "/test/file?login=" + URLEncoder.encode(login, "UTF-8") + "&folder=" + folder
                        + "&name=" + URLEncoder.encode(name, "UTF-8"))).openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(bytes);
        try (InputStream in = connection.getInputStream()) {
            return Long.parseLong(new String(in.readAllBytes(), "UTF-8"));
        }
    }

    /**
     * A test's own call to the stand-in's test control, such as "account?login=...&premium=true"
     * or "next-upload?code=503".
     */
    protected void control(String call) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(context.getString(R.string.app_api_url)
                .replace("/api", "/test/" + call)).openConnection();
        connection.setRequestMethod("POST");
        assertEquals(200, connection.getResponseCode());
    }

    /**
     * The host's part: runs each service that the app started, reusing a running instance as the
     * device does.
     */
    protected void runStartedServices() throws Exception {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            ServiceController<? extends Service> service = mServices.get(type);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) {
                    service.destroy();
                }
                service = Robolectric.buildService(type, intent).create();
                mServices.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++mStartId);
        }
    }

    /** Whether the host ran the service and it then stopped itself. */
    protected boolean stoppedBySelf(Class<? extends Service> type) {
        return mServices.containsKey(type) && shadowOf(mServices.get(type).get()).isStoppedBySelf();
    }

    /**
     * Runs the main looper and the started services until the condition holds, while background
     * threads do their work.
     */
    public void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            runStartedServices();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out waiting");
    }
}
