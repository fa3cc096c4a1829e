/*
 * Shows a timed question to the student and lets them answer it. Each onResume checks the session,
 * wires the answer field and registers fresh count-up and count-down listeners, then picks a phase
 * from the session's times: a thinking count-up, an answer count-down, closing, or answering
 * straight away. The listener callbacks post their view changes through mHandler. When the
 * count-up ends it leads to the count-down or to setCanAnswer. When the count-down starts it
 * enables answering, and when it ends it closes the dialog and reports a missed answer. onPause
 * unregisters the listeners and the text watcher, so each resume starts with one set only.
 */
package com.zalmetix.school.student.fragment.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.library.anim.SimpleAnimator;
import com.zalmetix.library.common.activity.DialogActivity;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.fragment.QandAAncestor;
import com.zalmetix.school.student.fragment.QandAMainFragment;
import com.zalmetix.school.student.view.CountIndicator;

import java.util.concurrent.TimeUnit;

public class QandAQuestionFragment extends QandAAncestor
{
    public Button mAnswer;
    private EditText mAnswerInput;
    private CountIndicator mCountIndicator;
    /**
     * A new instance of each listener is made on every resume, and onPause removes it from the
     * session.
     */
    private CountUpListener mCountUpListener;
    private CountDownListener mCountDownListener;
    private TextView mThinkAboutTheAnswer;
    /**
     * The watcher is kept so that onPause can remove the exact one that onResume added.
     */
    private TextWatcher mAnswerWatcher;

    @Override
    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        View toReturn = inflater.inflate(R.layout.fragment_question, null);
        mThinkAboutTheAnswer = (TextView)toReturn.findViewById(R.id.thinkAboutTheAnswer);
        mAnswerInput = (EditText)toReturn.findViewById(R.id.answerEditText);
        mAnswer = (Button)toReturn.findViewById(R.id.answer);
        mCountIndicator = (CountIndicator)toReturn.findViewById(R.id.countIndicator);

        mAnswerInput.setOnFocusChangeListener(new View.OnFocusChangeListener()
        {

            @Override
            public void onFocusChange(View v, boolean hasFocus)
            {
                // While the answer field has focus, the window asks for the soft keyboard to stay
                // visible.
                if (hasFocus)
                {
                    getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams
                                                               .SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                }
            }
        });

