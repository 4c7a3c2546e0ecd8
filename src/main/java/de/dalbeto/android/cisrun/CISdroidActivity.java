/*
 * Main project-list screen: it lists the projects held by CrnReader, opens a chosen project in
 * CISWebViewActivity, and starts uploads, project updates, manual installs and storage migration.
 * Upload, update and install calls get the static handler, so their results and progress come back
 * as messages it unpacks and shows through a weak reference to the current instance. Storage
 * permission is requested on each resume; once it is granted, receivers for storage and
 * connectivity start, and each pause stops them again. Storage, network and install-folder changes
 * all end in invalidateOptionsMenu, which reruns onPrepareOptionsMenu to enable or hide the menu
 * items.
 */
package de.dalbeto.android.cisrun;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.FileObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import de.dalbeto.android.config.UploadConfig;
import de.dalbeto.android.utils.ComputerInfo;
import de.dalbeto.android.utils.PermissionHelper;
import de.dalbeto.android.utils.ProgressInfo;
import de.dalbeto.android.utils.StorageMigrationHelper;
import de.dalbeto.android.xmlrpc.CISXmlRpcManager;
import de.dalbeto.android.xmlrpc.ProjectUpdateInfo;
import de.dalbeto.android.xmlrpc.TransferInfo;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

/**
 * Per-screen state lives in instance fields, while the message handler and the weak reference to
 * the active screen are static and shared by all instances.
 */
public class CISdroidActivity extends Activity{

	/**
	 * Legacy managed-dialog IDs: showDialog builds each dialog once through onCreateDialog and
	 * reuses it, and onPrepareDialog runs before every showing.
	 */
	final static int ID_DIALOG_LOGIN = 0;
	final static int ID_DIALOG_INFO = 1;
	final static int ID_DIALOG_DPS = 2;

	/**
	 * Keys in this activity's private preferences that prefill the login dialog; the password has
	 * no key and is never saved.
	 */
	private static final String PREFERENCES_KEY_LOGIN_CUSTOMER = "login_customer";
	private static final String PREFERENCES_KEY_LOGIN_COMPANY = "login_company";
	private static final String PREFERENCES_KEY_LOGIN_USER = "login_user";

	protected final String LOG_TAG = CISdroidActivity.class.getSimpleName();

	protected final int MY_PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;
	protected final int MY_PERMISSION_REQUEST_LOCATION = 2;
	protected final int MY_PERMISSION_REQUEST_CAMERA = 3;
	protected final int MY_PERMISSION_REQUEST_RECORD_AUDIO = 4;
	protected final int MY_PERMISSION_REQUEST = 1;

	/**
	 * Both fields start null and are filled lazily, the list view by getListView and the folder
	 * observer by updateExternalStorageState.
	 */
	public CISdroidActivity()
	{
		_installCPIFolderObserver = null;
		_listView = null;
	}
	
