/*
 * Collects action bar items into left, center, right and right-snap lists, then builds the bar
 * view from them once in onCreateView. Callers add items and set the title, embedded-title and
 * separator options first. onCreateView inflates the layout, asks each item for its view and
 * places it in the matching container. It then adds right separators between neighbours and
 * applies the title. Later calls return the cached view, so items added afterwards are not shown;
 * setTitle still works after creation because it updates the stored title view.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalmetix.library.R;
import com.zalmetix.library.common.activity.DualPaneActivity;
import com.zalmetix.library.common.util.ActivityUtils;

import java.util.ArrayList;

public class ActionBar {

	private LinearLayout mIconContainerLeft;
	private LinearLayout mIconContainerRight;
	private LinearLayout mIconContainerCenter;
	private FrameLayout mActionBarContainer;

	private ArrayList<ActionBarItem> mActionBarItemsAtRight;
	/**
	 * Right-aligned items that are placed after every entry of the ordinary right list, in the
	 * same right container.
	 */
	private ArrayList<ActionBarItem> mActionBarItemsAtRightSnap;
	private ArrayList<ActionBarItem> mActionBarItemsAtLeft;
	private ArrayList<ActionBarItem> mActionbarItemsAtCenter;

	private String mTitle;
	private TextView mTitleView;
	private Context mContext;

	/**
	 * Read only in onCreateView, so embedTitle must be called before the view is built to pick the
	 * embedded title view.
	 */
	private boolean mEmbedTitle;
	private ActionBarIcon mOverflowIcon;
	private boolean mShowSeperators;

	public ActionBar(Context context) {

		mContext = context;
		mEmbedTitle = false;
		mShowSeperators = true;

		mActionBarItemsAtRight = new ArrayList<ActionBarItem>();
		mActionBarItemsAtLeft = new ArrayList<ActionBarItem>();
		mActionbarItemsAtCenter = new ArrayList<ActionBarItem>();
		mActionBarItemsAtRightSnap = new ArrayList<ActionBarItem>();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The view is built once, which keeps each item's cached view from being added to a
		// container a second time.
		if (mActionBarContainer != null) {
			return mActionBarContainer;
		}

		// Inflated with no parent; the returned container is not attached to anything here.
		mActionBarContainer = (FrameLayout) inflater.inflate(R.layout.component_actionbar, null);

		mIconContainerLeft = (LinearLayout) mActionBarContainer.findViewById(R.id.iconContainerLeft);
		mIconContainerRight = (LinearLayout) mActionBarContainer.findViewById(R.id.iconContainerRight);
		mIconContainerCenter = (LinearLayout) mActionBarContainer.findViewById(R.id.iconContainerCenter);

		// In a DualPaneActivity in portrait, an icon that toggles the panel is put first on the
		// left, ahead of items added earlier. It is created only here, so getOverflowIcon returns
		// null until then and in every other case.
		if (mContext instanceof DualPaneActivity && !ActivityUtils.isLandscape(mContext)) {
			mOverflowIcon = new ActionBarIcon(R.drawable.ic_menu_moreoverflow, new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((DualPaneActivity) mContext).togglePanel();
				}
			});
			
			mActionBarItemsAtLeft.add(0, mOverflowIcon);
		}

		for (ActionBarItem item : mActionBarItemsAtLeft) {
			// The context is cast to Activity for each item, so the bar must be created with an
			// Activity.
			attachView(mIconContainerLeft, item.getView((Activity) mContext));
		}

		for (ActionBarItem item : mActionBarItemsAtRight) {
			attachView(mIconContainerRight, item.getView((Activity) mContext));
		}

		for (ActionBarItem item : mActionBarItemsAtRightSnap) {
			attachView(mIconContainerRight, item.getView((Activity) mContext));
		}
		
		for (ActionBarItem item : mActionbarItemsAtCenter) {
			attachView(mIconContainerCenter, item.getView((Activity) mContext));
		}

		// Each container gives a right separator to every child but its last; with 3 children the
		// loop runs for i = 0 and 1. Children are read back through their view tag, which must be
		// the owning ActionBarItem.
		if (mShowSeperators) {
			for (int i = 0; i <= mIconContainerLeft.getChildCount() - 2; i++) {
				ActionBarItem item = (ActionBarItem) mIconContainerLeft.getChildAt(i).getTag();
				item.showSeperatorRight();
			}

			for (int i = 0; i <= mIconContainerCenter.getChildCount() - 2; i++) {
				ActionBarItem item = (ActionBarItem) mIconContainerCenter.getChildAt(i).getTag();
				item.showSeperatorRight();
			}

			for (int i = 0; i < mIconContainerRight.getChildCount() - 1; i++) {
				ActionBarItem item = (ActionBarItem) mIconContainerRight.getChildAt(i).getTag();
				item.showSeperatorRight();
			}
		}

		if (mEmbedTitle)
			mTitleView = (TextView) mActionBarContainer.findViewById(R.id.embeddedTitle);
		else
			mTitleView = (TextView) mActionBarContainer.findViewById(R.id.title);

		// A null or empty title leaves the layout's own text in place.
		if (mTitle != null && !mTitle.equals("")) {
			mTitleView.setText(mTitle);
		}

		return mActionBarContainer;
	}

	private void attachView(LinearLayout container, View view) {

		container.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/**
	 * Empties the left, center and right lists and blanks the title; the right-snap list and any
	 * built view are left as they are.
	 */
	public void clearActionBar() {
		mActionbarItemsAtCenter.clear();
		mActionBarItemsAtLeft.clear();
		mActionBarItemsAtRight.clear();
		mTitle = "";
	}

	public void addActionBarItemLeft(ActionBarItem item) {
		mActionBarItemsAtLeft.add(item);
	}

	public void addActionBarItemCenter(ActionBarItem item) {
		mActionbarItemsAtCenter.add(item);
	}

	public void addActionBarItem(ActionBarItem item) {
		addActionBarItem(false, item);
	}

	public void addActionBarItem(boolean snap, ActionBarItem item) {
		if (snap) {
			mActionBarItemsAtRightSnap.add(item);
		}
		else {
			mActionBarItemsAtRight.add(item);
		}
	}

	/**
	 * Before the view exists, only the field is set and onCreateView applies it; afterwards the
	 * text is updated at once.
	 */
	public void setTitle(String title) {

		mTitle = title;
		if (mTitleView != null) {
			mTitleView.setText(mTitle);
		}
	}

	public void embedTitle() {

		mEmbedTitle = true;
	}

	public TextView getTitleView() {

		return mTitleView;
	}

	public FrameLayout getView() {

		return mActionBarContainer;
	}

	/**
	 * Takes effect only if called before onCreateView.
	 */
	public void showSeperators(boolean show) {
		mShowSeperators = show;
	}
	
	public ActionBarIcon getOverflowIcon(){
		return mOverflowIcon;
	}
}
