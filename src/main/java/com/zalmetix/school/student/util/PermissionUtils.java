/*
 * Wraps Android runtime permissions behind version checks so callers can use one API on every OS
 * level: below Android 6, checks report granted and requests do nothing. It also records in
 * default shared preferences whether each permission has been asked for. shouldAskForPermission
 * combines that record with the grant state and the system's rationale flag to decide whether to
 * prompt. Thin helpers for camera, external storage, contacts and fine location forward to the
 * generic methods with a fixed permission string.
 */
package com.zalmetix.school.student.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.PermissionChecker;

import com.zalmetix.decatur.log.Log;

import java.util.List;

public class PermissionUtils {

	public static final String PERMS_LOCATION_FINE = Manifest.permission.ACCESS_FINE_LOCATION;

	public static final String PERMS_WRITE_EXTERNAL_STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

	public static final String PERMS_READ_CONTACTS = Manifest.permission.READ_CONTACTS;

	public static final String PERMS_CAMERA = Manifest.permission.CAMERA;




	public static boolean useRunTimePermissions() {
		// Runtime permission prompts exist from API 23, Marshmallow.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M; // version 6
	}



	/**
	 * Apps targeting API 23 or later use Context.checkSelfPermission; older targets use the
	 * support PermissionChecker, which also reflects app-op state. A failed package lookup counts
	 * as not granted.
	 */
	public static boolean hasPermission(Context context, String permission) {
		boolean result = true; // default true as below 6 no request is needed

		if (useRunTimePermissions()) {
			try {
				PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				if (info.applicationInfo.targetSdkVersion >= Build.VERSION_CODES.M) {
					result = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
				}
				else {
					result = PermissionChecker.checkSelfPermission(context, permission) == PermissionChecker.PERMISSION_GRANTED;
				}
			}
			catch (PackageManager.NameNotFoundException e) {
				Log.e(e);
				result = false;
			}
		}

		return result;
	}



	/**
	 * Does nothing below API 23, so no result callback arrives there and callers must not wait for
	 * one.
	 */
	public static void requestPermissions(Activity activity, String[] perms, int requestCode) {
		if (useRunTimePermissions()) {
			activity.requestPermissions(perms, requestCode);
		}
	}



	/**
	 * Fragment variant; the result is delivered to the fragment's own onRequestPermissionsResult.
	 */
	public static void requestPermissions(Fragment fragment, String[] perms, int requestCode) {
		if (useRunTimePermissions()) {
			fragment.requestPermissions(perms, requestCode);
		}
	}



	/**
	 * Returns false below API 23, where there is nothing to explain.
	 */
	public static boolean shouldShowRational(Activity activity, String perms) {
		if (useRunTimePermissions()) {
			return activity.shouldShowRequestPermissionRationale(perms);
		}

		return false;
	}



	/**
	 * if it's run time perms & we don't have perm & we haven't asked (or android says we should) then ask
	 */
	public static boolean shouldAskForPermission(Activity activity, String perms) {
		// Example on API 23: not granted, already asked, and rationale false (as after a permanent
		// denial) gives false, so the caller can send the user to settings instead of prompting
		// again.
		return useRunTimePermissions() && !hasPermission(activity, perms) && (!hasAskedForPermission(activity, perms) || shouldShowRational(activity, perms));
	}



	/**
	 * Opens this app's system details page; the package URI selects the app, and NEW_TASK lets the
	 * settings screen start as its own task.
	 */
	public static void goToAppSettings(Activity activity) {
		Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", activity.getPackageName(), null));
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(intent);
	}



	/**
	 * The permission name itself is the preference key, and a key never written reads as false.
	 */
	public static boolean hasAskedForPermission(Context context, String perms) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(perms, false);
	}



	public static void markedPermissionAsAsked(Context context, String perms) {
		// apply writes asynchronously, and nothing here clears the flag, so once set it stays true
		// until app data is cleared.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(perms, true).apply();
	}



	/**
	 * specific to camera
	 */
	public static boolean hasPermissionForCamera(Context context) {
		return hasPermission(context, PERMS_CAMERA);
	}



	public static void requestPermissionsForCamera(Activity activity, int requestCode) {
		requestPermissions(activity, new String[]{PERMS_CAMERA}, requestCode);
	}



	public static void requestPermissionsForCamera(Fragment fragment, int requestCode) {
		requestPermissions(fragment, new String[]{PERMS_CAMERA}, requestCode);
	}



	public static void markedPermissionAsAskedForCamera(Context context) {
		markedPermissionAsAsked(context, PERMS_CAMERA);
	}



	public static boolean shouldAskForCameraPermission(Activity activity) {
		return shouldAskForPermission(activity, PERMS_CAMERA);
	}



	/**
	 * specific to external storage
	 */
	public static boolean hasPermissionForExternalStorage(Context context) {
		return hasPermission(context, PERMS_WRITE_EXTERNAL_STORAGE);
	}



	public static void markedPermissionAsAskedForExternalStorage(Context context) {
		markedPermissionAsAsked(context, PERMS_WRITE_EXTERNAL_STORAGE);
	}



	public static boolean shouldAskForExternalStoragePermission(Activity activity) {
		return shouldAskForPermission(activity, PERMS_WRITE_EXTERNAL_STORAGE);
	}



	public static void addExternalStoragePermissionToList(List<String> perms) {
		// Appends to the caller's list, for example to build one batched request, without checking
		// for duplicates.
		perms.add(PERMS_WRITE_EXTERNAL_STORAGE);
	}



	public static boolean shouldShowRationalForExternalStorage(Activity activity) {
		return shouldShowRational(activity, PERMS_WRITE_EXTERNAL_STORAGE);
	}



	/**
	 * specific to read contacts
	 */
	public static boolean hasPermissionForReadContacts(Context context) {
		return hasPermission(context, PERMS_READ_CONTACTS);
	}



	public static void markedPermissionAsAskedForReadContacts(Context context) {
		markedPermissionAsAsked(context, PERMS_READ_CONTACTS);
	}



	public static boolean shouldAskForReadContactsPermission(Activity activity) {
		return shouldAskForPermission(activity, PERMS_READ_CONTACTS);
	}



	public static void addReadContactsPermissionToList(List<String> perms) {
		// Appends without checking whether the list already holds the permission.
		perms.add(PERMS_READ_CONTACTS);
	}



	public static void requestPermissionsForReadContacts(Activity activity, int requestCode) {
		requestPermissions(activity, new String[]{PERMS_READ_CONTACTS}, requestCode);
	}



	public static boolean shouldShowRationalForReadContacts(Activity activity) {
		return shouldShowRational(activity, PERMS_READ_CONTACTS);
	}



	/**
	 * specific to fine location
	 */
	public static boolean hasPermissionForFineLocation(Context context) {
		return hasPermission(context, PERMS_LOCATION_FINE);
	}



	public static void requestPermissionsForFineLocation(Activity activity, int requestCode) {
		requestPermissions(activity, new String[]{PERMS_LOCATION_FINE}, requestCode);
	}



	public static void requestPermissionsForFineLocation(Fragment fragment, int requestCode) {
		requestPermissions(fragment, new String[]{PERMS_LOCATION_FINE}, requestCode);
	}



	public static void markedPermissionAsAskedForFineLocation(Context context) {
		markedPermissionAsAsked(context, PERMS_LOCATION_FINE);
	}



	/**
	 * Goes through shouldAskForPermission, so it is false below API 23 and once the permission is
	 * granted.
	 */
	public static boolean shouldAskForFineLocation(Activity activity) {
		return shouldAskForPermission(activity, PERMS_LOCATION_FINE);
	}
}
