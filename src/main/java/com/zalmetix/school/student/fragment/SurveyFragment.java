/*
 * Shows the session's current survey question with tappable answers, and closes once the student
 * answers or the survey is closed. onResume shows the survey only when the service and control are
 * connected and a survey exists; otherwise it finishes the activity. It also registers a
 * SurveyListenable that refreshes or closes the screen, and onPause detaches it again. Answering
 * or closing clears the survey from the session before finishing, and the back key is swallowed,
 * so the student cannot leave by backing out.
 */
package com.zalmetix.school.student.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.Survey;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.view.LabeledView;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.adapter.MultiChoiceAdapter;

public class SurveyFragment extends SessionContentFragment
	{
	/**
	 * Palette assigned by answer index; SurveyResultsFragment gives result i the colour
	 * COLOURS[i].
	 */
	public final static int[]				COLOURS	= new int[]
														{ 0xff8db2e9, 0xffacd03f, 0xff757575, 0xffca453f, 0xffffd700, 0xffb030cc };
	
	protected TextView						mQuestionTextView;
	protected GridView						mAnswerGrid;
	protected MultiChoiceAdapter			mAdapter;
	
	protected View							mLeftBubble, mRightBubble;
	
	MultiChoiceAdapter.OnSurveyResponseListenable	mResponseListener	= new MultiChoiceAdapter.OnSurveyResponseListenable()
		{
			
			@Override
			public void onResponse()
				{
				// Clearing the survey before finishing keeps the same question from being shown
				// again.
				setSurveyDone();
				getActivity().finish();
				}
		};
	

	
	@Override
	protected void populateActionBar(ActionBar actionBar)
		{
		super.populateActionBar(actionBar);
		actionBar.setTitle(getResources().getString(R.string.survey));
		}
	

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
		{
		final View toReturn = inflater.inflate(R.layout.fragment_survey_question, null);
		
		mLeftBubble = toReturn.findViewById(R.id.left);
		mRightBubble = toReturn.findViewById(R.id.right);
		
		mQuestionTextView = (TextView) toReturn.findViewById(R.id.question);
		mAnswerGrid = (GridView) toReturn.findViewById(R.id.listview);
		return toReturn;
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		try
			{
			if (isServiceConnected() && isControlConnected() && getSession().getSurvey() != null)
				{
				// Only one speech bubble is shown, and which one depends on the layout direction
				// of the current language.
				if (LabeledView.isRightToLeftLanguage())
					{
					mLeftBubble.setVisibility(View.GONE);
					mRightBubble.setVisibility(View.VISIBLE);
					}
				else
					{
					mLeftBubble.setVisibility(View.VISIBLE);
					mRightBubble.setVisibility(View.GONE);
					}
				
				populateFromSurvey(getSession().getSurvey());
				getSession().setSurveyQuestionListenable(listener);
				}
			else
				{
				Log.e(getClass().getSimpleName(), "Control not connected");
				getActivity().finish();
				}
			}
		catch (SessionMissingException e)
			{
			Log.e(e);
			getActivity().finish();
			}
		
		}
	
	@Override
	protected boolean onBroadcastAction(Intent intent, String activity, String action, boolean restart)
		{
		// A broadcast for this screen with no activity and no restart redraws the question in
		// place. Any other non-restart broadcast is consumed and ignored, and only restart
		// broadcasts reach the base class.
		if ((activity == null || activity.equals("")) && !restart && action != null && action.equals(getClass().getCanonicalName()))
			{
			try
				{
				populateFromSurvey(getSession().getSurvey());
				}
			catch (SessionMissingException e)
				{
				Log.e(e);
				}
			}
		else
			{
			if (!restart)
				{
				Log.e("SurveyFragment", "Restart: " + restart);
				return true;
				}
			else
				{
				Log.e("SurveyFragment", "onBroadcast() - Restart: " + restart);
				return super.onBroadcastAction(intent, activity, action, restart);
				}
			}
		
		return true;
		}
	
	
	@Override
	public void onPause()
		{
		super.onPause();
		try
			{
			// Detaching stops survey updates from reaching this fragment while it is paused; a
			// missing session is ignored.
			getSession().setSurveyQuestionListenable(null);
			}
		catch (NullPointerException | SessionMissingException e)
			{
			
			}
		}
	
	
	private void populateFromSurvey(Survey survey)
		{
		mQuestionTextView.setText(survey.getQuestion());
		
		// Type 0 is multiple choice, anything else is yes/no
		if (survey.getType() == 0)
			{
			mAnswerGrid.setNumColumns(1);
			// Each call builds a fresh adapter, so an updated survey replaces the old answers
			// completely.
			mAdapter = new MultiChoiceAdapter(survey, mResponseListener);
			}
		else
			{
			// Three columns lay the yes/no answers out side by side, while multiple choice gets
			// one answer per row.
			mAnswerGrid.setNumColumns(3);
			mAdapter = new MultiChoiceAdapter.YesNoAdapter(survey, mResponseListener);
			}
		mAnswerGrid.setAdapter(mAdapter);
		}

	ControlSession.SurveyListenable		listener	= new ControlSession.SurveyListenable()
		{
			@Override
			public void onUpdated(int token)
				{
				try
					{
					// Called when the session's survey changes, and redraws the question and
					// answers from the current survey.
					populateFromSurvey(getSession().getSurvey());
					}
				catch (SessionMissingException e)
					{
					Log.e(e);
					}
				}
			
			@Override
			public void onClose()
				{
				try
					{
					setSurveyDone();
					getActivity().finish();
					}
				catch (Exception e)
					{
					e.printStackTrace();	
					}
				}
		};
	
	public void setSurveyDone()
		{
		try
			{
			getSession().clearSurvey();
			}
		catch (SessionMissingException e)
			{
			Log.e(e);
			}
		}


	@Override
	public boolean onBack()
		{
		// Returning true consumes the back key, so only an answer or a close ends the survey
		// screen.
		return true;
		}
	}
