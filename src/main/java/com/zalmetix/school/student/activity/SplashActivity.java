package com.zalmetix.school.student.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.fragment.dialog.DownloadUtilitiesDialogFragment;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.PermissionUtils;
import com.zalmetix.school.student.util.SignedAppUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher. Starts NativeService, asks for the run-time permissions and then opens the sign-in
 * screen, which moves on to the connected screen by itself when a session exists. An empty intent
 * action (the in-app restart after a settings change) restarts a running service.
 */
public class SplashActivity extends Activity {

	private static final String SHARED_PREF_NAME = "splash";
	private static final String SHARED_PREF_SHOW_DOWNLOAD_DIALOG = "showDownloadDialog";
	private static final int PERMISSION_REQUEST_CODE = 1;

	/**
	 * The utilities check runs once per process, not on every relaunch through the splash.
	 */
	private static boolean sWebserviceCheckStarted = false;

	private boolean mServiceStarted = false;
	private boolean mPermissionsAnswered = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		List<String> perms = new ArrayList<String>();
		if (PermissionUtils.shouldAskForExternalStoragePermission(this)) {
			perms.add(PermissionUtils.PERMS_WRITE_EXTERNAL_STORAGE);
			PermissionUtils.markedPermissionAsAskedForExternalStorage(this);
		}
		if (PermissionUtils.shouldAskForFineLocation(this)) {
			perms.add(PermissionUtils.PERMS_LOCATION_FINE);
			PermissionUtils.markedPermissionAsAskedForFineLocation(this);
		}
		if (perms.isEmpty()) {
			mPermissionsAnswered = true;
		} else {
			PermissionUtils.requestPermissions(this, perms.toArray(new String[perms.size()]), PERMISSION_REQUEST_CODE);
		}

		NativeWrappingService.ServiceStartedLifecycleListener startedListener = new NativeWrappingService.ServiceStartedLifecycleListener() {
			@Override
			public void onCreated() {
				mServiceStarted = true;
				startWebserviceCheck(getApplicationContext());
				openFirstScreen();
			}
		};

		if ("".equals(getIntent().getAction())) {
			NativeWrappingService.startOrRestartService(this, startedListener, NativeService.class);
		} else {
			NativeWrappingService.startService(this, startedListener, NativeService.class);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			mPermissionsAnswered = true;
			openFirstScreen();
		}
	}

	/**
	 * Opens the sign-in screen once the service runs and the permission question is answered.
	 */
	private void openFirstScreen() {
		if (mServiceStarted && mPermissionsAnswered && !isFinishing()) {
			Intent newIntent = new Intent(this, SinglePaneActivity.class);
			newIntent.setAction(SignInFragment.class.getCanonicalName());
			startActivity(newIntent);
			finish();
		}
	}

	/**
	 * The check is network I/O on the calling thread, so it gets its own thread. When it finds an
	 * add-on to download and the student has not turned the offer off, the download window opens.
	 */
	private static void startWebserviceCheck(final Context context) {
		if (sWebserviceCheckStarted) {
			return;
		}
		sWebserviceCheckStarted = true;

		new Thread() {
			@Override
			public void run() {
				SignedAppUtils.startWebserviceCheck(context);
				if (getShowDownloadDialog(context) && SignedAppUtils.shouldShowUpdateButton(context)) {
					startDownloadWindow(context);
				}
			}
		}.start();
	}

	public static void showAppDownloadWindow(FragmentActivity activity) {
		startDownloadWindow(activity);
	}

	private static void startDownloadWindow(Context context) {
		Intent newIntent = new Intent(context, DialogActivity.class);
		newIntent.setAction(DownloadUtilitiesDialogFragment.class.getCanonicalName());
		if (!(context instanceof Activity)) {
			newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(newIntent);
	}

	/**
	 * Stores the "ask me again" choice of the download window.
	 */
	public static void setShowDownloadDialog(Context context, boolean show) {
		getSplashPreferences(context).edit().putBoolean(SHARED_PREF_SHOW_DOWNLOAD_DIALOG, show).apply();
	}

	private static boolean getShowDownloadDialog(Context context) {
		return getSplashPreferences(context).getBoolean(SHARED_PREF_SHOW_DOWNLOAD_DIALOG, true);
	}

	private static SharedPreferences getSplashPreferences(Context context) {
		return context.getApplicationContext().getSharedPreferences(SHARED_PREF_NAME, Context.MODE_PRIVATE);
	}
}
