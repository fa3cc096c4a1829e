/*
 * Shows the session's survey results as a pie chart with a matching legend, and closes when the
 * results disappear or the survey is closed. The question text is set once, when the view is
 * inflated. updateDisplay colours each result by its index from SurveyFragment.COLOURS and hands
 * the list to the chart and the legend. It runs on resume, on a matching broadcast and on each
 * listener update. The close icon in the action bar finishes the activity.
 */
package com.zalmetix.school.student.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.SurveyResults;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.view.LinearListView;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.adapter.LegendaryAdapter;
import com.zalmetix.school.student.view.SimplePieChart;

import java.util.ArrayList;

public class SurveyResultsFragment extends SessionContentFragment
	{
	SimplePieChart							pieChart;
	LinearListView							mLegend;
	

	
	@Override
	protected void populateActionBar(ActionBar actionBar)
		{
		super.populateActionBar(actionBar);
		// The left action bar icon is the only explicit way out besides the survey closing.
		actionBar.addActionBarItemLeft(new ActionBarIcon(R.drawable.ic_menu_close_clear_cancel, new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
					{
						getActivity().finish();
					}
			}));
		actionBar.setTitle(getResources().getString(R.string.surveyResults));
		}
	

	@Override
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
		{
		View toReturn = inflater.inflate(R.layout.fragment_survey_results, null);
		pieChart = (SimplePieChart) toReturn.findViewById(R.id.pieChart);
		mLegend = (LinearListView) toReturn.findViewById(R.id.legend);
		
		final TextView question = (TextView) toReturn.findViewById(R.id.question);
		
		
		try
			{
			// The question is read once here, so later results updates change the chart and legend
			// but not this text.
			if (getSession().getSurveyResults() != null)
				{
				question.setText(getSession().getSurveyResults().getQuestion());
				}
			}
		catch (SessionMissingException e)
			{
			Log.e(e);
			}
		
		return toReturn;
		}
	
	@Override
	public void onResume()
		{
		super.onResume();
		if (isServiceConnected() && isControlConnected())
			{
			updateDisplay();
			try
				{
				// updateDisplay may already have finished the activity when no results exist, so
				// the listener is attached only to a live screen.
				if (!getActivity().isFinishing())
					getSession().setSurveyResultsListenable(listener);
				}
			catch (SessionMissingException e)
				{
				}
			}
		else
			{
			Log.e(getClass().getSimpleName(), "Control not connected");
			getActivity().finish();
			}
		}
	
	@Override
	public void onPause()
		{
		super.onPause();
		try
			{
				getSession().setSurveyResultsListenable(null);
			}
		catch (NullPointerException | SessionMissingException e)
			{

			}
		}
	
	@Override
	protected boolean onBroadcastAction(Intent intent, String activity, String action, boolean restart)
		{
		boolean handled = false;
		// Unlike SurveyFragment, other broadcasts are passed to the base class instead of being
		// swallowed.
		if ( (activity == null || activity.equals("")) && !restart && action != null && action.equals(getClass().getCanonicalName()))
			{
			updateDisplay();
			handled = !restart;
			}

		else
			{
			handled = super.onBroadcastAction(intent, activity, action, restart);
			}
		
		return handled;
		}
	
    private void updateDisplay()
    	{
		try
			{
			if (getSession().getSurveyResults() == null)
				getActivity().finish();
			else
				{
				// Colours are set on the result objects before the post, so the chart and legend
				// read the same colours; with three results they get COLOURS[0] to COLOURS[2].
				final ArrayList<SurveyResults.SurveyResult> results = getSession().getSurveyResults().getResults();
				for (int i = 0; i < results.size(); i++)
					{
					results.get(i).setColor(SurveyFragment.COLOURS[i]);
					}
				
				// The chart and legend update is posted through mHandler because listener
				// callbacks also call updateDisplay.
				mHandler.post(new Runnable()
					{
						@Override
						public void run()
							{
							pieChart.setResults(results);
							pieChart.invalidate();
							mLegend.setAdapter(new LegendaryAdapter(results));
							}
					});
				}
			}
		catch (SessionMissingException e)
			{
			Log.e(e);
			getActivity().finish();
			}
    	}
	
	ControlSession.SurveyListenable		listener	= new ControlSession.SurveyListenable()
		{
			@Override
			public void onUpdated(int token)
				{
				updateDisplay();
				}

			@Override
			public void onClose()
				{
				// Closing the survey closes the results screen as well.
				getActivity().finish();
				}
		};
	

	
	}
