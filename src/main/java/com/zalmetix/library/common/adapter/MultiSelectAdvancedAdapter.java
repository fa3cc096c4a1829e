package com.zalmetix.library.common.adapter;

import android.graphics.Point;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;

import com.zalmetix.library.common.util.ActivityUtils;

/**
 * A {@link MultiSelectAdapter} whose items can be shown as a list, as thumbnails or as icons, with
 * a zoom for the thumbnails. Subclasses read mResultsViewType in getView and size thumbnails with
 * getThumbnailWidth and getThumbnailHeight. Changing the view type or the zoom refreshes the views.
 */
public abstract class MultiSelectAdvancedAdapter extends MultiSelectAdapter {

	/**
	 * 0 for the list, 1 for thumbnails and 2 for icons.
	 */
	protected int mResultsViewType = 2;

	/**
	 * Percentage of the base thumbnail size.
	 */
	private float mZoomPercentage = 100;

	/**
	 * The screen size when the zoom was last set. At 100% a thumbnail is a tenth of it in each
	 * direction.
	 */
	private Point mScreenSize;

	protected MultiSelectAdvancedAdapter(Handler handler, FragmentActivity activity) {
		super(handler);
		mScreenSize = ActivityUtils.getScreenSize(activity);
	}

	public int getResultsViewType() {
		return mResultsViewType;
	}

	public void setResultsViewType(int resultsViewType) {
		mResultsViewType = resultsViewType;
		notifyDataSetChangedSafe();
	}

	public float getZoomPercentage() {
		return mZoomPercentage;
	}

	/**
	 * The screen size is read again from the activity, so thumbnails follow a rotation.
	 */
	public void setZoomPercentage(int zoomPercentage, FragmentActivity activity) {
		mZoomPercentage = zoomPercentage;
		mScreenSize = ActivityUtils.getScreenSize(activity);
		notifyDataSetChangedSafe();
	}

	/**
	 * @return the thumbnail width in pixels for the current zoom
	 */
	public int getThumbnailWidth() {
		return (int) (mScreenSize.x / 10f * mZoomPercentage / 100f);
	}

	/**
	 * @return the thumbnail height in pixels for the current zoom
	 */
	public int getThumbnailHeight() {
		return (int) (mScreenSize.y / 10f * mZoomPercentage / 100f);
	}
}
