/*
 * Extends the shared BundleUtils with helpers that store a Message parcelable, or a list of
 * strings, in a Bundle under fixed keys and read them back.
 */
package com.zalmetix.school.student.util;

import android.os.Bundle;

import com.zalmetix.decatur.object.Message;

import java.util.ArrayList;

public class BundleUtils extends com.zalmetix.library.clientviewer.util.BundleUtils
{

	private static final String BUNDLE_MESSAGE = "message";

	public static Bundle getBundleFromMessage(Message message)
	{
		Bundle bundle = new Bundle();
		bundle.putParcelable(BUNDLE_MESSAGE, message);
		return bundle;
	}

	public static Message getMessageFromBundle(Bundle bundle)
	{
		// Bundle.getParcelable gives null when nothing is stored under the key, so this returns
		// null for a bundle without a message.
		return (Message) bundle.getParcelable(BUNDLE_MESSAGE);
	}
	
	private static final String BUNDLE_STRING_ARRAY = "BUNDLE_STRING_ARRAY";

	public static Bundle getBundleFromStringArrayList(ArrayList<String> stringList)
	{
		return addStringArrayListToBundle(new Bundle(), stringList);
	}

	/**
	 * Writes into the caller's bundle and returns that same bundle, so calls can be chained. An
	 * existing list under the same key is replaced.
	 */
	public static Bundle addStringArrayListToBundle(Bundle bundle, ArrayList<String> stringList)
	{
		bundle.putStringArrayList(BUNDLE_STRING_ARRAY, stringList);
		return bundle;
	}

	public static ArrayList<String> getStringArrayListFromBundle(Bundle bundle)
	{
		return bundle.getStringArrayList(BUNDLE_STRING_ARRAY);
	}
}
