// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The student's control session with a tutor console. It holds what the tutor has sent (survey,
 * results, register form, Q&A round, group request, shown screen) and passes on what the student
 * sends. The public setters below the callers' members are used by the tutor console stand-in.
 */
public class ControlSession extends Session {

    public interface ConnectionStateListenable {
        void onReconnect(ControlSession session);

        void onDisconnect(ControlSession session);
    }

    public interface HelpRequestListenable {
        void onHelpRequestChange(boolean requesting);
    }

    /**
     * Used for the survey, its results and the register form.
     */
    public interface SurveyListenable {
        void onUpdated(int token);

        void onClose();
    }

    public interface GroupRequestListenable {
        void onRequestCancelled();
    }

    private static final int STATUS_CONNECTED = 2;
    private static final int STATUS_SHOWING = 3;
    private static final int STATUS_DISCONNECTED = 4;

    final TutorConsole mConsole;

    private final List<ConnectionStateListenable> mConnectionListeners = new CopyOnWriteArrayList<ConnectionStateListenable>();
    private volatile HelpRequestListenable mHelpListener;
    private volatile SurveyListenable mSurveyListener;
    private volatile SurveyListenable mResultsListener;
    private volatile SurveyListenable mRegisterListener;
    private volatile GroupRequestListenable mGroupListener;

    private volatile boolean mRequestingHelp = false;
    private volatile Survey mSurvey;
    private volatile SurveyResults mSurveyResults;
    private volatile Register mRegister;
    private volatile QandASession mQandASession;
    private volatile String[] mGroupTeams;
    private volatile int mShowMonitorCount = 0;
    private volatile CoreView mCoreView;

    /**
     * The device status goes to the tutor as the session starts.
     */
    public ControlSession(TutorConsole console) {
        mConsole = console;
        DeviceStatus device = Core.getInstance().getDevice();
        if (device.mBatteryReported)
            console.receiveBattery(device.mBatteryPercentage, device.mCharging);
    }

    public void requestStartChat() throws CoreMissingException {
        checkCore();
        mConsole.receiveChatRequest();
    }

    public boolean isRequestingHelp() {
        return mRequestingHelp;
    }

    public void sendHelpRequest() {
        setRequestingHelp(true);
    }

    public void cancelHelpRequest() {
        setRequestingHelp(false);
    }

    private void setRequestingHelp(boolean requesting) {
        if (mRequestingHelp == requesting)
            return;
        mRequestingHelp = requesting;
        HelpRequestListenable listener = mHelpListener;
        if (listener != null)
            listener.onHelpRequestChange(requesting);
    }

    /**
     * One listener at a time; null removes it.
     */
    public void setHelpRequestListener(HelpRequestListenable listener) {
        mHelpListener = listener;
    }

    public void addConnectionStateListener(ConnectionStateListenable listener) {
        if (!mConnectionListeners.contains(listener))
            mConnectionListeners.add(listener);
    }

    public void removeConnectionStateListener(ConnectionStateListenable listener) {
        mConnectionListeners.remove(listener);
    }

    public QandASession getQuestionAndAnswer() {
        return mQandASession;
    }

    public Register getRegister() {
        return mRegister;
    }

    public void setRegisterListener(SurveyListenable listener) {
        mRegisterListener = listener;
    }

    public Survey getSurvey() {
        return mSurvey;
    }

    public void setSurveyQuestionListenable(SurveyListenable listener) {
        mSurveyListener = listener;
    }

    /**
     * Drops the survey on this side only; the tutor is not told.
     */
    public void clearSurvey() {
        mSurvey = null;
    }

    public SurveyResults getSurveyResults() {
        return mSurveyResults;
    }

    public void setSurveyResultsListenable(SurveyListenable listener) {
        mResultsListener = listener;
    }

    /**
     * The teams of the open group request; none when there is no request.
     */
    public String[] getTeams() throws CoreMissingException {
        checkCore();
        String[] teams = mGroupTeams;
        return teams == null ? new String[0] : teams.clone();
    }

    /**
     * Answers the group request, which then closes.
     */
    public void setGroup(String teamName) {
        mGroupTeams = null;
        mConsole.receiveGroup(teamName);
    }

    public boolean isGroupRequestVisible() {
        return mGroupTeams != null;
    }

    public void setGroupRequestListener(GroupRequestListenable listener) {
        mGroupListener = listener;
    }

    /**
     * 2 while connected, 3 while the tutor shows its screen, 4 once disconnected.
     */
    public int getSessionStatus() {
        if (!isSessionConnected())
            return STATUS_DISCONNECTED;
        return mShowMonitorCount > 0 ? STATUS_SHOWING : STATUS_CONNECTED;
    }

    public String getSessionStatusName(int status) {
        if (status == STATUS_SHOWING)
            return "SESSION_SHOWING";
        return status == STATUS_CONNECTED ? "SESSION_CONNECTED" : "SESSION_DISCONNECTED";
    }

    public CoreView getCoreView() {
        return mCoreView;
    }

    public void setCoreView(CoreView view) {
        mCoreView = view;
    }

    /**
     * Monitors of the tutor's shown screen, 0 when nothing is shown.
     */
    public int getShowMonitorCount() {
        return mShowMonitorCount;
    }

    void registerAnswered(Register register) {
        if (mRegister == register)
            mRegister = null;
    }

    // Called by the tutor console stand-in. A replaced item reports onUpdated, a removed one onClose.

    public void setSurvey(Survey survey) {
        Survey old = mSurvey;
        mSurvey = survey;
        tell(mSurveyListener, survey == null ? -1 : survey.getToken(), old != null);
    }

    public void setSurveyResults(SurveyResults results) {
        SurveyResults old = mSurveyResults;
        mSurveyResults = results;
        tell(mResultsListener, results == null ? -1 : results.getToken(), old != null);
    }

    public void setRegister(Register register) {
        Register old = mRegister;
        mRegister = register;
        tell(mRegisterListener, register == null ? -1 : register.getToken(), old != null);
    }

    private static void tell(SurveyListenable listener, int token, boolean hadOne) {
        if (listener == null)
            return;
        if (token != -1)
            listener.onUpdated(token);
        else if (hadOne)
            listener.onClose();
    }

    public void setQuestionAndAnswer(QandASession session) {
        mQandASession = session;
    }

    /**
     * Null cancels an open request.
     */
    public void setGroupRequest(String[] teams) {
        boolean wasOpen = mGroupTeams != null;
        mGroupTeams = teams;
        GroupRequestListenable listener = mGroupListener;
        if (teams == null && wasOpen && listener != null)
            listener.onRequestCancelled();
    }

    public void setShowMonitorCount(int monitors) {
        mShowMonitorCount = monitors;
    }

    public void disconnect(int status) {
        mShowMonitorCount = 0;
        mRequestingHelp = false;
        disconnected(status);
        for (ConnectionStateListenable listener : mConnectionListeners) {
            listener.onDisconnect(this);
        }
    }
}
