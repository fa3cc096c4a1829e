/*
 * Routes in-app navigation requests through an ordered broadcast that only this app's package
 * receives, so whichever fragment is resumed can act on them. startOrderedBroadcast packs the
 * target activity, action and restart flag into the extras, adds a per-process token and sends the
 * broadcast with a final result receiver. Each resumed fragment registers a receiver in onResume
 * and drops it in onPause; that receiver passes matching broadcasts to onBroadcastAction and, if
 * they are handled, cancels the result. If nothing cancels it, the final receiver runs the
 * caller's fallback or stores the intent in the static mPersistedBroadcast and relaunches the app,
 * and the next onResume replays it.
 */
package com.zalmetix.library.common.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.common.activity.AbstractPaneActivity;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.library.common.util.BundleUtils;

import java.util.UUID;

public abstract class BroadcastReceivingFragment extends ContentFragment {
    /**
     * Serves both as the broadcast action and as the filter action, so sender and receivers match
     * on this one string.
     */
    private static String ORDERED_BROADCAST_RECEIVER = "ORDERED_BROADCAST_RECEIVER";
    /**
     * Extra key under which the sender stores sBroadcastToken and the receiver checks it.
     */
    private static final String ORDERED_BROADCAST_TOKEN = "ORDERED_BROADCAST_TOKEN";
    //Generated once per process so that only broadcasts sent from this process are acted upon
    private static final String sBroadcastToken = UUID.randomUUID().toString();
    /**
     * Volatile because onLayoutFinished writes it on the main thread while the dialog thread in
     * onBroadcastAction polls it.
     */
    private volatile boolean layoutFinishedDrawing;

