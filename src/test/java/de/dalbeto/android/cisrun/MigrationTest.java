/*
 * Tests moving an old CIS folder in shared storage into the app's data folder. One path copies
 * directly when the app may manage all files. The other copies from a folder tree the person picks
 * through the system picker. The tests also cover the info dialog that offers the move. Each test
 * starts on a fresh device with an old folder holding project Alt (version 2.1 with no upload key)
 * and Ini/Settings.ini, and with the manage-all-files mode left at its default.
 */
package de.dalbeto.android.cisrun;

import static de.dalbeto.android.cisrun.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {

    @Before
    public void setUp() throws Exception {
        freshDevice();
        // The old folder lies at CIS directly in shared storage, apart from DATA_PATH.
        File old = new File(Environment.getExternalStorageDirectory(), "CIS");
        FileUtils.writeByteArrayToFile(new File(old, "Gruppen/Demo/Projekte/Alt/Alt.CRN"), crn(header(2, 1, null)));
        FileUtils.writeStringToFile(new File(old, "Ini/Settings.ini"), "[GLOBAL]\n", StandardCharsets.UTF_8);
        // MODE_DEFAULT means not granted. The direct-path test switches to MODE_ALLOWED before the
        // list starts.
        storageManager(AppOpsManager.MODE_DEFAULT);
    }

    /** Whether the person has let the app manage all files. */
    private static void storageManager(int mode) {
        Context context = RuntimeEnvironment.getApplication();
        // The mode is set for the app's own uid and package name under the manage-external-storage
        // op.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, context.getApplicationInfo().uid, context.getPackageName(), mode);
    }

    private static void assertMigrated(CISdroidActivity activity) throws InterruptedException {
        // The looper is first advanced 250 ms. Then the test polls every 20 ms, up to 250 times
        // (about 5 seconds), until any toast appears, and that toast must be the success text.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        for (int i = 0; i < 250 && ShadowToast.getTextOfLatestToast() == null; i++) {
            Thread.sleep(20);
            idle();
        }
        assertEquals(activity.getString(R.string.migration_completed_successfully), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(CISGlobal.DATA_PATH, "Gruppen/Demo/Projekte/Alt/Alt.CRN").isFile());
        assertTrue(new File(CISGlobal.DATA_PATH, "Ini/Settings.ini").isFile());
        // Alt has no language files, so the language part after the space is empty, as with Kunden
        // in ProjectListTest.
        assertEquals("Alt ", text(row(activity, 0), R.id.project_title));
        // Once the migration is done, the menu item turns disabled.
        assertFalse(optionsMenu(activity).findItem(R.id.menu_migrate_old_projects).isEnabled());
    }

    @Test
    public void directPathCopiesTheOldFolders() throws Exception {
        storageManager(AppOpsManager.MODE_ALLOWED);
        CISdroidActivity activity = startList();
        assertTrue(optionsMenu(activity).findItem(R.id.menu_migrate_old_projects).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.menu_migrate_old_projects);
        assertMigrated(activity);
    }

    @Test
    public void safPathCopiesFromThePickedTreeAndLeavesNoFileCutOffByAReadError() throws Exception {
        // An empty file on disk makes Daten/1.ALP part of the old tree. Its content is served from
        // the stream registered below.
        FileUtils.touch(new File(Environment.getExternalStorageDirectory(), "CIS/Daten/1.ALP"));
        Uri tree = DocumentsContract.buildTreeDocumentUri("test.documents", "CIS");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(
                DocumentsContract.buildDocumentUriUsingTree(tree, "CIS/Daten/1.ALP"), new InputStream() {
                    private int _read = 0;

                    @Override
                    public int read() throws IOException {
                        if (_read++ < 4) return '1';
                        throw new IOException("read error");
                    }
                });
        CISdroidActivity activity = startList();
        assertTrue(optionsMenu(activity).findItem(R.id.menu_migrate_old_projects).isEnabled());

        shadowOf(activity).clickMenuItem(R.id.menu_migrate_old_projects);
        // Without manage-all-files, the menu item first shows a dialog, and its positive button
        // starts the folder picker.
        clickPositive();
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());

        // The provider is created under the tree's authority before the result arrives, so the
        // migration's queries and listings reach FolderDocumentsProvider.
        Robolectric.buildContentProvider(FolderDocumentsProvider.class).create("test.documents");
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(tree));
        assertMigrated(activity);
        assertFalse(new File(CISGlobal.DATA_PATH, "Daten/1.ALP").exists());
    }

    @Test
    public void migrationInfoStaysAwayOnceDoNotShowAgainWasPressed() {
        startList();
        // Idling 500 ms lets the info dialog appear. Its positive button is the one that stops it
        // from showing again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.migration_info_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickPositive();

        startList();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The second start adds no dialog, so the count of shown dialogs stays at one.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
