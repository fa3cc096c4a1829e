/*
 * Shows the room sign-out confirmation and closes its activity whenever the fragment pauses.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.content.Context;

import com.zalmetix.school.student.R;

public class ConfirmSignoutDialogFragment extends ConfirmationDialogFragment {
	
	@Override
	protected String getContentString(Context context) {
		return context.getResources().getString(R.string.areYouSureYouWantToSignOutOfThisRoom);
	}

	@Override
	protected String getTitleString(Context context) {
		return context.getResources().getString(R.string.signOut);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Skips finish when a button has already finished the activity; otherwise the caller gets
		// Android's default RESULT_CANCELED.
		if( !getActivity().isFinishing()){
			getActivity().finish();
		}
	}
}
