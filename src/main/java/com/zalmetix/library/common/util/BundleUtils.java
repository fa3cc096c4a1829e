/*
 * Static helpers that store single values in Bundles and Intents under fixed keys and read them
 * back. Each add or getBundleFrom method pairs with a get method that uses the same key, so a
 * value can only be read through the matching getter. Because each kind of value uses one key,
 * storing two strings in one bundle keeps only the second. When a key is missing, the getters
 * return the Bundle defaults: null for strings and arrays, 0 for ints and false for booleans.
 */
package com.zalmetix.library.common.util;

import android.content.Intent;
import android.os.Bundle;

import com.zalmetix.library.common.adapter.MultiSelectAdapter;

public class BundleUtils {
	/**
	 * Protected rather than private, so classes in this package and subclasses can read the same
	 * keys directly.
	 */
	protected static final String BUNDLE_INT_ARRAY = "intArray";
	protected static final String BUNDLE_INT = "int";
	private static final String BUNDLE_STRING = "string";
	private static final String BUNDLE_USERNAME = "username";
	private static final String BUNDLE_PASSWORD = "password";
	private static final String BUNDLE_HOSTNAME = "hostname";
	private static final String BUNDLE_ADDRESS = "address";
	private static final String BUNDLE_BOOLEAN = "boolean";
	private static final String BUNDLE_ACTION = "action";
	private static final String BUNDLE_ACTIVITY = "activity";
	private static final String BUNDLE_RESTART = "restart";
	private static final String BUNDLE_SCROLL_RESTORE = "BUNDLE_SCROLL_RESTORE";
	private static final String BUNDLE_SAVED_INSTANCE_STATE = "savedInstanceState";
	private static final String BUNDLE_MULTI_SELECT_ACTIVE = "MultiSelectActive";


	/**
	 * The fields are replaced by the constructor arguments, so a getter returns null when the
	 * bundle lacked that key.
	 */
	public static class HostnameAndAddress{
		private String mAddress = "";
		private String mHostname = ""; 
		public HostnameAndAddress(String address, String hostname){
			mAddress = address;
			mHostname = hostname;
		}		
		public String getAddress() {
			return mAddress;
		}
				
		public String getHostname() {
			return mHostname;
		}
	}
	
	public static void addHostnameAndAddressToBundle(String hostname, String address, Bundle bundle){
		bundle.putString(BUNDLE_HOSTNAME, hostname);
		bundle.putString(BUNDLE_ADDRESS, address);
	}
	
	public static HostnameAndAddress getHostnameAndAddressFromBundle(Bundle bundle){
		String hostname = bundle.getString(BUNDLE_HOSTNAME);
		String address = bundle.getString(BUNDLE_ADDRESS);
		// The constructor takes address first, so the arguments are passed in that order here.
		return new HostnameAndAddress(address, hostname);
		
	}
	
	
	public static void addSavedInstanceStateToBundle(Bundle bundle, Bundle savedInstanceState){
		bundle.putBundle(BUNDLE_SAVED_INSTANCE_STATE, savedInstanceState);
	}
	
	public static Bundle getSavedInstanceStateFromBundle(Bundle bundle){
		return bundle.getBundle(BUNDLE_SAVED_INSTANCE_STATE);
	}
	
	public static Intent getIntentFromUsernameAndPassword(String username, String password){
		Intent data = new Intent();
		data.putExtra(BUNDLE_USERNAME, username);
		data.putExtra(BUNDLE_PASSWORD, password);
		return data;
	}
	
	/**
	 * Returns a two-element array: index 0 is the username and index 1 is the password; either is
	 * null if absent.
	 */
	public static String[] getUsernameAndPasswordFromIntent(Intent data){
		return new String[]{data.getStringExtra(BUNDLE_USERNAME), data.getStringExtra(BUNDLE_PASSWORD)};
	}
	
	public static Bundle getBundleFromString(String value){
		Bundle bundle = new Bundle();
		addStringToBundle(bundle, value);
		return bundle;
	}
	
	public static Intent getIntentFromString(String value){
		Intent newIntent = new Intent();
		newIntent.putExtras(BundleUtils.getBundleFromString(value));
		return newIntent;
	}
	
	public static String getStringFromBundle(Bundle bundle){
		return bundle.getString(BUNDLE_STRING);
	}
	
	public static String getStringFromIntent(Intent intent){
		// Requires the intent to carry extras, because getExtras() returns null when it has none.
		return getStringFromBundle(intent.getExtras());
	}

