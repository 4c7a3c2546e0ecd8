/*
 * Finds the installed projects by walking the group and project folders in sorted order, and
 * caches the result as one shared CrnInfoVec. Transfer progress is written onto the cached CrnInfo
 * objects, so a reread with init set drops those states. All methods except isLocked lock on the
 * one instance.
 */
package de.dalbeto.android.cisrun;

import de.dalbeto.android.utils.ProgressInfo;
import de.dalbeto.android.xmlrpc.CISXmlRpcManager;

import java.io.File;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;

/**
 * Reads the installed projects under DATA_PATH/Gruppen/<group>/Projekte/<project>/<project>.CRN.
 */
public class CrnReader {

    private static CrnReader _instance = null;

    public static synchronized CrnReader getInstance() {
        if (_instance == null) _instance = new CrnReader();
        return _instance;
    }

    private CrnInfoVec _crnInfoVec = null;

    /**
     * Reads the folders again when init is set or nothing was read yet; else the vector read
     * before, with the progress states set on it since.
     */
    public synchronized CrnInfoVec getCrnInfoVec(boolean init) {
        if (init || _crnInfoVec == null) {
            CISGlobal.ensurePathsInitialized();
            CrnInfoVec crnInfoVec = new CrnInfoVec();
            // Groups and projects come in File order (by path), so the list is sorted by group and
            // then by project.
            for (File group : sortedFolders(new File(CISGlobal.DATA_PATH, CISGlobal.GROUP_FOLDER_NAME))) {
                for (File project : sortedFolders(new File(group, CISGlobal.PROJECT_FOLDER_NAME))) {
                    File crnFile = new File(project, project.getName() + "." + CISGlobal.FileExtensions.CRN);
                    // A project folder without its <project>.CRN is skipped.
                    if (crnFile.isFile()) {
                        crnInfoVec.add(new CrnInfo(crnFile));
                    }
                }
            }
            _crnInfoVec = crnInfoVec;
        }
        return _crnInfoVec;
    }

    private static File[] sortedFolders(File parent) {
        File[] folders = parent.listFiles(File::isDirectory);
        // listFiles gives null when the folder is missing or cannot be listed; the empty array
        // lets the loops run zero times.
        if (folders == null) return new File[0];
        Arrays.sort(folders);
        return folders;
    }

    public synchronized void updateProgress(ProgressInfo progress) {
        for (CrnInfo crnInfo : getCrnInfoVec(false)) {
            // Both names must match, because the same project name can occur in two groups; every
            // matching entry is updated.
            if (crnInfo.getGroupname().equals(progress.getGroupname()) && crnInfo.getProjectname().equals(progress.getProjectname())) {
                crnInfo.setProgress(progress.getProgress());
            }
        }
    }

    public synchronized boolean hasInterviewData() {
        for (CrnInfo crnInfo : getCrnInfoVec(false)) {
            if (crnInfo.hasInterviewData()) return true;
        }
        return false;
    }

    /**
     * Removes the project's folder with everything in it.
     */
    public synchronized void deleteProject(CrnInfo crnInfo) {
        // deleteQuietly swallows failures, so a folder that is only partly deleted gives no error;
        // the cached vector still holds the project until the next reread.
        FileUtils.deleteQuietly(crnInfo.getProjectFolder());
    }

    /**
     * True while a transfer runs.
     */
    public boolean isLocked() {
        return !CISXmlRpcManager.getInstance().isAvailable();
    }
}
