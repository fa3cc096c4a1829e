package com.zalmetix.library.common.util;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Toast;

/**
 * Shows toasts for a given time in milliseconds. Call on a thread with a looper (the UI thread).
 */
public class ToastUtils {

	/*
	 * Shows the string with the given resource id for about duration milliseconds
	 */
	public static void showToast(Context context, int resId, int duration) {
		showToast(context, context.getString(resId), duration);
	}

	/*
	 * Shows the text for about duration milliseconds
	 */
	public static void showToast(Context context, String text, int duration) {
		final Toast toast = Toast.makeText(context, text, Toast.LENGTH_LONG);
		toast.show();

		// A long toast lasts about 3.5 s, so it is shown again every second to keep it up, and
		// taken down when the time has passed.
		new CountDownTimer(duration, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
				toast.show();
			}

			@Override
			public void onFinish() {
				toast.cancel();
			}
		}.start();
	}
}
