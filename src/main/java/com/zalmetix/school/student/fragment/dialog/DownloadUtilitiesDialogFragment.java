/*
 * Offers to open the store page for the app whose id SignedAppUtils supplies, and closes itself
 * when there is nothing to offer. populateActionBar creates the Download icon, and
 * onCreateActionBarView then keeps that icon's view as mDownloadButton, so this order is required.
 * While the fragment is resumed, it listens to SignedAppUtils and re-runs refreshAppStatus on each
 * update. Each refresh either shows the progress bar, shows the download controls or finishes the
 * activity. Download reports RESULT_OK if a viewer for the market link starts and RESULT_CANCELED
 * if none exists; Skip reports RESULT_CANCELED.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.activity.SplashActivity;
import com.zalmetix.school.student.util.SignedAppUtils;
import com.zalmetix.school.student.util.WebServiceUtils;

public class DownloadUtilitiesDialogFragment extends BroadcastReceivingFragment {

	private CheckBox mCheckBox;
	private ActionBarIcon mDownloadActionbarIcon;

	private View mDownloadButton;
	private View mDownloadText;
	private View mProgressBar;

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);

		mDownloadActionbarIcon = new ActionBarIcon(R.drawable.ic_menu_ok, R.string.download, new OnClickListener() {

			@Override
			public void onClick(View v) {
				try {
					// The id is read again at click time; the button is visible only after
					// refreshAppStatus has seen a non-empty id.
					Uri uri = Uri.parse("market://details?id=" + SignedAppUtils.getSignedAppId());
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
					getActivity().setResult(Activity.RESULT_OK, new Intent());
				} catch (ActivityNotFoundException e) {
					Log.e(e);
					getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
				}

				getActivity().finish();
			}
		});

		actionBar.addActionBarItem(mDownloadActionbarIcon);
		actionBar.addActionBarItemLeft(new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, R.string.skip,
				new OnClickListener() {

					@Override
					public void onClick(View v) {
						getActivity().setResult(Activity.RESULT_CANCELED, new Intent());
						getActivity().finish();
					}
				}));

		actionBar.setTitle(getResources().getString(R.string.downloadUtilities));
		actionBar.embedTitle();
	}

	@Override
	protected void onCreateActionBarView(ActionBar actionBar) {
		super.onCreateActionBarView(actionBar);
		mDownloadButton = mDownloadActionbarIcon.getView(null);
	}

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		View toReturn = inflater.inflate(R.layout.dialog_download, null);

		mCheckBox = (CheckBox) toReturn.findViewById(R.id.askMeAgain);
		mProgressBar = toReturn.findViewById(R.id.progressBar);
		mDownloadText = toReturn.findViewById(R.id.downloadText);

		// Writes the checkbox state through SplashActivity on each change, true when checked and
		// false when cleared.
		mCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					SplashActivity.setShowDownloadDialog(getActivity(), true);
				} else {
					SplashActivity.setShowDownloadDialog(getActivity(), false);
				}
			}
		});

		return toReturn;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Registering before the first refresh means any update from now on triggers another
		// refresh. onPause removes the listener, so no refresh runs while the fragment is paused.
		SignedAppUtils.addResponseListener(mResponseListener);
		refreshAppStatus();
	}

	@Override
	public void onPause() {
		super.onPause();
		SignedAppUtils.removeResponseListener(mResponseListener);
	}

	// A null app id means the lookup is still running; nothing left to offer closes the dialog
	private void refreshAppStatus() {
		if (SignedAppUtils.getSignedAppId() == null) {
			mDownloadButton.setVisibility(View.GONE);
			mDownloadText.setVisibility(View.GONE);
			mProgressBar.setVisibility(View.VISIBLE);
		} else if (SignedAppUtils.getSignedAppId().equals("")) {
			getActivity().finish();
		} else if (SignedAppUtils.getComponentNameForPackage(getActivity(), SignedAppUtils.getSignedAppId()) != null) {
			getActivity().finish();
		} else if (!SignedAppUtils.isOnPlayStore()) {
			getActivity().finish();
		} else {
			mDownloadButton.setVisibility(View.VISIBLE);
			mDownloadText.setVisibility(View.VISIBLE);
			mProgressBar.setVisibility(View.GONE);
		}
	}

	private WebServiceUtils.ResponseListener mResponseListener = new WebServiceUtils.ResponseListener() {

		@Override
		public void onUtilUpdateAvailable(String response) {
			// Posted through mHandler so the views are changed on that handler's thread rather
			// than on the thread that delivered the update.
			mHandler.post(new Runnable() {

				@Override
				public void run() {
					refreshAppStatus();
				};
			});
		}
	};
}
