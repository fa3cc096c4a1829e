/*
 * Turns power-connected and power-disconnected broadcasts into a charging flag, then reports that
 * flag to the running NativeService's device object along with the battery percentage read through
 * the same service.
 */
package com.zalmetix.school.student.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.DeviceStatus;
import com.zalmetix.school.student.service.NativeService;

public class ChargeStateReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Stays false for a null intent or for any other action, so those cases are reported as
		// not charging.
		boolean charging = false;
		
		if (intent != null)
		{
			if (intent.getAction().equals(Intent.ACTION_POWER_CONNECTED))
				charging = true;
			else if (intent.getAction().equals(Intent.ACTION_POWER_DISCONNECTED))
				charging = false;
		}
		
		registerBatteryStatus(charging);
	}

	/**
	 * Static, so it can be called without a receiver instance. It does nothing when no
	 * NativeService instance exists, and a CoreMissingException is logged instead of being thrown.
	 */
	public static void registerBatteryStatus(boolean charging)
	{
		if (NativeService.getInstance() != null)
		{
			try
			{
				NativeService.getInstance().getDevice().adviseBattery(DeviceStatus.getBatteryPercentage(
					NativeService.getInstance()), charging);
			}
			catch (CoreMissingException e)
			{
				Log.e("NativeService","Error advising network availability - Core missing");
			}
		}
	}
}
