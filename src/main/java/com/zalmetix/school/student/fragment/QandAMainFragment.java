/*
 * Student question-and-answer screen that shows the session's answers, students and teams in three
 * adapter-backed views, with a rewards count in the action bar. All of them read from the shared
 * mQAndASession. onResume subscribes three list listeners to the session and this fragment to
 * student value updates, then forces a first refresh. Each callback posts its view work through
 * mHandler. Session listeners are removed in onStop and the student listener in onPause. When
 * isError() is true, the content views are never assigned and the activity is finished instead.
 */
package com.zalmetix.school.student.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreList;
import com.zalmetix.decatur.object.QandATeam;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarRewards;
import com.zalmetix.library.common.util.ActivityUtils;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.adapter.QandAAnswerAdapter;
import com.zalmetix.school.student.adapter.QandAStudentAdapter;
import com.zalmetix.school.student.adapter.QandATeamAdapter;

public class QandAMainFragment extends QandAAncestor implements Student.StudentListenable {
	/**
	 * Holds a reference to the answer list.
	 */
	private ListView mAnswerList;
	
	/**
	 * Holds a reference to the answer list container.
	 */
	private LinearLayout mAnswerListContainer;
	
	/**
	 * Holds a reference to the student list.
	 */
	private GridView mStudentGrid;
	
	/**
	 * Holds a reference to the team list.
	 */
	private GridView mTeamList;
	
	/**
	 * Holds a reference to our rewards action bar icon.
	 */
	private ActionBarRewards mRewardsIcon;
	
	/**
	 * Built in getContentView over the same session object; the list listeners only ask these
	 * adapters to redraw via notifyDataSetChanged.
	 */
	private QandAStudentAdapter mStudentAdapter;
	
	private QandAAnswerAdapter mAnswerAdapter;
	
	private QandATeamAdapter mTeamAdapter;
		
	/**
	 * Flashed briefly by onRandomCandidate.
	 */
	private TextView mRandomCandidate;
	
	/**
	 * This label, its container and the colour swatch below are filled by refreshTeamList from the
	 * session's local team.
	 */
	private TextView mYouAreInTeam;
	
	private View mYouAreInTeamContainer;
	
	private View mYourTeamColour;
	
	/**
	 * Sets up the action bar.
	 */
	protected void populateActionBar(ActionBar toPopulate) {
		super.populateActionBar(toPopulate);
		
		// mRewardsIcon is only created on this path, and onRewardsUpdated dereferences it later.
		if(!isError()) {
			mRewardsIcon = new ActionBarRewards(R.drawable.ic_menu_reward, "", null);
			toPopulate.addActionBarItemLeft(mRewardsIcon);
			
			try {
				// The title depends on the session mode; a CoreMissingException is logged and ends
				// the activity.
				if (mQAndASession.isEnterAnAnswerMode()) {
					toPopulate.setTitle(getResources().getString(R.string.enterAnAnswer));
				} else {
					toPopulate.setTitle(getResources().getString(R.string.firstToAnswer));
				}
			} catch (CoreMissingException e) {
				Log.e(e);
				getActivity().finish();
			}	
		}		
	}
	
	/**
	 * Inflates the layout and sets up the lists and their adapters.
	 */
	protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
		// The layout is inflated even on error so a view can still be returned; the fields then
		// stay null.
		View toReturn = inflater.inflate(R.layout.fragment_qanda, null);
		
		if(isError()) {
			if (getActivity() != null) {
				getActivity().finish();
			}
		}	
		else {
			mAnswerListContainer = (LinearLayout)toReturn.findViewById(R.id.answerListContainer);
			mAnswerList = (ListView)toReturn.findViewById(R.id.answerList);
			mStudentGrid = (GridView)toReturn.findViewById(R.id.studentGrid);
			mTeamList = (GridView)toReturn.findViewById(R.id.teamList);
			mRandomCandidate = (TextView)toReturn.findViewById(R.id.randomCandidate);
			mYouAreInTeamContainer = toReturn.findViewById(R.id.youAreInTeamContainer);
			mYouAreInTeam = (TextView)toReturn.findViewById(R.id.youAreInTeam);
			mYourTeamColour = toReturn.findViewById(R.id.youAreInTeamColour);
			
			mAnswerAdapter = new QandAAnswerAdapter(mQAndASession);
			mStudentAdapter = new QandAStudentAdapter(mQAndASession);
			mTeamAdapter = new QandATeamAdapter(mQAndASession);
			
			mAnswerList.setAdapter(mAnswerAdapter);
			mStudentGrid.setAdapter(mStudentAdapter);
			mTeamList.setAdapter(mTeamAdapter);
			
			// Student columns auto-fit here, while team columns are computed from screen width in
			// onLayoutFinished.
			mStudentGrid.setNumColumns(GridView.AUTO_FIT);
			
		}
		
