/*
 * Supplies the sign-out title and the room sign-out question to the shared confirmation dialog,
 * which handles the buttons and result codes.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.content.Context;

import com.zalmetix.school.student.R;

public class ConfirmDisconnectDialogFragment extends ConfirmationDialogFragment {
	
	@Override
	protected String getContentString(Context context) {
		return context.getResources().getString(R.string.areYouSureYouWantToSignOutOfThisRoom);
	}

	@Override
	protected String getTitleString(Context context) {
		return context.getResources().getString(R.string.signOut);
	}
}
