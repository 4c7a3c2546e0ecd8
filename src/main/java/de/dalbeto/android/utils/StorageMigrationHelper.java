package de.dalbeto.android.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.util.Log;

import androidx.documentfile.provider.DocumentFile;

import de.dalbeto.android.cisrun.CISGlobal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

/**
 * Helper class for migrating data from the old external storage location
 * (CIS directory in external storage) to the current data path.
 */
public class StorageMigrationHelper {
    private static final String TAG = "StorageMigrationHelper";
    private static final String PREFS_NAME = "storage_migration";
    /**
     * Every entry point checks this first. Once set, no copy runs again until a reset.
     */
    private static final String KEY_MIGRATION_COMPLETED = "migration_completed";
    /**
     * Set at the start of every migrateIfNeeded run, whatever the outcome, and read only by
     * migrateIfNeeded.
     */
    private static final String KEY_MIGRATION_ATTEMPTED = "migration_attempted";
    private static final String KEY_SAF_URI = "saf_uri";

    // Request code for SAF directory picker
    public static final int REQUEST_CODE_OPEN_DIRECTORY = 2001;

    // Static flag to prevent concurrent migrations
    private static volatile boolean _migrationInProgress = false;

    /**
     * Checks if migration from old to new storage location is needed.
     * Returns MigrationStatus indicating what action is required.
     */
    public static MigrationStatus checkMigrationStatus(Context context) {
        // A null context gives NOT_NEEDED without persisting anything, which callers cannot tell
        // apart from a real NOT_NEEDED.
        if (context == null) {
            return MigrationStatus.NOT_NEEDED;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Check if migration was already completed
        if (prefs.getBoolean(KEY_MIGRATION_COMPLETED, false)) {
            return MigrationStatus.COMPLETED;
        }

        // Check if migration is currently in progress (prevent duplicate runs)
        if (_migrationInProgress) {
            // Reporting COMPLETED here keeps a caller from starting a second run while one is
            // active. Nothing is persisted, so the real status comes back once the flag is
            // cleared.
            Log.d(TAG, "Migration already in progress, returning COMPLETED to prevent duplicate");
            return MigrationStatus.COMPLETED;
        }

        // Check if old directory exists
        File oldDir = new File(Environment.getExternalStorageDirectory(), "CIS");
        
        // For Android 30+, check if we need SAF permission
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !Environment.isExternalStorageManager()) {
            try {
                // Only existence is tested on this path. An absent directory is persisted as
                // completed, so this check is not repeated on later calls.
                if (oldDir.exists()) {
                    // Old directory exists but we need SAF permission to access it
                    return MigrationStatus.NEEDS_SAF;
                } else {
                    // Old directory doesn't exist, mark as completed
                    prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply();
                    return MigrationStatus.NOT_NEEDED;
                }
            } catch (Exception e) {
                Log.w(TAG, "Cannot check old directory existence, assuming SAF needed", e);
                // An exception is treated as if the directory exists, so the user is asked for SAF
                // access rather than the migration being marked done.
                return MigrationStatus.NEEDS_SAF;
            }
        } else {
            // On older Android versions or with MANAGE_EXTERNAL_STORAGE permission
            try {
                if (oldDir.exists() && oldDir.canRead()) {
                    return MigrationStatus.CAN_MIGRATE_DIRECTLY;
                }
            } catch (Exception e) {
                Log.w(TAG, "Error checking old directory access", e);
            }
            // Reached when the old directory is missing or unreadable, or when the check threw.
            // All three cases are persisted as completed, so later checks return COMPLETED.
            prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply();
            return MigrationStatus.NOT_NEEDED;
        }
    }

