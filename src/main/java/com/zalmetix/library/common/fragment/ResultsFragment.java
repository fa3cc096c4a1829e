/*
 * Abstract base for a results screen: a grid filled from a subclass-supplied MultiSelectAdapter,
 * with a sliding drawer of actions kept open while any item is selected. The adapter is obtained
 * in populateActionBar and bound to the grid in getContentView. onSaveInstanceState saves the
 * selection, column count and multi-select flag, and getContentView restores them from the saved
 * state or, failing that, from the arguments. Selection callbacks and drawer open/close events
 * feed back into each other, and a spacer view is sized to the open drawer's content height. While
 * resumed, the adapter is also exposed through a static accessor.
 */
package com.zalmetix.library.common.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.common.adapter.MultiSelectAdapter;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.common.util.BundleUtils;
import com.zalmetix.library.view.SlidingDrawer;

/**
 * A fragment that shows a list of results in a grid, with an action panel
 * that opens while items are selected.
 */
public abstract class ResultsFragment extends BroadcastReceivingFragment implements MultiSelectAdapter.OnSelectionChangedListener, SlidingDrawer.OnDrawerCloseListener, SlidingDrawer.OnDrawerOpenListener {

    /**
     * Bundle key for the selected items, stored as an int array.
     */
    private static final String SELECTED_RESULT = "selectedResult";

    /**
     * The grid view that will be used to display the results.
     */
    protected GridView mGridView;

    /**
     * The adapter that will be used to populate the grid view.
     */
    protected MultiSelectAdapter mAdapter;

    /**
     * The minimum widths that is required.
     */
    protected int mMinimumItemWidth;

    /**
     * The drawer to show when showing the result action panel.
     */
    private SlidingDrawer mResultActionPanel;

    /**
     * Spacer announcing the size of the open drawer.
     */
    private View mSpacer;

    private FrameLayout mHeader;

    /**
     * Set in onResume and cleared in onPause; it is shared by every ResultsFragment instance, so
     * whichever call ran last decides what getStaticAdapter returns.
     */
    private static MultiSelectAdapter mStaticAdapter;


    @Override
    protected void populateActionBar(ActionBar actionBar) {
        super.populateActionBar(actionBar);

        // If the subclass throws while building its adapter, the error is logged and the host
        // activity is finished instead of the exception propagating.
        try {
            mAdapter = getAdapter();

        } catch (Exception e) {

            Log.e(e);

            getActivity().finish();
        }
    }

    @Override
    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {

        ViewGroup toReturn = (ViewGroup) inflater.inflate(R.layout.fragment_search_results, null);

        mHeader = (FrameLayout) toReturn.findViewById(R.id.header);

        mResultActionPanel = (SlidingDrawer) toReturn.findViewById(R.id.drawer);

        mGridView = (GridView) toReturn.findViewById(R.id.resultsGrid);

        mSpacer = toReturn.findViewById(R.id.spacer);

        // 150dp converted to pixels, kept for subclasses that size grid items.
        mMinimumItemWidth = ActivityUtils.getPixelsFromDp(getActivity(), 150);

        // Arguments may carry a saved state, so state passed in that way is restored exactly like
        // a real restore.
        if (savedInstanceState == null && getArguments() != null) {

            savedInstanceState = BundleUtils.getSavedInstanceStateFromBundle(getArguments());
        }

        // These listeners are inner instances of mAdapter, so mAdapter must already be non-null
        // here.
        mGridView.setOnItemClickListener(mAdapter.new SelectingOnItemClickListener());
        mGridView.setOnItemLongClickListener(mAdapter.new SelectingOnItemLongClickListener(mGridView));

        mGridView.setAdapter(mAdapter);

        if (savedInstanceState != null) {

            int[] lastSelectedTokens = savedInstanceState.getIntArray(SELECTED_RESULT);

            // The empty array that onSaveInstanceState writes when nothing is selected is skipped.
            if (lastSelectedTokens != null && lastSelectedTokens.length > 0) {

                mAdapter.addItem(lastSelectedTokens);
            }

            // The value read here is what onSaveInstanceState stored from getNumColumns, so the
            // column count round-trips; a fresh start uses AUTO_FIT instead.
            mGridView.setNumColumns(BundleUtils.getScrollValueFromBundle(savedInstanceState));

            mAdapter.setMultiSelectActive(BundleUtils.getMultiSelectActiveFromBundle(savedInstanceState));
        } else {

            mGridView.setNumColumns(GridView.AUTO_FIT);
        }

        return toReturn;
    }

