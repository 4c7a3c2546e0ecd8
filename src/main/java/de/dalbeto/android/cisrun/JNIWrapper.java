/*
 * Java side of the native CISdroid library: static wrappers forward to private native methods, and
 * further public static methods answer with Java-side data such as device properties, the current
 * location, a generated INI configuration and case conversion. initLib loads the library and sets
 * the flag that the exit, save, cancel, abandon and number wrappers check. The other wrappers call
 * native code unguarded, so they must run after initLib, or the JVM throws UnsatisfiedLinkError.
 * processRequest keeps the caller's JNIInterruptHandler weakly, and the four on... methods forward
 * to it until a newer request replaces it or it is collected.
 */
package de.dalbeto.android.cisrun;

import android.location.Location;

import de.dalbeto.android.config.INIFile;
import de.dalbeto.android.utils.ComputerInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class JNIWrapper {

    public interface JNIInterruptHandler {
        boolean onUploadInterviewData();
        boolean onQueryInterrupt();
        boolean onQueryAbort();
        String onQueryResume();
    }

    /**
     * System.loadLibrary throws UnsatisfiedLinkError if the library cannot be found; the flag then
     * stays false and a later call tries again.
     */
    public static void initLib() {
        if (!s_LibCISdroidLoaded)
        {
            System.loadLibrary("CISdroid");
            s_LibCISdroidLoaded = true;
        }
    }

    /**
     * This wrapper and the next three do nothing, rather than fail, when the library was never
     * loaded.
     */
    public static void exit() {
        if(!s_LibCISdroidLoaded) return;
        JNIExit();
    }

    public static void saveCurrentRST() {
        if (!s_LibCISdroidLoaded) return;
        JNISaveCurrentRST();
    }

    // cancel the current interview
    public static void cancelInterview() {
        if (!s_LibCISdroidLoaded) return;
        JNICancelInterview();
    }

    // abandon the current interview
    public static void abandonInterview() {
        if (!s_LibCISdroidLoaded) return;
        JNIAbandonInterview();
    }

    /**
     * getInterviewStatus maps the native int to these constants by position, so their order is the
     * mapping: 0 is INVALID, 1 is Vorlauf and 2 is Interview.
     */
    enum InterviewStatus {
        INVALID,
        Vorlauf,
        Interview
    }

    /**
     * INI section and key names written by getConfigData.
     */
    public static final String CFG_SEC_GLOBAL = "GLOBAL";
    public static final String CFG_GLOBAL_HOME = "HOME";
    public static final String CFG_GLOBAL_TEMP = "TEMP";

    //Eigenschaften der "PROJECT"-Section
    public static final String CFG_SEC_PROJECT = "PROJECT";
    public static final String CFG_PROJECT_COMPNR = "COMPNR";
    public static final String CFG_PROJECT_CISID = "CISID";
    public static final String CFG_PROJECT_RANDOM = "RANDOM";
    public static final String CFG_PROJECT_LOG2FILE = "LOG2FILE";
    public static final String CFG_PROJECT_SCREEN2FILE = "SCREEN2FILE";
    public static final String CFG_PROJECT_LANGUAGE = "LANGUAGE";
    public static final String CFG_PROJECT_MODE = "MODE";
    public static final String CFG_PROJECT_ALIGN = "ALIGN";
    public static final String CFG_PROJECT_START_SCREEN = "START_SCREEN";
    public static final String CFG_PROJECT_RANKING_SUBMIT = "RANKING_SUBMIT";
    public static final String CFG_PROJECT_DEFAULT_HEADER = "DEFAULT_HEADER";
    public static final String CFG_PROJECT_OVERRIDE_AUTO_NEXT = "OVERRIDE_AUTO_NEXT";
    public static final String CFG_PROJECT_AUTO_NEXT = "AUTO_NEXT";
    public static final String CFG_PROJECT_TESTBOX = "TESTBOX";
    public static final String CFG_PROJECT_NEXT_BUTTON_FIRST = "NEXT_BUTTON_FIRST";
    public static final String CFG_PROJECT_FOCUS_FIRST_ELEM = "FOCUS_FIRST_ELEM";

    public static final String CFG_SEC_HTML = "HTML";
    public static final String CFG_HTML_BASEFONT = "BASEFONT";
    public static final String CFG_HTML_DOCTYPE = "DOCTYPE";

    public static final String CFG_CONST_TRUE = "TRUE";
    public static final String CFG_CONST_FALSE = "FALSE";

    // Variablen
    public static final String VAR_PRJNAME = "PrjName";
    public static final String VAR_GRPNAME = "GrpName";
    public static final String VAR_RSTID = "RstID";
    public static final String VAR_RSTCOMMENT = "RstComment";

    public static String processRequest(String request, HashMap<String, String> fileMap, JNIInterruptHandler h)
    {
        // Replaced on every request and held weakly, so this class does not keep the handler
        // alive.
        _interruptHandler = new WeakReference<JNIInterruptHandler>(h);
        // Cleared first so that entries from an earlier request do not carry over; a null or empty
        // map adds nothing.
        JNIFileMapClear();
        if(fileMap != null && fileMap.size() > 0)
        {
            for(Map.Entry<String, String> entry : fileMap.entrySet())
                JNIFileMapAdd(entry.getKey(), entry.getValue());
        }

        // new String(byte[]) decodes with the platform default charset, which is UTF-8 on Android.
        String returnPage = new String(JNIProcessRequest(request));

        // for debugging purposes
        if (CISGlobal.isDebugBuild()) {
            try {
                CISGlobal.ensurePathsInitialized();
                BufferedOutputStream osDebug = new BufferedOutputStream(new FileOutputStream(FilenameUtils.concat(CISGlobal.TEMP_PATH, "output.html")));
                try {
                    osDebug.write(returnPage.getBytes(), 0, returnPage.getBytes().length);
                } finally {
                    osDebug.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return returnPage;
    }

    public static InterviewStatus getInterviewStatus() {
        try {
            // A native value outside 0..2, such as -1 or 3, throws ArrayIndexOutOfBoundsException,
            // which is caught and turned into INVALID.
            return InterviewStatus.values()[JNIGetInterviewStatus()];
        } catch(IndexOutOfBoundsException e) {}
        return InterviewStatus.INVALID;
    }

    /**
     * Unlike the guarded wrappers above, this method fails loudly: it throws IllegalStateException
     * when the library is not loaded, and IllegalArgumentException for 0 or a negative number.
     */
    public static int getComputerNumber() {
        if (!s_LibCISdroidLoaded) throw new IllegalStateException("CISdroid Library not loaded");
        int nCompnr = JNIGetComputerNumber();
        if(nCompnr <= 0) throw new IllegalArgumentException("Computer number must be greater 0");
        return nCompnr;
    }

    /**
     * Same checks as getComputerNumber, applied to the interview number.
     */
    public static int getInterviewNumber() {
        if(!s_LibCISdroidLoaded) throw new IllegalStateException("CISdroid Library not loaded");
        int nCIS = JNIGetInterviewNumber();
        if(nCIS <= 0) throw new IllegalArgumentException("Interview number must be greater 0");
        return nCIS;
    }

    /**
     * This forwarder and the ones that follow, up to getPrjTimeout, have no load check. The
     * exception is getAppVersion, which reads ComputerInfo and needs no native code.
     */
    public static String getInfoVar(String varName) {
        return JNIGetInfoVar(varName);
    }

    public static void setInfoVar(String varName, String varContent) {
        JNISetInfoVar(varName, varContent);
    }

    public static String readRstComment(String rstId) {
        return JNIReadRstComment(rstId);
    }

    public static String allocRstID() {
        return JNIAllocRstID();
    }

    public static boolean usesGPS() {
        return JNIUsesGPS();
    }

    public static String getRunVersion() { return JNIGetRunVersion(); }

    public static String getAppVersion() {
        return ComputerInfo.getVersion();
    }

    public static int getPrjTimeout() { return JNIGetPrjTimeout(); }

    private static native void JNIExit();

    private static native byte[] JNIProcessRequest(String URL);
    private static native void JNISaveCurrentRST();
    private static native void JNICancelInterview();
    private static native void JNIAbandonInterview();

    private static native int JNIGetInterviewStatus();

    private static native int JNIGetComputerNumber();

    private static native int JNIGetInterviewNumber();

    private static native void JNIFileMapAdd(String name, String tmpFile);
    private static native void JNIFileMapClear();

    private static native String JNIGetInfoVar(String varName);
    private static native void JNISetInfoVar(String varName, String varContent);

    private static native String JNIReadRstComment(String rstId);

    private static native String JNIAllocRstID();

    private static native boolean JNIUsesGPS();

    private static native String JNIGetRunVersion();

    private static native int JNIGetPrjTimeout();


    /**
     * Builds the INI text with GLOBAL, PROJECT and HTML sections. The home and temp folders come
     * from CISGlobal, which is initialized first, and the computer number comes from ComputerInfo;
     * every other value is fixed.
     */
    public static String getConfigData() {
        CISGlobal.ensurePathsInitialized(); // Ensure paths are set before using them

        INIFile f = new INIFile(null);

        f.addSection(CFG_SEC_GLOBAL);
        f.setStringProperty(CFG_SEC_GLOBAL, CFG_GLOBAL_HOME, CISGlobal.DATA_PATH);
        f.setStringProperty(CFG_SEC_GLOBAL, CFG_GLOBAL_TEMP, CISGlobal.TEMP_PATH);

        f.addSection(CFG_SEC_PROJECT);
        f.setIntegerProperty(CFG_SEC_PROJECT, CFG_PROJECT_COMPNR, ComputerInfo.getComputerNumber());
        // some dummy data here, we don't have a CIS ID on the handheld
        f.setIntegerProperty(CFG_SEC_PROJECT, CFG_PROJECT_CISID, 0);
        f.setIntegerProperty(CFG_SEC_PROJECT, CFG_PROJECT_RANDOM, 0);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_LOG2FILE, CFG_CONST_FALSE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_SCREEN2FILE, CFG_CONST_FALSE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_LANGUAGE, "");
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_MODE, "LAYOUT");
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_ALIGN, "CENTER");
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_START_SCREEN, CFG_CONST_TRUE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_RANKING_SUBMIT, CFG_CONST_TRUE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_DEFAULT_HEADER, CFG_CONST_TRUE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_OVERRIDE_AUTO_NEXT, CFG_CONST_FALSE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_AUTO_NEXT, CFG_CONST_FALSE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_TESTBOX, "0,0,90,90");
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_NEXT_BUTTON_FIRST, CFG_CONST_FALSE);
        f.setStringProperty(CFG_SEC_PROJECT, CFG_PROJECT_FOCUS_FIRST_ELEM, CFG_CONST_FALSE);

        f.addSection(CFG_SEC_HTML);
        f.setStringProperty(CFG_SEC_HTML, CFG_HTML_BASEFONT, "<basefont face=\"Verdana,Arial,Helvetica,sans-serif\" size=\"-1\" color=\"black\">");
        f.setStringProperty(CFG_SEC_HTML, CFG_HTML_DOCTYPE, "<!DOCTYPE HTML PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\">");

        return f.toString();
    }

    /**
     * queryDeviceProperty(int) picks a constant by position, so reordering these changes which
     * property an index asks for.
     */
    enum DevicePropertyName {
        ProductInfo_DeviceOsVersion,
        ProductInfo_DeviceOsVersionNo,
        ProductInfo_MobileBrowserVersion,
        ProductInfo_MobileBrowserUserAgentString,
        Display_ResolutionWidth,
        Display_ResolutionHeight,
        Display_PhysicalScreenWidth,
        Display_PhysicalScreenHeight
    }

    /**
     * Example: 4 gives Display_ResolutionWidth, while 8 or -1 throw IllegalArgumentException
     * before values() is indexed.
     */
    public static String queryDeviceProperty(int enumIndex) {

        if(enumIndex < 0 || enumIndex >= DevicePropertyName.values().length)
            throw new IllegalArgumentException("Ordinal number " + enumIndex + " correspondends not to a known DevicePropertyName");
        return queryDeviceProperty(DevicePropertyName.values()[enumIndex]);
    }

    public static String queryDeviceProperty(DevicePropertyName devProp)
    {
        // Locale.US keeps the formatted digits ASCII whatever the device locale.
        switch (devProp)
        {
            case ProductInfo_DeviceOsVersion:
                return ComputerInfo.getOsVersion();
            case ProductInfo_DeviceOsVersionNo:
                return String.format(Locale.US, "%d", ComputerInfo.getOSVersionNumber());
            case ProductInfo_MobileBrowserVersion:
                return ComputerInfo.getWebkitVersion();
            case ProductInfo_MobileBrowserUserAgentString:
                return ComputerInfo.getWebkitUserAgentString();
            case Display_ResolutionWidth:
                return String.format(Locale.US, "%d", ComputerInfo.getDisplayWidthPixel());
            case Display_ResolutionHeight:
                return String.format(Locale.US, "%d", ComputerInfo.getDisplayHeightPixel());
            case Display_PhysicalScreenWidth:
                // Inches times 25.4 gives millimetres, truncated by the int cast: 2.5 inches
                // becomes 63.5 and then "63".
                return String.format(Locale.US, "%d", (int)(ComputerInfo.getDisplayWidthInch() * 25.4));
            case Display_PhysicalScreenHeight:
                return String.format(Locale.US, "%d", (int)(ComputerInfo.getDisplayHeightInch() * 25.4));
            default:
                throw new IllegalArgumentException("DevicePropertyName: " + devProp.name() + " is not handled");
        }
    }


    public static boolean onUploadInterviewData() {
        // Answers for the handler of the most recent processRequest, and is false once that
        // handler is gone.
        // Each reads the reference once, as the handler may be collected between two reads.
        JNIInterruptHandler h = _interruptHandler.get();
        return (h != null && h.onUploadInterviewData());
    }

    public static boolean onQueryInterrupt() {
        JNIInterruptHandler h = _interruptHandler.get();
        return (h != null && h.onQueryInterrupt());
    }

    public static boolean onQueryAbort() {
        JNIInterruptHandler h = _interruptHandler.get();
        return (h != null && h.onQueryAbort());
    }

    /**
     * With no live handler, the resume answer is an empty string rather than null.
     */
    public static String onQueryResume() {
        JNIInterruptHandler h = _interruptHandler.get();
        if(h != null)
            return h.onQueryResume();
        else return "";
    }

    public static Location queryCurrentLocation() {
        // Returns whatever the location listener of the App instance reports.
        return App.instance().getLocationListener().getLocation();
    }

    // String helper
    public static String utf8StringToLower(String input) {
        // toLowerCase() and toUpperCase() below use the device's default locale, so results depend
        // on it; under a Turkish locale, for example, "I" lowers to a dotless i.
        return input.toLowerCase();
    }

    // String helper
    public static String utf8StringToUpper(String input) {
        return input.toUpperCase();
    }

    /**
     * Null until the first processRequest, so the on... handler methods must not run before one
     * has happened.
     */
    private static WeakReference<JNIInterruptHandler> _interruptHandler;
    /**
     * Set only by initLib, after a successful load.
     */
    private static boolean s_LibCISdroidLoaded = false;
}