	// Receives transfer status and progress messages
	private static final Handler _handler = new Handler()
	{
		// Built with the no-argument Handler constructor, so it is bound to the looper of
		// whichever thread first initializes this class; posted runnables such as the migration
		// and migration-info delays also run there.
		@Override
		public void handleMessage(Message msg)
		{
			// The handler is static and reaches the screen only through the weak reference set in
			// onCreate. When that activity is gone, every message is dropped; once it is destroyed,
			// it shows no dialog any more, as it has no window for one.
			CISdroidActivity activity = CISdroidActivity.getActivity();
			if (activity == null) return;

			// A message may carry a TransferInfo, a ProgressInfo or both, each stored under its
			// class's full name, so senders must use the same keys.
			Bundle bundle = msg.getData();
			TransferInfo info = bundle.getParcelable(TransferInfo.class.getName());
			ProgressInfo progress = bundle.getParcelable(ProgressInfo.class.getName());

			// Progress messages only feed CrnReader and redraw the list with init false; they do
			// not hide the spinner or touch the menu.
			if (progress != null)
			{
				CrnReader.getInstance().updateProgress(progress);
				activity.updateProjectList(false);
			}

			// A TransferInfo ends a transfer: missing-project warning first, then a success or
			// error report, then the spinner is hidden, the menu is recomputed and the list is
			// reloaded with init true.
			if (info != null)
			{
				if (info.getMissingProjects().isEmpty() == false)
				{
					// With two missing projects A and B, the text becomes the warning string, a
					// newline, then "\n ->  A\n ->  B".
					String missingProjects = "";
					Iterator<ProjectUpdateInfo> it = info.getMissingProjects().iterator();
					while(it.hasNext())
					{
						ProjectUpdateInfo projects = it.next();
						missingProjects = missingProjects + "\n ->  " + projects.toString();
					}

					String warningMessage = activity.getResources().getString(R.string.transfer_warning_project_cpis_missing) + "\n" + missingProjects;
					AlertDialog.Builder alertDialog = new AlertDialog.Builder(CISdroidActivity.getActivity());
					alertDialog.setTitle(R.string.warning);
					alertDialog.setMessage(warningMessage);
					alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = alertDialog.create();
					// The dialog is built in every case but shown only while the activity still
					// has a window.
					if (activity.isDestroyed() == false)
					{
						alert.show();
					}
				}

				if (info.isStatusOK())
				{
					// The toast appears only between onResume and onPause and only for a non-empty
					// message; the notification below does not depend on the foreground state.
					if (activity._isForegroundActivity && (info.getStatusMessage() != null) && (info.getStatusMessage().length() > 0))
					{
						Toast toast = Toast.makeText(activity.getApplicationContext(), info.getStatusMessage(), Toast.LENGTH_SHORT);
						toast.show();
					}
					if (info.getNotify())
					{
						// The notification ID is fixed, so a later transfer notification replaces
						// the earlier one instead of adding another. Request code 0 with the same
						// intent also reuses one PendingIntent. From Android 8 on, a notification
						// is shown only on a channel.
						int requestID = 0;
						int notificationID = 1;
						String channelID = "transfers";

						int notificationIcon = activity.getNotificationIcon();
						Intent notificationIntent = new Intent(activity, CISdroidActivity.class);
						// From Android 12 on, a PendingIntent must state its mutability, so
						// FLAG_IMMUTABLE is set there; older versions keep flags at 0.
						int flags = 0;
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						{
							flags = PendingIntent.FLAG_IMMUTABLE;
						}
						PendingIntent contentIntent = PendingIntent.getActivity(activity, requestID, notificationIntent, flags);

						NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, channelID)
							.setDefaults(Notification.DEFAULT_ALL)
							.setSmallIcon(notificationIcon)
							.setContentTitle(activity.getResources().getString(R.string.app_name))
							.setContentText(info.getStatusMessage())
							.setContentIntent(contentIntent)
							.setAutoCancel(true);

						NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
						// Creating a channel whose ID already exists adds no second channel, so
						// this runs before every notification without harm.
						mNotificationManager.createNotificationChannel(new NotificationChannel(channelID, activity.getResources().getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
						mNotificationManager.notify(notificationID, notificationBuilder.build());
					}
				}
				else
				{
					String statusMessage = info.getStatusMessage();

					// For an XML-RPC fault the text is rebuilt from the format string with the
					// called method's name; for ModuleLogin the detail argument is an empty
					// string, so the server's fault text is left out.
					if (info.getStatus() == TransferInfo.Status.XMLRPC_FAULT )
					{
						if (info.getMethod().equals("ModuleLogin") )
						{
							statusMessage = String.format(activity.getResources().getString(R.string.transfer_error_xmlrpc_call_failed),
												activity.getResources().getString(info.getMethodResourceID()), "");
						}
						else
						{
							statusMessage = String.format(activity.getResources().getString(R.string.transfer_error_xmlrpc_call_failed),
										activity.getResources().getString(info.getMethodResourceID()), info.getStatusMessage());
						}
					}

					AlertDialog.Builder alertDialog = new AlertDialog.Builder(CISdroidActivity.getActivity());
					alertDialog.setTitle(R.string.error);
					alertDialog.setMessage(statusMessage);
					alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
					AlertDialog alert = alertDialog.create();
					if (activity.isDestroyed() == false)
					{
						alert.show();
					}
				}

				// These three steps run after both the success and the error branch.
				activity.getProgressSpinner().setVisibility(View.GONE);
				activity.invalidateOptionsMenu();
				activity.updateProjectList(true);
			}
		}
	};

	/**
	 * Returns the network state; only when silent is false and there is no network does it also
	 * show a toast, for example silent=false with no network shows the toast and returns false.
	 */
	private boolean checkNetwork(boolean silent)
	{
		boolean networkOK = App.instance().isNetworkAccessible();
		if (silent || networkOK)
		{
			return networkOK;
		}
		else
		{
			Toast toast = Toast.makeText(getAppContext(), R.string.no_network_connection, Toast.LENGTH_LONG);
			toast.show();
		}

		return false;
	}

	/**
	 * Menu items depend on network access, so the menu is rebuilt through onPrepareOptionsMenu.
	 */
	private void updateNetworkState()
	{
		invalidateOptionsMenu();
	}

	/**
	 * Non-null exactly while the connectivity receiver is registered.
	 */
	BroadcastReceiver _NetworkStateReceiver;
	private void startWatchingNetworkState()
	{
		// Already running when the storage permission was granted just before this resume.
		if (_NetworkStateReceiver != null)
		{
			return;
		}
		Log.i(LOG_TAG, "Starting network state receiver");

		_NetworkStateReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(LOG_TAG, "Network state changed");
				updateNetworkState();
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		// Each connectivity broadcast only re-evaluates the menu; it does not start or cancel
		// transfers.
		intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(_NetworkStateReceiver, intentFilter);
	}

	private void stopWatchingNetworkState()
	{
		Log.i(LOG_TAG, "Stopping network state receiver");
		// Null until the first start and after each stop, for example when storage permission was
		// never granted.
		if (_NetworkStateReceiver != null)
		{
			this.unregisterReceiver(_NetworkStateReceiver);
			_NetworkStateReceiver = null;
		}
	}

	/**
	 * Both the runtime storage permission and writable external storage are required; silent works
	 * as in checkNetwork.
	 */
	private boolean checkExternalStorage(boolean silent)
	{
		boolean storageOK = PermissionHelper.hasStoragePermissions(this) && App.instance().isExternalStorageWriteable();

		if (silent || storageOK)
		{
			return storageOK;
		}
		else
		{
			Toast toast = Toast.makeText(getAppContext(), R.string.no_external_storage, Toast.LENGTH_LONG);
			toast.show();
		}

		return false;
	}

	/**
	 * Created once on the first writable storage, then started and stopped as storage comes and
	 * goes; it is kept across pauses.
	 */
	private FileObserver _installCPIFolderObserver;

	/**
	 * The folders are created first, so the install folder exists before the observer starts
	 * watching it; both branches end by reloading the list and recomputing the menu.
	 */
	private void updateExternalStorageState()
	{
		if (App.instance().isExternalStorageWriteable())
		{
			initFilesAndFolders();

			if (_installCPIFolderObserver == null)
			{
				_installCPIFolderObserver = createInstallCPIFolderObserver();
			}
			_installCPIFolderObserver.startWatching();
		}
		else
		{
			if (_installCPIFolderObserver != null)
			{
				_installCPIFolderObserver.stopWatching();
			}
		}
		updateProjectList(true);
		invalidateOptionsMenu();
	}

	private FileObserver createInstallCPIFolderObserver()
	{
		CISGlobal.ensurePathsInitialized();

		// Fires on a finished write, a file moved in or a deletion in the install folder;
		// FileObserver calls onEvent on its own background thread, so the menu update is posted to
		// the UI thread, where the manual-install item is shown or hidden.
		return new FileObserver(CISGlobal.CIS_MANUAL_CPI_INSTALL_PATH, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO | FileObserver.DELETE)
		{
			public void onEvent(int event, String path)
			{
				Log.i(LOG_TAG, "Content of CPI install folder changed");
				CISdroidActivity.this.runOnUiThread(
					new Runnable() {
						public void run()
						{
							CISdroidActivity.this.invalidateOptionsMenu();
						}
					});
			}
		};
	}

	/**
	 * PermissionHelper returns true for request codes it owns; every other result goes to the
	 * default handling.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (PermissionHelper.handlePermissionResult(this, requestCode, permissions, grantResults)) {
			return; // Permission handled by PermissionHelper
		}
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Result of the SAF directory selection for the storage migration
		if (requestCode == StorageMigrationHelper.REQUEST_CODE_OPEN_DIRECTORY) {
			// Only an OK result with a data intent goes on; a missing URI is logged and a
			// cancelled picker is ignored.
			if (resultCode == Activity.RESULT_OK && data != null) {
				Uri treeUri = data.getData();
				if (treeUri != null) {
					// A persistable read grant keeps access to the chosen tree after the app
					// restarts, before the migration reads from it.
					getContentResolver().takePersistableUriPermission(treeUri,
						Intent.FLAG_GRANT_READ_URI_PERMISSION);
					performMigrationWithProgress(treeUri, true);
				} else {
					Log.i(LOG_TAG, "User cancelled SAF directory selection");
				}
			}
		} else {
			// Every other request code is given to PermissionHelper, which handles its own
			// results.
			PermissionHelper.handleActivityResult(this, requestCode);
		}
	}

	/**
	 * Non-null exactly while the storage receiver is registered.
	 */
	BroadcastReceiver _ExternalStorageReceiver;
	private void startWatchingExternalStorage()
	{
		// Already running when the storage permission was granted just before this resume.
		if (_ExternalStorageReceiver != null)
		{
			return;
		}
		Log.i(LOG_TAG, "Starting external storage receiver");

		_ExternalStorageReceiver = new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				Log.i(LOG_TAG, "External storage state changed");
				updateExternalStorageState();
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
		// Mount and removal broadcasts carry a file: data URI, and a filter with no data scheme
		// would not match them.
		intentFilter.addDataScheme("file");
		registerReceiver(_ExternalStorageReceiver, intentFilter);

		// Syncs folders, the observer, the list and the menu at once instead of waiting for the
		// next storage broadcast.
		updateExternalStorageState();
	}

	private void stopWatchingExternalStorage()
	{
		Log.i(LOG_TAG, "Stopping external storage receiver");
		// Null until the first start and after each stop, for example when storage permission was
		// never granted.
		if (_ExternalStorageReceiver != null)
		{
			this.unregisterReceiver(_ExternalStorageReceiver);
			_ExternalStorageReceiver = null;
		}
		// The install folder is watched only while the storage receiver runs.
		if (_installCPIFolderObserver != null)
		{
			_installCPIFolderObserver.stopWatching();
		}
	}

	/**
	 * Toasts made with this use the application context from the App singleton rather than this
	 * activity.
	 */
	public static Context getAppContext() {
		return App.instance().getApplicationContext();
	}

	/**
	 * Weak, so the static handler does not keep a finished activity alive; each onCreate replaces
	 * it, so the newest instance receives the messages.
	 */
	private static WeakReference<CISdroidActivity>  _sActivity;
	public static CISdroidActivity getActivity()
	{
		if (_sActivity != null) { return _sActivity.get();}
		else {return null;}
	}

	private static boolean _firstInit = true;

	private ListView _listView = null;
	/**
	 * Cached after the first lookup; returns null if the layout has no such view or setContentView
	 * has not run yet.
	 */
	private ListView getListView()
	{
		if (_listView == null)
		{
			_listView = findViewById(R.id.listView1);
		}
		return _listView;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The CISGlobal paths are initialized before anything in this screen reads them.
		CISGlobal.ensurePathsInitialized();

		// Set before the layout is loaded so handler messages that arrive early find this
		// instance.
		_sActivity = new WeakReference<CISdroidActivity>(this);

		setContentView(R.layout.main);

		// Release builds show the normal title; debuggable builds show a marker title instead.
		if ( (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
			setTitle(R.string.projectlisttitle);
		} else {
			setTitle("DEVELOPER-VERSION");
		}
	}

	private boolean _checkingPermissions = false;
	/**
	 * Per-instance flag that limits the migration hint to once per instance, even across resumes;
	 * the preference below suppresses it across launches.
	 */
	private boolean _migrationInfoShown = false;
	
	/**
	 * Shows the hint only when the user has not opted out, it has not appeared for this instance,
	 * and migration is possible directly or through SAF; closing the dialog without the button
	 * keeps it for the next new instance.
	 */
	private void showMigrationInfoIfNeeded() {
		SharedPreferences prefs = getSharedPreferences("storage_migration", MODE_PRIVATE);
		boolean dontShowAgain = prefs.getBoolean("migration_info_dont_show", false);
		
		if (dontShowAgain) {
			return;
		}
		
		if (_migrationInfoShown) {
			return;
		}
		
		StorageMigrationHelper.MigrationStatus status = StorageMigrationHelper.checkMigrationStatus(this);
		
		if (status == StorageMigrationHelper.MigrationStatus.NEEDS_SAF || 
			status == StorageMigrationHelper.MigrationStatus.CAN_MIGRATE_DIRECTLY) {
			_migrationInfoShown = true;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.migration_info_title);
			builder.setMessage(R.string.migration_info_message);
			
			// Only this button writes the opt-out, with apply, which saves asynchronously.
			builder.setPositiveButton(R.string.do_not_show_again, (dialog, which) -> {
				prefs.edit().putBoolean("migration_info_dont_show", true).apply();
			});
			
			builder.setCancelable(true);
			builder.show();
		}
	}
	
	/**
	 * Picks the migration path from the current status: NEEDS_SAF asks for a folder first,
	 * CAN_MIGRATE_DIRECTLY runs in the background with a progress dialog, and NOT_NEEDED and
	 * COMPLETED call migrateIfNeeded directly on the UI thread.
	 */
	private void handleMigration() {
		StorageMigrationHelper.MigrationStatus status = StorageMigrationHelper.checkMigrationStatus(this);
		
		switch (status) {
			case NEEDS_SAF:
				showSAFMigrationDialog();
				break;
				
			case NOT_NEEDED:
				StorageMigrationHelper.migrateIfNeeded(this);
				break;
				
			case CAN_MIGRATE_DIRECTLY:
				performMigrationWithProgress(null, false);
				break;
				
			case COMPLETED:
				StorageMigrationHelper.migrateIfNeeded(this);
				break;
		}
	}
	
	private void showSAFMigrationDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.migrate_old_projects);
		builder.setMessage(R.string.migrate_old_projects_dialog_message);
		
