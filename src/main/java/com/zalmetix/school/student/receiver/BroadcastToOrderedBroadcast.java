package com.zalmetix.school.student.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.util.BundleUtils;

/**
 * The tap target of every notification: turns the tap into the in-app ordered broadcast, so the
 * screen in front shows what the notification names.
 */
public class BroadcastToOrderedBroadcast extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String activity = BundleUtils.getActivityFromIntent(intent);
		String action = BundleUtils.getActionFromIntent(intent);

		BroadcastReceivingFragment.startOrderedBroadcast(context, activity, action, false, intent.getExtras());
	}
}
