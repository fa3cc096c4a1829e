/*
 * Forwards every received broadcast, extras included, to ScreenCaptureActivity.
 */
package com.zalmetix.school.student.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmetix.school.student.activity.ScreenCaptureActivity;

public class ScreenCaptureReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Intent screenCastIntent = new Intent(context.getApplicationContext(), ScreenCaptureActivity.class);
		screenCastIntent.putExtras(intent.getExtras());
		
		// NEW_TASK is needed because the activity is started from a receiver's context. CLEAR_TOP
		// removes activities above an existing ScreenCaptureActivity.
		screenCastIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(screenCastIntent);
	}
}
