/*
 * Refreshes the student notifications through NotificationManager each time a fragment resumes or
 * pauses, after the broadcast-receiving base class has run.
 */
package com.zalmetix.school.student.fragment;

import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.school.student.util.NotificationManager;

public abstract class StudentBaseFragment extends BroadcastReceivingFragment
	{
	
	@Override
	public void onResume()
		{
		super.onResume();
			NotificationManager.refreshNotifications(getActivity());
		}
	
	
	@Override
	public void onPause()
		{
		super.onPause();
		 NotificationManager.refreshNotifications(getActivity());
		}
	}