    /**
     * Launches an Intent to request directory access via Storage Access Framework (SAF)
     */
    public static void requestSAFAccess(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        // The initial URI only suggests the CIS folder on primary storage as the starting point,
        // and the user may pick another folder. The chosen tree URI comes back with
        // REQUEST_CODE_OPEN_DIRECTORY and is what migrateWithSAF expects.
        intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI,
                Uri.parse("content://com.android.externalstorage.documents/tree/primary%3ACIS"));
        activity.startActivityForResult(intent, REQUEST_CODE_OPEN_DIRECTORY);
    }

    /**
     * Performs migration from old external storage location to new location
     * without user interaction.
     */
    public static boolean migrateIfNeeded(Context context) {
        if (context == null) {
            Log.e(TAG, "Context is null, cannot perform migration");
            return false;
        }

        // Check if migration is already in progress
        if (_migrationInProgress) {
            Log.i(TAG, "Migration already in progress, skipping duplicate call");
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Check if migration was already completed
        if (prefs.getBoolean(KEY_MIGRATION_COMPLETED, false)) {
            Log.i(TAG, "Migration already completed, skipping");
            return true;
        }

        // Prevent multiple migration attempts
        if (prefs.getBoolean(KEY_MIGRATION_ATTEMPTED, false)) {
            Log.i(TAG, "Migration already attempted, skipping to avoid repeated failures");
            return false;
        }

        // Determined before the in-progress flag is set, which would otherwise report COMPLETED
        MigrationStatus status = checkMigrationStatus(context);
        
        // Mark as in progress and attempted
        _migrationInProgress = true;
        // The attempted flag is written before any copying, so a crash, an early false return or a
        // NEEDS_SAF result all stop later automatic runs. Only resetMigrationStatus clears it, and
        // migrateWithSAF never reads it.
        prefs.edit().putBoolean(KEY_MIGRATION_ATTEMPTED, true).apply();

        try {
            // Ensure CISGlobal paths are initialized
            CISGlobal.ensurePathsInitialized();

            File oldDataPath = new File(Environment.getExternalStorageDirectory(), "CIS");
            File newDataPath = new File(CISGlobal.DATA_PATH);

            // If migration is completed or not needed, stop here
            if (status == MigrationStatus.COMPLETED || status == MigrationStatus.NOT_NEEDED) {
                // Nothing is left to copy in either case, so return success
                return true;
            }

            // If SAF is needed, we cannot proceed without user interaction
            if (status == MigrationStatus.NEEDS_SAF) {
                // The attempted flag is already set, so further calls here return false. The copy
                // must go through requestSAFAccess and then migrateWithSAF.
                Log.i(TAG, "Migration requires SAF access - call requestSAFAccess() first");
                return false;
            }

            // At this point, status == MigrationStatus.CAN_MIGRATE_DIRECTLY
            // Check if old directory exists (may have changed since last check)
            if (!oldDataPath.exists() || !oldDataPath.isDirectory()) {
                Log.i(TAG, "Old storage directory does not exist: " + oldDataPath.getAbsolutePath());
                prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply();
                return true;
            }

            // Check if we can read from old location
            if (!oldDataPath.canRead()) {
                Log.w(TAG, "Cannot read from old storage directory: " + oldDataPath.getAbsolutePath());
                prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply();
                return true;
            }

            Log.i(TAG, "Starting migration from: " + oldDataPath.getAbsolutePath());
            Log.i(TAG, "To: " + newDataPath.getAbsolutePath());

            // Create new base directory
            if (!newDataPath.exists() && !newDataPath.mkdirs()) {
                Log.e(TAG, "Failed to create new base directory: " + newDataPath.getAbsolutePath());
                return false;
            }

            // Migrate Gruppen directory (failure aborts the migration)
            File oldGruppen = new File(oldDataPath, "Gruppen");
            File newGruppen = new File(newDataPath, "Gruppen");
            if (oldGruppen.exists() && oldGruppen.isDirectory()) {
                Log.i(TAG, "Migrating Gruppen directory...");
                if (!migrateDirectory(oldGruppen, newGruppen)) {
                    Log.e(TAG, "Failed to migrate Gruppen directory");
                    // Gruppen is the only directory whose failure returns false. Completion stays
                    // unset, but the attempted flag blocks an automatic retry.
                    return false;
                }
            }

            // Migrate Gruppen_QM directory if it exists
            File oldGruppenQM = new File(oldDataPath, "Gruppen_QM");
            File newGruppenQM = new File(newDataPath, "Gruppen_QM");
            if (oldGruppenQM.exists() && oldGruppenQM.isDirectory()) {
                Log.i(TAG, "Migrating Gruppen_QM directory...");
                if (!migrateDirectory(oldGruppenQM, newGruppenQM)) {
                    Log.w(TAG, "Failed to migrate Gruppen_QM directory, continuing...");
                    // Not a critical failure
                }
            }

            // Migrate other directories
            String[] dirsToMigrate = {"Import", "Daten", "Upload", "Ini", "INCLUDE", "Install"};
            for (String dirName : dirsToMigrate) {
                File oldDir = new File(oldDataPath, dirName);
                File newDir = new File(newDataPath, dirName);
                if (oldDir.exists() && oldDir.isDirectory()) {
                    Log.i(TAG, "Migrating " + dirName + " directory...");
                    if (!migrateDirectory(oldDir, newDir)) {
                        Log.w(TAG, "Failed to migrate " + dirName + " directory, continuing...");
                        // Not all directories are critical
                    }
                }
            }

            // Migrate root-level files
            File[] rootFiles = oldDataPath.listFiles();
            if (rootFiles != null) {
                for (File file : rootFiles) {
                    if (file.isFile()) {
                        File newFile = new File(newDataPath, file.getName());
                        if (!newFile.exists()) {
                            try {
                                FileUtils.copyFile(file, newFile);
                                Log.i(TAG, "Migrated file: " + file.getName());
                            } catch (IOException e) {
                                Log.w(TAG, "Failed to migrate file: " + file.getName(), e);
                                // Continue with other files
                            }
                        }
                    }
                }
            }

            // Mark migration as completed
            prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply();
            _migrationInProgress = false;
            Log.i(TAG, "Migration completed successfully");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error during migration", e);
            _migrationInProgress = false;
            // Not marked as completed on exception
            return false;
        } finally {
            // Clears the flag on every exit, including the early false returns inside the try that
            // do not clear it themselves.
            _migrationInProgress = false;
        }
    }

    /**
     * Recursively migrates a directory from old location to new location.
     */
    private static boolean migrateDirectory(File sourceDir, File targetDir) {
        if (!sourceDir.exists() || !sourceDir.isDirectory()) {
            return true; // Source doesn't exist, nothing to migrate
        }

        try {
            // Target doesn't exist yet: copy the whole directory at once
            if (!targetDir.exists()) {
                FileUtils.copyDirectory(sourceDir, targetDir);
                Log.i(TAG, "Copied directory: " + sourceDir.getName());
                return true;
            }

            // Target exists - iterate and copy only files that don't exist
            File[] files = sourceDir.listFiles();
            if (files != null) {
                int copiedCount = 0;
                int totalFiles = 0;
                
                for (File file : files) {
                    File targetFile = new File(targetDir, file.getName());
                    if (file.isDirectory()) {
                        // Recursively migrate subdirectories
                        if (!migrateDirectory(file, targetFile)) {
                            Log.w(TAG, "Failed to migrate subdirectory: " + file.getName());
                            // Continue with other subdirectories
                        }
                    } else if (file.isFile()) {
                        totalFiles++;
                        // Only copy if target doesn't exist
                        if (!targetFile.exists()) {
                            try {
                                FileUtils.copyFile(file, targetFile);
                                copiedCount++;
                                // Log progress for large directories
                                if (copiedCount % 50 == 0) {
                                    Log.i(TAG, "Migrated " + copiedCount + " files from " + sourceDir.getName() + "...");
                                }
                            } catch (IOException e) {
                                Log.w(TAG, "Failed to migrate file: " + file.getName(), e);
                                // Continue with other files
                            }
                        }
                    }
                }
                
                if (copiedCount > 0) {
                    Log.i(TAG, "Completed " + sourceDir.getName() + ": migrated " + copiedCount + " of " + totalFiles + " files");
                }
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error migrating directory: " + sourceDir.getAbsolutePath(), e);
            return false;
        }
    }

    /**
     * Performs migration using SAF-granted directory access.
     * This should be called after user selects the old directory via SAF Intent.
     */
    public static boolean migrateWithSAF(Context context, Uri oldDirUri) {
        if (context == null || oldDirUri == null) {
            Log.e(TAG, "Context or URI is null, cannot perform SAF migration");
            return false;
        }

        // Check if migration is already in progress
        if (_migrationInProgress) {
            Log.i(TAG, "Migration already in progress, skipping duplicate SAF migration call");
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Unlike migrateIfNeeded, this does not check the attempted flag, so it still runs after
        // the automatic path returned false for NEEDS_SAF.
        if (prefs.getBoolean(KEY_MIGRATION_COMPLETED, false)) {
            Log.i(TAG, "Migration already completed, skipping SAF migration");
            return true;
        }

        // Mark as in progress
        _migrationInProgress = true;

        // Store the URI for future reference
        prefs.edit().putString(KEY_SAF_URI, oldDirUri.toString()).apply();

        // The URI is stored before copying, so it is kept even when the copy fails.
        // resetMigrationStatus removes it.
        try {
            // Ensure CISGlobal paths are initialized
            CISGlobal.ensurePathsInitialized();
            
            // Target directory
            File newDataPath = new File(CISGlobal.DATA_PATH);

            // Create new base directory
            if (!newDataPath.exists() && !newDataPath.mkdirs()) {
                Log.e(TAG, "Failed to create new base directory: " + newDataPath.getAbsolutePath());
                return false;
            }

            // Use DocumentFile to access the selected directory
            DocumentFile sourceDir = DocumentFile.fromTreeUri(context, oldDirUri);
            // A null result, a missing tree or an unreadable tree ends the run without marking
            // completion, so it can be called again with another URI.
            if (sourceDir == null || !sourceDir.exists() || !sourceDir.canRead()) {
                Log.e(TAG, "Cannot access SAF directory or it doesn't exist");
                return false;
            }

            Log.i(TAG, "Starting SAF migration from: " + oldDirUri.toString());
            Log.i(TAG, "To: " + newDataPath.getAbsolutePath());

            // Migrate Gruppen directory (failure aborts the migration)
            DocumentFile gruppenDir = sourceDir.findFile("Gruppen");
            // findFile looks up a direct child by name. A missing child is skipped without failing
            // the run.
            if (gruppenDir != null && gruppenDir.exists() && gruppenDir.isDirectory()) {
                Log.i(TAG, "Migrating Gruppen directory via SAF...");
                File targetGruppen = new File(newDataPath, "Gruppen");
                if (!migrateDirectoryWithSAF(context, gruppenDir, targetGruppen)) {
                    Log.e(TAG, "Failed to migrate Gruppen directory via SAF");
                    return false;
                }
            }

            // Migrate Gruppen_QM directory if it exists
            DocumentFile gruppenQMDir = sourceDir.findFile("Gruppen_QM");
            if (gruppenQMDir != null && gruppenQMDir.exists() && gruppenQMDir.isDirectory()) {
                Log.i(TAG, "Migrating Gruppen_QM directory via SAF...");
                File targetGruppenQM = new File(newDataPath, "Gruppen_QM");
                if (!migrateDirectoryWithSAF(context, gruppenQMDir, targetGruppenQM)) {
                    Log.w(TAG, "Failed to migrate Gruppen_QM directory via SAF, continuing...");
                    // Not a critical failure
                }
            }

            // Migrate other directories
            String[] dirsToMigrate = {"Import", "Daten", "Upload", "Ini", "INCLUDE", "Install"};
            for (String dirName : dirsToMigrate) {
                DocumentFile subDir = sourceDir.findFile(dirName);
                if (subDir != null && subDir.exists() && subDir.isDirectory()) {
                    Log.i(TAG, "Migrating " + dirName + " directory via SAF...");
                    File targetDir = new File(newDataPath, dirName);
                    if (!migrateDirectoryWithSAF(context, subDir, targetDir)) {
                        Log.w(TAG, "Failed to migrate " + dirName + " directory via SAF, continuing...");
                        // Not all directories are critical
                    }
                }
            }

            // Migrate root-level files
            DocumentFile[] files = sourceDir.listFiles();
            // Same rule as the direct path: only top-level files are copied here, and existing
            // targets are kept.
            if (files != null) {
                int migratedFiles = 0;
                int totalFiles = 0;
                
                for (DocumentFile file : files) {
                    if (file.isFile()) {
                        totalFiles++;
                        File targetFile = new File(newDataPath, file.getName());
                        if (!targetFile.exists()) {
                            if (!copyFileWithSAF(context, file, targetFile)) {
                                Log.w(TAG, "Failed to migrate file via SAF: " + file.getName());
                                // Continue with other files
                            } else {
                                migratedFiles++;
                                // Counts only successful root copies, logging at every 50th.
                                if (migratedFiles % 50 == 0) {
                                    Log.i(TAG, "Migrated " + migratedFiles + " root files via SAF...");
                                }
                            }
                        }
                    }
                }
                
                if (migratedFiles > 0) {
                    Log.i(TAG, "Completed root files: migrated " + migratedFiles + " of " + totalFiles + " files via SAF");
                }
            }

            // Mark migration as completed
            prefs.edit().putBoolean(KEY_MIGRATION_COMPLETED, true).apply();
            _migrationInProgress = false;
            Log.i(TAG, "SAF migration completed successfully");
            return true;

        } catch (Exception e) {
            Log.e(TAG, "Error during SAF migration", e);
            _migrationInProgress = false;
            // Not marked as completed on exception
            return false;
        } finally {
            _migrationInProgress = false;
        }
    }

    /**
     * Recursively migrates a directory using SAF DocumentFile API.
     */
    private static boolean migrateDirectoryWithSAF(Context context, DocumentFile sourceDir, File targetDir) {
        if (sourceDir == null || !sourceDir.exists() || !sourceDir.isDirectory()) {
            return true; // Source doesn't exist, nothing to migrate
        }

        try {
            // Create target directory if it doesn't exist
            if (!targetDir.exists() && !targetDir.mkdirs()) {
                Log.e(TAG, "Failed to create directory: " + targetDir.getAbsolutePath());
                return false;
            }

            // Iterate and copy only files that don't exist
            DocumentFile[] files = sourceDir.listFiles();
            if (files != null) {
                int copiedCount = 0;
                int totalFiles = 0;
                
                for (DocumentFile file : files) {
                    File targetFile = new File(targetDir, file.getName());
                    if (file.isDirectory()) {
                        // Recursively migrate subdirectories
                        if (!migrateDirectoryWithSAF(context, file, targetFile)) {
                            Log.w(TAG, "Failed to migrate subdirectory via SAF: " + file.getName());
                            // Continue with other subdirectories
                        }
                    } else if (file.isFile()) {
                        totalFiles++;
                        // Only copy if target doesn't exist
                        if (!targetFile.exists()) {
                            if (copyFileWithSAF(context, file, targetFile)) {
                                copiedCount++;
                                // Log progress for large directories
                                if (copiedCount % 50 == 0) {
                                    Log.i(TAG, "Migrated " + copiedCount + " files from " + sourceDir.getName() + " via SAF...");
                                }
                            } else {
                                Log.w(TAG, "Failed to migrate file via SAF: " + file.getName());
                                // Continue with other files
                            }
                        }
                    }
                }
                
                if (copiedCount > 0) {
                    Log.i(TAG, "Completed " + sourceDir.getName() + " via SAF: migrated " + copiedCount + " of " + totalFiles + " files");
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, including a runtime one from copyFileWithSAF (which only catches
            // IOException), fails this whole directory. A parent directory only logs that and
            // continues.
            Log.e(TAG, "Error migrating directory via SAF: " + sourceDir.getUri(), e);
            return false;
        }
    }

    /**
     * Copies a single file using SAF DocumentFile API.
     */
    private static boolean copyFileWithSAF(Context context, DocumentFile sourceFile, File targetFile) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        
        try {
            // A null stream is reported as a failed copy rather than thrown.
            inputStream = context.getContentResolver().openInputStream(sourceFile.getUri());
            if (inputStream == null) {
                Log.e(TAG, "Cannot open input stream for: " + sourceFile.getUri());
                return false;
            }

            // Creates the target file. Callers only pass targets that did not exist.
            outputStream = new FileOutputStream(targetFile);
            IOUtils.copy(inputStream, outputStream);
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Error copying file via SAF: " + sourceFile.getName(), e);
            // A partly written target would be taken as migrated by a later run, so it is removed.
            IOUtils.closeQuietly(outputStream);
            targetFile.delete();
            return false;
        } finally {
            // closeQuietly ignores null streams and close errors, so this also runs when a stream
            // was never opened.
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }

    /**
     * Resets the migration status.
     */
    public static void resetMigrationStatus(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Clears every persisted key so checkMigrationStatus and migrateIfNeeded evaluate again
        // from scratch. The in-progress flag is not touched.
        prefs.edit()
                .remove(KEY_MIGRATION_COMPLETED)
                .remove(KEY_MIGRATION_ATTEMPTED)
                .remove(KEY_SAF_URI)
                .apply();
        Log.i(TAG, "Migration status reset");
    }

    /**
     * Checks if migration has been completed.
     */
    public static boolean isMigrationCompleted(Context context) {
        if (context == null) {
            return false;
        }
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Reads only the persisted flag. During a run this returns false while
        // checkMigrationStatus returns COMPLETED.
        return prefs.getBoolean(KEY_MIGRATION_COMPLETED, false);
    }

    /**
     * Enum to indicate the migration status and required action.
     */
    public enum MigrationStatus {
        /** No migration needed (old directory doesn't exist or isn't readable) */
        NOT_NEEDED,
        /** SAF permission needed to access old directory */
        NEEDS_SAF,
        /** Can migrate directly (has MANAGE_EXTERNAL_STORAGE or old Android) */
        CAN_MIGRATE_DIRECTLY,
        /** Migration already completed */
        COMPLETED
    }
}
