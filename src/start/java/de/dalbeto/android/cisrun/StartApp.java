/*
 * Runs the app's launcher activity under Robolectric against a local CISnetServer and prints what
 * the first screen holds: the activity and application class, the title, the visible menu items,
 * and the visible texts of each project row. The server starts before the activity so the screen
 * can reach it. The finally block stops the server whatever the run throws. When Robolectric runs
 * with native graphics, the test also draws the window into a PNG file.
 */
package de.dalbeto.android.cisrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import cisnet.CISnetServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: Robolectric as host starts the launcher activity of the manifest, with the CISnet
 * stand-in serving the folder cisnet.folder (default target/cisnet) on the port of the server
 * address resource, and prints what the screen shows. With native graphics (x86) it also writes
 * target/start-screen.png. Run: mvn -q test -Dstart
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The folder comes from the cisnet.folder system property, else target/cisnet. mkdirs
        // creates it before the server serves it.
        File served = new File(System.getProperty("cisnet.folder", "target/cisnet"));
        served.mkdirs();
        // The port is taken from the app's own server URL resource, so the app's requests and this
        // server meet on the same port. A URL without a port gives -1 from Uri.getPort.
        CISnetServer server = new CISnetServer(Uri.parse(context.getString(R.string.cisnet_server_url)).getPort(), served);
        server.start();
        try {
            // Storage is mounted before the activity starts, so the app's paths below shared
            // storage can be used from the first screen on.
            mountStorage();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The launch intent names the manifest's launcher class. It is loaded by name and
            // checked to be an Activity, so buildActivity starts whichever class the manifest
            // chooses.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Idling the main looper runs the work the start posted, so what is printed is the
            // settled screen.
            shadowOf(Looper.getMainLooper()).idle();

            System.out.println("Screen: " + activity.getClass().getSimpleName() + " of " + App.instance().getClass().getSimpleName());
            System.out.println("Title: " + activity.getActionBar().getTitle());
            // A PopupMenu supplies an empty Menu. Calling both create and prepare gives the items
            // with the enabled and visible states the activity sets for them.
            Menu menu = new PopupMenu(activity, null).getMenu();
            activity.onCreateOptionsMenu(menu);
            activity.onPrepareOptionsMenu(menu);
            System.out.println("Menu:");
            for (int i = 0; i < menu.size(); i++) {
                MenuItem item = menu.getItem(i);
                // Hidden items are skipped, and disabled ones are marked as such.
                if (item.isVisible()) System.out.println("  " + item.getTitle() + (item.isEnabled() ? "" : " (disabled)"));
            }
            ListView list = activity.findViewById(R.id.listView1);
            System.out.println("Projects: " + list.getAdapter().getCount());
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // getView with no recycled view builds a fresh row. texts then walks it, and each
                // visible TextView adds " [its text]".
                System.out.println("  Row " + (i + 1) + ":" + texts(list.getAdapter().getView(i, null, list)));
            }

            if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
                View decor = activity.getWindow().getDecorView();
                // The bitmap takes the decor view's size as laid out by setup, and decor.draw
                // paints the whole window into it.
                Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
                decor.draw(new Canvas(bitmap));
                try (OutputStream out = new FileOutputStream("target/start-screen.png")) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                System.out.println("Picture: target/start-screen.png");
            }
        } finally {
            server.stop();
        }
    }

    /**
     * Robolectric's device starts with its shared storage removed and without a storage volume; a
     * phone has it mounted.
     */
    static void mountStorage() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowEnvironment.addExternalDir("emulated/0");
    }

    /**
     * Collects visible texts depth-first. A hidden view adds nothing, and its children are skipped
     * too. A TextView adds " [text]" and is not descended into. A ViewGroup joins its children's
     * results in child order. Any other view gives an empty string.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        if (view instanceof TextView) return " [" + ((TextView) view).getText() + "]";
        StringBuilder texts = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
