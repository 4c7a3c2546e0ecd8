package de.dalbeto.android.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Runtime permissions. The data path lies in the app's own storage, which needs the storage
 * permission only before Android 10.
 */
public class PermissionHelper {

    public interface PermissionCallback {
        void onPermissionGranted();
        void onPermissionDenied();
    }

    public static final int REQUEST_CODE_STORAGE = 1001;

    private static PermissionCallback _pendingCallback = null;

    public static boolean hasStoragePermissions(Context context) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls back at once when the permission is held, else once the person has answered.
     */
    public static void requestStoragePermissions(Activity activity, PermissionCallback callback) {
        if (hasStoragePermissions(activity)) {
            callback.onPermissionGranted();
            return;
        }
        _pendingCallback = callback;
        activity.requestPermissions(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, REQUEST_CODE_STORAGE);
    }

    /**
     * True when the result answers a request of this helper.
     */
    public static boolean handlePermissionResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        return handleActivityResult(activity, requestCode);
    }

    /**
     * Answers the pending request from the permission state, as it is when the person comes back.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode) {
        PermissionCallback callback = _pendingCallback;
        if (requestCode != REQUEST_CODE_STORAGE || callback == null) return false;
        _pendingCallback = null;
        if (hasStoragePermissions(activity)) {
            callback.onPermissionGranted();
        } else {
            callback.onPermissionDenied();
        }
        return true;
    }
}
