/*
 * Shows a system overlay that reports live diagnostic status for the student, the control session,
 * the session's core view and its chat. The four TextViews from the inflated layout are kept in
 * fields. show starts a background thread that posts a refresh to the handler about every 100 ms,
 * and each refresh reads NativeService state and sets text and colours on the handler's thread.
 * hide stops that thread, so hide needs an earlier show.
 */
package com.zalmetix.school.student.util;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.library.common.activity.CurrentVisibleActivity;
import com.zalmetix.library.common.util.SystemOverlay;
import com.zalmetix.library.view.PostionableView;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;

public class DebugOverlay extends SystemOverlay
{
	/**
	 * Assigned by getDebugOverlayView during construction, and written afterwards only from
	 * runnables posted to mHandler.
	 */
	TextView mSessionStatus, mChatStatus, mViewStatus, mStudentStatus;
	/**
	 * Text colours by meaning: green for a good state, red for a bad one, black for a missing
	 * object.
	 */
	private static final int GREEN = 0xFF007F0E, RED = 0xFF7F0000, BLACK = 0xFF000000;
	/**
	 * Created with no arguments, so it posts to the looper of the thread that constructs the
	 * overlay; that thread must have a looper.
	 */
	Handler mHandler = new Handler();
	UpdatingThread mUpdatingThread;

	public DebugOverlay(Context context)
	{
		super(context);

		View debugOverlayView = getDebugOverlayView(context);

		debugOverlayView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));

		// After the view handles a touch itself, the same event is also passed to the content view
		// of the visible activity. The touch is reported as consumed only when such an activity
		// exists.
		PostionableView positionableView = new PostionableView(context, 0)
		{
			@Override
			public boolean dispatchTouchEvent(MotionEvent event)
			{
				super.dispatchTouchEvent(event);

				if (CurrentVisibleActivity.mVisibleActivity != null)
				{
					CurrentVisibleActivity.mVisibleActivity.findViewById(android.R.id.content)
							.dispatchTouchEvent(event);
					return true;
				}

				return false;
			}
		};
		positionableView.setContents((ViewGroup) debugOverlayView, debugOverlayView, debugOverlayView);
		positionableView.setUnhighlightedBackground(R.drawable.editbox_background_normal);
		addLayer(positionableView, getTouchCatchingLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private View getDebugOverlayView(Context context)
	{
		View toReturn = LayoutInflater.from(context).inflate(R.layout.overlay_debug, null);

		mSessionStatus = (TextView) toReturn.findViewById(R.id.sessionStatus);
		mChatStatus = (TextView) toReturn.findViewById(R.id.chatStatus);
		mViewStatus = (TextView) toReturn.findViewById(R.id.viewStatus);
		mStudentStatus = (TextView) toReturn.findViewById(R.id.studentStatus);

		return toReturn;
	}

	public void show()
	{
		super.show();
		mUpdatingThread = new UpdatingThread();
		mUpdatingThread.start();
	}

	public void hide()
	{
		// The thread exists only after show() has run.
		mUpdatingThread.interrupt();
		super.hide();
	}

	private class UpdatingThread extends Thread
	{
		/**
		 * Stop flag checked before every loop pass. The loop cannot rely on the thread's interrupt
		 * status, because the InterruptedException is caught inside the loop.
		 */
		private boolean mInterrupted = false;

		public void run()
		{
			while (!mInterrupted)
			{
				try
				{
					// Each pass posts a new runnable instead of touching the views from this
					// thread, so every view update happens on the handler's thread.
					Thread.sleep(100);

					mHandler.post(new Runnable()
					{
						public void run()
						{
							Student student = NativeService.getInstance().getStudent();
							ControlSession session = NativeService.getSession();

							if (student != null)
								mStudentStatus.setText("Student Name: " + student.getName()
										+ "\nClass Name: " + student.getClassName() + "\nDevice Name: " + student.getDeviceName()
										+ "\nLesson Room: " + student.getLessonRoom() + "\nChannel: " + student.getRoom()
										+ "\nTutor: " + student.getTeacher() + "\nRewards: " + student.getRewards());
							else
								mStudentStatus.setText("Student is null");
							
							// With no session, the view and chat rows are also shown as missing,
							// in black.
							if (session != null)
							{
								// Session states 3 and 2 count as healthy
								if (session.getSessionStatus() == 3
										|| session.getSessionStatus() == 2)
									mSessionStatus.setTextColor(GREEN);
								else
									mSessionStatus.setTextColor(RED);

								mSessionStatus.setText("Session Status: "
										+ session.getSessionStatusName(session.getSessionStatus()));

								CoreView coreView = session.getCoreView();

								if (coreView != null)
								{
									// Only LIFECYCLE_START_VIEW shows green; every other lifecycle
									// state shows red.
									if (coreView.getLifecycleState().equals("LIFECYCLE_START_VIEW"))
										mViewStatus.setTextColor(GREEN);
									else
										mViewStatus.setTextColor(RED);

									mViewStatus.setText("View Status: " + coreView.getLifecycleState());
								}
								else
								{
									mViewStatus.setText("CoreView is null");
									mViewStatus.setTextColor(BLACK);
								}

								// Chats are looked up by session token, and finding one is enough
								// for green.
								Chat chat = ChatContainer.getChatForSession(session.getToken());

								if (chat != null)
								{
									mChatStatus.setText("Chat is present");
									mChatStatus.setTextColor(GREEN);
								}
								else
								{
									mChatStatus.setText("Chat is null");
									mChatStatus.setTextColor(BLACK);
								}
							}
							else
							{
								mSessionStatus.setText("Session is null");
								mSessionStatus.setTextColor(BLACK);
								
								mViewStatus.setText("CoreView is null");
								mViewStatus.setTextColor(BLACK);
								
								mChatStatus.setText("Chat is null");
								mChatStatus.setTextColor(BLACK);
							}
						}
					});
				}
				catch (InterruptedException e)
				{
					// After logging, the loop checks mInterrupted again; interrupt() has already
					// set it.
					Log.e(e);
				}
			}
		}

		public void interrupt()
		{
			// The flag is set before the base interrupt, so the loop sees it as soon as the sleep
			// is woken.
			mInterrupted = true;
			super.interrupt();
		}
	}
}
