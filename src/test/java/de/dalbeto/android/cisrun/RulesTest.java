/*
 * Robolectric tests for two rules: the Parcelable types used for messages and the interview extra
 * must come back equal from a full Parcel round trip, and INIFile must parse and print INI text as
 * shown.
 */
package de.dalbeto.android.cisrun;

import static de.dalbeto.android.cisrun.Fixtures.*;
import static org.junit.Assert.*;

import android.os.Parcel;
import android.os.Parcelable;

import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.utils.ProgressInfo;
import de.dalbeto.android.xmlrpc.ProjectUpdateInfo;
import de.dalbeto.android.xmlrpc.TransferInfo;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * Writes the object into one Parcel, copies its raw bytes into a second Parcel and reads it
     * back from there, so the result rests only on those bytes; the first Parcel is recycled once
     * its bytes are taken.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Parcelable> T marshalled(T parcelable) throws Exception {
        Parcel parcel = Parcel.obtain();
        parcel.writeParcelable(parcelable, 0);
        byte[] bytes = parcel.marshall();
        parcel.recycle();
        parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the position at the end of the data, so it must be reset before
        // reading.
        parcel.setDataPosition(0);
        return (T) parcel.readParcelable(parcelable.getClass().getClassLoader());
    }

    @Test
    public void messagesAndTheInterviewExtraSurviveMarshalling() throws Exception {
        freshDevice();
        File folder = project("Umfrage", header(4, 2, "KEY-U"), "DE");

        CrnViewInfo info = marshalled(new CrnViewInfo(new CrnInfo(new File(folder, "Umfrage.CRN")), "DE"));
        assertEquals("Demo/Umfrage DE", info.toString());
        assertEquals("KEY-U", info.getCrnInfo().getUploadConfig().getCISnetKey());

        TransferInfo transfer = marshalled(new TransferInfo(TransferInfo.Status.XMLRPC_FAULT, "fault", false, "GetProjectCPI",
                List.of(new ProjectUpdateInfo("Demo", "Fehlt", 3, 1))));
        assertEquals(TransferInfo.Status.XMLRPC_FAULT, transfer.getStatus());
        assertEquals("fault", transfer.getStatusMessage());
        assertEquals(R.string.method_get_project_cpi, transfer.getMethodResourceID());
        // ProjectUpdateInfo prints as group / project (version.revision), so 3 and 1 give 3.1.
        assertEquals("Demo / Fehlt (3.1)", transfer.getMissingProjects().get(0).toString());

        ProgressInfo progress = marshalled(new ProgressInfo("Demo", "Umfrage", 40));
        assertEquals("Demo/Umfrage 40", progress.getGroupname() + "/" + progress.getProjectname() + " " + progress.getProgress());
    }

    @Test
    public void iniTextKeepsSectionsAndSkipsOtherLines() {
        // The line before any section and the line without '=' are dropped, and the blanks around
        // VERSION are trimmed; REVISION=x is kept as text, and CISNETKEY=a=b splits only at the
        // first '='.
        INIFile ini = new INIFile("KEY=outside\r\n[PROJECT]\r\n VERSION = 3 \r\nno property\r\nREVISION=x\r\n[UPLOAD]\r\nCISNETKEY=a=b\r\n");
        assertNull(ini.getStringProperty("PROJECT", "KEY"));
        assertEquals(3, ini.getIntegerProperty("PROJECT", "VERSION", 0));
        // x is no number, so the default -1 comes back.
        assertEquals(-1, ini.getIntegerProperty("PROJECT", "REVISION", -1));
        assertEquals("a=b", ini.getStringProperty("UPLOAD", "CISNETKEY"));
        assertEquals("[PROJECT]\nVERSION=3\nREVISION=x\n[UPLOAD]\nCISNETKEY=a=b\n", ini.toString());
    }
}