		// The picker's result is expected back in onActivityResult under
		// StorageMigrationHelper.REQUEST_CODE_OPEN_DIRECTORY, which then starts the SAF migration.
		builder.setPositiveButton(R.string.allow, (dialog, which) -> {
			StorageMigrationHelper.requestSAFAccess(this);
		});
		
		builder.setNegativeButton(R.string.cancel, null);
		// Not cancelable, so the dialog closes only through one of its two buttons.
		builder.setCancelable(false);
		builder.show();
	}
	
	private AlertDialog _migrationProgressDialog = null;

	/**
	 * Guards against a second migration start; it is set before the delayed post and cleared when
	 * the result reaches the UI thread or when the activity is already gone.
	 */
	private volatile boolean _migrationInProgress = false;
	
	/**
	 * The migration starts 200 ms later on the static handler's looper, then a modal dialog with
	 * an indeterminate spinner is shown, and the work moves to a separate thread.
	 */
	private void performMigrationWithProgress(Uri treeUri, boolean useSAF) {
		if (_migrationInProgress) {
			Log.i(LOG_TAG, "Migration already in progress, skipping duplicate call");
			return;
		}
		_migrationInProgress = true;

		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// The activity may finish during the delay; then the flag is cleared so a later
				// attempt can run.
				if (isFinishing() || isDestroyed()) {
					Log.w(LOG_TAG, "Activity is finishing or destroyed, cannot show migration dialog");
					_migrationInProgress = false;
					return;
				}

				// A dialog still showing means a migration is running; this returns without
				// starting a second thread.
				if (_migrationProgressDialog != null && _migrationProgressDialog.isShowing()) {
					Log.i(LOG_TAG, "Migration dialog already showing, migration may be in progress");
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(CISdroidActivity.this);
				builder.setTitle(R.string.migrating_projects);
				builder.setMessage(R.string.migrating_projects_message);
				builder.setCancelable(false);

				ProgressBar progressBar = new ProgressBar(CISdroidActivity.this);
				progressBar.setIndeterminate(true);
				progressBar.setPadding(50, 50, 50, 50);
				builder.setView(progressBar);

				_migrationProgressDialog = builder.create();
				// A failure to show the dialog is logged; the migration below still starts.
				try {
					_migrationProgressDialog.show();
					Log.i(LOG_TAG, "Migration progress dialog shown");
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error showing migration progress dialog", e);
					_migrationInProgress = false;
				}

				startMigrationInBackground(treeUri, useSAF);
			}
		}, 200);
	}
	
	/**
	 * Runs the migration on a new thread, through SAF when a tree URI was chosen and directly
	 * otherwise, and turns any exception into a failure message that includes its text.
	 */
	private void startMigrationInBackground(final Uri treeUri, final boolean useSAF) {
		Thread migrationThread = new Thread(new Runnable() {
			@Override
			public void run() {
				boolean success = false;
				String resultMessage = "";
				
				try {
					if (useSAF && treeUri != null) {
						success = StorageMigrationHelper.migrateWithSAF(CISdroidActivity.this, treeUri);
						resultMessage = success ? getString(R.string.migration_completed_successfully) : 
							getString(R.string.migration_failed);
					} else {
						success = StorageMigrationHelper.migrateIfNeeded(CISdroidActivity.this);
						resultMessage = success ? getString(R.string.migration_completed_successfully) : 
							getString(R.string.migration_failed);
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error during migration", e);
					success = false;
					resultMessage = getString(R.string.migration_failed_with_error, e.getMessage());
				}
				
				final boolean finalSuccess = success;
				final String finalMessage = resultMessage;
				
				// Everything that touches views or the flag runs on the UI thread after the worker
				// has finished.
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						_migrationInProgress = false;

						if (_migrationProgressDialog != null && _migrationProgressDialog.isShowing()) {
							try {
								_migrationProgressDialog.dismiss();
							} catch (Exception e) {
								Log.w(LOG_TAG, "Error dismissing migration dialog", e);
							}
							_migrationProgressDialog = null;
						}

						// Failure messages stay longer on screen than the success message.
						int duration = finalSuccess ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG;
						Toast toast = Toast.makeText(CISdroidActivity.this, finalMessage, duration);
						toast.show();

						// The project list is reloaded with init true only after a successful
						// migration.
						if (finalSuccess) {
							updateProjectList(true);
						}
					}
				});
			}
		});
		
		migrationThread.start();
	}

	/**
	 * Both receivers start either at once when storage permission is already granted or later from
	 * the grant callback; when it is denied only a toast appears and storage and network changes
	 * are not watched.
	 */
	private void requestStoragePermissionsIfNeeded() {
		if (PermissionHelper.hasStoragePermissions(this)) {
			startWatchingExternalStorage();
			startWatchingNetworkState();
			return;
		}
		PermissionHelper.requestStoragePermissions(this, new PermissionHelper.PermissionCallback() {
				@Override
				public void onPermissionGranted() {
					startWatchingExternalStorage();
					startWatchingNetworkState();
				}
				
				@Override
				public void onPermissionDenied() {
					Toast.makeText(CISdroidActivity.this, R.string.no_external_storage, Toast.LENGTH_LONG).show();
				}
			});
	}

	/**
	 * Runs on every return to the foreground, so the permission check and the receiver start
	 * repeat each time; the start methods skip receivers that are already running.
	 */
	@Override
	protected void onResume()
	{
		super.onResume();

		requestStoragePermissionsIfNeeded();
		_isForegroundActivity = true;
		
		// The 500 ms delay lets the screen settle first; the check is repeated because the
		// activity may finish during the wait.
		getHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!isFinishing() && !isDestroyed()) {
					showMigrationInfoIfNeeded();
				}
			}
		}, 500);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		_isForegroundActivity = false;

		// Storage and network broadcasts are not received while paused; the next resume catches up
		// through updateExternalStorageState.
		stopWatchingExternalStorage();
		stopWatchingNetworkState();
	}

	/**
	 * Called only for configuration changes the activity declares it handles itself, and here it
	 * only logs them.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		Log.i(LOG_TAG, "Configuration changed");
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Builds a new adapter every time from CrnReader and passes init through to getCrnInfoVec;
	 * callers pass true after transfers, deletion, migration and storage changes, and false for
	 * progress updates.
	 */
	protected void updateProjectList(boolean init)
	{
		ProjectListAdapter adapter = new ProjectListAdapter(CrnReader.getInstance().getCrnInfoVec(init).getCrnViewInfoVec());
		// The click listener and the context menu are attached again with each new adapter.
		if (getListView() != null)
		{
			getListView().setAdapter(adapter);
			getListView().setOnItemClickListener(_itemClickListener);
			registerForContextMenu(getListView());
			getListView().invalidate();
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Without adapter menu info there is no row position, so no menu is built.
		if (menuInfo != null)
		{
			super.onCreateContextMenu(menu, v, menuInfo);
			_contextmenuListItem = (( AdapterView.AdapterContextMenuInfo)menuInfo).position;
			getMenuInflater().inflate(R.menu.project_list_context_menu, menu);
		}
	}

	/**
	 * Row position of the last opened context menu, or -1 before any; it is read by the context
	 * actions and the perform methods.
	 */
	private int _contextmenuListItem = -1;

	/**
	 * Upload and update need the XML-RPC manager and network, checked silently, so nothing happens
	 * without network; missing storage permission is requested first and the action then runs from
	 * the grant callback.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		if (_contextmenuListItem != -1)
		{
			switch(item.getItemId())
			{
				case R.id.context_menu_upload_data:
					if (CISXmlRpcManager.getInstance().isAvailable() && checkNetwork(true))
					{
						if (!PermissionHelper.hasStoragePermissions(this)) {
							PermissionHelper.requestStoragePermissions(this, new PermissionHelper.PermissionCallback() {
								@Override
								public void onPermissionGranted() {
									performUploadData();
								}
								
								@Override
								public void onPermissionDenied() {
									Toast.makeText(CISdroidActivity.this, "Storage permission required for upload", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							performUploadData();
						}
					}
					break;
				case R.id.context_menu_update_project:
					if (CISXmlRpcManager.getInstance().isAvailable() && checkNetwork(true))
					{
						if (!PermissionHelper.hasStoragePermissions(this)) {
							PermissionHelper.requestStoragePermissions(this, new PermissionHelper.PermissionCallback() {
								@Override
								public void onPermissionGranted() {
									performUpdateProject();
								}
								
								@Override
								public void onPermissionDenied() {
									Toast.makeText(CISdroidActivity.this, "Storage permission required for project updates", Toast.LENGTH_SHORT).show();
								}
							});
						} else {
							performUpdateProject();
						}
					}
					break;
				case R.id.context_menu_delete_project:
					{
						// getItem returns null for a position past the end of the data, which the
						// check below catches.
						CrnViewInfo crnViewInfo = (CrnViewInfo)getListView().getAdapter().getItem(_contextmenuListItem);
						if (crnViewInfo != null)
						{
							final CrnInfo crnInfo = crnViewInfo.getCrnInfo();
							// A project with interview data that has not been uploaded cannot be
							// deleted; otherwise deletion needs a confirmation.
							if (crnInfo.hasInterviewData())
							{
								Toast toast = Toast.makeText(getAppContext(), R.string.data_must_be_uploaded_before_delete, Toast.LENGTH_SHORT);
								toast.show();
							}
							else
							{
								AlertDialog.Builder builder = new AlertDialog.Builder(this);
								builder.setMessage(R.string.query_delete_project);
								builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {

										CrnReader.getInstance().deleteProject(crnInfo);
										updateProjectList(true);
									}
								});
								builder.setNegativeButton(R.string.no, null);
								AlertDialog alert = builder.create();
								alert.show();
							}
						}
					}
					break;
			}
		}
		// The default handling runs for every item, including the ones handled above, and its
		// result is returned.
		return super.onContextItemSelected(item);
	}

	/**
	 * Uploads one project: it needs interview data and an upload config with a non-empty CISnet
	 * key; the project is wrapped in a one-element CrnInfoVec to use the bulk upload call, whose
	 * result comes back through the handler.
	 */
	private void performUploadData()
	{
		CrnViewInfo crnViewInfo = (CrnViewInfo)getListView().getAdapter().getItem(_contextmenuListItem);
		if (crnViewInfo != null)
		{
			CrnInfo crnInfo = crnViewInfo.getCrnInfo();
			if (crnInfo.hasInterviewData())
			{
				UploadConfig config = crnInfo.getUploadConfig();
				if (config == null || config.getCISnetKey().isEmpty())
				{
					Toast toast = Toast.makeText(getAppContext(), R.string.project_info_last_uploaded_no_config, Toast.LENGTH_SHORT);
					toast.show();
				}
				else
				{
					CrnInfoVec vec = new CrnInfoVec();
					vec.add(crnInfo);
					CISXmlRpcManager.getInstance().startUploadInterviewData(getHandler(), vec);
				}
			}
			else
			{
				Toast toast = Toast.makeText(getAppContext(), R.string.nothing_to_transfer, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	/**
	 * Updates one project through the login dialog; this builds a new dialog each time, unlike the
	 * menu path, which reuses the managed dialog.
	 */
	private void performUpdateProject()
	{
		CrnViewInfo crnViewInfo = (CrnViewInfo)getListView().getAdapter().getItem(_contextmenuListItem);
		if (crnViewInfo != null)
		{
			CrnInfo crnInfo = crnViewInfo.getCrnInfo();
			if (crnInfo.hasInterviewData())
			{
				Toast toast = Toast.makeText(getAppContext(), R.string.data_must_be_uploaded_before_update, Toast.LENGTH_SHORT);
				toast.show();
			}
			else
			{
				// Passing the project lets updateProjects target only this entry.
				createLoginDialog(crnInfo).show();
			}
		}
	}

	@Override
 	public boolean onCreateOptionsMenu(Menu menu)
	{
		Log.i(LOG_TAG, "onCreateOptionsMenu");
		getMenuInflater().inflate(R.menu.project_list_menu, menu);
		return true;
	}

	/**
	 * Rerun after each invalidateOptionsMenu; all checks are silent, so the menu never shows a
	 * toast.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		Log.i(LOG_TAG, "Preparing options menu");
		boolean ret = super.onPrepareOptionsMenu(menu);

		MenuItem updateProjects = menu.findItem(R.id.menu_update_projects);
		if (updateProjects != null)
		{
			if (checkExternalStorage(true) && checkNetwork(true))
			{
				updateProjects.setEnabled(true);
			}
			else
			{
				updateProjects.setEnabled(false);
			}
		}

		MenuItem manualInstallProjects = menu.findItem(R.id.menu_manual_install_projects);
		if (manualInstallProjects != null)
		{
			// The manual-install item appears only with writable storage and at least one
			// installable file; a null or empty array hides it.
			File[] installFiles = CISGlobal.installableCPIFiles();
			if (checkExternalStorage(true) && installFiles != null && installFiles.length > 0)
			{
				manualInstallProjects.setEnabled(true);
				manualInstallProjects.setVisible(true);
			}
			else
			{
				manualInstallProjects.setEnabled(false);
				manualInstallProjects.setVisible(false);
			}
		}

		MenuItem uploadItem = menu.findItem(R.id.menu_upload_data);
		if (uploadItem != null)
		{
			if (checkExternalStorage(true) && checkNetwork(true))
			{
				uploadItem.setEnabled(true);
			}
			else
			{
				uploadItem.setEnabled(false);
			}
		}

		MenuItem migrateItem = menu.findItem(R.id.menu_migrate_old_projects);
		if (migrateItem != null) {
			// Enabled only for NEEDS_SAF or CAN_MIGRATE_DIRECTLY, the two statuses handleMigration
			// can act on.
			StorageMigrationHelper.MigrationStatus status = StorageMigrationHelper.checkMigrationStatus(this);
			boolean shouldEnable = (status == StorageMigrationHelper.MigrationStatus.NEEDS_SAF || 
			                       status == StorageMigrationHelper.MigrationStatus.CAN_MIGRATE_DIRECTLY);
			migrateItem.setEnabled(shouldEnable);
			// Always show the menu item, just disable it when not needed
			migrateItem.setVisible(true);
		}

		MenuItem appUpdate = menu.findItem(R.id.menu_show_app_in_market);
		if (appUpdate != null)
		{
			if (checkNetwork(true))
			{
				appUpdate.setEnabled(true);
			}
			else
			{
				appUpdate.setEnabled(false);
			}
		}

		return ret;
	}

	/**
	 * Menu actions check their preconditions again at tap time, since the state may have changed
	 * after the menu was prepared.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		Log.i(LOG_TAG, "onOptionsItemSelected");

		switch (item.getItemId()) {
			//Update projects
			case R.id.menu_update_projects:
				// Storage is checked silently and network with a toast, so a missing network is
				// the only reason the user is told about here.
				if (checkExternalStorage(true) && checkNetwork(false) && CISXmlRpcManager.getInstance().isAvailable())
				{
					showDialog(ID_DIALOG_LOGIN);
				}
				return true;
				//Show app info
			case R.id.show_info:
				showDialog(ID_DIALOG_INFO);
				return true;
				//Show DSP
			case R.id.show_dps:
				showDialog(ID_DIALOG_DPS);
				return true;
				//Upload interview-data
			case R.id.menu_upload_data:
				// Both checks show a toast here; uploadInterviewData then repeats the network
				// check.
				if (checkExternalStorage(false) && checkNetwork(false) && CISXmlRpcManager.getInstance().isAvailable())
				{
					uploadInterviewData();
				}
				return true;
			case R.id.menu_migrate_old_projects:
				handleMigration();
				return true;
			case R.id.menu_manual_install_projects:
				if (checkExternalStorage(true) && CISXmlRpcManager.getInstance().isAvailable())
				{
					// The spinner stays until the handler receives the TransferInfo for this
					// install.
					getProgressSpinner().setVisibility(View.VISIBLE);
					CISXmlRpcManager.getInstance().startManualInstallCPI(getHandler());
				}
				return true;
			case R.id.menu_show_app_in_market:
				try {
					// Opens the store page for this package; with no app to handle the link, the
					// exception is only logged.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + getPackageName()));
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			case R.id.menu_open_system_settings:
				try {
					Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					e.printStackTrace();
				}
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	//called once per dialog id, when the dialog is first shown
	protected Dialog onCreateDialog(int id)
	{
		// Runs once per ID; later showDialog calls reuse the dialog built here.
		Log.i(LOG_TAG, "onCreateDialog with id " + id);
		switch (id)
		{
			case ID_DIALOG_LOGIN:
				return createLoginDialog(null);
			case ID_DIALOG_INFO:
				return createInfoDialog();
			case ID_DIALOG_DPS:
				return createDpsDialog();
		}
		// Unknown IDs get no dialog.
		return null;
	}

	@Override
	//called always, before showing dialog
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		Log.i(LOG_TAG, "onPrepareDialog");
		if (id == ID_DIALOG_LOGIN)
		{
			// The cached login dialog would otherwise still show the password typed the last time;
			// the other fields keep their last values.
			EditText editPW = dialog.findViewById(R.id.editTextPassword);
			if (editPW != null)
			{
				editPW.setText("");
			}
		}
	}

	/**
	 * Create dialog for login
	 *
	 * @return Dialog
	 */
	protected Dialog createLoginDialog(final CrnInfo infoToUpdate)
	{
		// Create layout from xml
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		View textEntryView = inflater.inflate(R.layout.logindialog, findViewById(R.id.loginDialogRoot));

		final EditText editTextCustomer = textEntryView.findViewById(R.id.editTextCustomer);
		final EditText editTextCompany  = textEntryView.findViewById(R.id.editTextCompany);
		final EditText editTextUser     = textEntryView.findViewById(R.id.editTextUser);
		final EditText editTextPassword = textEntryView.findViewById(R.id.editTextPassword);

		// Customer, company and user are restored from this activity's private preferences, with
		// an empty string when nothing is saved yet.
		final SharedPreferences settings = getPreferences(MODE_PRIVATE);
		editTextCustomer.setText(settings.getString(PREFERENCES_KEY_LOGIN_CUSTOMER, ""));
		editTextCompany.setText(settings.getString(PREFERENCES_KEY_LOGIN_COMPANY, ""));
		editTextUser.setText(settings.getString(PREFERENCES_KEY_LOGIN_USER, ""));
		editTextPassword.setText("");

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		//Set dialog view
		builder.setView(textEntryView);
		builder.setTitle(R.string.please_login);

		//set buttons
		builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
				{
				// Saves the three visible fields with apply, which writes asynchronously, before
				// the update starts, so they are prefilled next time even if it fails.
				public void onClick(DialogInterface dialog, int whichButton)
				{
				//save entered inputs as default for next dialog
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(PREFERENCES_KEY_LOGIN_CUSTOMER, editTextCustomer.getText().toString());
				editor.putString(PREFERENCES_KEY_LOGIN_COMPANY, editTextCompany.getText().toString());
				editor.putString(PREFERENCES_KEY_LOGIN_USER, editTextUser.getText().toString());
				editor.apply();

				// convert customerNumber to int, non-numeric input becomes ZERO
				int customerNumber = 0;
				try
				{
				// A value that is not a plain integer stays 0; for example "0042" gives 42, while
				// "12a" or " 42" gives 0.
				customerNumber = Integer.parseInt(editTextCustomer.getText().toString());
				}
				catch (NumberFormatException e)
				{
				}

				//start update
				updateProjects(customerNumber, editTextCompany.getText().toString(), editTextUser.getText().toString(), editTextPassword.getText().toString(), infoToUpdate);
				}
				});
// Cancel only closes the dialog; nothing is saved.
builder.setNegativeButton(R.string.cancel, null);

return builder.create();
}

/**
 * Function creates a dialog with information about the app
 *
 * @return Dialog
 */
protected Dialog createInfoDialog()
{
	LayoutInflater inflater = getLayoutInflater();
	View textEntryView = inflater.inflate(R.layout.infodialog, null);

	TextView tvCopyright = textEntryView.findViewById(R.id.InfoDialogCopyRightNotice);

	Calendar c = Calendar.getInstance();
	tvCopyright.setText(String.format(getString(R.string.copyright_notice), c.get(Calendar.YEAR)));

	TextView tvVersion = textEntryView.findViewById(R.id.tv_VersionNo); //get TextView objects over ID
	TextView tvRunVersion = textEntryView.findViewById(R.id.tv_RunVersionNo);
	TextView tvComputerNumber = textEntryView.findViewById(R.id.tv_ComputerNo);

	tvVersion.setText(ComputerInfo.getVersion()); //fill in information
	tvRunVersion.setText(JNIWrapper.getRunVersion());
	// Appending an empty string turns the computer number into text for setText.
	tvComputerNumber.setText(ComputerInfo.getComputerNumber() + "");

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setView(textEntryView); // set dialog body
	builder.setCustomTitle(inflater.inflate(R.layout.infodialogtitle, null));

	builder.setPositiveButton(R.string.ok, null);

	return builder.create();
}

/**
 * Function creates a dialog with DPS information
 *
 * @return Dialog
 */
protected Dialog createDpsDialog()
{
	LayoutInflater inflater = getLayoutInflater();
	View textEntryView = inflater.inflate(R.layout.dpsdialog, null);
	WebView wb = textEntryView.findViewById(R.id.DspDialogWebView);
	// The asset name comes from a string resource, so a localized string can select a different
	// file.
	wb.loadUrl("file:///android_asset/" + getString(R.string.data_protection_file_name));

	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	builder.setView(textEntryView); // set dialog body
	builder.setCustomTitle(inflater.inflate(R.layout.dpsdialogtitle, null));

	builder.setPositiveButton(R.string.ok, null);

	return builder.create();
}

	/**
	 * Function starts the upload
	 */
	private void uploadInterviewData()
	{
		// Shows a toast for a missing network but checks storage silently, then uploads every
		// project from CrnReader without re-reading, and only if at least one project has
		// interview data.
		if (checkNetwork(false) && checkExternalStorage(true))
		{

			if (CrnReader.getInstance().hasInterviewData())
			{
				CISXmlRpcManager.getInstance().startUploadInterviewData(getHandler(), CrnReader.getInstance().getCrnInfoVec(false));
			}
			else
			{
				Toast toast = Toast.makeText(getAppContext(), R.string.nothing_to_transfer, Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	}

	private View _progressSpinner = null;

	/**
	 * Cached after the first lookup; it is shown when an update or install starts and hidden by
	 * the handler.
	 */
	private View getProgressSpinner()
	{
		if (_progressSpinner == null)
		{
			_progressSpinner = findViewById(R.id.progress_spinner);
		}
		return _progressSpinner;
	}

	private void updateProjects(int customer, String company, String user, String password, CrnInfo infoToUpdate)
	{
		// Network is checked again with a toast because the dialog may have stayed open while the
		// connection changed.
		if (checkNetwork(false))
		{
			getProgressSpinner().setVisibility(View.VISIBLE);
			CISXmlRpcManager.getInstance().startUpdateProjects(getHandler(), customer, company, user, password, infoToUpdate);
		}
	}

	/**
	 * True between onResume and onPause; the handler reads it to decide whether a status toast is
	 * shown.
	 */
	private boolean _isForegroundActivity = false;

	private AdapterView.OnItemClickListener _itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
		{
			// A missing storage permission or unwritable storage shows a toast and the interview
			// does not start.
			if (checkExternalStorage(false))
			{
				CrnViewInfo crnViewInfo = (CrnViewInfo)adapterView.getItemAtPosition(i);
				Log.i(LOG_TAG, "Starting Interview: " + crnViewInfo);
				Intent intent = new Intent( view.getContext(), CISWebViewActivity.class);
				Bundle mBundle = new Bundle();
				// CISWebViewActivity expects the row's CrnViewInfo as a Parcelable under the key
				// "info".
				mBundle.putParcelable("info", crnViewInfo);
				intent.putExtras(mBundle);
				startActivity(intent);
			}
		}
	};

	/**
	 * Every instance and every transfer share this one handler; results reach whichever instance
	 * the weak reference currently holds.
	 */
	public static Handler getHandler()
	{
		return _handler;
	}

	/**
	 * Creates the data, temp, install and ini folders, then writes the computer number; the first
	 * failure throws, skips every later step and is only printed.
	 */
	private void initFilesAndFolders()
	{
		try
		{
			File groupsFolder = new File(FilenameUtils.concat(CISGlobal.DATA_PATH, "Gruppen"));
			if (!groupsFolder.exists() && !groupsFolder.mkdirs())
			{
				throw new IOException("Could not create folder " + groupsFolder.getAbsolutePath());
			}
			// keep the data folder out of the media scan
			new File(FilenameUtils.concat(CISGlobal.DATA_PATH, ".nomedia")).createNewFile();

			File tempFolder = new File(CISGlobal.TEMP_PATH);
			if (!tempFolder.exists() && !tempFolder.mkdirs())
			{
				throw new IOException("Could not create folder " + tempFolder.getAbsolutePath());
			}

			File installFolder = new File(CISGlobal.CIS_MANUAL_CPI_INSTALL_PATH);
			if (!installFolder.exists() && !installFolder.mkdirs())
			{
				throw new IOException("Could not create folder " + installFolder.getAbsolutePath());
			}

			File iniFolder = new File(CISGlobal.INI_PATH);
			if (!iniFolder.exists() && !iniFolder.mkdirs())
			{
				throw new IOException("Could not create folder " + iniFolder.getAbsolutePath());
			}

			// write the computer number, zero padded to nine digits
			String computerNumber = String.format(Locale.US, "%09d", ComputerInfo.getComputerNumber());
			// The number is zero-padded to nine digits with US digits, for example 12345 becomes
			// "000012345", and the file is overwritten on each call.
			FileWriter writer = new FileWriter(new File(FilenameUtils.concat(CISGlobal.INI_PATH, "CompNr")));
			writer.write(computerNumber);
			writer.close();
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Adapter over a CrnViewInfoVec that renders each project row, with the detail section
	 * expanded or collapsed per item.
	 */
	public class ProjectListAdapter extends BaseAdapter implements ListAdapter
	{
		LayoutInflater _inflater;

		ProjectListAdapter(CrnViewInfoVec data)
		{
			_data = data;
			_inflater = (LayoutInflater) CISdroidActivity.this.getSystemService(CISdroidActivity.LAYOUT_INFLATER_SERVICE);
		}

		protected CrnViewInfoVec _data;
		public int getCount()
		{
			return (_data != null ? _data.size() : 0);
		}

		/**
		 * Returns null when i is past the end, for example i=3 with three items.
		 */
		public Object getItem(int i)
		{
			return (_data.size() > i ? _data.get(i) : null);
		}

		/**
		 * All rows report ID 0.
		 */
		public long getItemId(int i)
		{
			return 0;
		}

		public View getView(int i, View view, ViewGroup viewGroup)
		{
			// Recycled row views are reused; every widget is set below on each call, so no state
			// from the previous project remains.
			if (view == null)
			{
				view = _inflater.inflate(R.layout.project_list_item, viewGroup, false);
			}
			if (_data != null && _data.size() > i)
			{
				CrnViewInfo item = _data.get(i);

				CrnInfo crnInfo = item.getCrnInfo();
				File imageFile = crnInfo.getProjectImageFile();

				ImageView projectImage = view.findViewById(R.id.project_image);
				// The project image is decoded from disk on every call, and the default drawable
				// is used when the file is missing.
				if (imageFile.exists())
				{
					projectImage.setImageBitmap(BitmapFactory.decodeFile(imageFile.getAbsolutePath()));
				}
				else
				{
					projectImage.setImageResource(R.drawable.project_default_image);
				}

				TextView title = view.findViewById(R.id.project_title);
				if (title != null)
				{
					title.setText(item.getCrnInfo().getProjectname() + " " + item.getLanguage());
				}

				TextView subTitle = view.findViewById(R.id.project_subtitle);
				if (subTitle != null)
				{
					String group = item.getCrnInfo().getGroupname();
					subTitle.setText(getResources().getString(R.string.group) + ": " + group);
				}

				ImageView cautionImage = view.findViewById(R.id.caution_image);
				if (cautionImage != null)
				{
					if (crnInfo.hasInterviewData())
					{
						cautionImage.setVisibility(View.VISIBLE);
					}
					else
					{
						cautionImage.setVisibility(View.INVISIBLE);
					}
				}

				ProgressBar progressBar = view.findViewById(R.id.progressBar);
				int progress = crnInfo.getProgress();
				// A progress of 0 makes the bar indeterminate, and the bar is visible only while
				// the project is updating.
				progressBar.setIndeterminate(progress == 0);

				if (crnInfo.isUpdating())
				{
					progressBar.setProgress(progress);
					progressBar.setVisibility(View.VISIBLE);
				}
				else
				{
					progressBar.setVisibility(View.GONE);
				}

				ImageView expandButton = view.findViewById(R.id.expand_button);
				// The tag holds the current item, so on a recycled row the listener toggles the
				// project that row now shows; notifyDataSetChanged then redraws the rows.
				expandButton.setTag(item);
				expandButton.setOnClickListener(new View.OnClickListener(){
					public void onClick(View view)
					{
						CrnViewInfo crnViewInfo = (CrnViewInfo)view.getTag();
						crnViewInfo.setExpanded(!crnViewInfo.getExpanded());
						ProjectListAdapter.this.notifyDataSetChanged();
					}
				});

				// Last update date
				TextView lastUpdatedText = view.findViewById(R.id.project_last_updated);
				Date lastUpdate = crnInfo.getProjectUpdateDate();
				// The date pattern comes from a resource and is applied in the default locale.
				SimpleDateFormat formatter = new SimpleDateFormat(getResources().getString(R.string.project_info_date_format));
				String lastUpdatedDateAsString = formatter.format(lastUpdate);
				lastUpdatedText.setText(String.format(getResources().getString(R.string.project_info_last_updated), lastUpdatedDateAsString));

				// Last upload date
				TextView lastUploadedText = view.findViewById(R.id.project_last_uploaded);
				Date lastUpload = crnInfo.getLastUploadDate();
				String lastUploadedDateAsString;
				// A time of 0 means no upload recorded, shown with the no-config text instead of a
				// date.
				if (lastUpload.getTime() == 0)
				{
					lastUploadedDateAsString = getResources().getString(R.string.project_info_last_uploaded_no_config);
				}
				else
				{
					lastUploadedDateAsString = formatter.format(lastUpload);
					lastUploadedDateAsString = String.format(getResources().getString(R.string.project_info_last_uploaded), lastUploadedDateAsString);
				}
				lastUploadedText.setText(lastUploadedDateAsString);

				// Version
				TextView versionText = view.findViewById(R.id.project_version);
				versionText.setText(String.format(getResources().getString(R.string.project_info_version), crnInfo.getVersion(), crnInfo.getRevision()));

				RelativeLayout detail_info = view.findViewById(R.id.detail_info);

				// The icon and the detail section follow the item's expanded flag.
				if (item.getExpanded())
				{
					expandButton.setImageResource(R.drawable.ic_light_collapse);
					detail_info.setVisibility(View.VISIBLE);
				}
				else
				{
					expandButton.setImageResource(R.drawable.ic_light_expand);
					detail_info.setVisibility(View.GONE);
				}

				// A clickable row view takes the tap itself, so the list's item-click listener
				// does not start an interview while CrnReader is locked.
				if (CrnReader.getInstance().isLocked())
				{
					view.setClickable(true);
				}
				else
				{
					view.setClickable(false);
				}
			}
			return view;
		}
	}

	// Select the adequate notification icon
	private int getNotificationIcon()
	{
		// One drawable serves all Android versions.
		return R.drawable.ic_notification;

	}

	/**
	 * The parent method is not called, so the back key never runs the default step of finishing
	 * this activity.
	 */
	@Override
	public void onBackPressed()
	{
		//Disable Back Button
	}

}
