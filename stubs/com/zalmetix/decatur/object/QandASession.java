// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.library.anim.SimpleAnimator;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A question-and-answer round: its students (one of them the local student), teams and responses.
 * Each question runs a thinking-time timer and then, when there is an answer time limit, an
 * answer-time timer, both SimpleAnimator threads. The public methods after the callers' members
 * are used by the tutor console stand-in.
 */
public class QandASession {

    public interface QandASessionListenable {
        void onRandomCandidate();

        void onQandASessionFinished();

        void onAnswerVisibilityChanged(boolean visible);

        void onQuestionFinished();

        void onPeerReviewFinished();
    }

    /**
     * The question's timers have already run out.
     */
    public static class ThreadFinishedException extends Exception {

        private static final long serialVersionUID = 1L;

        public ThreadFinishedException() {
            super("The timer has finished");
        }
    }

    static class Member {
        final int token;
        final String name;
        volatile int team = -1;
        volatile boolean marked = false;
        volatile boolean correct = false;
        volatile float answerTime = -1;
        volatile int position = 0;
        volatile boolean excluded = false;

        Member(int token, String name) {
            this.token = token;
            this.name = name;
        }
    }

    static class Team {
        final int token;
        final String name;
        final int colour;
        volatile int rewards = 0;

        Team(int token, String name, int colour) {
            this.token = token;
            this.name = name;
            this.colour = colour;
        }
    }

    private static final int TIMER_STEP = 100;

    private final ControlSession mSession;
    private final boolean mEnterAnAnswerMode;
    private volatile boolean mAnswerVisibility = false;

    private final CoreList mStudents = new CoreList();
    private final CoreList mTeams = new CoreList();
    private final CoreList mResponses = new CoreList();
    private final Map<Integer, Member> mMembers = new ConcurrentHashMap<Integer, Member>();
    private final Map<Integer, Team> mTeamMap = new ConcurrentHashMap<Integer, Team>();
    private volatile int mLocalToken = -1;
    private final List<QandASessionListenable> mListeners = new CopyOnWriteArrayList<QandASessionListenable>();

    private volatile SimpleAnimator mCountUp;
    private volatile SimpleAnimator mCountDown;
    private volatile int mThinkingTimeLimit = 0;
    private volatile int mAnswerTimeLimit = 0;
    private volatile boolean mQuestionInProgress = false;
    private volatile boolean mLocalDone = false;
    private volatile boolean mNotAnsweredReported = false;
    private volatile long mQuestionStartedAt = 0;
    private volatile long mAnswerTimeStartedAt = 0;

    public QandASession(ControlSession session, boolean enterAnAnswerMode) {
        mSession = session;
        mEnterAnAnswerMode = enterAnAnswerMode;
    }

    Member getMember(int token) {
        return mMembers.get(token);
    }

    Team getTeam(int token) {
        return mTeamMap.get(token);
    }

