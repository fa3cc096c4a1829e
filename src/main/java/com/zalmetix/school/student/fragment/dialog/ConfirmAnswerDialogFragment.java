package com.zalmetix.school.student.fragment.dialog;

import android.content.Context;

import com.zalmetix.school.student.R;
import com.zalmetix.school.student.util.BundleUtils;

/**
 * Confirms a response before it is given; the response is the string in the arguments. The
 * buttons and result codes come from ConfirmationDialogFragment.
 */
public class ConfirmAnswerDialogFragment extends ConfirmationDialogFragment {

	@Override
	protected String getContentString(Context context) {
		return context.getResources().getString(R.string.areYouSureYouWantToRespondWithS, BundleUtils.getStringFromBundle(getArguments()));
	}

	@Override
	protected String getTitleString(Context context) {
		return context.getResources().getString(R.string.areYouSure);
	}
}
