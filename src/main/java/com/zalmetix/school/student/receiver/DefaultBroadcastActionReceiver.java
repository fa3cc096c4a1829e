/*
 * Handles a broadcast whose extras carry an activity and an action. Unless the result code has
 * been set to RESULT_CANCELED, it logs both values and relaunches the app through its own launcher
 * intent.
 */
package com.zalmetix.school.student.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.util.BundleUtils;

public class DefaultBroadcastActionReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// In an ordered broadcast, a receiver that ran earlier can set RESULT_CANCELED here, which
		// stops the relaunch.
		if (getResultCode() != Activity.RESULT_CANCELED)
		{
			String activity = BundleUtils.getActivityFromBundle(intent.getExtras());
			String action = BundleUtils.getActionFromBundle(intent.getExtras());
			Log.i("BroadcastReceivingFragment", "mDefaultBroadcastActionReceiver("
					+ activity + ", " + action + ")");
			resumeRunningProcess(context);
		}
	}

	private void resumeRunningProcess(Context context)
	{
		PackageManager pm = context.getPackageManager();
		// The package's own launcher intent, marked MAIN/LAUNCHER like a home-screen launch, so
		// the app opens at its launch entry and not at a named activity.
		Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		context.startActivity(intent);
	}
}
