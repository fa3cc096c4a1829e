/*
 * Asks the student to pick a team from the session's list. The spinner shows each team name and
 * stores it as the row's tag. The choose button sends the selected tag to the session as the group
 * and closes. onResume keeps the dialog open only while the session shows a group request, and it
 * sets a listener that closes the dialog if the request is cancelled. onPause clears that
 * listener.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.fragment.SessionContentFragment;
import com.zalmetix.school.student.service.NativeService;

public class SelectAGroupDialogFragment extends SessionContentFragment
{
    public Spinner mTeams;
    public Button mChoose;

    @Override
    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View toReturn = inflater.inflate(R.layout.fragment_qanda_choose_team, null);
        mTeams = (Spinner)toReturn.findViewById(R.id.teams);
        mChoose = (Button)toReturn.findViewById(R.id.choose);

        try
        {
            // If the teams can't be loaded, the error is logged and the activity is finished,
            // though the button is still wired below.
            mTeams.setAdapter(new TeamAdapter(NativeService.getSession().getTeams()));
        }
        catch (CoreMissingException e)
        {
            Log.e(e);
            getActivity().finish();
        }

        mChoose.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The team name is read from the selected row's tag, which getView sets, because
                // getItem returns null.
                NativeService.getSession().setGroup( mTeams.getSelectedView().getTag().toString());
                getActivity().finish();
            }
        });
        return toReturn;
    }

    private class TeamAdapter extends BaseAdapter
    {
        /**
         * Holds the team names as plain strings, with every item id 0 and every item null, so only
         * the row tags carry the name.
         */
        private String[] mTeams;

        public TeamAdapter(String[] teams)
        {
            mTeams = teams;
        }

        public long getItemId(int position)
        {
            return 0;
        }
        public Object getItem(int position)
        {
            return null;
        }
        @Override
        public int getCount()
        {
            return mTeams.length;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            // A new row is inflated on each call, ignoring convertView.
            View toReturn = LayoutInflater.from( parent.getContext() ).inflate(R.layout.listitem_team_dropdown, null);
            TextView teamName = (TextView)toReturn.findViewById(R.id.name);
            teamName.setText(mTeams[position]);
            toReturn.setTag(mTeams[position]);
            return toReturn;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Skips the checks once the activity is gone or finishing.
        if (getActivity() != null && (!getActivity().isFinishing()))
        {
            try
            {
                // The dialog closes at once if the group request is no longer shown.
                if (!getSession().isGroupRequestVisible())
                {
                    getActivity().finish();
                }
                else
                {
                    // Closes the dialog when the session cancels the request, but only if the
                    // fragment still has an activity.
                    getSession().setGroupRequestListener(new ControlSession.GroupRequestListenable()
                    {
                        @Override
                        public void onRequestCancelled()
                        {
                            if (getActivity() != null)
                            {
                                getActivity().finish();
                            }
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
    }

    @Override
    public void onPause()
    {
        super.onPause();
        try
        {
            // Clears the listener so a paused dialog gets no cancel callback; a failure here is
            // ignored.
            getSession().setGroupRequestListener(null);
        }
        catch (SessionMissingException e)
        {

        }
    }
}
