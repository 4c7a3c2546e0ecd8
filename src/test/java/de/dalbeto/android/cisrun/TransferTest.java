/*
 * Robolectric tests that drive CISdroidActivity through its options menu, context menu and login
 * dialog against a real XML-RPC server on the loopback port named in the cisnet_server_url
 * resource, then check rows, toasts, notifications, dialogs and files. The server is a
 * CISnetServer subclass created once and shared by all tests, and each setUp refills its folder
 * with one account and two install packages. Two latches, replaced per test and read by the
 * server's request thread, let a test learn that GetProjectCPI arrived and hold it there to
 * inspect the screen mid-transfer.
 */
package de.dalbeto.android.cisrun;

import static de.dalbeto.android.cisrun.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import cisnet.CISnetServer;

import de.dalbeto.android.utils.ComputerInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcRequest;
import org.junit.After;
import org.junit.Before;
import org.junit.AfterClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TransferTest {

    /** one server for all tests: a stopped one holds its port for seconds */
    private static CISnetServer _server;
    /**
     * Temp folder the server serves; created with the server and emptied before each test.
     */
    private static File _served;
    /**
     * Counted down by the server thread when a GetProjectCPI request arrives, so a test can wait
     * until a transfer is under way.
     */
    private static CountDownLatch _cpiRequested;
    /**
     * GetProjectCPI waits on this before answering; with a count of 0 it passes at once, and a
     * test sets it to 1 to hold the request.
     */
    private static CountDownLatch _cpiGate;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        _cpiRequested = new CountDownLatch(1);
        _cpiGate = new CountDownLatch(0);
        // Created on the first setUp only; the server reads the static latch fields at each
        // request, so replacing them above still reaches it.
        if (_server == null) {
            _served = Files.createTempDirectory("cisnet").toFile();
            // The port comes from the app's own server URL so the activity's requests land on this
            // server.
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.cisnet_server_url)).getPort();
            _server = new CISnetServer(port, _served) {
                @Override
                public Object execute(XmlRpcRequest request) throws XmlRpcException {
                    if (request.getMethodName().equals("GetProjectCPI")) {
                        _cpiRequested.countDown();
                        try {
                            _cpiGate.await();
                        } catch (InterruptedException e) {
                            throw new XmlRpcException("interrupted");
                        }
                    }
                    return super.execute(request);
                }
            };
            _server.start();
        }
        FileUtils.cleanDirectory(_served);
        // Account 4711/ACME/anna with password secret, assigned Demo/Umfrage, Demo/Kunden and
        // Demo/Fehlt; Fehlt has no package in the folder, so the server lists it as unavailable
        // with version and revision 0.
        FileUtils.writeStringToFile(new File(_served, "accounts.txt"), "4711;ACME;anna;secret;Demo/Umfrage, Demo/Kunden, Demo/Fehlt\n", StandardCharsets.UTF_8);
        FileUtils.writeByteArrayToFile(new File(_served, "Umfrage.CPI"), cpi("Umfrage", header(2, 0, "KEY-U")));
        FileUtils.writeByteArrayToFile(new File(_served, "Kunden.CPI"), cpi("Kunden", header(1, 1, "KEY-K")));
    }

    @After
    public void tearDown() throws Exception {
        // Releases any held GetProjectCPI request so the transfer can end before the next setUp
        // replaces the latches and cleans the folder.
        _cpiGate.countDown();
        finishTransfer();
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    /**
     * Fills the latest shown dialog, the login dialog, with the account written in setUp and the
     * given password, then confirms it.
     */
    private static void login(String password) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.editTextCustomer)).setText("4711");
        ((EditText) dialog.findViewById(R.id.editTextCompany)).setText("ACME");
        ((EditText) dialog.findViewById(R.id.editTextUser)).setText("anna");
        ((EditText) dialog.findViewById(R.id.editTextPassword)).setText(password);
        clickPositive();
    }

    private File uploaded(String key, String fileName) {
        return new File(_served, "uploads/" + key + "/" + ComputerInfo.getComputerNumber() + "/" + fileName);
    }

    @Test
    public void updateInstallsTheAccountsProjectsAndWarnsOfMissingOnes() throws Exception {
        File kunden = new File(project("Kunden", header(1, 1, "KEY-K"), "DE"), "Kunden.CRN");
        // A fixed modification time shows later whether the installed Kunden was rewritten; its
        // header matches the served Kunden, so it should not be.
        kunden.setLastModified(1700000000000L);
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.menu_update_projects);
        login("secret");
        finishTransfer();

        assertEquals(2, rowCount(activity));
        assertEquals("Kunden DE", text(row(activity, 0), R.id.project_title));
        assertEquals("Umfrage DE", text(row(activity, 1), R.id.project_title));
        assertEquals(1700000000000L, kunden.lastModified());
        assertEquals("1 project(s) installed or updated", ShadowToast.getTextOfLatestToast());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // The same count is also posted as a notification, on a channel that exists.
        assertEquals("1 project(s) installed or updated", shadowOf(notifications.getActiveNotifications()[0].getNotification()).getContentText());
        assertNotNull(notifications.getNotificationChannel(notifications.getActiveNotifications()[0].getNotification().getChannelId()));
        // The warning names the assigned project without a package, with the 0.0 the server
        // reports for it.
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith("\n ->  Demo / Fehlt (0.0)"));

        shadowOf(activity).clickMenuItem(R.id.menu_update_projects);
        Dialog again = ShadowDialog.getLatestDialog();
        // Android prepares a managed dialog at each showing, Robolectric only at the first
        activity.onPrepareDialog(CISdroidActivity.ID_DIALOG_LOGIN, again);
        assertEquals("4711", ((EditText) again.findViewById(R.id.editTextCustomer)).getText().toString());
        assertEquals("ACME", ((EditText) again.findViewById(R.id.editTextCompany)).getText().toString());
        assertEquals("anna", ((EditText) again.findViewById(R.id.editTextUser)).getText().toString());
        // Customer, company and user are filled from the last login; the password is not kept.
        assertEquals("", ((EditText) again.findViewById(R.id.editTextPassword)).getText().toString());
    }

    @Test
    public void aResultForAClosedScreenShowsNoDialogButStillNotifies() throws Exception {
        // Hold GetProjectCPI so the screen can be closed while the transfer runs.
        _cpiGate = new CountDownLatch(1);
        ActivityController<CISdroidActivity> controller = Robolectric.buildActivity(CISdroidActivity.class).setup();
        idle();
        shadowOf(controller.get()).clickMenuItem(R.id.menu_update_projects);
        login("secret");
        // Waits until the request is really on the server, so the activity is destroyed
        // mid-transfer and not before it.
        assertTrue(_cpiRequested.await(10, TimeUnit.SECONDS));
        controller.pause().stop().destroy();
        // Dialogs shown so far; the result arriving after destroy must add none.
        int dialogs = ShadowDialog.getShownDialogs().size();

        _cpiGate.countDown();
        finishTransfer();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        NotificationManager notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void wrongPasswordNamesTheLoginCallWithoutTheServersText() throws Exception {
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.menu_update_projects);
        login("wrong");
        finishTransfer();

        // The server answers a bad password with a fault carrying its own text; the dialog names
        // only the call and leaves that text out.
        assertEquals("The call 'Login' failed. ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(0, rowCount(activity));
    }

    @Test
    public void updateFromTheContextMenuFetchesOnlyThatProject() throws Exception {
        project("Kunden", header(1, 0, "KEY-K"), "DE");
        project("Umfrage", header(1, 0, "KEY-U"), "DE");
        CISdroidActivity activity = startList();
        // Row 1 is Umfrage, as rows list Kunden before Umfrage; only it is fetched, which the
        // count of 1 below confirms.
        contextItem(activity, 1, R.id.context_menu_update_project);
        login("secret");
        finishTransfer();

        assertEquals("1 project(s) installed or updated", ShadowToast.getTextOfLatestToast());
        // Umfrage now has the served version 2, while Kunden keeps revision 0 although the served
        // Kunden package has revision 1.
        assertEquals(2, CrnReader.getInstance().getCrnInfoVec(true).get(1).getVersion());
        assertEquals(0, CrnReader.getInstance().getCrnInfoVec(false).get(0).getRevision());

        // Interview data waiting in Kunden's data folder blocks an update of it until it is
        // uploaded.
        interviewData(new File(CISGlobal.DATA_PATH, "Gruppen/Demo/Projekte/Kunden"), "a.ALP");
        activity = startList();
        contextItem(activity, 0, R.id.context_menu_update_project);
        assertEquals(activity.getString(R.string.data_must_be_uploaded_before_update), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void uploadSendsEveryProjectsDataAndMovesItToUpload() throws Exception {
        File umfrage = project("Umfrage", header(2, 0, "KEY-U"), "DE");
        File kunden = project("Kunden", header(1, 1, "KEY-K"), "DE");
        // Ohne has no upload key, so it has no upload target and its data must stay behind.
        File ohne = project("Ohne", header(1, 0, null));
        interviewData(umfrage, "000000001_1.ALP");
        interviewData(kunden, "000000001_2.PEN");
        interviewData(ohne, "000000001_3.ALP");
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.menu_upload_data);
        finishTransfer();

        assertEquals("2 interview data file(s) uploaded", ShadowToast.getTextOfLatestToast());
        assertEquals("1=yes\n", FileUtils.readFileToString(uploaded("KEY-U", "000000001_1.ALP"), StandardCharsets.UTF_8));
        assertTrue(uploaded("KEY-K", "000000001_2.PEN").isFile());
        // A sent file moves from the project's Daten folder to its Upload folder.
        assertTrue(new File(umfrage, "Upload/000000001_1.ALP").isFile());
        assertFalse(new File(umfrage, "Daten/000000001_1.ALP").exists());
        assertTrue(new File(ohne, "Daten/000000001_3.ALP").exists());
        // Row 2 is Umfrage (Kunden, Ohne, Umfrage); after its upload the caution sign is hidden
        // and a last-upload time is shown.
        View row = row(activity, 2);
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caution_image).getVisibility());
        assertTrue(text(row, R.id.project_last_uploaded).startsWith("Last uploaded: 20"));

        // With Ohne gone no data is left to send, so the menu item only shows a toast.
        FileUtils.deleteDirectory(ohne);
        shadowOf(activity).clickMenuItem(R.id.menu_upload_data);
        assertEquals(activity.getString(R.string.nothing_to_transfer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aFileErrorEndsTheTransferWithTheErrorDialog() throws Exception {
        File umfrage = project("Umfrage", header(2, 0, "KEY-U"), "DE");
        interviewData(umfrage, "1.ALP");
        // A plain file named Upload stands where the Upload folder would be made, so moving the
        // data file there fails.
        FileUtils.touch(new File(umfrage, "Upload"));
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.menu_upload_data);
        finishTransfer();

        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("File error: "));
        assertTrue(new File(umfrage, "Daten/1.ALP").exists());
    }

    @Test
    public void uploadFromTheContextMenuSendsOnlyThatProjectAndNeedsItsConfiguration() throws Exception {
        File ohne = project("Ohne", header(1, 0, null));
        File umfrage = project("Umfrage", header(2, 0, "KEY-U"), "DE");
        interviewData(ohne, "1.ALP");
        interviewData(umfrage, "2.ALP");
        CISdroidActivity activity = startList();

        contextItem(activity, 0, R.id.context_menu_upload_data);
        // Ohne, row 0, has no upload configuration, so the item is refused with a toast.
        assertEquals(activity.getString(R.string.project_info_last_uploaded_no_config), ShadowToast.getTextOfLatestToast());

        contextItem(activity, 1, R.id.context_menu_upload_data);
        finishTransfer();
        assertTrue(uploaded("KEY-U", "2.ALP").isFile());
        // Only the chosen row is uploaded; Ohne's data is untouched.
        assertTrue(new File(ohne, "Daten/1.ALP").isFile());
    }

    @Test
    public void manualInstallInstallsAndDeletesTheCpi() throws Exception {
        // A package put into the manual-install folder is installed without any login.
        File cpi = new File(CISGlobal.CIS_MANUAL_CPI_INSTALL_PATH, "Neu.CPI");
        FileUtils.writeByteArrayToFile(cpi, cpi("Neu", header(1, 0, null)));
        CISdroidActivity activity = startList();
        // The menu item shows only while a package waits in that folder.
        assertTrue(optionsMenu(activity).findItem(R.id.menu_manual_install_projects).isVisible());

        shadowOf(activity).clickMenuItem(R.id.menu_manual_install_projects);
        finishTransfer();
        // The package is deleted once installed, which also hides the menu item.
        assertFalse(cpi.exists());
        assertEquals("Neu DE", text(row(activity, 0), R.id.project_title));
        assertFalse(optionsMenu(activity).findItem(R.id.menu_manual_install_projects).isVisible());
    }

    @Test
    public void duringATransferTheSpinnerAndProgressShowAndRowsStartNoInterview() throws Exception {
        project("Umfrage", header(1, 0, "KEY-U"), "DE");
        // Hold GetProjectCPI to look at the screen mid-transfer.
        _cpiGate = new CountDownLatch(1);
        CISdroidActivity activity = startList();
        contextItem(activity, 0, R.id.context_menu_update_project);
        login("secret");
        assertTrue(_cpiRequested.await(10, TimeUnit.SECONDS));
        // Lets the main thread handle what the transfer has posted so far before the views are
        // checked.
        idle();

        View spinner = activity.findViewById(R.id.progress_spinner);
        assertEquals(View.VISIBLE, spinner.getVisibility());
        ProgressBar progress = row(activity, 0).findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, progress.getVisibility());
        assertTrue(progress.isIndeterminate());
        // The row is set clickable during the transfer and not after it.
        assertTrue(row(activity, 0).isClickable());

        _cpiGate.countDown();
        finishTransfer();
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.progressBar).getVisibility());
        assertFalse(row(activity, 0).isClickable());
    }
}
