/*
 * Shared helpers for the Robolectric tests. They reset the app's data paths on freshly mounted
 * storage, and write project folders, CRN files, interview data and CPI archives in the Demo
 * group. They also drive the project list screen through its rows, menus, dialogs and transfers.
 * Tests call freshDevice first, because project writes below CISGlobal.DATA_PATH. The screen
 * helpers idle the main looper after posting actions, so assertions see the finished state.
 */
package de.dalbeto.android.cisrun;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import de.dalbeto.android.xmlrpc.CISXmlRpcManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A fresh device with projects on it, and the screens as a person uses them.
 */
final class Fixtures {

    /**
     * Each project folder built here lies at Gruppen/Demo/Projekte/<name>, both on the device and
     * inside a CPI.
     */
    static final String GROUP = "Demo";

    /** Paths computed anew for this test's device, with its shared storage mounted. */
    static void freshDevice() {
        // Clearing DATA_PATH before ensurePathsInitialized makes the paths be computed again for
        // this device rather than carried over from an earlier test. Storage is mounted first so
        // the new paths lie on it.
        CISGlobal.DATA_PATH = null;
        StartApp.mountStorage();
        CISGlobal.ensurePathsInitialized();
    }

    /**
     * header(3, 7, null) gives "[PROJECT]\nVERSION=3\nREVISION=7\n". A non-null key appends an
     * [UPLOAD] section with CISNETKEY=key.
     */
    static String header(int version, int revision, String cisnetKey) {
        return "[PROJECT]\nVERSION=" + version + "\nREVISION=" + revision + "\n" + (cisnetKey != null ? "[UPLOAD]\nCISNETKEY=" + cisnetKey + "\n" : "");
    }

    /**
     * The header is followed by a NUL byte and more data, including a second VERSION line.
     * ISO-8859-1 keeps each char as one byte. ProjectListTest's expected "Version 3.7" shows that
     * the VERSION=9 after the NUL is not taken as part of the header.
     */
    static byte[] crn(String header) {
        return (header + "\0engine data\n[NOT]\nVERSION=9").getBytes(StandardCharsets.ISO_8859_1);
    }

    /** Installs a project with the given CRN header and language files. */
    static File project(String name, String header, String... languages) throws IOException {
        File folder = new File(CISGlobal.DATA_PATH, "Gruppen/" + GROUP + "/Projekte/" + name);
        FileUtils.writeByteArrayToFile(new File(folder, name + ".CRN"), crn(header));
        // Each language becomes an empty <language>.LNG file. The list shows one row per language,
        // so DE and EN give two rows.
        for (String language : languages) FileUtils.touch(new File(folder, language + ".LNG"));
        return folder;
    }

    static File interviewData(File projectFolder, String fileName) throws IOException {
        File file = new File(projectFolder, "Daten/" + fileName);
        // The file lands in the project's Daten folder, with parent folders created as needed. A
        // project holding such a .ALP file shows the caution mark in ProjectListTest.
        FileUtils.writeStringToFile(file, "1=yes\n", StandardCharsets.UTF_8);
        return file;
    }

    /** A CPI of a project with the language DE. */
    static byte[] cpi(String name, String header) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip in the try writes its central directory. That is why toByteArray comes
        // after the block.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            String folder = "Gruppen/" + GROUP + "/Projekte/" + name + "/";
            zip.putNextEntry(new ZipEntry(folder + name + ".CRN"));
            zip.write(crn(header));
            // DE.LNG is an empty entry: it has no write, and closing the zip ends it.
            zip.putNextEntry(new ZipEntry(folder + "DE.LNG"));
        }
        return bytes.toByteArray();
    }

    static CISdroidActivity startList() {
        // setup runs create, start and resume. The idle that follows runs the work those steps
        // posted.
        CISdroidActivity activity = Robolectric.buildActivity(CISdroidActivity.class).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView list(Activity activity) {
        return activity.findViewById(R.id.listView1);
    }

    static int rowCount(Activity activity) {
        return list(activity).getAdapter().getCount();
    }

    static View row(Activity activity, int position) {
        // A null convert view makes getView build the row anew on each call. A row fetched before
        // a click does not show the click's effect, so fetch it again.
        return list(activity).getAdapter().getView(position, null, list(activity));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static Menu optionsMenu(Activity activity) {
        // Create and then prepare, as before a menu is shown, so the enabled and visible states
        // are current.
        Menu menu = new PopupMenu(activity, null).getMenu();
        activity.onCreateOptionsMenu(menu);
        activity.onPrepareOptionsMenu(menu);
        return menu;
    }

    /** Long press on a row, then the item of its context menu. */
    static void contextItem(Activity activity, int position, int itemId) {
        ContextMenu menu = new ContextMenuBuilder(activity);
        // The menu info carries only the position, with no target view and id 0.
        // onCreateContextMenu fills the menu so that findItem finds the item to select.
        activity.onCreateContextMenu(menu, list(activity), new AdapterView.AdapterContextMenuInfo(null, position, 0));
        activity.onContextItemSelected(menu.findItem(itemId));
    }

    static void clickPositive() {
        // Presses the positive button of the newest AlertDialog. Idling lets the work posted by
        // the click run.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** Waits for the running transfer to end and lets the screen handle its messages. */
    static void finishTransfer() throws InterruptedException {
        // Polls every 10 ms, up to 1000 rounds (about 10 seconds), until the XML-RPC manager
        // reports itself available. A timeout ends the loop without failing. The further 100 ms
        // gives messages from the transfer time to be posted before idle handles them.
        for (int i = 0; i < 1000 && !CISXmlRpcManager.getInstance().isAvailable(); i++) Thread.sleep(10);
        Thread.sleep(100);
        idle();
    }
}
