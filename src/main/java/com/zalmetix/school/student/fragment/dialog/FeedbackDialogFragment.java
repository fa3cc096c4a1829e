/*
 * Shows a feedback form and sends the user's message through an email app. Opening the form
 * flushes core logging and fills in the intro text. The Report button shows a progress bar and
 * disables itself. It then passes the message, a trace log path and a store database path to
 * ActivityUtils.sendFeedbackEmail, whose OnDoneListener restores both controls. The fragment's
 * mHandler is replaced here, and both the button and the listener run their UI work through it.
 * Cancel finishes the activity without setting a result.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.content.ActivityNotFoundException;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.library.common.util.ToastUtils;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;

public class FeedbackDialogFragment extends BroadcastReceivingFragment {

	private EditText mMessage;
	private Button mReportError;
	private ProgressBar mProgressBar;
	private TextView mUseThis;

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		actionBar.addActionBarItem(new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, R.string.cancel,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().finish();
					}
				}));

		actionBar.embedTitle();
		actionBar.setTitle(getActivity().getResources().getString(R.string.sendFeedback));
	}

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		ViewGroup toReturn = (ViewGroup) inflater.inflate(R.layout.dialog_feedback, null);

		// A CoreMissingException only prints a stack trace, and the form still opens.
		try {
			NativeService.getInstance().getCoreMod().flushLogging();
		} catch (CoreMissingException e) {
			e.printStackTrace();
		}

		mUseThis = (TextView) toReturn.findViewById(R.id.useThisFormTo);
		mReportError = (Button) toReturn.findViewById(R.id.reportError);
		mMessage = (EditText) toReturn.findViewById(R.id.errorReport);
		mProgressBar = (ProgressBar) toReturn.findViewById(R.id.progressBar);

		String contents = getResources().getString(
				R.string.useThisFormToReportAnIssueOrSendUsFeedbackAboutSPleaseIncludeAnyInformationYouThinkWillBeUsefulInResolvingTheIssue);
		// String.format fills the intro's placeholder with the product name; a resource without a
		// placeholder is shown unchanged.
		contents = String.format(contents, getResources().getString(R.string.productName));
		mUseThis.setText(contents);
		// A new Handler, bound to the thread that builds the view, replaces the inherited one, so
		// later posts run on that thread.
		mHandler = new Handler();

		mReportError.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				mHandler.post(new Runnable() {

					@Override
					public void run() {
						// The button stays disabled until onDone runs, which blocks a second send
						// while one is in progress.
						mProgressBar.setVisibility(View.VISIBLE);
						mReportError.setEnabled(false);

						try {
							// The body is the feedback prompt, a blank line, then the typed
							// message. The subject formats the product name into the sFeedback
							// string.
							ActivityUtils.sendFeedbackEmail(getActivity(), onDone, NativeService.LOG_DIRECTORY
									+ "/nsmtrace.log", NativeService.STORE_DIRECTORY + "/store.db",
									getResources().getString(R.string.supportEmail), String.format(
											getResources().getString(R.string.sFeedback), getResources().getString(
													R.string.productName)),
									getResources().getString(R.string.whatFeedbackWouldYouLikeToProvide)
											+ "\n\n"
											+ mMessage.getText().toString(),
									getResources().getString(R.string.fileProvider));
						} catch (final ActivityNotFoundException e) {
							// Reached when no app can handle the email request.
							String emailClientError = getResources().getString(
									R.string.pleaseInstallAnEmailClientInOrderToSendUsFeedback);
							ToastUtils.showToast(getActivity(), emailClientError, 8000);
						}
					}
				});
			};
		});

		return toReturn;
	}

	private ActivityUtils.OnDoneListener onDone = new ActivityUtils.OnDoneListener() {

		@Override
		public void onDone() {
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					// A NullPointerException from these views is swallowed, so a late callback
					// changes nothing.
					try {
						mProgressBar.setVisibility(View.GONE);
						mReportError.setEnabled(true);
					} catch (NullPointerException e) {

					}
				}
			});
		}
	};
}
