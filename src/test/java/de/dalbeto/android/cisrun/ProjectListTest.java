/*
 * Tests the project list screen on a device with two projects. Umfrage has version 3.7, no upload
 * key, languages EN and DE, an image, and a non-data file under Daten. Kunden has version 1.0, an
 * upload key, no language, and one ALP file. The tests cover the folders and computer number made
 * at start, the row contents, expanding rows, deleting, the info and data protection dialogs, and
 * the market and settings intents. They also cover menu states that follow network, storage and
 * the install folder, and the answers JNIWrapper gives the engine.
 */
package de.dalbeto.android.cisrun;

import static de.dalbeto.android.cisrun.Fixtures.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.utils.ComputerInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectListTest {

    private File _umfrage;
    private File _kunden;

    @Before
    public void setUp() throws Exception {
        freshDevice();
        _umfrage = project("Umfrage", header(3, 7, null), "EN", "DE");
        _kunden = project("Kunden", header(1, 0, "KEY-1"));
        interviewData(_kunden, "000000001_1.ALP");
        // A file under Daten that does not end in .ALP. Umfrage's rows show no caution mark, so it
        // does not count as interview data.
        FileUtils.touch(new File(_umfrage, "Daten/notes.txt"));
        // Four bytes starting the PNG signature, named after the project. Umfrage's rows then show
        // an image other than the default.
        FileUtils.writeByteArrayToFile(new File(_umfrage, "Umfrage.png"), new byte[] { (byte) 0x89, 'P', 'N', 'G' });
    }

    @Test
    public void startMakesTheFoldersAndListsEachProjectOncePerLanguage() throws Exception {
        CISdroidActivity activity = startList();

        // The start creates these four folders under DATA_PATH.
        for (String folder : new String[] { "Gruppen", "tmp", "Install", "Ini" }) {
            assertTrue(folder, new File(CISGlobal.DATA_PATH, folder).isDirectory());
        }
        // CompNr holds exactly nine ASCII digits, and parsing them gives the number ComputerInfo
        // reports.
        String computerNumber = FileUtils.readFileToString(new File(CISGlobal.INI_PATH, "CompNr"), StandardCharsets.US_ASCII);
        assertTrue(computerNumber.matches("\\d{9}"));
        assertEquals(ComputerInfo.getComputerNumber(), Integer.parseInt(computerNumber));

        assertEquals(3, rowCount(activity));
        // Each title is the name, a space and the language. Kunden has no language, which gives
        // "Kunden ". Umfrage's rows come out DE before EN even though it was written with EN, DE.
        String[] titles = { "Kunden ", "Umfrage DE", "Umfrage EN" };
        for (int i = 0; i < 3; i++) {
            View row = row(activity, i);
            assertEquals(titles[i], text(row, R.id.project_title));
            assertEquals("Group: Demo", text(row, R.id.project_subtitle));
            // Only row 0, Kunden, holds an ALP file and shows the caution mark. The others are
            // INVISIBLE, not GONE, so their space in the layout stays.
            assertEquals(i == 0 ? View.VISIBLE : View.INVISIBLE, row.findViewById(R.id.caution_image).getVisibility());
            int image = shadowOf(((android.widget.ImageView) row.findViewById(R.id.project_image)).getDrawable()).getCreatedFromResId();
            // Kunden has no image file and gets the default drawable. Both Umfrage rows get
            // another one.
            assertEquals(i == 0, image == R.drawable.project_default_image);
        }
    }

    @Test
    public void expandShowsTheDetailsAndCollapseHidesThem() {
        // A fixed modification time makes "Last updated" predictable. The expected text formats
        // the same instant with yyyy-MM-dd HH:mm in the default time zone.
        new File(_umfrage, "Umfrage.CRN").setLastModified(1700000000000L);
        CISdroidActivity activity = startList();
        View row = row(activity, 1);
        assertEquals(View.GONE, row.findViewById(R.id.detail_info).getVisibility());

        row.findViewById(R.id.expand_button).performClick();
        // The row is fetched again because getView builds a new view that shows the current
        // expanded state.
        row = row(activity, 1);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail_info).getVisibility());
        assertEquals(R.drawable.ic_light_collapse, shadowOf(((android.widget.ImageView) row.findViewById(R.id.expand_button)).getDrawable()).getCreatedFromResId());
        assertEquals("Last updated: " + new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(1700000000000L)), text(row, R.id.project_last_updated));
        // Umfrage's header has no CISNETKEY and its row shows this configuration text for uploads.
        assertEquals("No upload (configuration)", text(row, R.id.project_last_uploaded));
        // The text follows VERSION 3 and REVISION 7 of the header. The VERSION=9 after the NUL
        // byte is not used.
        assertEquals("Version 3.7", text(row, R.id.project_version));

        row.findViewById(R.id.expand_button).performClick();
        assertEquals(View.GONE, row(activity, 1).findViewById(R.id.detail_info).getVisibility());
    }

    @Test
    public void deleteRemovesTheProjectAfterTheQuestionButNotWhileItHoldsData() {
        CISdroidActivity activity = startList();

        // Row 0 is Kunden, which still holds an ALP file, so deleting it is refused with a toast
        // and no question is asked.
        contextItem(activity, 0, R.id.context_menu_delete_project);
        assertEquals(activity.getString(R.string.data_must_be_uploaded_before_delete), ShadowToast.getTextOfLatestToast());
        assertTrue(_kunden.exists());

        // Row 1 is Umfrage DE. After yes, the whole folder is removed, and both of its language
        // rows go with it, leaving one row.
        contextItem(activity, 1, R.id.context_menu_delete_project);
        clickPositive();
        assertFalse(_umfrage.exists());
        assertEquals(1, rowCount(activity));
    }

    @Test
    public void infoDialogShowsYearVersionsAndComputerNumber() {
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.show_info);
        Dialog dialog = ShadowDialog.getLatestDialog();

        assertTrue(text(dialog.getWindow().getDecorView(), R.id.InfoDialogCopyRightNotice).contains("" + Calendar.getInstance().get(Calendar.YEAR)));
        // Both the app version and the version the engine reports appear as fixed texts.
        assertEquals("8.6.13", text(dialog.getWindow().getDecorView(), R.id.tv_VersionNo));
        assertEquals("CISdroid engine stand-in 1.0", text(dialog.getWindow().getDecorView(), R.id.tv_RunVersionNo));
        assertEquals("" + ComputerInfo.getComputerNumber(), text(dialog.getWindow().getDecorView(), R.id.tv_ComputerNo));
    }

    @Test
    public void dataProtectionDialogLoadsTheAssetPage() throws Exception {
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.show_dps);
        WebView page = ShadowDialog.getLatestDialog().findViewById(R.id.DspDialogWebView);

        // The dialog loads the page from the app's assets by its android_asset URL. The next line
        // checks that the asset holds the data protection text.
        assertEquals("file:///android_asset/data_protection.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(IOUtils.toString(activity.getAssets().open("data_protection.html"), StandardCharsets.UTF_8).contains("Data protection"));
    }

    @Test
    public void marketAndSystemSettingsItemsStartTheirIntents() {
        CISdroidActivity activity = startList();
        shadowOf(activity).clickMenuItem(R.id.menu_show_app_in_market);
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The market URI names the app's package as its id.
        assertEquals("market://details?id=de.dalbeto.android.cisrun", market.getDataString());

        shadowOf(activity).clickMenuItem(R.id.menu_open_system_settings);
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void menuFollowsNetworkStorageAndInstallFolder() throws Exception {
        CISdroidActivity activity = startList();
        Menu menu = optionsMenu(activity);
        assertTrue(menu.findItem(R.id.menu_update_projects).isEnabled());
        assertTrue(menu.findItem(R.id.menu_upload_data).isEnabled());
        assertFalse(menu.findItem(R.id.menu_manual_install_projects).isVisible());

        // A .cpi file in the manual install folder makes that item visible. The menu is rebuilt so
        // that prepare sees the file.
        FileUtils.touch(new File(CISGlobal.CIS_MANUAL_CPI_INSTALL_PATH, "Neu.cpi"));
        assertTrue(optionsMenu(activity).findItem(R.id.menu_manual_install_projects).isVisible());

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, both transfer items and the market item turn disabled. Clicking
        // upload still reaches the activity, which answers with a toast.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        menu = optionsMenu(activity);
        assertFalse(menu.findItem(R.id.menu_update_projects).isEnabled());
        assertFalse(menu.findItem(R.id.menu_upload_data).isEnabled());
        assertFalse(menu.findItem(R.id.menu_show_app_in_market).isEnabled());
        shadowOf(activity).clickMenuItem(R.id.menu_upload_data);
        assertEquals(activity.getString(R.string.no_network_connection), ShadowToast.getTextOfLatestToast());

        // Unmounted storage hides the manual install item again, even though the .cpi file is
        // still there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        assertFalse(optionsMenu(activity).findItem(R.id.menu_manual_install_projects).isVisible());
    }

    @Test
    public void engineCallbacksAnswerFromThisDevice() {
        // getConfigData returns INI text. It gives HOME as the data path, TEMP as the temp path,
        // and COMPNR as the computer number.
        INIFile config = new INIFile(JNIWrapper.getConfigData());
        assertEquals(CISGlobal.DATA_PATH, config.getStringProperty("GLOBAL", "HOME"));
        assertEquals(CISGlobal.TEMP_PATH, config.getStringProperty("GLOBAL", "TEMP"));
        assertEquals(ComputerInfo.getComputerNumber(), config.getIntegerProperty("PROJECT", "COMPNR", 0));

        // Expected by index: OS version, the fixed string "35", WebKit version, user agent,
        // display width and height in pixels, then width and height in inches times 25.4 cut to an
        // int. For example, 2.5 inches gives 63.
        String[] expected = { ComputerInfo.getOsVersion(), "35", ComputerInfo.getWebkitVersion(), ComputerInfo.getWebkitUserAgentString(),
                "" + ComputerInfo.getDisplayWidthPixel(), "" + ComputerInfo.getDisplayHeightPixel(),
                "" + (int) (ComputerInfo.getDisplayWidthInch() * 25.4), "" + (int) (ComputerInfo.getDisplayHeightInch() * 25.4) };
        for (int i = 0; i < expected.length; i++) assertEquals(expected[i], JNIWrapper.queryDeviceProperty(i));
        // Index 8, one past the last, throws IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> JNIWrapper.queryDeviceProperty(expected.length));

        // Without the location permission, no location is answered.
        assertNull(JNIWrapper.queryCurrentLocation());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // onCreate is run again after the grant. The simulated GPS fix that follows is what
        // queryCurrentLocation then returns, compared to within 0.001 degrees.
        App.instance().onCreate();
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(50.1);
        location.setLongitude(8.7);
        shadowOf((LocationManager) App.instance().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
        assertEquals(50.1, JNIWrapper.queryCurrentLocation().getLatitude(), 0.001);
    }
}