        mAnswer.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Sends the field's text as it stands. In enter-an-answer mode the watcher keeps
                // this button disabled while the field is empty. The dialog is closed right after
                // sending.
                mQAndASession.sendAnswer(mAnswerInput.getText().toString());
                getActivity().finish();
            }
        });

        return toReturn;
    }

    @Override
    protected boolean onBroadcastAction(Intent intent, String activity, String action, boolean restart)
    {
        // Stays true unless the superclass is asked to handle the action.
        boolean result = true;
        String dialogAction = "";
        // An action may carry a second part after "|". For example "A|" followed by the peer
        // review class name gives action "A" and dialogAction set to that class name. Without "|",
        // dialogAction stays "" and action is unchanged.
        if (action.contains("|"))
        {
            String[] actions = action.split("\\|");
            if (actions.length > 0)
            {
                action =  actions[0];
            }
            if (actions.length > 1)
            {
                dialogAction = actions[1];
            }
        }

        // A peer review request opens a new DialogActivity with the broadcast's extras, while this
        // dialog stays open.
        if (dialogAction != null && dialogAction.equals(QandAPeerReviewFragment.class.getCanonicalName()))
        {
            Intent newIntent = new Intent(getActivity(), DialogActivity.class);
            newIntent.setAction(dialogAction);
            newIntent.putExtras(intent.getExtras());
            startActivity(newIntent);
        }
        else if (action == null || !action.equals(QandAMainFragment.class.getCanonicalName()))
        {
            result = super.onBroadcastAction(intent, activity, action, restart);
        }

        return result;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Closes at once on an error, when there is no session, or when no question is in
        // progress.
        if (isError() || mQAndASession == null || !mQAndASession.isQuestionInProgress())
        {
            getActivity().finish();
        }
        else
        {
            try
            {
                if (mQAndASession.isEnterAnAnswerMode())
                {
                    // The watcher enables the answer button only while the field holds at least
                    // one character.
                    mAnswerInput.addTextChangedListener(mAnswerWatcher = new TextWatcher()
                    {
                        @Override
                        public void onTextChanged(CharSequence s, int start, int before, int count)
                        {
                        }

                        @Override
                        public void beforeTextChanged(CharSequence s, int start, int count, int after)
                        {
                        }

                        @Override
                        public void afterTextChanged(Editable s)
                        {
                            if (s.length() > 0)
                            {
                                mAnswer.setEnabled(true);
                            }
                            else
                            {
                                mAnswer.setEnabled(false);
                            }
                        }
                    });

                    // Sets the button for text already in the field, since the watcher reacts only
                    // to later edits.
                    if (mAnswerInput.getText().toString().length() > 0)
                    {
                        mAnswer.setEnabled(true);
                    }
                    else
                    {
                        mAnswer.setEnabled(false);
                    }
                }

                // These times are read before the listeners are registered, and they decide which
                // phase is shown below.
                int thinkingTimeElapsed = mQAndASession.getThinkingTimeElapsed();
                int thinkingTimeLimit = mQAndASession.getThinkingTimeLimit();

                int answerTimeElapsed = mQAndASession.getAnswerTimeElapsed();
                int answerTimeLimit = mQAndASession.getAnswerTimeLimit();

                try
                {
                    mCountUpListener = new CountUpListener("CountUpListener");
                    mCountDownListener = new CountDownListener("CountDownListener");

                    mQAndASession.addCountUpListener(mCountUpListener);
                    mQAndASession.addCountDownListener(mCountDownListener);
                }
                catch (QandASession.ThreadFinishedException exception)
                {
                    getActivity().finish();
                }

                // Thinking phase when 0 <= elapsed < limit; for example, elapsed 2000 and limit
                // 5000 counts up from 2000 to 5000. The answer phase needs 0 < elapsed <= limit,
                // so an answer elapsed of 0 falls through to the later branches.
                if (thinkingTimeElapsed >= 0 && thinkingTimeElapsed < thinkingTimeLimit)
                {

                    // Passes the colours in the reverse order of startCountDownTimer, with -1
                    // where that method passes 1.
                    mCountIndicator.setPrimaryAndSecondaryColours(R.color.countUpSecondaryColour, R.color.countUpPrimaryColour, -1);
                    mCountIndicator.setDuration(thinkingTimeElapsed, thinkingTimeLimit);
                    mCountIndicator.setVisibility(View.VISIBLE);
                    mCountIndicator.startAnimation();
                }
                else if (answerTimeElapsed > 0 && answerTimeElapsed <= answerTimeLimit)
                {
                    startCountDownTimer();
                }
                else if (!mQAndASession.isQuestionInProgress())
                {
                    finish();
                }
                else
                {
                    // No timed phase applies while the question is still running, so answering is
                    // enabled straight away.
                    mHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            setCanAnswer();
                        }
                    });
                }
            }
            catch (Exception exception)
            {
                // Any other failure while setting up is logged and closes the dialog.
                Log.e(exception);
                getActivity().finish();
            }
        }
    }

    /**
     * Toggles the soft keyboard with SHOW_FORCED. A null activity is ignored, and a
     * NullPointerException from the lookup is only printed.
     */
    public static void showKeyboard(Activity activity)
    {
        if (activity != null)
        {
            try
            {
                ((InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager
                                                                                                              .SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
            }
            catch (NullPointerException npe)
            {
                npe.printStackTrace();
            }
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        // Each listener is removed only if it was created and the session exists.
        if (mQAndASession != null && mCountUpListener != null)
        {
            mQAndASession.removeCountUpListener(mCountUpListener);
        }
        if (mQAndASession != null && mCountDownListener != null)
        {
            mQAndASession.removeCountDownListener(mCountDownListener);
        }
        // onResume adds a new answer watcher
        mAnswerInput.removeTextChangedListener(mAnswerWatcher);
    }



    /**
     * Receives the thinking-phase count-up from the session and moves the dialog on when it ends.
     */
    private class CountUpListener extends SimpleAnimator.AnimationListener
    {
        /**
         * Lets this listener open the keyboard at most once; a new listener, and so a new flag,
         * comes with each resume.
         */
        private boolean mKeyBoardOpened = false;


        public CountUpListener(String name)
        {
            super(name);
        }

        @Override
        public void onFinished()
        {
            // Does nothing once the fragment has lost its activity or has no session.
            if (getActivity() != null && mQAndASession != null)
            {
                try
                {
                    // Any answer time other than -1 starts the answer count-down; -1 goes straight
                    // to enabling the answer.
                    if (mQAndASession.getAnswerTimeElapsed() != -1)
                    {
                        // This runs on the animator's thread, and the count-down changes views.
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                try
                                {
                                    startCountDownTimer();
                                }
                                catch (CoreMissingException exception)
                                {
                                    Log.e(exception);
                                }
                            }
                        });
                    }
                    else
                    {
                        mHandler.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                setCanAnswer();
                            }
                        });
                    }
                }
                catch (CoreMissingException exception)
                {
                    Log.e(exception);
                }
            }
        }

        @Override
        public void onUpdate(final int timeElapsed, final int timeRemaining)
        {
            if (getActivity() != null && mQAndASession != null)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCountIndicator.setText(getTime(timeElapsed, false));

                        try
                        {
                            if (mQAndASession.isEnterAnAnswerMode() && !mKeyBoardOpened && timeRemaining < 500)
                            {
                                mKeyBoardOpened = true;
                                showKeyboard(getActivity());
                            }
                        }
                        catch (CoreMissingException exception)
                        {
                            Log.e(exception);
                        }
                    }
                });
            }
        }
    }

    /**
     * Receives the answer-phase count-down from the session, enables answering when it starts and
     * ends the question when it runs out.
     */
    private class CountDownListener extends SimpleAnimator.AnimationListener
    {
        public CountDownListener(String name)
        {
            super(name);
        }

        @Override
        public void onStarted()
        {
            if (getActivity() != null && mQAndASession != null)
            {
                // Answering is enabled as soon as the count-down begins.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        setCanAnswer();
                    }
                });
            }
        }

        @Override
        public void onFinished()
        {
            if (getActivity() != null)
            {
                // Without a session the dialog just closes, and nothing is reported.
                if (mQAndASession == null)
                {
                    getActivity().finish();
                    return;
                }
                try
                {
                    // An answer limit of 0 leaves the dialog open. If reading the limit fails, the
                    // error is logged and the dialog still closes below.
                    if (mQAndASession.getAnswerTimeLimit() == 0)
                    {
                        return;
                    }
                }
                catch (CoreMissingException exception)
                {
                    Log.e(exception);
                }
                // The activity is finished first, and the session is then told that no answer
                // arrived in time.
                getActivity().finish();

                mQAndASession.sendNotAnsweredInTime();
            }
        }

        @Override
        public void onUpdate(final int ellapsed, final int remaining)
        {
            if (getActivity() != null && mQAndASession != null)
            {
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mCountIndicator.setText(getTime(remaining, true));
                    }
                });
            }
        }
    }

    /**
     * Runs the indicator from the session's answer elapsed time up to its answer limit. A
     * CoreMissingException is passed to the caller to handle.
     */
    private void startCountDownTimer() throws CoreMissingException
    {
        mCountIndicator.setPrimaryAndSecondaryColours(R.color.countDownPrimaryColour,
                                                      R.color.countDownSecondaryColour, 1);
        mCountIndicator.setDuration(mQAndASession.getAnswerTimeElapsed(), mQAndASession.getAnswerTimeLimit());
        mCountIndicator.setVisibility(View.VISIBLE);
        mCountIndicator.startAnimation();
    }

    /**
     * Does nothing while finishing. Otherwise it shows the answer button and sets the prompt for
     * the mode, hiding the indicator when the answer limit is 0. In enter-an-answer mode it also
     * shows the field, opens the keyboard and focuses the field. If the session fails, the dialog
     * closes.
     */
    private void setCanAnswer()
    {
        if (!isFinishing())
        {
            mAnswer.setVisibility(View.VISIBLE);

            try
            {
                if (mQAndASession.isEnterAnAnswerMode())
                {
                    mThinkAboutTheAnswer.setText(
                        getResources().getString(R.string.enterTheAnswerToTheQuestionAndPressTheAnswerButton));
                    mAnswerInput.setVisibility(View.VISIBLE);
                    showKeyboard(getActivity());
                    mAnswerInput.requestFocus();

                    if (mQAndASession.getAnswerTimeLimit() == 0)
                    {
                        mCountIndicator.setVisibility(View.GONE);
                    }
                }
                else
                {
                    if (mQAndASession.getAnswerTimeLimit() > 0)
                    {
                        mThinkAboutTheAnswer.setText(
                            getResources().getString(R.string.pressTheButtonToStopTheTimerAndAnswerTheQuestion));
                    }
                    else
                    {
                        mThinkAboutTheAnswer.setText(
                            getResources().getString(R.string.pressAnswerIfYouKnowTheAnswerToTheQuestion));
                        mCountIndicator.setVisibility(View.GONE);
                    }
                }
            }
            catch (CoreMissingException exception)
            {
                Log.e(exception);
                getActivity().finish();
            }
        }
    }

    /**
     * Formats milliseconds by truncating. For example 125000 gives 2 minutes and 125 - 120 = 5
     * seconds, "2:05"; 60000 is not over 60000 and gives "60"; 7340 with tenths gives 7 and (7340
     * - 7000) / 100 = 3, "7.3", and without tenths gives "7".
     */
    private String getTime(int millies, boolean deciseconds)
    {
        String s;
        if (millies > 60000)
        {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(millies);
            s = String.format("%d:%02d",
                                         minutes,
                                         TimeUnit.MILLISECONDS.toSeconds(millies) -
                                         TimeUnit.MINUTES.toSeconds(minutes));
        }
        else
        {
            if (millies <= 10000 && deciseconds)
            {
                long wholeSeconds = TimeUnit.MILLISECONDS.toSeconds(millies);
                long decisecondlong = ((millies - TimeUnit.SECONDS.toMillis(wholeSeconds)) / 100);
                s = String.format("%d.%d", wholeSeconds, decisecondlong);
            }
            else
            {
                s = String.format("%d", TimeUnit.MILLISECONDS.toSeconds(millies));
            }
        }
        return s;
    }

    /**
     * A finished question closes the dialog.
     */
    @Override
    public void onQuestionFinished()
    {
        getActivity().finish();
    }

    @Override
    public void onPeerReviewFinished()
    {
    }

    @Override
    public boolean onBack()
    {
        return true;
    }
}
