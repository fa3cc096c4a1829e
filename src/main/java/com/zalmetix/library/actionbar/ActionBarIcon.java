/*
 * An action bar item that shows an image, an optional label and an optional overflow spinner,
 * built lazily from a layout by getView(Activity). Constructors only store the image id, the label
 * (as a resource id or as text), a listener and any overflow entries. getView inflates the layout
 * once, tags the view with this item, fills its parts, attaches the listeners and caches the
 * result. The view getters and setText throw until that first getView(Activity) call has run.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.library.R;
import com.zalmetix.library.common.adapter.OverflowAdapter;

public class ActionBarIcon extends ActionBarItem {

	protected ImageView mImage;
	protected TextView mText;
	protected Checkable mCheckable;

	private Spinner mSpinner;

	private Object mTag;
	
	private int mImageId;
	private int mLabelId;

	private String mLabelString;	

	private View.OnClickListener mListener;
	private View.OnTouchListener mTouchListener;
	protected View mView;
	
	private OverflowAdapter.OverflowItem[] mOverflowItems;
	private String mOverflowTitle;

	/**
	 * Every constructor first resets all fields to their empty values, with -1 meaning no image or
	 * label, and then stores its own arguments.
	 */
	public ActionBarIcon(int imageId, int labelId, View.OnClickListener listener) {		
		
		mImageId = -1;
		mLabelId = -1;
		mLabelString = "";
		mListener = null;
		mTouchListener = null;
		mView = null;
		
		mImageId = imageId;
		mLabelId = labelId;
		mListener = listener;
	}
	
	public ActionBarIcon(int imageId,  View.OnClickListener listener) {		
		
		mImageId = -1;
		mLabelId = -1;
		mLabelString = "";
		mListener = null;
		mTouchListener = null;
		mView = null;
		
		mImageId = imageId;		
		mListener = listener;
	}
	
	public ActionBarIcon(int imageId,  View.OnTouchListener listener) {		
		
		mImageId = -1;
		mLabelId = -1;
		mLabelString = "";
		mListener = null;
		mTouchListener = null;
		mView = null;
		
		mImageId = imageId;		
		mTouchListener = listener;
	}

	public ActionBarIcon(int imageId, String labelText, View.OnClickListener listener) {
		
		
		mImageId = -1;
		mLabelId = -1;
		mLabelString = "";
		mListener = null;
		mTouchListener = null;
		mView = null;
		
		mImageId = imageId;
		mLabelString = labelText;
		
		mListener = listener;
	}
	
	/**
	 * A click on the icon is forwarded to the spinner so that it opens its list. mSpinner is only
	 * assigned in getView, which is also where this listener is attached, so the spinner is set
	 * before any click can arrive.
	 */
	public ActionBarIcon(int imageId, String labelText, String overflowTitle, OverflowAdapter.OverflowItem ...items) {
		
		
		mImageId = -1;
		mLabelId = -1;
		mLabelString = "";
		mListener = null;
		mTouchListener = null;
		mView = null;
		
		mImageId = imageId;
		mLabelString = labelText;
		
		mOverflowItems = items;
		mOverflowTitle = overflowTitle;
		
		// clicking the icon opens the overflow spinner
		mListener =  new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				mSpinner.performClick();				
			}
		};
		
	}

	@Override
	public View getView(Activity activity) {

		// Returning the cached view keeps one view per item.
		if (mView != null) {
			return mView;
		}
		
		mView = activity.getLayoutInflater().inflate(R.layout.component_actionbar_icon, null);
		// ActionBar reads this tag back to reach the item when it adds separators.
		mView.setTag(this);
		
		mView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));

		mImage = (ImageView) mView.findViewById(R.id.icon);
		mText = (TextView) mView.findViewById(R.id.label);
		mCheckable = (Checkable) mView.findViewById(R.id.checkable);
		
		mSpinner = (Spinner) mView.findViewById(R.id.iconSpinner);
		
		mSeperatorLeft = mView.findViewById(R.id.seperatorLeft);
		mSeperatorRight = mView.findViewById(R.id.seperatorRight);

		// The spinner gets an adapter only through the overflow constructor; other icons leave it
		// empty.
		if(mOverflowItems != null){			
			OverflowAdapter adapter = new OverflowAdapter(mOverflowTitle, mOverflowItems);
			mSpinner.setAdapter(adapter);			
		}		
		
		if (mImageId != -1) {
			mImage.setImageResource(mImageId);
		}
		else {
			mImage.setVisibility(View.GONE);
		}
		

		// A label resource id overrides any label text and is resolved with the activity's
		// resources.
		if (mLabelId != -1) {
			mLabelString = activity.getResources().getString(mLabelId);			
		}	
		
		// The label is shown only on large or extra-large screens and only when it is non-empty,
		// so normal-size screens always hide it.
		if (!isLargeScreen(activity) || mLabelString == null || mLabelString.equals("")) {
			mText.setVisibility(View.GONE);
		}
		else{
			mText.setText(mLabelString);
		}

		if (mListener != null) {			
			mView.setOnClickListener(mListener);
		}
		
		if (mTouchListener != null) {			
			mView.setOnTouchListener(mTouchListener);
		}

		return mView;
	}
	
	/**
	 * Masks out the size bits of screenLayout and compares them with the large and xlarge
	 * constants.
	 */
	private boolean isLargeScreen(Context context){
		Configuration toCheckConfig = context.getResources().getConfiguration();
		return (toCheckConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE ||
				(toCheckConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	public View getView() {

		if (mView == null) {
			throw new RuntimeException("getView() called before onCreateActionBarView()");
		}

		return mView;
	}

	public Checkable getCheckable() {

		if (mCheckable == null) {
			throw new RuntimeException("getCheckable() called before onCreateActionBarView()");
		}

		return mCheckable;
	}

	public ImageView getImageView() {

		if (mImage == null) {
			throw new RuntimeException("getImageView() called before onCreateActionBarView()");
		}

		return mImage;
	}

	/**
	 * A non-empty text only sets the text and leaves the visibility as it is, so a label hidden
	 * earlier by getView or by an empty text stays hidden.
	 */
	public void setText(String text) {

		if (mText == null) {
			throw new RuntimeException("setText() called before onCreateActionBarView()");
		}

		if (text != null && !text.equals("")) {
			mText.setText(text);
		}
		else {
			mText.setText("");
			mText.setVisibility(View.GONE);
		}
	}

	/**
	 * Holds a caller's own value, separate from the view tag, which always refers to this item.
	 */
	public void setTag(Object mTag) {
		this.mTag = mTag;
	}

	public Object getTag() {
		return mTag;
	}
}
