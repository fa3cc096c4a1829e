/*
 * Base fragment that writes a warning-level log line for each lifecycle callback when a subclass
 * overrides isLoggingEnabled to return true. Each line is tagged with the simple class name plus a
 * per-class instance number, which onAttach assigns from two static maps shared by every subclass.
 * onCreate also arranges a one-shot onLayoutFinished callback after the activity's content view
 * next lays out. onConfigurationChanged arranges that callback again whenever the orientation
 * differs from the one last recorded. Subclasses hook in by overriding isLoggingEnabled,
 * onLayoutFinished and onOrientationChanged.
 */
package com.zalmetix.library.common.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.activity.LoggingActivity;

import java.util.HashMap;

/**
 * Base fragment that provides extensive logging support.
 */
public abstract class LoggingFragment extends Fragment {

    /**
     * Per simple class name, the instance most recently given a number in onAttach; static, so it
     * is shared by all subclasses and instances.
     */
    private static HashMap<String, LoggingFragment> mLastInstance = new HashMap<String, LoggingFragment>();
    /**
     * Per simple class name, the highest instance number handed out so far; it stays absent until
     * a second distinct instance of that class attaches.
     */
    private static HashMap<String, Integer> mInstanceCount = new HashMap<String, Integer>();

    private String mClassName;
    /**
     * Stays 0 for the first instance of a class; onAttach shows how later instances are numbered.
     */
    private int mCurrentInstanceId;

    /**
     * Created in onCreate and used by scheduleOnLayoutFinished and by subclasses to defer work; it
     * is null before onCreate runs.
     */
    protected Handler mHandler;

    /**
     * Get whether or not logging is enabled for this fragment.
     * <p/>
     * Defaults to false.
     *
     * @return true if logging is enabled.
     */
    protected boolean isLoggingEnabled() {
        return false;
    }

    /**
     * Get the logging name for this instance.
     * <p/>
     * This is a combination of the class name and instance number.
     *
     * @return the class and instance in the form "ClassName InstanceNumber".
     */
    public String getLoggingName() {
        return mClassName + " " + mCurrentInstanceId;
    }

    /**
     * Lifecycle callback that indicates that the layout has finished.
     */
    protected void onLayoutFinished(Bundle savedInstanceState) {
        // Runs once per scheduleOnLayoutFinished call, on mHandler after a global layout pass;
        // savedInstanceState is the bundle from onCreate, or null when an orientation change
        // triggered it.
        if (isLoggingEnabled()) Log.w(getLoggingName(), "onLayoutFinished()");
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Keys are simple names, so two subclasses with the same simple name in different packages
        // share one counter.
        mClassName = getClass().getSimpleName();

        // Numbering trace for one class: the first instance finds no entry, is stored, and keeps
        // id 0; a second instance finds a different last instance and no count, so it gets 1; a
        // third gets 2. Re-attaching the instance that is already last changes nothing and keeps
        // its id.
        if (mLastInstance.containsKey(mClassName) == true) {
            if (mLastInstance.get(mClassName) != this) {
                if (mInstanceCount.containsKey(mClassName)) {
                    mCurrentInstanceId = mInstanceCount.get(mClassName) + 1;
                }
                else {
                    mCurrentInstanceId = 1;
                }
                mInstanceCount.put(mClassName, mCurrentInstanceId);
                mLastInstance.put(mClassName, this);
            }
        }
        else {
            mLastInstance.put(getClass().getSimpleName(), this);
        }

        // With logging on, the host activity must be a LoggingActivity, or this cast throws.
        if (isLoggingEnabled()) Log.w(getLoggingName(), "onAttach() to " + ((LoggingActivity) activity).getLoggingName());
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must exist before scheduleOnLayoutFinished below, because its listener posts through
        // this handler.
        mHandler = new Handler();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onCreate()");

        // Baseline that onConfigurationChanged compares against to detect an orientation switch.
        mCurrentOrientation = getResources().getConfiguration().orientation;

        scheduleOnLayoutFinished(savedInstanceState);
    }

    /**
     * The current orientation.
     */
    private int mCurrentOrientation;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (isLoggingEnabled()) Log.w(getLoggingName(), "onConfigurationChanged(" + newConfig + ")");

        super.onConfigurationChanged(newConfig);
        // Only a real orientation change triggers the callback; other configuration changes just
        // log. The stored value is updated first, so a repeat call with the same orientation does
        // nothing.
        if (mCurrentOrientation != getResources().getConfiguration().orientation) {
            mCurrentOrientation = getResources().getConfiguration().orientation;
            onOrientationChanged(getResources().getConfiguration().orientation);
        }
    }

    public void onOrientationChanged(int orientation) {
        if (isLoggingEnabled()) Log.w(getLoggingName(), "onOrientationChanged(" + orientation + ")");

        // A null bundle tells onLayoutFinished that this layout is not a state restore.
        scheduleOnLayoutFinished(null);
    }

    private void scheduleOnLayoutFinished(final Bundle savedInstanceState) {
        // Needs an attached activity whose content view exists; it is called from onCreate and
        // after orientation changes.
        final View root = getActivity().findViewById(android.R.id.content);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener on its first call makes onLayoutFinished fire once per
                // scheduling rather than on every later layout.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // Posting defers onLayoutFinished to a later message, so it runs after the current
                // layout pass returns rather than inside it.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLayoutFinished(savedInstanceState);
                    }
                });
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (isLoggingEnabled()) Log.w(getLoggingName(), "onCreateView(inflater, container, " + savedInstanceState + ")");

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        if (isLoggingEnabled())
            Log.w(getLoggingName(), "onActivityCreated() with Activity " + ((LoggingActivity) getActivity()).getLoggingName());
    }

    @Override
    public void onStart() {
        super.onStart();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onStart()");
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onResume()");
    }

    @Override
    public void onPause() {
        super.onPause();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onPause()");
    }

    @Override
    public void onStop() {
        super.onStop();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onStop()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onDestroyView()");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onDestroy()");
    }

    @Override
    public void onDetach() {
        super.onDetach();

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onDetach()");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (isLoggingEnabled()) Log.w(getLoggingName(), "onSaveInstanceState()");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (isLoggingEnabled())
            Log.w(getLoggingName(), "onActivityResult(" + requestCode + ", " + resultCode + ", " + data + ")");
    }
}
