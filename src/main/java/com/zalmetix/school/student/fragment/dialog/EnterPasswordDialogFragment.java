/*
 * Collects a password and returns it to the launching activity. The single Login action sets
 * RESULT_OK with an Intent built from the entered text and finishes. There is no cancel action,
 * and the text is returned without any check, even when empty.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.EditText;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.util.BundleUtils;

public class EnterPasswordDialogFragment extends BroadcastReceivingFragment {

	private EditText mPassword;

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);
		actionBar.addActionBarItem(new ActionBarIcon(R.drawable.ic_menu_login, R.string.login,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().setResult(Activity.RESULT_OK,
								BundleUtils.getIntentFromString(mPassword.getText().toString()));
						getActivity().finish();
					}
				}));
	}

	@Override
	protected View getContentView(LayoutInflater inflater,
			Bundle savedInstanceState) {
		// Uses an inflater taken from the activity instead of the one passed in. In this layout
		// the password field has the id valueOne.
		View toReturn = LayoutInflater.from(getActivity()).inflate(
				R.layout.dialog_enter_password, null);
		mPassword = (EditText) toReturn.findViewById(R.id.valueOne);

		return toReturn;
	}
}
