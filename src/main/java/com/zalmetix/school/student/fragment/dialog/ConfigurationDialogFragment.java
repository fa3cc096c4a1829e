/*
 * Asks for a value twice and returns it only when both entries match. getContentView inflates the
 * form and keeps the two EditText fields that the OK action in populateActionBar reads later, so
 * the content view must exist before OK is tapped. A match sets RESULT_OK with an Intent that
 * BundleUtils builds from the text, then finishes the activity. A mismatch keeps the screen open
 * and shows a message chosen by the REQUEST_CODE extra of the launching Intent. Cancel returns
 * RESULT_CANCELED with no data.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.util.BundleUtils;

public class ConfigurationDialogFragment extends BroadcastReceivingFragment {

	private EditText valueOne;
	private EditText valueTwo;

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		actionBar.addActionBarItem(new ActionBarIcon(R.drawable.ic_menu_ok, R.string.oK, new OnClickListener() {

			@Override
			public void onClick(View v) {
				String value1 = valueOne.getText().toString();
				String value2 = valueTwo.getText().toString();

				// The comparison is exact and case-sensitive: "abc" and "abC" differ, while two
				// empty fields match and an empty value is returned.
				if (value1.equals(value2)) {
					getActivity().setResult(Activity.RESULT_OK, BundleUtils.getIntentFromString(value1));
					getActivity().finish();
				} else {
					// A missing extra yields -1, which shows no message, like any code other than
					// 1, 4 or 5.
					int requestCode = getActivity().getIntent().getIntExtra("REQUEST_CODE", -1);
					if (requestCode == 1) {
						ToastUtils
								.showToast(getActivity(), R.string.thePasswordThatYouHaveEnteredAreDifferentPleaseEnterAgain,
										8000);
					} else if (requestCode == 4) {
						ToastUtils
								.showToast(getActivity(), R.string.valuesDifferPleaseReEnter,
										8000);	
					} else if (requestCode == 5) {
						ToastUtils
						.showToast(getActivity(),R.string.valuesDifferPleaseReEnter,
								8000);	
	
					}
				}
			}
		}));

		actionBar.addActionBarItemLeft(new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, R.string.cancel,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().setResult(Activity.RESULT_CANCELED, null);
						getActivity().finish();
					}
				}));
	}

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		ViewGroup toReturn = (ViewGroup) inflater.inflate(R.layout.dialog_configuration, null);
		
		valueOne = (EditText) toReturn.findViewById(R.id.valueOne);
		valueTwo = (EditText) toReturn.findViewById(R.id.valueTwo);

		return toReturn;
	}
}
