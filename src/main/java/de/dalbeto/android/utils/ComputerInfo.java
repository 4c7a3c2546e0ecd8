/*
 * Gathers facts about the app and the device: app and OS versions, the WebView version and user
 * agent, the screen size, and a device number derived from the Android ID. Most calls go through
 * the context from CISdroidActivity.getAppContext.
 */
package de.dalbeto.android.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import de.dalbeto.android.cisrun.BuildConfig;
import de.dalbeto.android.cisrun.CISGlobal;
import de.dalbeto.android.cisrun.CISdroidActivity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about this app and device.
 */
public class ComputerInfo {

    public static String getVersion() {
        return BuildConfig.VERSION_NAME;
    }

    /**
     * A stable number of this device from 1 to 999999999, made from its Android ID.
     */
    public static int getComputerNumber() {
        Context context = CISdroidActivity.getAppContext();
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            // String.valueOf turns a null ID into the text "null", so a device number is still
            // made.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(String.valueOf(androidId).getBytes(StandardCharsets.UTF_8));
            // The first twelve characters of CISGlobal.digestToString are read as hex digits,
            // which hold at most 2^48 − 1 and fit a long. Taking the value modulo 999999999 gives
            // 0 to 999999998, and the + 1 shifts that to 1 to 999999999. The int cast keeps the
            // value because it is below Integer.MAX_VALUE.
            return (int) (Long.parseLong(CISGlobal.digestToString(digest).substring(0, 12), 16) % 999999999) + 1;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static int getOSVersionNumber() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * The version of the WebView package; empty when none is known.
     */
    public static String getWebkitVersion() {
        PackageInfo webViewPackage = WebView.getCurrentWebViewPackage();
        return webViewPackage != null ? webViewPackage.versionName : "";
    }

    public static String getWebkitUserAgentString() {
        return WebSettings.getDefaultUserAgent(CISdroidActivity.getAppContext());
    }

    private static DisplayMetrics getDisplayMetrics() {
        return CISdroidActivity.getAppContext().getResources().getDisplayMetrics();
    }

    public static int getDisplayWidthPixel() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getDisplayHeightPixel() {
        return getDisplayMetrics().heightPixels;
    }

    public static double getDisplayWidthInch() {
        // Pixels divided by dots per inch gives inches; for example, 1080 px at 420 dpi is about
        // 2.57 inches.
        return getDisplayMetrics().widthPixels / getDisplayMetrics().xdpi;
    }

    public static double getDisplayHeightInch() {
        return getDisplayMetrics().heightPixels / getDisplayMetrics().ydpi;
    }
}
