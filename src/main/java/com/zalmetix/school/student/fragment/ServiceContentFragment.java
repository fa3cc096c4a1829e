/*
 * Base for fragments that need the native service and the core running. On each resume it logs and
 * finishes the host activity if either is not started, unless the activity is already finishing or
 * gone.
 */
package com.zalmetix.school.student.fragment;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.school.student.service.NativeService;

public abstract class ServiceContentFragment extends StudentBaseFragment {

	@Override
	protected void populateActionBar(ActionBar actionBar) {
		super.populateActionBar(actionBar);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (!isFinishing()) {
			/*
			 * If the service or the core isn't running, this activity will finish
			 */
			if (!(NativeService.isServiceStarted() && NativeService.isCoreStarted())) {
				Log.e(getLoggingName(), "NativeService.isStarted = " + NativeService.isServiceStarted() + "\n\t\t\tNativeService.isCoreStarted = " + NativeService.isCoreStarted());
				getActivity().finish();
			}
		}
	}

	protected boolean isFinishing() {
		// A missing activity counts as finishing, so onResume never calls finish on a null
		// activity.
		return (getActivity() == null? true : getActivity().isFinishing());
	}
	
	protected boolean isServiceConnected() {
		return NativeService.isServiceStarted();
	}
}
