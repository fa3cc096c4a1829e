/*
 * Supplies list rows for the teams of a Q&A session, reading the session's team list on every call
 * instead of keeping its own copy. getCount and getItem both go through getTeamList and treat a
 * null list as empty. getItem builds a QandATeam from the token at a position. getView uses that
 * team to fill a row with its colour, name and reward count.
 */
package com.zalmetix.school.student.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.decatur.object.QandATeam;
import com.zalmetix.school.student.R;

/**
 * Adapter to show the teams of a Q&A session.
 *
 */

public class QandATeamAdapter extends BaseAdapter
{
	private QandASession mSession;

	/**
	 * Create a new QandATeamAdapter from a QandASession.
	 *
	 * @param session
	 *            The Q&A session whose teams are shown.
	 */
	public QandATeamAdapter(QandASession session)
	{
		mSession = session;
	}

	@Override
	public int getCount()
	{
		// The count follows the live team list, so a null list gives an empty view with no rows.
		return mSession.getTeamList() == null ? 0 : mSession.getTeamList().getCount();
	}

	@Override
	public Object getItem(int position)
	{
		QandATeam team = null;

		if (mSession.getTeamList() != null)
		{
			try
			{
				// A new QandATeam wrapping the session and the token at this position is built on
				// every call; any exception from the lookup or the constructor leaves team null.
				team = new QandATeam(mSession, mSession.getTeamList().getTokenAtIndex(position));
			} catch (Exception e)
			{
				/**
				 * If the team can't be created for the token, null is returned
				 */
			}
		}

		return team;
	}

	@Override
	public long getItemId(int position)
	{
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{

		final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
		// Each call inflates a new row with no parent, so every position gets its own view.
		View toReturn = inflater.inflate(R.layout.listitem_team, null);

		final View colour = toReturn.findViewById(R.id.colour);
		final TextView name = (TextView) toReturn.findViewById(R.id.teamName);
		final ImageView rewards = (ImageView) toReturn.findViewById(R.id.rewards);
		final TextView rewardsCount = (TextView) toReturn.findViewById(R.id.rewardsCount);

		final QandATeam team = (QandATeam) getItem(position);

		if (team == null)
		{
			Log.e("TeamAdapter", "Team is null"
					+ position);
		} else
		{
			try
			{
				colour.setBackgroundColor(team.getColour());
				name.setText(team.getName());

				// A team with 3 rewards shows the reward icon and "3"; a team with none hides both
				// views.
				if (team.getRewardCount() == 0)
				{
					rewards.setVisibility(View.GONE);
					rewardsCount.setVisibility(View.GONE);
				} else
				{
					rewards.setVisibility(View.VISIBLE);
					rewardsCount.setVisibility(View.VISIBLE);
					rewardsCount.setText(String.valueOf(team.getRewardCount()));
				}
			} catch (CoreMissingException e)
			{
				// Setters that ran before the exception keep their values, so the row can be left
				// partly filled.
				Log.e(e);
			}
		}

		return toReturn;
	}

}
