/*
 * Asks the student whether another student is correct and sends the vote as a peer review.
 * getContentView reads that student's number from the arguments and looks up the name through the
 * inherited mQAndASession. It then wires the right and wrong views to sendPeerReview with true or
 * false. Each vote, and either of the two end callbacks, finishes the activity.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.InvalidTokenException;
import com.zalmetix.decatur.object.QandAStudent;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.fragment.QandAAncestor;
import com.zalmetix.school.student.util.BundleUtils;

public class QandAPeerReviewFragment extends QandAAncestor {

	private int mPeerReviewStudent;

	@Override
	protected View getContentView(LayoutInflater inflater,
			Bundle savedInstanceState) {
		View toReturn = inflater.inflate(R.layout.fragment_qanda_peer_review,
				null);

		TextView doYouThink = (TextView) toReturn
				.findViewById(R.id.doYouThinkSIsCorrect);
		View right = toReturn.findViewById(R.id.right);
		View wrong = toReturn.findViewById(R.id.wrong);

		try {
			mPeerReviewStudent = BundleUtils.getIntFromBundle(getArguments());
			String studentName;
			try {
				studentName = new QandAStudent(mQAndASession, mPeerReviewStudent)
						.getName();
			} catch (InvalidTokenException e) {
				getActivity().finish();
				return toReturn;
			}
			String toFormat = getResources().getString(
					R.string.doYouThinkSIsCorrect);
			toFormat = String.format(toFormat, studentName);
			doYouThink.setText(toFormat);
		} catch (CoreMissingException e) {
			Log.e(e);
			getActivity().finish();
			return toReturn;
		}

		right.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mQAndASession.sendPeerReview(mPeerReviewStudent, true);
				getActivity().finish();
			}
		});

		wrong.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				mQAndASession.sendPeerReview(mPeerReviewStudent, false);
				getActivity().finish();
			}
		});

		return toReturn;
	}

	/**
	 * Both overrides from QandAAncestor close the screen without sending a vote.
	 */
	@Override
	public void onQuestionFinished() {
		getActivity().finish();
	}

	@Override
	public void onPeerReviewFinished() {
		getActivity().finish();
	}
}
