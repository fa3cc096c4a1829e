/*
 * Adds a view-type and zoom switcher to a results fragment. A checkable action-bar icon opens a
 * dropdown panel with three view-type choices and a zoom seek bar, which is vertical or horizontal
 * depending on screen size and orientation. The adapter holds the view type as an int code (0
 * list, 1 thumbnails, 2 icons), which drives the action-bar icon image, the checked dropdown
 * container and the row height. View type and zoom are saved to per-subclass shared preferences on
 * pause and restored on resume. populateActionBar must run before onCreateActionBarView and
 * getPanelView, because both dereference mThumbnailsIcon, which it creates.
 */
package com.zalmetix.library.common.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.zalmetix.library.R;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.adapter.MultiSelectAdvancedAdapter;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.common.util.BundleUtils;
import com.zalmetix.library.view.CheckableFrameLayout;
import com.zalmetix.library.view.VerticalSeekBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class ResultsFragmentAdvanced extends ResultsFragment
{

	private ActionBarIcon mThumbnailsIcon;
	protected int mResultsViewType = 2;

	protected Checkable mThumbnailsIconButton;
	protected VerticalSeekBar mSeekBar;
	protected SeekBar mHorizontalSeekBar;
	protected ImageView mThumbnailsIconImage;

	/**
	 * Icons that onIconClicked treats as one exclusive group; this class adds only the thumbnails
	 * icon.
	 */
	protected List<ActionBarIcon> mCheckableIcons = Collections.synchronizedList(new ArrayList<ActionBarIcon>());

	private static final String SHARED_PREFERENCES_VIEW_PRESETS = "viewPresets";
	private static final String SHARED_PREFS_VIEWTYPE = "viewType";
	private static final String SHARED_PREFS_ZOOM = "viewZoom";

	/**
	 * Seek bar progress p means zoom p + MINIMUM_ZOOM, so the bar runs from 0 to 675; a zoom of
	 * 100 shows as progress 25.
	 */
	private static final int MAXIMUM_ZOOM = 750;
	private static final int MINIMUM_ZOOM = 75;

	protected void populateActionBar(ActionBar actionBar)
	{
		super.populateActionBar(actionBar);

		mThumbnailsIcon = new ActionBarIcon(R.drawable.ic_menu_viewtype_icons, new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// The toggle is queued on mHandler rather than run inside the click callback.
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						onIconClicked(mThumbnailsIcon);

						// the bar getPanelView shows: the horizontal one only on small screens in landscape
						if (ActivityUtils.isLargeScreen(getActivity()) || !ActivityUtils.isLandscape(getActivity()))
						{
							// The zoom is truncated before subtracting, so a zoom of 250.7 gives
							// progress 175.
							mSeekBar.setProgress((int) ((MultiSelectAdvancedAdapter) mAdapter).getZoomPercentage() - MINIMUM_ZOOM);
							mSeekBar.requestFocus();
						}
						else
						{
							mHorizontalSeekBar.setProgress((int) ((MultiSelectAdvancedAdapter) mAdapter).getZoomPercentage() - MINIMUM_ZOOM);
							mHorizontalSeekBar.requestFocus();
						}
					}
				});
			}
		});

		mCheckableIcons.add(mThumbnailsIcon);

		actionBar.addActionBarItem(true, mThumbnailsIcon);
	}

	/**
	 * Toggles the clicked icon, unchecks every other icon and hides the panel view stored in its
	 * tag. The overflow panel is opened only when the clicked icon became checked and has a tag
	 * view; otherwise it is closed. Unchecking the clicked icon leaves its own tag view visible
	 * and only closes the panel.
	 */
	protected void onIconClicked(ActionBarIcon icon)
	{
		boolean shouldBeOpen = false;

		for (ActionBarIcon checkableIcon : mCheckableIcons)
		{
			if (checkableIcon == icon)
			{
				if (checkableIcon.getCheckable().isChecked())
				{
					checkableIcon.getCheckable().setChecked(false);
				}
				else
				{
					checkableIcon.getCheckable().setChecked(true);

					if (checkableIcon.getTag() != null)
					{
						((View) checkableIcon.getTag()).setVisibility(View.VISIBLE);
						shouldBeOpen = true;
					}
				}
			}
			else
			{
				checkableIcon.getCheckable().setChecked(false);

				if (checkableIcon.getTag() != null)
				{
					((View) checkableIcon.getTag()).setVisibility(View.INVISIBLE);
				}
			}
		}

		// toggleOverflowPanel is called only when the current open state differs from the wanted
		// one.
		if (shouldBeOpen && !isOverflowPanelOpen())
		{
			toggleOverflowPanel();
		}
		else if (!shouldBeOpen && isOverflowPanelOpen())
		{
			toggleOverflowPanel();
		}
	}

	@Override
	protected void onCreateActionBarView(ActionBar actionBar)
	{
		super.onCreateActionBarView(actionBar);

		// Cached for switchTo* and hideOverflowPanel, which would fail with a null pointer if they
		// ran before this method.
		mThumbnailsIconButton = mThumbnailsIcon.getCheckable();
		mThumbnailsIconImage = mThumbnailsIcon.getImageView();
	}

	protected CheckableFrameLayout iconContainer;
	protected CheckableFrameLayout listContainer;
	protected CheckableFrameLayout thumbContainer;

	protected View getPanelView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		View toReturn = inflater.inflate(R.layout.fragment_search_results_dropdown_overlay, null);
		View thumbnailViewContainer = toReturn.findViewById(R.id.thumbnailsDropdownContainer);
		// The tag links the icon to its dropdown container, which onIconClicked shows or hides.
		mThumbnailsIcon.setTag(thumbnailViewContainer);

		// Kept so refreshSelectedDropdownIconState can mark which view type is active.
		iconContainer = (CheckableFrameLayout) toReturn.findViewById(R.id.iconContainer);
		listContainer = (CheckableFrameLayout) toReturn.findViewById(R.id.listContainer);
		thumbContainer = (CheckableFrameLayout) toReturn.findViewById(R.id.thumbnailContainer);

		View iconView = toReturn.findViewById(R.id.iconView);
		View listView = toReturn.findViewById(R.id.listView);
		View thumbnailView = toReturn.findViewById(R.id.thumbnailView);

		iconView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						// The hideOverflowPanel override also refreshes the checked container and
						// unchecks the thumbnails icon.
						switchToIconView();
						hideOverflowPanel();
					}
				});
			}
		});

		listView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						switchToListView();
						hideOverflowPanel();
					}
				});
			}
		});

		thumbnailView.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				mHandler.post(new Runnable()
				{

					@Override
					public void run()
					{
						switchToThumbnailView();
						hideOverflowPanel();
					}
				});
			}
		});

		View horiztontalSeekbarContainer = toReturn.findViewById(R.id.horiztonalSeekbarContainer);
		mHorizontalSeekBar = (SeekBar) toReturn.findViewById(R.id.horizontalSeekBar);

		View verticalSeekbarContainer = toReturn.findViewById(R.id.verticalSeekbarContainer);
		mSeekBar = (VerticalSeekBar) toReturn.findViewById(R.id.seekBar);

		// This condition is the inverse of the one in the icon click handler, so the bar that gets
		// configured and listened to is the one that handler later updates.
		if (!ActivityUtils.isLargeScreen(getActivity()) && ActivityUtils.isLandscape(getActivity()))
		{
			verticalSeekbarContainer.setVisibility(View.GONE);
			horiztontalSeekbarContainer.setVisibility(View.VISIBLE);

			// Both bars get the same 0..675 range. The other bar gets no listener and no range.
			mHorizontalSeekBar.setMax(MAXIMUM_ZOOM - MINIMUM_ZOOM);

			mHorizontalSeekBar.setProgress((int) ((MultiSelectAdvancedAdapter) mAdapter).getZoomPercentage() - MINIMUM_ZOOM);

			mHorizontalSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(SeekBar seekBar)
				{
					ResultsFragmentAdvanced.this.onStopTrackingTouch();
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar)
				{
					ResultsFragmentAdvanced.this.onStartTrackingTouch();
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					// fromUser is ignored, so the setProgress calls in the icon click handler also
					// feed back into the adapter's zoom.
					ResultsFragmentAdvanced.this.onProgressChanged(progress);
				}
			});
		}
		else
		{
			horiztontalSeekbarContainer.setVisibility(View.GONE);
			verticalSeekbarContainer.setVisibility(View.VISIBLE);

			mSeekBar.setMax(MAXIMUM_ZOOM - MINIMUM_ZOOM);

			mSeekBar.setProgress((int) ((MultiSelectAdvancedAdapter) mAdapter).getZoomPercentage() - MINIMUM_ZOOM);

			mSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener()
			{
				@Override
				public void onStopTrackingTouch(VerticalSeekBar seekBar)
				{
					ResultsFragmentAdvanced.this.onStopTrackingTouch();
				}

				@Override
				public void onStartTrackingTouch(VerticalSeekBar seekBar)
				{
					ResultsFragmentAdvanced.this.onStartTrackingTouch();
				}

				@Override
				public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser)
				{
					ResultsFragmentAdvanced.this.onProgressChanged(progress);
				}
			});
		}

		return toReturn;
	}

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
	{
		View toReturn = super.getContentView(inflater, savedInstanceState);

		// A preselection is applied only when the activity is not finishing and arguments exist. A
		// value of 0 from the bundle means nothing is preselected.
		if (!getActivity().isFinishing() && getArguments() != null)
		{
			int preselectedToken = BundleUtils.getIntFromBundle(getArguments());

			if (preselectedToken != 0)
			{
				setPreselectedToken(preselectedToken);
			}
		}

		return toReturn;
	}

	private void onStartTrackingTouch()
	{
		// Zoom applies to thumbnails only, so touching the bar in list or icon view first switches
		// to thumbnails and updates the dropdown checks.
		if (((MultiSelectAdvancedAdapter) mAdapter).getResultsViewType() != 1)
		{
			switchToThumbnailView();
			refreshSelectedDropdownIconState();
		}
	}

	private void onProgressChanged(final int progress)
	{
		// The update is posted rather than applied inline. Progress 25 becomes
		// setZoomPercentage(100).
		mHandler.post(new Runnable()
		{

			@Override
			public void run()
			{
				((MultiSelectAdvancedAdapter) mAdapter).setZoomPercentage(progress + MINIMUM_ZOOM, getActivity());
			}
		});
	}

	protected void onStopTrackingTouch()
	{
		// Switches to thumbnails again without refreshing the dropdown checks.
		switchToThumbnailView();
	}

	abstract public void setDefaultViewType();

	protected void setPreselectedToken(final int token)
	{
		// Selections are cleared at once, but adding the token and opening the action panel wait
		// until the posted runnable runs.
		mAdapter.clearSelections();

		mHandler.post(new Runnable()
		{
			public void run()
			{
				mAdapter.addItem(token);
				openActionPanel();
			}
		});
	}

	@Override
	public void showOverflowPanel()
	{
		refreshSelectedDropdownIconState();
		super.showOverflowPanel();
	}

	@Override
	public void hideOverflowPanel()
	{
		refreshSelectedDropdownIconState();
		super.hideOverflowPanel();
		// Unchecked after hiding so the icon does not stay checked while its panel is closed.
		mThumbnailsIconButton.setChecked(false);
	}

	private void refreshSelectedDropdownIconState()
	{
		// Any code other than 0 or 1 checks the icon container.
		if (((MultiSelectAdvancedAdapter) mAdapter).getResultsViewType() == 1)
		{
			iconContainer.setChecked(false);
			listContainer.setChecked(false);
			thumbContainer.setChecked(true);
		}
		else if (((MultiSelectAdvancedAdapter) mAdapter).getResultsViewType() == 0)
		{
			iconContainer.setChecked(false);
			listContainer.setChecked(true);
			thumbContainer.setChecked(false);
		}
		else
		{
			iconContainer.setChecked(true);
			listContainer.setChecked(false);
			thumbContainer.setChecked(false);
		}
	}

	protected void switchToIconView()
	{
		// Each switch updates only the action-bar image and the adapter code; callers refresh the
		// dropdown checks when needed.
		mThumbnailsIconImage.setImageResource(R.drawable.ic_menu_viewtype_icons);
		((MultiSelectAdvancedAdapter) mAdapter).setResultsViewType(2);
	}

	protected void switchToThumbnailView()
	{
		mThumbnailsIconImage.setImageResource(R.drawable.ic_menu_viewtype_thumbnails);
		((MultiSelectAdvancedAdapter) mAdapter).setResultsViewType(1);
	}

	protected void switchToListView()
	{
		mThumbnailsIconImage.setImageResource(R.drawable.ic_menu_viewtype_list);
		((MultiSelectAdvancedAdapter) mAdapter).setResultsViewType(0);
	}

	@Override
	protected int getRowHeight()
	{
		// Gives 20dp for list view, 80dp for icons, and 100dp for thumbnails or any other code.
		int resultsType = ((MultiSelectAdvancedAdapter) mAdapter).getResultsViewType();

		if (resultsType == 0)
		{
			return ActivityUtils.getPixelsFromDp(getActivity(), 20);
		}
		else if (resultsType == 2)
		{
			return ActivityUtils.getPixelsFromDp(getActivity(), 80);
		}
		else
		{
			return ActivityUtils.getPixelsFromDp(getActivity(), 100);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();

		// View presets are stored separately for each derived class
		SharedPreferences.Editor sharedPrefs = getActivity().getApplicationContext()
			.getSharedPreferences(SHARED_PREFERENCES_VIEW_PRESETS + getClass().getSimpleName(), Context.MODE_PRIVATE).edit();

		sharedPrefs.putInt(SHARED_PREFS_VIEWTYPE, ((MultiSelectAdvancedAdapter) mAdapter).getResultsViewType());
		// The zoom is truncated to an int when saved.
		sharedPrefs.putInt(SHARED_PREFS_ZOOM, (int) ((MultiSelectAdvancedAdapter) mAdapter).getZoomPercentage());
		sharedPrefs.apply();
	}

	@Override
	public void onResume()
	{
		super.onResume();

		SharedPreferences sharedPrefs = getActivity().getApplicationContext()
			.getSharedPreferences(SHARED_PREFERENCES_VIEW_PRESETS + getClass().getSimpleName(), Context.MODE_PRIVATE);
		// -1 marks that nothing was saved, which falls through to setDefaultViewType. A missing
		// zoom defaults to 100.
		int viewType = sharedPrefs.getInt(SHARED_PREFS_VIEWTYPE, -1);
		int zoom = sharedPrefs.getInt(SHARED_PREFS_ZOOM, 100);

		// The saved zoom level is only restored for the thumbnails view
		if (viewType == 1)
		{
			((MultiSelectAdvancedAdapter) mAdapter).setZoomPercentage(zoom, getActivity());
			// Zoom is applied before the switch so thumbnails use the restored size.
			switchToThumbnailView();
		}
		else if (viewType == 0)
		{
			switchToListView();
		}
		else if (viewType == 2)
		{
			switchToIconView();
		}
		else
		{
			// Subclasses choose the starting view type when no valid code was stored.
			setDefaultViewType();
		}
	}
}
