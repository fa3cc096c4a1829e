// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

/**
 * A survey question from the tutor. Type 0 is multiple choice, any other yes/no/maybe. The first
 * answer given is sent to the tutor; later ones are ignored.
 */
public class Survey {

    private final int mToken = Session.nextToken();
    private final ControlSession mSession;
    private final String mQuestion;
    private final int mType;
    private final String[] mAnswers;
    private boolean mAnswered = false;

    /**
     * Called by the tutor console stand-in.
     */
    public Survey(ControlSession session, String question, int type, String[] answers) {
        mSession = session;
        mQuestion = question;
        mType = type;
        mAnswers = answers.clone();
    }

    int getToken() {
        return mToken;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public int getType() {
        return mType;
    }

    public String[] getAnswers() {
        return mAnswers.clone();
    }

    public synchronized void setAnswer(int index) {
        if (mAnswered)
            return;
        mAnswered = true;
        mSession.mConsole.receiveSurveyAnswer(index);
    }
}
