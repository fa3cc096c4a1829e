package com.zalmetix.library.clientviewer.util;

import android.os.Bundle;

/**
 * Carries the token of the session whose screen BasicSurfaceViewActivity shows. It uses the shared
 * int key, so a bundle holds either the session token or another int.
 */
public class BundleUtils extends com.zalmetix.library.common.util.BundleUtils {

	public static Bundle getBundleFromSession(int sessionToken){
		return getBundleFromInt(sessionToken);
	}

	public static int getSessionFromBundle(Bundle bundle){
		return getIntFromBundle(bundle);
	}
}