    /**
     * Static so a broadcast stored while one fragment handles it, or while the app is in the
     * background, can be consumed by a different fragment instance in its onResume.
     */
    protected static Intent mPersistedBroadcast = null;

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ORDERED_BROADCAST_RECEIVER);
        // Ordered broadcasts reach receivers in descending priority order, and this receiver is
        // registered with priority 10.
        intentFilter.setPriority(10);
        getActivity().registerReceiver(mBroadcastActionReceiver, intentFilter);

        //There was something waiting, so trigger the same as received
        if (mPersistedBroadcast != null) {
            String activityToRun = BundleUtils.getActivityFromBundle(mPersistedBroadcast.getExtras());

            String actionForActivity = BundleUtils.getActionFromBundle(mPersistedBroadcast.getExtras());

            boolean shouldFinish = BundleUtils.getRestartFlagFromBundle(mPersistedBroadcast.getExtras());

            // Cleared first: the replay may store the broadcast again for the screen it opens
            Intent persisted = mPersistedBroadcast;
            mPersistedBroadcast = null;
            onBroadcastAction(persisted, activityToRun, actionForActivity, shouldFinish);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            getActivity().unregisterReceiver(mBroadcastActionReceiver);
        }
        catch (Exception e) {
            //Means that the receiver was attempted to be unregistered twice
        }
    }

    @Override
    protected void onLayoutFinished(final Bundle savedInstanceState) {
        super.onLayoutFinished(savedInstanceState);
        layoutFinishedDrawing = true;
    }

    /**
     * Runs on each delivery while the fragment is between onResume and onPause.
     */
    private BroadcastReceiver mBroadcastActionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!sBroadcastToken.equals(intent.getStringExtra(ORDERED_BROADCAST_TOKEN))) {
                return;
            }
            //We are in the foreground, so show
            String activityToRun = BundleUtils.getActivityFromBundle(intent.getExtras());

            String actionForActivity = BundleUtils.getActionFromBundle(intent.getExtras());

            boolean shouldFinish = BundleUtils.getRestartFlagFromBundle(intent.getExtras());

            boolean handled = onBroadcastAction(intent, activityToRun, actionForActivity, shouldFinish);

            //Stop the broadcast from going any further once handled
            if (handled) {
                // The final receiver in startOrderedBroadcast checks for RESULT_CANCELED to tell
                // that someone handled the broadcast. abortBroadcast stops later receivers, but
                // the final result receiver still runs.
                this.setResultCode(Activity.RESULT_CANCELED);
                this.abortBroadcast();
            }
        }
    };

    /**
     * Returns true when the request was dealt with here, which makes the receiver abort the
     * broadcast, and false to let it continue. Locking on this serialises overlapping calls on one
     * fragment instance.
     */
    protected boolean onBroadcastAction(final Intent broadcast, String activityToRun, String actionForActivity, boolean shouldFinish) {
        synchronized (this) {
            String extra = "";
            String bareAction = "";

            if (activityToRun == null) {
                activityToRun = "";
            }
            if (actionForActivity == null) {
                actionForActivity = "";
            }
            // Splits an action of the form "name|extra", e.g. "a.b.Frag|show" gives bareAction
            // "a.b.Frag" and extra "show"; any pieces after the second are ignored.
            if (actionForActivity.contains("|")) {
                extra = actionForActivity.split("\\|")[1];
                bareAction = actionForActivity.split("\\|")[0];
            } else {
                bareAction = actionForActivity;
            }

            //We're going after an actual activity
            if (!activityToRun.equals("")) {
                try {
                    // The new activity gets the full action string, extra part included, and all
                    // the broadcast extras. A class-name lookup failure is only logged, and the
                    // method still reaches the restart check.
                    Intent newIntent = new Intent(getActivity(), Class.forName(activityToRun));
                    newIntent.setAction(actionForActivity);

                    Bundle broadcastExtras = new Bundle();
                    if (broadcast != null && broadcast.getExtras() != null) {
                        broadcastExtras = broadcast.getExtras();
                    }
                    newIntent.putExtras(broadcastExtras);
                    startActivity(newIntent);
                }
                catch (ClassNotFoundException e) {
                    Log.e(e);
                }
            }
            //We are running on the current activity
            else {
                //Check to see if the action to run matches the current activity
                if (bareAction.equals(getClass().getCanonicalName())) {
                    //Somethimes we just want to launch a dialog, so do this if the action is in the right format
                    if (extra != null && !extra.equals("")) {
                        final String dialogAction = extra;
                        // Runs on a new thread that polls every 100 ms until onLayoutFinished,
                        // then starts DialogActivity with the broadcast extras. A fragment that
                        // goes first opens nothing.
                        Thread dialogThread = new Thread() {
                            @Override
                            public void run() {
                                //Wait until the layout has been drawn before showing the dialog
                                while (!layoutFinishedDrawing && getActivity() != null) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        Log.e(e);
                                    }
                                }
                                // The loop also exits when the fragment loses its activity, and in
                                // that case no dialog is started.
                                if (getActivity() == null) {
                                    return;
                                }
                                Intent newIntent = new Intent(getActivity(), DialogActivity.class);
                                newIntent.setAction(dialogAction);
                                newIntent.putExtras(broadcast.getExtras());
                                startActivity(newIntent);
                            }
                        };

                        dialogThread.start();
                    }
                    // Returns before the restart check, so shouldFinish has no effect when the
                    // action names this fragment.
                    return true;
                }
                //Otherwise switch the content to the requested fragment
                else if (!bareAction.equals("")) {
                    // Inside a DialogActivity the dialog is closed and false is returned, so the
                    // broadcast keeps going to other receivers instead of being aborted.
                    if (getActivity() instanceof DialogActivity) {
                        getActivity().finish();
                        return false;
                    }
                    else {
                        Bundle broadcastExtras = new Bundle();
                        if (broadcast != null && broadcast.getExtras() != null) {
                            broadcastExtras = broadcast.getExtras();
                        }
                        // Keeping the broadcast lets the newly set content fragment replay it in
                        // onResume; since its class name then matches bareAction, it opens the
                        // dialog named by extra.
                        if (!extra.equals("")) {
                            mPersistedBroadcast = broadcast;
                        }
                        ((AbstractPaneActivity) getActivity()).setContentFragment(actionForActivity, broadcastExtras);
                    }
                }
            }

            //If we were told to restart, then return false (stop receiving message)
            if (shouldFinish) {
                // Finishing the host and returning false leaves the broadcast uncancelled, so the
                // final receiver also sees it as unhandled.
                if (!getActivity().isFinishing()) {
                    getActivity().finish();
                }
                return false;
            }
            return true;
        }
    }

    /**
     * Sends with no fallback receiver and no background runnable.
     */
    public static void startOrderedBroadcast(Context context, String activityToRun, String actionForActivity, boolean shouldFinish, Bundle broadcastExtras) {
        startOrderedBroadcast(context, activityToRun, actionForActivity, shouldFinish, broadcastExtras, null, null);
    }

    public static void startOrderedBroadcast(Context context, String activityToRun, String actionForActivity, boolean shouldFinish, Bundle broadcastExtras, BroadcastReceiver onNobodyWantsItReceiver) {
        startOrderedBroadcast(context, activityToRun, actionForActivity, shouldFinish, broadcastExtras, onNobodyWantsItReceiver, null);
    }

    /**
     * onNobodyWantsItReceiver is not passed anywhere below; only toRunIfTaskNotInForeground
     * changes what happens when no receiver handles the request.
     */
    public static void startOrderedBroadcast(Context context, String activityToRun, String actionForActivity, boolean shouldFinish, Bundle broadcastExtras, BroadcastReceiver onNobodyWantsItReceiver, final Runnable toRunIfTaskNotInForeground) {
        Intent broadcastIntent = new Intent(ORDERED_BROADCAST_RECEIVER);

        BundleUtils.addActionToBundle(broadcastExtras, actionForActivity);
        BundleUtils.addActivityToBundle(broadcastExtras, activityToRun);
        BundleUtils.addRestartFlagToBundle(broadcastExtras, shouldFinish);

        broadcastIntent.putExtras(broadcastExtras);
        broadcastIntent.putExtra(ORDERED_BROADCAST_TOKEN, sBroadcastToken);
        // Limiting the intent to this package keeps the broadcast within the app's own receivers.
        broadcastIntent.setPackage(context.getPackageName());

        // Starts with result code RESULT_OK, so the code stays RESULT_OK unless a receiver cancels
        // it. A null scheduler runs the final receiver on the context's main thread.
        context.sendOrderedBroadcast(broadcastIntent, null, new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                //Nobody in the foreground handled it
                if (getResultCode() != Activity.RESULT_CANCELED) {

                    if (toRunIfTaskNotInForeground != null) {
                        toRunIfTaskNotInForeground.run();
                    } else {

                        //Carry on the action
                        mPersistedBroadcast = intent;
                        //Relaunch the app so that it picks up this persisted action
                        Intent persistAction = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                        persistAction.setAction(Intent.ACTION_MAIN);
                        persistAction.addCategory(Intent.CATEGORY_LAUNCHER);
                        // NEW_TASK is needed because the context may not be an activity; CLEAR_TOP
                        // removes activities above an existing instance of the launch activity.
                        persistAction.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(persistAction);
                    }
                }
            }

        }, null, Activity.RESULT_OK, null, null);
    }

    public interface FragmentLifecycleListener {
        void onCreate(BroadcastReceivingFragment fragment);
    }

    /**
     * Static hook called from onCreate of every instance of this class or its subclasses; a single
     * listener is shared by all of them.
     */
    public static FragmentLifecycleListener mListener = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(mListener != null)
            mListener.onCreate(this);
    }
}
