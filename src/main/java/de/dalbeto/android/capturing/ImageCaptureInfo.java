/*
 * Starts a photo capture: once camera permission is granted through PermissionHelper, it offers a
 * chooser between a camera app and an image picker. The camera app writes into a temporary file
 * that is shared through a FileProvider URI. The chooser is started with REQUEST_IMAGE, which the
 * activity's result handling must match. The outcome goes to SetStatus as "active" or "error", and
 * the preview and button IDs are only stored for the getters.
 */
package de.dalbeto.android.capturing;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import de.dalbeto.android.utils.PermissionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class ImageCaptureInfo extends CaptureInfo {

    /**
     * Request code passed to startActivityForResult; onActivityResult gets it back to tell this
     * capture's result apart from others.
     */
    public final static int REQUEST_IMAGE = 1;

    public ImageCaptureInfo(String relFileName, String buttonID, String previewID) {
        super(relFileName);
        _previewID = previewID;
        _buttonID = buttonID;
    }

    @Override
    public String GetExtension() {
        return ".jpg";
    }

    /**
     * Does no capture work itself: the callback either runs proceedWithCapture or, on denial,
     * shows a toast and sets "error".
     */
    @Override
    public void capture(final Activity activity) {
        // Check camera permission first
        PermissionHelper.requestCameraPermission(activity, new PermissionHelper.PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                proceedWithCapture(activity);
            }

            @Override
            public void onPermissionDenied() {
                Toast.makeText(activity, "Camera permission is required to take photos", Toast.LENGTH_SHORT).show();
                SetStatus("error");
            }
        });
    }

    private void proceedWithCapture(final Activity activity) {
        // Create temporary file for camera capture
        File tmpFile = new File(GetTmpFilePath());

        try {
            // ensure path exists
            File parent = tmpFile.getParentFile();
            // The result of mkdirs is ignored: if the folder is still missing, createNewFile
            // throws the IOException caught below, and an existing file is simply reused.
            if (null != parent && !parent.exists())
                parent.mkdirs();

            // create temporary file
            tmpFile.createNewFile();

            // Order matters at the chooser step: the last entry becomes the chooser's target and
            // the rest become initial intents. With both apps present the picker is the target and
            // the camera is an extra; with only a camera, the camera is the target and the extras
            // array is empty.
            final ArrayList<Intent> intentList = new ArrayList<>();

            // Camera Intent
            final Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Output URI is provided via FileProvider
            Uri photoURI = FileProvider.getUriForFile(activity,
                                                    activity.getPackageName() + ".fileprovider",
                                                    tmpFile);
            // The camera writes the full image to this URI and needs the write grant to do so.
            // getUriForFile throws IllegalArgumentException if no provider with this authority
            // covers the file, and that exception propagates past the IOException catch.
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            cameraIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Check if camera app is available
            if (cameraIntent.resolveActivity(activity.getPackageManager()) != null) {
                intentList.add(cameraIntent);
            }

            // Gallery Intent
            Intent galIntent = new Intent(Intent.ACTION_GET_CONTENT);
            galIntent.setType("image/*");

            // Check if gallery app is available
            if (galIntent.resolveActivity(activity.getPackageManager()) != null) {
                intentList.add(galIntent);
            }

            // Without a camera or picker app there is nothing to choose from
            if (intentList.isEmpty()) {
                Toast.makeText(activity, "No app can take or pick a photo", Toast.LENGTH_SHORT).show();
                SetStatus("error");
                return;
            }

            // Create chooser intent
            Intent chooserIntent = Intent.createChooser(intentList.remove(intentList.size() - 1), "");
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, intentList.toArray(new Parcelable[]{}));

            // This is set only after the chooser is built; an IOException above sets the error.
            SetStatus("active");
            activity.startActivityForResult(chooserIntent, REQUEST_IMAGE);

        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(activity, "The photo file cannot be created", Toast.LENGTH_SHORT).show();
            SetStatus("error");
        }
    }

    public String GetPreviewID() {
        return _previewID;
    }

    public String GetButtonID() {
        return _buttonID;
    }

    /**
     * Field initializers run before the constructor body, so the constructor's assignments replace
     * these defaults.
     */
    private String _previewID = "";
    private String _buttonID = "";

}