    public void addSessionListener(QandASessionListenable listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeSessionListener(QandASessionListenable listener) {
        mListeners.remove(listener);
    }

    /**
     * Typed answers; otherwise the first to press answers.
     */
    public boolean isEnterAnAnswerMode() throws CoreMissingException {
        Session.checkCore();
        return mEnterAnAnswerMode;
    }

    public boolean getAnswerVisibility() {
        return mAnswerVisibility;
    }

    public CoreList getStudentList() {
        return mStudents;
    }

    public CoreList getTeamList() {
        return mTeams;
    }

    public CoreList getResponseList() {
        return mResponses;
    }

    /**
     * The local student's team, or null.
     */
    public QandATeam getLocalTeam() throws CoreMissingException {
        Member me = mMembers.get(mLocalToken);
        if (me.team == -1)
            return null;
        try {
            return new QandATeam(this, me.team);
        }
        catch (InvalidTokenException e) {
            return null;
        }
    }

    public void addStudentListener(CoreList.ListListenable listener) {
        mStudents.addListener(listener);
    }

    public void removeStudentListener(CoreList.ListListenable listener) {
        mStudents.removeListener(listener);
    }

    public void addTeamListener(CoreList.ListListenable listener) {
        mTeams.addListener(listener);
    }

    public void removeTeamListener(CoreList.ListListenable listener) {
        mTeams.removeListener(listener);
    }

    public void addResponseListener(CoreList.ListListenable listener) {
        mResponses.addListener(listener);
    }

    public void removeResponseListener(CoreList.ListListenable listener) {
        mResponses.removeListener(listener);
    }

    public void sendPeerReview(int studentToken, boolean correct) {
        mSession.mConsole.receivePeerReview(mMembers.get(studentToken).name, correct);
    }

    /**
     * The local student's response: its time runs from the start of the answer time (or of the
     * question when there is none) and its timers stop.
     */
    public void sendAnswer(String answer) {
        if (!isQuestionInProgress())
            return;
        mLocalDone = true;
        stopTimers();

        long startedAt = mAnswerTimeStartedAt > 0 ? mAnswerTimeStartedAt : mQuestionStartedAt;
        respond(mMembers.get(mLocalToken), System.currentTimeMillis() - startedAt);
        mSession.mConsole.receiveAnswer(answer);
    }

    /**
     * Reported once per question, unless the local student has answered.
     */
    public void sendNotAnsweredInTime() {
        Member me = mMembers.get(mLocalToken);
        if (!mQuestionInProgress || me.answerTime != -1 || mNotAnsweredReported)
            return;
        mNotAnsweredReported = true;
        mLocalDone = true;
        mSession.mConsole.receiveNotAnsweredInTime();
    }

    /**
     * A question is open and the local student has neither answered it nor run out of answer
     * time.
     */
    public boolean isQuestionInProgress() {
        return mQuestionInProgress && !mLocalDone;
    }

    /**
     * -1 when no question has been asked.
     */
    public int getThinkingTimeElapsed() throws CoreMissingException {
        Session.checkCore();
        SimpleAnimator countUp = mCountUp;
        if (countUp == null)
            return -1;
        return countUp.hasFinished() ? mThinkingTimeLimit : countUp.getValue();
    }

    public int getThinkingTimeLimit() throws CoreMissingException {
        Session.checkCore();
        return mThinkingTimeLimit;
    }

    /**
     * -1 when the question has no answer time, 0 until it starts.
     */
    public int getAnswerTimeElapsed() throws CoreMissingException {
        Session.checkCore();
        SimpleAnimator countDown = mCountDown;
        if (countDown == null)
            return -1;
        return countDown.hasFinished() ? mAnswerTimeLimit : countDown.getValue();
    }

    /**
     * 0 means no limit.
     */
    public int getAnswerTimeLimit() throws CoreMissingException {
        Session.checkCore();
        return mAnswerTimeLimit;
    }

    public void addCountUpListener(SimpleAnimator.AnimationListener listener) throws ThreadFinishedException,
            CoreMissingException {
        Session.checkCore();
        SimpleAnimator countUp = mCountUp;
        if (countUp == null || !isQuestionInProgress())
            throw new ThreadFinishedException();
        if (!countUp.hasFinished())
            countUp.addListener(listener);
    }

    public void addCountDownListener(SimpleAnimator.AnimationListener listener) throws ThreadFinishedException,
            CoreMissingException {
        Session.checkCore();
        SimpleAnimator countDown = mCountDown;
        if (!isQuestionInProgress() || (countDown != null && countDown.hasFinished()))
            throw new ThreadFinishedException();
        if (countDown != null) {
            countDown.addListener(listener);
            // A listener joining a running answer time hears that it has started.
            if (countDown.hasStarted())
                listener.onStarted();
        }
    }

    public void removeCountUpListener(SimpleAnimator.AnimationListener listener) {
        SimpleAnimator countUp = mCountUp;
        if (countUp != null)
            countUp.removeListener(listener);
    }

    public void removeCountDownListener(SimpleAnimator.AnimationListener listener) {
        SimpleAnimator countDown = mCountDown;
        if (countDown != null)
            countDown.removeListener(listener);
    }

    // Called by the tutor console stand-in

    public void addTeam(String name, int colour) {
        Team team = new Team(Session.nextToken(), name, colour);
        mTeamMap.put(team.token, team);
        mTeams.add(team.token);
    }

    public void addStudent(String name, boolean local) {
        Member member = new Member(Session.nextToken(), name);
        mMembers.put(member.token, member);
        if (local)
            mLocalToken = member.token;
        mStudents.add(member.token);
    }

    /**
     * -1 when no student has this name.
     */
    public int getStudentToken(String name) {
        for (Member member : mMembers.values()) {
            if (member.name.equals(name))
                return member.token;
        }
        return -1;
    }

    private int getTeamToken(String name) {
        for (Team team : mTeamMap.values()) {
            if (team.name.equals(name))
                return team.token;
        }
        return -1;
    }

    public void setTeam(String studentName, String teamName) {
        Member member = mMembers.get(getStudentToken(studentName));
        int old = member.team;
        member.team = getTeamToken(teamName);
        mStudents.update(member.token);
        mTeams.update(old);
        mTeams.update(member.team);
    }

    /**
     * Drops the responses and marks of the previous question and starts the thinking time; the
     * answer time follows when answerTimeLimit is above 0.
     */
    public void askQuestion(int thinkingTimeLimit, int answerTimeLimit) {
        stopTimers();
        for (Member member : mMembers.values()) {
            member.marked = false;
            member.correct = false;
            member.answerTime = -1;
            member.position = 0;
            mStudents.update(member.token);
        }
        mResponses.clear();

        mThinkingTimeLimit = thinkingTimeLimit;
        mAnswerTimeLimit = answerTimeLimit;
        final SimpleAnimator countUp = new SimpleAnimator(0, thinkingTimeLimit, TIMER_STEP, "ThinkingTime");
        final SimpleAnimator countDown = answerTimeLimit > 0 ? new SimpleAnimator(0, answerTimeLimit, TIMER_STEP,
                "AnswerTime") : null;
        // Added first, so the listeners added later hear that the thinking time has finished
        // after the answer time has started, and that the answer time has finished after the
        // question has stopped being in progress for the local student.
        countUp.addListener(new SimpleAnimator.AnimationListener() {

            @Override
            public void onFinished() {
                mAnswerTimeStartedAt = System.currentTimeMillis();
                if (countDown != null && mCountDown == countDown && isQuestionInProgress())
                    countDown.start();
            }
        });
        if (countDown != null) {
            countDown.addListener(new SimpleAnimator.AnimationListener() {

                @Override
                public void onFinished() {
                    if (mCountDown == countDown)
                        mLocalDone = true;
                }
            });
        }

        mCountUp = countUp;
        mCountDown = countDown;
        mAnswerTimeStartedAt = 0;
        mQuestionStartedAt = System.currentTimeMillis();
        mLocalDone = false;
        mNotAnsweredReported = false;
        mQuestionInProgress = true;
        countUp.start();
    }

    /**
     * Another student's response as the tutor relays it.
     */
    public void relayAnswer(String studentName, int answerTime) {
        respond(mMembers.get(getStudentToken(studentName)), answerTime);
    }

    private void respond(Member member, long answerTime) {
        member.answerTime = answerTime;
        member.position = mResponses.getCount() + 1;
        mResponses.add(member.token);
        mStudents.update(member.token);
    }

    public void markAnswer(String studentName, boolean correct) {
        Member member = mMembers.get(getStudentToken(studentName));
        member.marked = true;
        member.correct = correct;
        mResponses.update(member.token);
        mStudents.update(member.token);
    }

    public void setExcluded(String studentName, boolean excluded) {
        Member member = mMembers.get(getStudentToken(studentName));
        member.excluded = excluded;
        mStudents.update(member.token);
    }

    public void setTeamRewards(String teamName, int rewards) {
        Team team = mTeamMap.get(getTeamToken(teamName));
        team.rewards = rewards;
        mTeams.update(team.token);
    }

    public void setAnswerVisibility(boolean visible) {
        mAnswerVisibility = visible;
        for (QandASessionListenable listener : mListeners) {
            listener.onAnswerVisibilityChanged(visible);
        }
    }

    /**
     * The tutor closes the question: its timers stop and it is no longer in progress.
     */
    public void finishQuestion() {
        mQuestionInProgress = false;
        stopTimers();
        for (QandASessionListenable listener : mListeners) {
            listener.onQuestionFinished();
        }
    }

    public void finishPeerReview() {
        for (QandASessionListenable listener : mListeners) {
            listener.onPeerReviewFinished();
        }
    }

    public void pickRandomCandidate() {
        for (QandASessionListenable listener : mListeners) {
            listener.onRandomCandidate();
        }
    }

    public void finish() {
        mQuestionInProgress = false;
        stopTimers();
        for (QandASessionListenable listener : mListeners) {
            listener.onQandASessionFinished();
        }
    }

    /**
     * Listeners are dropped first, so a stopped timer reports nothing.
     */
    private void stopTimers() {
        SimpleAnimator countUp = mCountUp;
        SimpleAnimator countDown = mCountDown;
        if (countUp != null) {
            countUp.clearListeners();
            countUp.interrupt();
        }
        if (countDown != null) {
            countDown.clearListeners();
            countDown.interrupt();
        }
    }
}