		return toReturn;
	}
	
	protected void onLayoutFinished(Bundle savedInstanceState) {
		super.onLayoutFinished(savedInstanceState);
		try {
				
			// Takes six tenths of screen width with integer division, then divides by 100dp in
			// pixels. For example, 1080 px gives 108 * 6 = 648, and at 300 px per 100dp that makes
			// 648 / 300 = 2 columns.
			int teamWidth = (getResources().getDisplayMetrics().widthPixels / 10) * 6;
			int coloumns =  teamWidth / ActivityUtils.getPixelsFromDp(getActivity(), 100);			
			mTeamList.setNumColumns(coloumns);
		}
		catch(Exception ex) {
			// Any failure, such as a null activity or grid, is only logged and the grid keeps its
			// layout default.
			Log.e(ex);
		}
	}
	
	/**
	 * Called when the user returns to the fragment
	 */
	public void onResume() {
		super.onResume();
		
		if(!isError() && mQAndASession != null) {
			
			if(getStudent() != null) {
				// Pushes the current count once so the icon is correct before any update callback
				// arrives.
				onRewardsUpdated(getStudent().getRewards());
				getStudent().setOnStudentValueUpdatedListener(this);
			}
						
			// The container's visibility is taken from the session on each resume.
			// onAnswerVisibilityChanged later toggles it too.
			if(mQAndASession.getAnswerVisibility()) {
				mAnswerListContainer.setVisibility(ListView.VISIBLE);
			}
			else {
				mAnswerListContainer.setVisibility(ListView.GONE);
			}
			

			// Added on every resume and removed in onStop.
			mQAndASession.addStudentListener(mStudentListListener);
			mQAndASession.addTeamListener(mTeamListener);
			mQAndASession.addResponseListener(mResponseListener);

			// Initial redraw of all three views now that the listeners are attached.
			refreshTeamList();
			updateAnswerList();
			updateStudentList();
		} else {
			// Reached when there is an error or no session.
			getActivity().finish();
		}
	}
	
	public void onPause() {
		super.onPause();
		// Stops reward callbacks while paused; onResume re-attaches them.
		if(getStudent() != null) {
			getStudent().setOnStudentValueUpdatedListener(null);
		}
	}
	
	/**
	 * Called when the fragment is stopped.
	 */
	public void onStop() {
		super.onStop();
		// Removal failures are logged so the rest of onStop is unaffected.
		if (mQAndASession != null) {
			try {
				mQAndASession.removeStudentListener(mStudentListListener);
				mQAndASession.removeTeamListener(mTeamListener);
				mQAndASession.removeResponseListener(mResponseListener);
			} catch (Exception e) {
				Log.e(e);
			}
		}
	}
		
	/**
	 * Every change kind, whatever its token or index, triggers a full redraw of the student grid.
	 */
	CoreList.ListListenable mStudentListListener = new CoreList.ListListenable () {

		public void listItemAdded(int token, int index) {
			updateStudentList();
		}

		public void listItemRemoved(int token, int index) {
			updateStudentList();
		}

		public void listItemUpdated(int token, int index) {
			updateStudentList();
		}

		public void listItemCleared(int token, int size) {
			updateStudentList();
		}
	};
	
	CoreList.ListListenable mTeamListener = new CoreList.ListListenable () {

		public void listItemAdded(int token, int index) {
			refreshTeamList();
		}

		public void listItemRemoved(int token, int index) {
			refreshTeamList();
		}

		public void listItemUpdated(int token, int index) {
			refreshTeamList();
		}

		public void listItemCleared(int token, int size) {
			refreshTeamList();
		}
	};
	
	CoreList.ListListenable mResponseListener = new CoreList.ListListenable () {

		public void listItemAdded(int token, int index) {
			updateAnswerList();
		}

		public void listItemRemoved(int token, int index) {
			updateAnswerList();
		}

		public void listItemUpdated(int token, int index) {
			updateAnswerList();
		}

		public void listItemCleared(int token, int size) {
			updateAnswerList();
		}
	};
	
	/**
	 * Refreshes the student grid when the list of students updates.
	 */
	public void updateStudentList() {
		// The notification is posted to mHandler instead of running on the caller's thread.
		mHandler.post(new Runnable() {
        	public void run() {
        		mStudentAdapter.notifyDataSetChanged();
        	}
        });
	}
	
	/**
	 * Refreshes the answer list when the responses update.
	 */
	public void updateAnswerList() {
		mHandler.post(new Runnable() {
        	public void run() {
        		mAnswerAdapter.notifyDataSetChanged();
        	}
        });
	}
	
	/**
	 * When the team list is null or empty, only the grid is hidden and the banner keeps its last
	 * visibility. Otherwise the grid is shown and the banner names and colours the local team, or
	 * is hidden when there is none.
	 */
	private void refreshTeamList() {
		mHandler.post(new Runnable() {
        	public void run() {
        		try
        		{
        			if(mQAndASession.getTeamList() == null || mQAndASession.getTeamList().getCount() == 0) {
        				mTeamList.setVisibility(GridView.GONE);
        			}
        			else {
        				mTeamList.setVisibility(GridView.VISIBLE);
        				
        				if(mQAndASession.getLocalTeam() != null) {
        					QandATeam myTeam = mQAndASession.getLocalTeam();
        					mYouAreInTeamContainer.setVisibility(View.VISIBLE);
        					
        					// The format string takes the team name as its single argument.
        					String toFormat = getResources().getString(R.string.youAreInTeamS);
        					toFormat = String.format(toFormat, myTeam.getName());
        					
        					mYouAreInTeam.setText(toFormat);
        					mYourTeamColour.setBackgroundColor(myTeam.getColour());        					
        				}
        				else {
        					mYouAreInTeamContainer.setVisibility(View.GONE);
        				}
        			}
            		
            		// Both adapters are notified, so a team change also redraws the answer list.
            		mAnswerAdapter.notifyDataSetChanged();
            		mTeamAdapter.notifyDataSetChanged();
        		}
        		catch(Exception ex) {
        			Log.e(ex);
        		}
        		
        	}
        });
	}
	
	/**
	 * Shows the candidate text, then hides it 300 ms later; both steps go through mHandler.
	 */
	public void onRandomCandidate() {
		mHandler.post(new Runnable() {
			public void run() {
				mRandomCandidate.setVisibility(View.VISIBLE);
			}
		});
		
		mHandler.postDelayed(new Runnable() {
			public void run() {
				mRandomCandidate.setVisibility(View.GONE);
			}
		}, 300);
	}
	
	/**
	 * Left empty because this screen does not react to these events.
	 */
	public void onQuestionFinished() {
	
	}

	public void onTeacherUpdated(String teacherName) {
	
	}

	public void onClassTitleUpdated(String className) {

	}

	public void onRoomUpdated(String room) {
	
	}

	public void onObjectivesUpdated(String objectives) {

	}
	
	public void onPeerReviewFinished() {
		
	}

	public void onRewardsUpdated(final int rewards) {
		mHandler.post(new Runnable() {
			public void run() {
				mRewardsIcon.setRewardCount(rewards);
			}
		});
	}
	
	/**
	 * Applies the same visible-or-gone rule that onResume takes from the session.
	 */
	public void onAnswerVisibilityChanged(final boolean showAnswers) {
		mHandler.post(new Runnable() {
			public void run() {
				mAnswerListContainer.setVisibility(showAnswers ? ListView.VISIBLE : ListView.GONE);
				
			}
		});
	}
}
