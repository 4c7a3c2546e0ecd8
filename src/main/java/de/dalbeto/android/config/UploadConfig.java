package de.dalbeto.android.config;

/**
 * The [UPLOAD] section of a project's CRN header: where the project's interview data goes in CISnet.
 */
public class UploadConfig {

    public static final String SECTION = "UPLOAD";
    public static final String KEY_CISNETKEY = "CISNETKEY";

    private final String _cisnetKey;

    private UploadConfig(String cisnetKey) {
        _cisnetKey = cisnetKey;
    }

    /**
     * Null when the header has no CISNETKEY in its [UPLOAD] section.
     */
    public static UploadConfig fromINI(INIFile header) {
        String key = header.getStringProperty(SECTION, KEY_CISNETKEY);
        return key != null ? new UploadConfig(key) : null;
    }

    public String getCISnetKey() {
        return _cisnetKey;
    }
}
