package com.zalmetix.school.student.fragment.dialog;

import android.content.Context;

import com.zalmetix.school.student.R;

/**
 * Confirms a response before it is given. The buttons and result codes come from
 * ConfirmationDialogFragment.
 */
public class ConfirmAnswerDialogFragment extends ConfirmationDialogFragment {

	@Override
	protected String getContentString(Context context) {
		return context.getResources().getString(R.string.areYouSureYouWantToRespondWithS);
	}

	@Override
	protected String getTitleString(Context context) {
		return context.getResources().getString(R.string.areYouSure);
	}
}
