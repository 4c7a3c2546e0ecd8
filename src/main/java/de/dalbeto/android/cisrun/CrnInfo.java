/*
 * Describes one installed project from its CRN file. The constructor reads the INI header at the
 * start of the file once and keeps the version, the revision and the upload configuration.
 * Languages, interview data files, dates and the group name are worked out again on each call from
 * where the file lies on disk. The progress state is set from outside while a transfer runs.
 */
package de.dalbeto.android.cisrun;

import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.config.UploadConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * One installed project: the folder Gruppen/<group>/Projekte/<project>/ with its <project>.CRN.
 */
public class CrnInfo {

    public static final String CFG_PROJECT_VERSION = "VERSION";
    public static final String CFG_PROJECT_REVISION = "REVISION";

    private final File _crnFile;
    private final int _version;
    private final int _revision;
    private final UploadConfig _uploadConfig;
    private int _progress = 0;
    private boolean _updating = false;

    public CrnInfo(File crnFile) {
        _crnFile = crnFile;
        INIFile header = new INIFile(null);
        // A file that cannot be read leaves the empty header, so version and revision become 0 and
        // the upload configuration becomes null.
        try (InputStream in = new FileInputStream(crnFile)) {
            header = new INIFile(readHeader(in));
        } catch (IOException e) {
            e.printStackTrace();
        }
        // getIntegerProperty falls back to 0 when the key is missing or not a number, as with
        // VERSION=abc.
        _version = header.getIntegerProperty(JNIWrapper.CFG_SEC_PROJECT, CFG_PROJECT_VERSION, 0);
        _revision = header.getIntegerProperty(JNIWrapper.CFG_SEC_PROJECT, CFG_PROJECT_REVISION, 0);
        _uploadConfig = UploadConfig.fromINI(header);
    }

    /**
     * The INI header of a CRN: its text up to the first NUL byte or the end.
     */
    public static String readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        InputStream buffered = new BufferedInputStream(in);
        // Stops at a 0 byte as well as at -1 (end of stream), so the bytes "[P]", newline, NUL and
        // more give the header "[P]" plus the newline. The buffer may read past the NUL, so in is
        // not left just after it.
        for (int b = buffered.read(); b > 0; b = buffered.read()) {
            header.write(b);
        }
        // ISO-8859-1 maps each byte to exactly one char, so no byte sequence can fail to decode.
        return new String(header.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public File getCrnFile() {
        return _crnFile;
    }

    public File getProjectFolder() {
        return _crnFile.getParentFile();
    }

    public String getProjectname() {
        return FilenameUtils.getBaseName(_crnFile.getName());
    }

    public String getGroupname() {
        // Climbs two levels above the project folder, past Projekte, to the group folder; this is
        // right only for the Gruppen/<group>/Projekte/<project>/ layout.
        return getProjectFolder().getParentFile().getParentFile().getName();
    }

    public int getVersion() {
        return _version;
    }

    public int getRevision() {
        return _revision;
    }

    /**
     * Null when the project has no upload configuration.
     */
    public UploadConfig getUploadConfig() {
        return _uploadConfig;
    }

    public File getProjectImageFile() {
        return new File(getProjectFolder(), getProjectname() + ".png");
    }

    /**
     * The names of the project's .LNG files without extension, sorted.
     */
    public List<String> getLanguages() {
        List<String> languages = new ArrayList<String>();
        String[] names = getProjectFolder().list();
        if (names != null) {
            for (String name : names) {
                // The extension is compared without case, and the later sort uses char codes, so
                // upper-case names come first: en.lng and DE.LNG give [DE, en].
                if (FilenameUtils.getExtension(name).equalsIgnoreCase(CISGlobal.FileExtensions.LNG.name())) {
                    languages.add(FilenameUtils.getBaseName(name));
                }
            }
        }
        Collections.sort(languages);
        return languages;
    }

    /**
     * The files in Daten/ whose extension is one of CISGlobal.InterviewDataFileExtensions.
     */
    public List<File> getInterviewDataFiles() {
        List<File> dataFiles = new ArrayList<File>();
        File[] files = new File(getProjectFolder(), CISGlobal.DATA_FOLDER_NAME).listFiles();
        if (files != null) {
            for (File file : files) {
                try {
                    // valueOf throws IllegalArgumentException for any extension that is not a
                    // constant's name, including a file without an extension, which gives the
                    // empty string.
                    CISGlobal.InterviewDataFileExtensions.valueOf(FilenameUtils.getExtension(file.getName()).toUpperCase());
                    dataFiles.add(file);
                } catch (IllegalArgumentException e) {
                    // no interview data
                }
            }
        }
        return dataFiles;
    }

    public boolean hasInterviewData() {
        return !getInterviewDataFiles().isEmpty();
    }

    public Date getProjectUpdateDate() {
        return new Date(_crnFile.lastModified());
    }

    /**
     * The time of the Upload/ folder; the epoch when nothing was ever uploaded.
     */
    public Date getLastUploadDate() {
        // The folder is created by the first upload that moves a file into it, and
        // File.lastModified gives 0 for a missing folder.
        return new Date(new File(getProjectFolder(), CISGlobal.UPLOAD_FOLDER_NAME).lastModified());
    }

    public int getProgress() {
        return _progress;
    }

    public boolean isUpdating() {
        return _updating;
    }

    public void setProgress(int progress) {
        _progress = progress;
        // Any progress value, even 100, marks the project as updating.
        _updating = true;
    }
}
