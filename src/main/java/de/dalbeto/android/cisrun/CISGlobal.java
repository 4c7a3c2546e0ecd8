/*
 * Holds app-wide storage paths, derived once from the app's external files folder or, if that is
 * unavailable, its internal files folder, along with folder and file name constants and a few
 * helpers. The path fields stay null until ensurePathsInitialized runs, so code reading them must
 * call it first, as installableCPIFiles does. Both path setup and isDebugBuild take their Context
 * from CISdroidActivity.getAppContext().
 */
package de.dalbeto.android.cisrun;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.io.FilenameUtils;

public class CISGlobal {

    /**
     * The separator made usable as a regex, e.g. for String.split: a Windows backslash becomes an
     * escaped backslash, while "/" is left as is.
     */
    public static final String PATHSEPRX = File.separator.equals("\\") ? "\\\\" : File.separator;

    /**
     * Set only by ensurePathsInitialized in this class; null before it runs.
     */
    public static String DATA_PATH = null;
    public static String TEMP_PATH = null;
    public static String INI_PATH = null;
    public static String MEDIA_CAPTURE_FOLDER = null;
    public static String DOMBUFFER_FILE = null;
    public static String CISJSARCHIVE_FILE = null;
    public static String CIS_HTMLINCLUDE_PATH = null;
    public static String CIS_MANUAL_CPI_INSTALL_PATH = null;

    // ensures that the static path names are initialized
    public static synchronized void ensurePathsInitialized() {
        // DATA_PATH acts as the "initialized" marker. Every caller checks it under the class lock,
        // so none sees it set before the other paths; the first computes every path.
        if (DATA_PATH == null) {
            Context context = CISdroidActivity.getAppContext();
            // Throwing here leaves DATA_PATH null, so a later call tries again.
            if (context == null) {
                throw new IllegalStateException("Context not available. Storage paths cannot be initialized.");
            }
            
            // getExternalFilesDir returns null when shared storage is not available, hence the
            // fallback to internal storage.
            File externalFilesDir = context.getExternalFilesDir(null);
            if (externalFilesDir == null) {
                externalFilesDir = context.getFilesDir();
            }

            DATA_PATH = externalFilesDir.getAbsolutePath();
            // Example: with DATA_PATH "<data>", TEMP_PATH is "<data>/tmp", MEDIA_CAPTURE_FOLDER is
            // "<data>/tmp/CAPTURE" and DOMBUFFER_FILE is "<data>/tmp/dom.html".
            TEMP_PATH = FilenameUtils.concat(DATA_PATH, "tmp");
            INI_PATH = FilenameUtils.concat(DATA_PATH, "Ini");
            
            // calculate it after TEMP_PATH is set
            MEDIA_CAPTURE_FOLDER = FilenameUtils.concat(TEMP_PATH, "CAPTURE");
            DOMBUFFER_FILE = FilenameUtils.concat(TEMP_PATH, "dom.html");
            CISJSARCHIVE_FILE = FilenameUtils.concat(TEMP_PATH, "CISHTMLINCLUDE.ZIP");
            CIS_HTMLINCLUDE_PATH = FilenameUtils.concat(DATA_PATH, "INCLUDE");
            CIS_MANUAL_CPI_INSTALL_PATH = FilenameUtils.concat(DATA_PATH, "Install");
        }
    }

    /**
     * Writes each byte as two lowercase hex digits, high nibble first, so the result is twice the
     * byte count long. The & 0x0F removes the sign extension of negative bytes: -1 (0xFF) >> 4 is
     * -1, which masks to 15 and gives "ff". An empty array gives an empty string.
     */
    public static String digestToString(byte[] digest)
    {
        StringBuilder stringBuffer = new StringBuilder();
        for(Byte b : digest)
        {
            stringBuffer.append(Character.forDigit((b >> 4) & 0x0F, 16));
            stringBuffer.append(Character.forDigit(b & 0x0F, 16));
        }
        return stringBuffer.toString();
    }


    public static final String INT_FOLDER_NAME = "Int";
    public static final String IMPORT_FOLDER_NAME = "Import";
    public static final String UPLOAD_FOLDER_NAME = "Upload";
    public static final String PROJECT_FOLDER_NAME = "Projekte";
    public static final String DATA_FOLDER_NAME = "Daten";
    public static final String GROUP_FOLDER_NAME = "Gruppen";
    public static final String RESTORE_FOLDER_NAME = "Rst";

    public static final String RESTORE_FILE_NAME = "Current.RST";
    public static final String ASSET_VER_FILE_NAME = "ASSET_VER_";

    public static final String LOCK_FILE_NAME = "LOCK";
    public static final String INTERVIEW_STATUS_FILE = "Interview.Status";
    public static final String COMPUTERNO_FILE_NAME = "CompNr";

    public enum FileExtensions {
        CRN,
        CPI,
        UPLOAD,
        QUO,
        LNG
    }

    public enum InterviewDataFileExtensions {
        ALP,
        PEN,
        ICM,
        CBC,
        BPTO,
        MDIFF,
        QINF
    }

    public static boolean isDebugBuild() {
        PackageManager pm = CISdroidActivity.getAppContext().getPackageManager();
        try{
            PackageInfo pInfo = pm.getPackageInfo(CISdroidActivity.getAppContext().getPackageName(), 0);
            return (pInfo.applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            // A NameNotFoundException for the app's own package is only logged, and the method
            // then returns false.
            e.printStackTrace();
        }
        return false;
    }

    public static File[] installableCPIFiles() {
        ensurePathsInitialized();
        
        File cpiDir = new File(CIS_MANUAL_CPI_INSTALL_PATH);
        if (!cpiDir.exists()) return new File[0];

        FilenameFilter cpiFilter = new FilenameFilter() {
            @Override
            public boolean accept(File dir, String name) {
                // The test looks only at the upper-cased suffix and needs no dot, so "survey.cpi"
                // and "SURVEYCPI" both match.
                if(name.toUpperCase().endsWith(FileExtensions.CPI.toString()))
                    return true;
                return false;
            }
        };

        File[] cpis = cpiDir.listFiles(cpiFilter);
        // listFiles returns null on an I/O error or if the path is not a folder; callers get an
        // empty array in that case, just as when the folder is missing.
        return cpis != null ? cpis : new File[0];
    }
}