    /**
     * Gets the default height of a row in pixels (60dp)
     *
     * @return the height of a row in pixels.
     */
    protected int getRowHeight() {
        return ActivityUtils.getPixelsFromDp(getActivity(), 60);
    }


    @Override
    public void onResume() {
        super.onResume();

        if (mAdapter != null) {

            mAdapter.notifyDataSetChangedSafe();
            mAdapter.setOnSelectionChangedListener(this);
            // A selection restored in getContentView fires no selection callback, so the panel is
            // opened here directly when items are already selected.
            if (mAdapter.getSelectedItems().size() > 0) {

                openActionPanel();
            }

            mStaticAdapter = mAdapter;
        }

        // Drawer listeners are attached only while resumed; onPause detaches them, so drawer
        // events while paused neither reopen nor close the panel.
        mResultActionPanel.setOnDrawerOpenListener(this);
        mResultActionPanel.setOnDrawerCloseListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();

        mStaticAdapter = null;

        mResultActionPanel.setOnDrawerOpenListener(null);
        mResultActionPanel.setOnDrawerCloseListener(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (mAdapter != null) {
            // Copies the selection into a primitive array because the bundle stores int[].
            int[] selectedTokens = new int[mAdapter.getSelectedItems().size()];

            for (int i = 0; i < selectedTokens.length; i++) {
                selectedTokens[i] = mAdapter.getSelectedItems().get(i);
            }

            outState.putIntArray(SELECTED_RESULT, selectedTokens);

            // Stores the current column count through the scroll-value helper; getContentView
            // reads it back with the matching getter.
            BundleUtils.addScrollValueToBundle(outState, mGridView.getNumColumns());

            BundleUtils.addMultiSelectActiveToBundle(outState, mAdapter);
        }
    }

    @Override
    public void onSomethingSelected() {
        openActionPanel();
    }

    @Override
    public void onNothingSelected() {
        closeActionPanel();
    }

    /**
     * Open the action panel.
     */
    protected void openActionPanel() {
        // The guard keeps a repeated selection callback from restarting the open animation.
        if (mResultActionPanel.isOpened() == false) {
            mResultActionPanel.animateOpen();
        }
    }

    /**
     * Close the action panel.
     */
    protected void closeActionPanel() {
        if (mResultActionPanel.isOpened()) {

            // The spacer collapse is posted, so it runs on a later message, after animateClose has
            // started.
            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    mSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
                }
            });

            mResultActionPanel.animateClose();
        }
    }

    @Override
    public void onDrawerOpened() {
        // The selection may have been cleared while the drawer was opening; if so, the drawer
        // closes straight away.
        if (mAdapter.getSelectedItems().size() == 0) {

            closeActionPanel();
        } else {

            mHandler.post(new Runnable() {
                @Override
                public void run() {

                    // The spacer takes the drawer content's height, so a 200px panel gives a 0x200
                    // spacer; closeActionPanel later resets it to 0x0.
                    int drawerHeight = mResultActionPanel.getContent().getHeight();
                    mSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, drawerHeight));
                }
            });
        }
    }

    @Override
    public void onDrawerClosed() {
        // Reopens while items are still selected, so closing the drawer does not hide the actions
        // for a live selection.
        if (mAdapter.getSelectedItems().size() > 0) {

            openActionPanel();
        }
    }

    public abstract MultiSelectAdapter getAdapter();

    public static MultiSelectAdapter getStaticAdapter() {
        return mStaticAdapter;
    }

    public void addHeader(View header) {

        // mHeader is set in getContentView, so headers can only be added after the view is built;
        // each header spans the full width and wraps its height.
        mHeader.addView(header, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
    }
}
