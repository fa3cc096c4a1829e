/*
 * Base for fragments tied to the current ControlSession. On resume it caches the session and
 * student from NativeService, registers for help-request and connection-state callbacks, and ends
 * the activity if either is missing. ConnectedFragment is the exception and skips this step.
 * onPause unregisters both listeners. A help-request change recolours the action bar, and a
 * disconnect finishes the host activity.
 */
package com.zalmetix.school.student.fragment;

import android.view.View;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.MessageInbox;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;

public abstract class SessionContentFragment extends ServiceContentFragment implements ControlSession.ConnectionStateListenable, ControlSession.HelpRequestListenable
{
	protected View mActionBarContainer;
	private ControlSession mSession;
	private Student mStudent;
	private MessageInbox mInbox;
	
	public class SessionMissingException extends Exception 
	{
		private static final long serialVersionUID = -1223508853440176311L;
	}
	
	@Override
	protected void onCreateActionBarView(ActionBar actionBar)
	{
		super.onCreateActionBarView(actionBar);
		
		// Kept so the action bar colour can be changed when help is requested
		mActionBarContainer = actionBar.getView();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		if (!isFinishing())
		{
			mSession = NativeService.getSession();
			mStudent = NativeService.getInstance().getStudent();
			
			// ConnectedFragment skips registration and the null check, so it stays open even
			// without a session or student.
			if (getClass() != ConnectedFragment.class)
			{
				if (mSession != null && mStudent != null)
				{
					mSession.setHelpRequestListener(this);
					mSession.addConnectionStateListener(this);
					
					// Applies the current help state at once, so the colour is correct before any
					// change is reported.
					this.onHelpRequestChange(mSession.isRequestingHelp());
				}
				else
				{
					Log.e("SessionContentFragment", "Session (" + mSession + ") or Student(" + mStudent + ") is null");
					finish();
				}
			}
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		
		// The null check is needed because onResume can leave mSession null, for example when the
		// activity was already finishing.
		if (mSession != null)
		{
			mSession.setHelpRequestListener(null);
			mSession.removeConnectionStateListener(this);
		}
	}
	
	public void finish()
	{
		getActivity().finish();
	}
	
	public boolean isControlConnected()
	{
		return NativeService.getSession() != null;
	}
	
	public boolean isError()
	{
		if (getActivity() == null)
		{
			Log.e(this.getClass().getCanonicalName(), "getActivity() returned null");
			return true;
		}
		if (isFinishing())
		{
			Log.e(this.getClass().getCanonicalName(), "Activity is finishing");
			return true;
		}
		if (NativeService.getInstance() == null)
		{
			Log.e(this.getClass().getCanonicalName(), "Service has crashed");
			return true;
		}
		return false;
	}
	
	protected void setSession(ControlSession session)
	{
		mSession = session;
	}
	
	protected void setInbox(MessageInbox inbox)
	{
		mInbox = inbox;
	}
	
	/**
	 * Returns ControlSession. If the session has not yet been set, it calls NativeService.getSession, if that doesn't return a session then throw SessionMissingException
	 * 
	 * @return ControlSession, the current ControlSession
	 * @throws SessionMissingException If the session is null it will throw
	 */
	public ControlSession getSession() throws SessionMissingException
	{
		// The cached session is reused; only a null cache falls back to NativeService, so after
		// setSession(null) the next call fetches again.
		if (mSession == null)
		{
			mSession = NativeService.getSession();
			
			if (mSession == null)
			{
				throw new SessionMissingException();
			}
		}
		return mSession;
	}
	
	public Student getStudent()
	{
		return mStudent;
	}
	
	public MessageInbox getInbox()
	{
		return mInbox;
	}
	
	@Override
	public void onHelpRequestChange(final boolean requesting)
	{
		// Posted to mHandler so the view change runs on that handler's thread. Exceptions are
		// swallowed, for example a null mActionBarContainer before the action bar view exists.
		mHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					SessionContentFragment.this.mActionBarContainer.setBackgroundResource(requesting ? R.color.PrimaryColorRed : R.color.PrimaryColor);
				}
				catch (Exception e)
				{}
			}
		});
	}
	
	@Override
	public void onReconnect(ControlSession session)
	{
	}

	@Override
	public void onDisconnect(ControlSession session)
	{
		// Any disconnect ends the host activity.
		finish();
	}
}
