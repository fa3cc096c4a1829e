/*
 * Fills the shared confirmation dialog for deletion: the title is the delete string and the body
 * asks the user to confirm.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.content.Context;

import com.zalmetix.school.student.R;

public class ConfirmFileDeletionDialogFragment extends ConfirmationDialogFragment {

	@Override
	protected String getContentString(Context context) {
		return context.getResources().getString(R.string.areYouSure);
	}

	@Override
	protected String getTitleString(Context context) {
		return context.getResources().getString(R.string.delete);
	}
}
