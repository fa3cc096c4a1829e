/*
 * Base for yes-or-no dialogs that return their answer as the activity result. Subclasses supply
 * the title and body text. populateActionBar builds Cancel on the left and OK on the right, and
 * getContentView puts the body into a TextView. OK runs the onOk hook first, then sets RESULT_OK
 * and finishes; Cancel sets RESULT_CANCELED. Both pass an empty Intent.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.school.student.R;

abstract class ConfirmationDialogFragment extends BroadcastReceivingFragment {

	protected abstract String getTitleString(Context context);

	protected abstract String getContentString(Context context);
	
	/**
	 * Both stay null until populateActionBar assigns them.
	 */
	public ActionBarIcon mCancel;
	public ActionBarIcon mOk;

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		mCancel = new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, R.string.cancel, new OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
				getActivity().finish();
			}
		});

		mOk = new ActionBarIcon(R.drawable.ic_menu_ok, getOkString(), new OnClickListener() {

			@Override
			public void onClick(View v) {
				onOk();
				getActivity().setResult(Activity.RESULT_OK, new Intent());
				getActivity().finish();
			}
		});

		actionBar.addActionBarItemLeft(mCancel);
		actionBar.addActionBarItem(mOk);
		actionBar.embedTitle();
		actionBar.setTitle(getTitleString(getActivity()));
	}

	/**
	 * Resource id for the OK label; a subclass can override it to relabel the button.
	 */
	protected int getOkString() {
		return R.string.oK;
	}

	/**
	 * Empty by default; an override runs before RESULT_OK is set and before the activity finishes.
	 */
	protected void onOk() {

	}

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		TextView content = (TextView) inflater.inflate(R.layout.dialog_confirmation, null);
		content.setText(getContentString(getActivity()));
		return content;
	}
}
