// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * A student of a Q&A round, read live from the round.
 */
public class QandAStudent {

    final QandASession mSession;
    private final QandASession.Member mMember;

    public QandAStudent(QandASession session, int studentToken) throws InvalidTokenException, CoreMissingException {
        Session.checkCore();
        mSession = session;
        mMember = session.getMember(studentToken);
        if (mMember == null)
            throw new InvalidTokenException("No Q&A student with token " + studentToken);
    }

    public String getName() throws CoreMissingException {
        Session.checkCore();
        return mMember.name;
    }

    /**
     * The tutor has marked the student's response.
     */
    public boolean hasAnswered() throws CoreMissingException {
        Session.checkCore();
        return mMember.marked;
    }

    public boolean hasAnsweredCorrectly() throws CoreMissingException {
        Session.checkCore();
        return mMember.correct;
    }

    /**
     * Milliseconds; -1 without a response.
     */
    public float getAnswerTime() throws CoreMissingException {
        Session.checkCore();
        return mMember.answerTime;
    }

    /**
     * The team token; -1 for none.
     */
    public int getTeam() throws CoreMissingException {
        Session.checkCore();
        return mMember.team;
    }

    public boolean isExcluded() throws CoreMissingException {
        Session.checkCore();
        return mMember.excluded;
    }

    /**
     * 1 for the first response of the question; 0 without a response.
     */
    public int getPosition() throws CoreMissingException {
        Session.checkCore();
        return mMember.position;
    }
}
