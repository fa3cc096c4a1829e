package com.zalmetix.school.student.util;

import android.content.Context;
import android.os.Build;

import java.io.File;

public class RootChecker {

	private static final String[] SU_PATHS = {
			"/system/bin/su",
			"/system/xbin/su",
			"/sbin/su",
			"/system/su",
			"/system/bin/.ext/.su",
			"/system/sd/xbin/su",
			"/data/local/su",
			"/data/local/bin/su",
			"/data/local/xbin/su",
			"/su/bin/su"
	};

	/**
	 * True when the build is signed with test keys or an su binary sits on one of the usual paths.
	 */
	public static boolean isRooted(Context context) {
		String tags = Build.TAGS;
		if (tags != null && tags.contains("test-keys")) {
			return true;
		}
		for (String path : SU_PATHS) {
			if (new File(path).exists()) {
				return true;
			}
		}
		return false;
	}
}
