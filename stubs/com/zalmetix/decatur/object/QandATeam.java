// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * A team of a Q&A round, read live from the round.
 */
public class QandATeam {

    private final QandASession.Team mTeam;

    public QandATeam(QandAStudent student, int teamToken) throws InvalidTokenException, CoreMissingException {
        this(student.mSession, teamToken);
    }

    public QandATeam(QandASession session, int teamToken) throws InvalidTokenException, CoreMissingException {
        Session.checkCore();
        mTeam = session.getTeam(teamToken);
        if (mTeam == null)
            throw new InvalidTokenException("No Q&A team with token " + teamToken);
    }

    public int getColour() throws CoreMissingException {
        Session.checkCore();
        return mTeam.colour;
    }

    public String getName() throws CoreMissingException {
        Session.checkCore();
        return mTeam.name;
    }

    public int getRewardCount() throws CoreMissingException {
        Session.checkCore();
        return mTeam.rewards;
    }
}
