/*
 * Runs as a JUnit test: the test method does all the work, and printTexts walks the final view
 * tree. The file-hosting server runs as a child process for the whole run, and the finally block
 * destroys it, also when no activity answers an intent and the method returns early. Each step of
 * the chain builds the next activity from the intent that the previous one started, resolved
 * through the package manager.
 */
package com.lanvilor.music.plus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribetro.account.Welcome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;

import standin.DownloadsProvider;
import standin.FileHostingServer;
import standin.MediaStoreProvider;

/**
 * The app's start under Robolectric, which is its host here: starts the file-hosting stand-in,
 * installs the stand-ins of the platform download provider and media store (with the public
 * folders under external storage, as on a device), launches Welcome, opens each activity that the current one starts, then prints the screen that
 * opened with its visible texts and saves a screenshot of it to target/start-screen.png.
 * Run: mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false [-Dpublic.music=<folder of MP3s>]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // An empty public.music gives the server no folder of public music.
        String publicMusic = System.getProperty("public.music", "");
        // The port comes from the app's API URL, so the app's requests reach this process.
        Process server = FileHostingServer.spawn(
                new URL(RuntimeEnvironment.getApplication().getString(R.string.app_api_url)).getPort(),
                new File("target/standin-start/storage"),
                publicMusic.isEmpty() ? null : new File(publicMusic));
        try {
            Robolectric.setupContentProvider(DownloadsProvider.class, "downloads");
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
            Activity activity = Robolectric.buildActivity(Welcome.class).setup().get();
            Intent next;
            // The chain follows only activities that finish themselves after starting another; the
            // first one that stays open, or that starts nothing, is the screen shown.
            while (activity.isFinishing() && (next = shadowOf(activity).getNextStartedActivity()) != null) {
                // Resolving turns a possibly implicit intent into the class to build.
                ResolveInfo target = activity.getPackageManager().resolveActivity(next, 0);
                if (target == null) {
                    System.out.println("Nothing answers " + next);
                    return;
                }
                activity = Robolectric.buildActivity(
                        Class.forName(target.activityInfo.name).asSubclass(Activity.class), next).setup().get();
            }
            View screen = activity.getWindow().getDecorView();
            System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            printTexts(screen);
            // NATIVE graphics mode makes the draw into this bitmap render real pixels.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: target/start-screen.png");
        } finally {
            server.destroy();
        }
    }

    private static void printTexts(View view) {
        // A hidden view, or one with no visible area, is skipped together with all its children.
        if (!view.isShown() || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their texts print as well; empty texts are
        // left out.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