	public static void addStringToBundle(Bundle bundle, String text) {
		bundle.putString(BUNDLE_STRING, text);
	}
	
	public static Bundle getBundleFromInt(int value){
		Bundle bundle = new Bundle();
		addIntToBundle(bundle, value);
		return bundle;
	}
	
	public static void addIntToBundle(Bundle bundle, int value){
		bundle.putInt(BUNDLE_INT, value);
	}
	
	public static Bundle getBundleFromIntArray(int[] value){
		Bundle bundle = new Bundle();
		addIntArrayToBundle(bundle, value);
		return bundle;
	}
	
	public static void addIntArrayToBundle(Bundle bundle, int[] values){
		bundle.putIntArray(BUNDLE_INT_ARRAY, values);
	}
	
	public static Intent getIntentFromInt(int value){
		Intent newIntent = new Intent();
		newIntent.putExtras(BundleUtils.getBundleFromInt(value));
		return newIntent;
	}
	
	public static int getIntFromBundle(Bundle bundle){
		return bundle.getInt(BUNDLE_INT);
	}
	public static int[] getIntArrayFromBundle(Bundle bundle){
		return bundle.getIntArray(BUNDLE_INT_ARRAY);
	}
	
	public static int getIntFromIntent(Intent intent){
		return getIntFromBundle(intent.getExtras());
	}
	
	public static boolean getBooleanFromBundle(Bundle bundle){
		return bundle.getBoolean(BUNDLE_BOOLEAN);
	}
	
	public static Bundle getBundleFromBoolean(boolean bool){
		return addBooleanToBundle(new Bundle(), bool);
	}
	
	/**
	 * Returns the same bundle so getBundleFromBoolean can build and fill one in a single
	 * expression.
	 */
	public static Bundle addBooleanToBundle(Bundle bundle, boolean bool){
		bundle.putBoolean(BUNDLE_BOOLEAN, bool);
		return bundle;
	}
	
	
	public static void addActionToBundle(Bundle bundle, String action){
		bundle.putString(BUNDLE_ACTION, action);
	}
	public static String getActionFromBundle(Bundle bundle){
		return bundle.getString(BUNDLE_ACTION);
	}
	
	public static String getActionFromIntent(Intent intent){
		// Reads the key directly instead of using getActionFromBundle, with the same result.
		return intent.getExtras().getString(BUNDLE_ACTION);
	}
	
	public static Bundle getBundleFromAction(String action){
		Bundle bundle = new Bundle();
		BundleUtils.addActionToBundle(bundle, action);
		return bundle;
	}
	
	public static void addActivityToBundle(Bundle bundle, String activity){
		bundle.putString(BUNDLE_ACTIVITY, activity);
	}
	public static String getActivityFromBundle(Bundle bundle){
		return bundle.getString(BUNDLE_ACTIVITY);
	}
	
	public static String getActivityFromIntent(Intent intent){
		return intent.getExtras().getString(BUNDLE_ACTIVITY);
	}
	
	public static Bundle getBundleFromActivity(String activity){
		Bundle bundle = new Bundle();
		BundleUtils.addActivityToBundle(bundle, activity);
		return bundle;
	}
	
	public static void addRestartFlagToBundle(Bundle bundle, boolean restart){
		bundle.putBoolean(BUNDLE_RESTART, restart);
	}
	
	public static boolean getRestartFlagFromBundle(Bundle bundle){
		return bundle.getBoolean(BUNDLE_RESTART);
	}
	/**
	 * The stored value is returned as 0 when the key was never written.
	 */
	public static void addScrollValueToBundle(Bundle bundle, int value){
		bundle.putInt(BUNDLE_SCROLL_RESTORE, value);
	}
	
	public static int getScrollValueFromBundle(Bundle bundle){
		return bundle.getInt(BUNDLE_SCROLL_RESTORE);
	}
	
	/**
	 * When either argument is null nothing is written, so getMultiSelectActiveFromBundle then
	 * reports false.
	 */
	public static void addMultiSelectActiveToBundle(Bundle bundle, MultiSelectAdapter adapter){
		if (adapter != null && bundle != null)
			bundle.putBoolean(BUNDLE_MULTI_SELECT_ACTIVE, adapter.isMultiSelectActive());
	}

	public static boolean getMultiSelectActiveFromBundle(Bundle bundle) {
		return bundle.getBoolean(BUNDLE_MULTI_SELECT_ACTIVE);
	}
}
