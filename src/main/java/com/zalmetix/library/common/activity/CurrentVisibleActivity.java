package com.zalmetix.library.common.activity;

/**
 * Base activity that keeps track of which activity is in front.
 */
public abstract class CurrentVisibleActivity extends LoggingActivity {

    /**
     * The resumed activity, or null when none of these activities is in front. Read on the UI
     * thread.
     */
    public static CurrentVisibleActivity mVisibleActivity = null;

    @Override
    protected void onResume() {
        super.onResume();
        mVisibleActivity = this;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Another activity may already have resumed and set itself, so only clear our own entry.
        if (mVisibleActivity == this) {
            mVisibleActivity = null;
        }
    }
}
