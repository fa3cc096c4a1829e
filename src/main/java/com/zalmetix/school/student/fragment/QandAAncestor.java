/*
 * Base for question and answer screens. It takes the current session's QandASession, registers
 * itself as listener from onResume to onPause, and closes the activity when there is no session or
 * when the session ends.
 */
package com.zalmetix.school.student.fragment;

import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.school.student.service.NativeService;

public abstract class QandAAncestor extends SessionContentFragment implements QandASession.QandASessionListenable {

  protected QandASession mQAndASession;
  
  
  @Override
  protected void populateActionBar(final ActionBar actionBar) {
    super.populateActionBar(actionBar);

    // With no service, no session or no question and answer session there is nothing to show, so
    // the activity is closed.
    if(NativeService.getInstance() != null && NativeService.getSession() != null)
    {
      mQAndASession = NativeService.getSession().getQuestionAndAnswer();

      if(mQAndASession == null)
        getActivity().finish();
    }
    else
      getActivity().finish();
  }
  
  @Override
  public void onResume() {
    super.onResume();

    // Skipped when populateActionBar has already closed the activity; otherwise the session is
    // fetched again, since it may differ after a pause.
    if(!isFinishing())
    {
      mQAndASession = NativeService.getSession().getQuestionAndAnswer();

      if(mQAndASession != null)
        mQAndASession.addSessionListener(this);
    }
  }
  
  @Override
  public void onPause() {
    super.onPause();

    if(mQAndASession != null)
    {
      mQAndASession.removeSessionListener(this);
    }
  }

  @Override
  public void onRandomCandidate() {
    // Don't need to do anything here
  }

  @Override
  public void onQandASessionFinished() {
    getActivity().finish();
  }

  @Override
  public void onAnswerVisibilityChanged(boolean answerVisibleTo1stCandidate) {
    // Don't need to do anything here
  }
}
