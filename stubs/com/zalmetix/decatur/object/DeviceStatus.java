// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * Device state reported to the tutor: the last battery report goes to the connected tutor at once
 * and to any tutor that connects later.
 */
public class DeviceStatus {

    volatile boolean mBatteryReported = false;
    volatile int mBatteryPercentage = -1;
    volatile boolean mCharging = false;

    /**
     * From the sticky battery broadcast; -1 when there is none.
     */
    public static int getBatteryPercentage(Context context) throws CoreMissingException {
        Session.checkCore();
        Intent battery = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        if (battery == null)
            return -1;
        int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        if (level < 0 || scale <= 0)
            return -1;
        return level * 100 / scale;
    }

    public void adviseBattery(int percentage, boolean charging) throws CoreMissingException {
        Session.checkCore();
        mBatteryPercentage = percentage;
        mCharging = charging;
        mBatteryReported = true;

        ControlSession session = Core.getInstance().getSession();
        if (session != null)
            session.mConsole.receiveBattery(percentage, charging);
    }

    /**
     * Degrees added to the screen rotation this device reports; the stand-in reports no rotation,
     * so there is nothing to adjust.
     */
    public void setRotationAdjustment(int degrees) {
    }
}
