package com.zalmetix.library.common.activity;

import android.support.v4.app.FragmentActivity;

import java.util.HashMap;

/**
 * Base activity that names its instances for logging, the same way LoggingFragment does.
 */
public abstract class LoggingActivity extends FragmentActivity {

    /**
     * Keyed by the concrete subclass's simple name, the last instance number handed out. Static,
     * so numbers keep counting for the life of the process.
     */
    private static HashMap<String, Integer> mInstanceCount = new HashMap<String, Integer>();

    private String mClassName;
    private int mCurrentInstanceId;

    public LoggingActivity() {
        // Named on construction, so fragments attached while the activity is being created can
        // already ask for the name. The first instance of a class is 0, the next 1, and so on.
        mClassName = getClass().getSimpleName();

        if (mInstanceCount.containsKey(mClassName)) {
            mCurrentInstanceId = mInstanceCount.get(mClassName) + 1;
        }
        else {
            mCurrentInstanceId = 0;
        }
        mInstanceCount.put(mClassName, mCurrentInstanceId);
    }

    /**
     * Get the logging name for this instance.
     *
     * @return the class and instance in the form "ClassName InstanceNumber".
     */
    public String getLoggingName() {
        return mClassName + " " + mCurrentInstanceId;
    }
}
