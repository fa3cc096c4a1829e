/*
 * An icon that shows a reward count next to its image and stays hidden while the count is zero.
 */
package com.zalmetix.library.actionbar;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;

import com.zalmetix.school.student.R;

public class ActionBarRewards extends ActionBarIcon{

	public ActionBarRewards(int imageId, String labelText, View.OnClickListener listener) {
		super(imageId, labelText, listener);
	}
	
	@Override
	public View getView(Activity activity) {		
		// The parent builds and caches the view; this override then styles it and hides it until
		// setRewardCount gives a nonzero count.
		super.getView(activity);

		if (mText != null) {
			mText.setTextAppearance(activity, R.style.Netsupport_Text_Rewards);
		}
		if (mView != null) {
			mView.setVisibility(View.GONE);
		}
		if (mImage != null) {
			mImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		}
	
		return mView;
	}
	
	/**
	 * Does nothing before getView has built the view. A count of 3 shows the view with the text "
	 * x 3", and 0 hides it again.
	 */
	public void setRewardCount(int count){
		if(mView != null){
			
			if( count == 0)
				mView.setVisibility(View.GONE);
			else
				mView.setVisibility(View.VISIBLE);
						
			if(mText != null){
				mText.setText(" x " + count);
				mText.setVisibility(View.VISIBLE);
			}
			
			if(mImage != null){
				mImage.setPadding(5, 5, 5, 5);
			}
		}
		
	}

}
