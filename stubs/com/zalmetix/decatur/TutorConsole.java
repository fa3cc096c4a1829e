// Stand-in for the tutor console: plays the tutor of one room in process, for runs and tests.
package com.zalmetix.decatur;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.Message;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.decatur.object.Register;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.decatur.object.Survey;
import com.zalmetix.decatur.object.SurveyResults;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The tutor of one room. A student signed into that room is connected now or when it signs in.
 * Each tutor call reaches the running core's student, fires the matching core event and then
 * onStateChanged, all on the calling thread; without a connected student it does nothing. It keeps
 * what the student sends and answers nothing by itself.
 */
public class TutorConsole {

    private static final Map<String, TutorConsole> sConsoles = new HashMap<String, TutorConsole>();

    private final String mRoom;
    private final Tutor mTutor = new Tutor("Tutor");
    private String mClassTitle = "";
    private String mObjectives = "";
    private int mRewards = 0;

    private ControlSession mSession;
    private Chat mChat;
    private Survey mSurvey;
    private QandASession mQandA;

    // What the student sent
    private int mChatRequests = 0;
    private final List<String> mChatLines = Collections.synchronizedList(new ArrayList<String>());
    private final List<Integer> mSurveyAnswers = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<String[]> mRegisterAnswers = Collections.synchronizedList(new ArrayList<String[]>());
    private final List<String> mAnswers = Collections.synchronizedList(new ArrayList<String>());
    private volatile int mNotAnsweredInTime = 0;
    private final Map<String, Boolean> mPeerReviews = Collections.synchronizedMap(new LinkedHashMap<String, Boolean>());
    private volatile String mChosenGroup;
    private volatile int mBatteryPercentage = -1;
    private volatile boolean mBatteryCharging = false;

    private TutorConsole(String room) {
        mRoom = room;
    }

    /**
     * Starts serving a room (or returns the console already serving it).
     */
    public static TutorConsole serve(String room) {
        TutorConsole console;
        synchronized (sConsoles) {
            console = sConsoles.get(room);
            if (console == null) {
                console = new TutorConsole(room);
                sConsoles.put(room, console);
            }
        }
        console.connect();
        return console;
    }

    /**
     * The console serving a room, or null; how a signing-in student finds its tutor.
     */
    public static TutorConsole find(String room) {
        synchronized (sConsoles) {
            return sConsoles.get(room);
        }
    }

    /**
     * Disconnects and forgets every console.
     */
    public static void closeAll() {
        List<TutorConsole> consoles;
        synchronized (sConsoles) {
            consoles = new ArrayList<TutorConsole>(sConsoles.values());
            sConsoles.clear();
        }
        for (TutorConsole console : consoles) {
            console.disconnect();
        }
    }

    /**
     * Our session while it is the running core's session.
     */
    private ControlSession session() {
        Core core = Core.getInstance();
        return core != null && mSession != null && core.mSession == mSession ? mSession : null;
    }

    private static Core.CoreListenable listener() {
        Core core = Core.getInstance();
        return core == null ? null : core.mListener;
    }

    private static void stateChanged() {
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onStateChanged();
    }

    public boolean isConnected() {
        return session() != null;
    }

    /**
     * Connects the running core's student if it is signed into this room.
     */
    public void connect() {
        Core core = Core.getInstance();
        if (core == null || session() != null || !mRoom.equals(core.getStudent().getRoom()))
            return;

        ControlSession session = new ControlSession(this);
        mSession = session;
        core.mTutor = mTutor;
        core.mSession = session;

        Student student = core.getStudent();
        student.setLessonRoom(mRoom);
        student.setTeacher(mTutor.getName());
        student.setClassName(mClassTitle);
        student.setObjectives(mObjectives);
        student.setRewards(mRewards);
        Log.i("TutorConsole", "Connected to " + student.getName() + " in " + mRoom);

        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onSessionConnected(session);
        stateChanged();
    }

    /**
     * Ends the chat and the Q&A round and drops the session.
     */
    public void disconnect() {
        ControlSession session = session();
        if (session == null)
            return;

        endChat();
        if (mQandA != null) {
            mQandA.finish();
            mQandA = null;
        }

        Core core = Core.getInstance();
        core.mSession = null;
        core.mTutor = null;
        mSession = null;
        mSurvey = null;

        Student student = core.getStudent();
        student.setLessonRoom("");
        student.setTeacher("");
        student.setClassName("");
        student.setObjectives("");
        student.setRewards(0);

        session.disconnect(0);
        stateChanged();
    }

    /**
     * The tutor's name, which is also the student's teacher.
     */
    public void setName(String name) {
        mTutor.setName(name);
        if (session() != null)
            Core.getInstance().getStudent().setTeacher(name);
        stateChanged();
    }

    public void setClassTitle(String classTitle) {
        mClassTitle = classTitle;
        if (session() != null)
            Core.getInstance().getStudent().setClassName(classTitle);
        stateChanged();
    }

    public void setObjectives(String objectives) {
        mObjectives = objectives;
        if (session() != null)
            Core.getInstance().getStudent().setObjectives(objectives);
        stateChanged();
    }

    /**
     * The student's reward count.
     */
    public void setRewards(int rewards) {
        mRewards = rewards;
        if (session() != null)
            Core.getInstance().getStudent().setRewards(rewards);
        stateChanged();
    }

    public void sendMessage(String text, Message.Priority priority) {
        if (session() == null)
            return;
        Core.getInstance().getInbox().add(new Message(mTutor.getName(), text, priority));
        stateChanged();
    }

    public void startChat() {
        ControlSession session = session();
        if (session == null || isChatActive())
            return;
        mChat = new Chat(session);
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onChatStarted(mChat);
        stateChanged();
    }

    public void sendChatLine(String text) {
        if (session() == null || !isChatActive())
            return;
        mChat.receiveMessage(mTutor.getName(), text);
    }

    public void endChat() {
        if (session() == null || !isChatActive())
            return;
        try {
            mChat.disconnect();
        }
        catch (CoreMissingException e) {
            Log.e(e);
        }
        mChat = null;
        stateChanged();
    }

    /**
     * Writes the file into the received-files folder and refreshes the explorer.
     */
    public void sendFile(String name, byte[] data) throws IOException {
        if (session() == null)
            return;
        FileExplorer explorer = Core.getInstance().getFileExplorer();
        explorer.setFileTransferActive(true);
        try {
            OutputStream out = new FileOutputStream(new File(explorer.getFolder(), name));
            try {
                out.write(data);
            }
            finally {
                out.close();
            }
        }
        finally {
            explorer.setFileTransferActive(false);
        }
        explorer.refresh();
        stateChanged();
    }

    /**
     * Type 0 is multiple choice (at most 6 answers); any other type is yes/no/maybe, labelled
     * "Yes", "No", "Maybe" when no answers are given. Earlier results are withdrawn.
     */
    public void sendSurvey(String question, int type, String... answers) {
        ControlSession session = session();
        if (session == null)
            return;
        if (type != 0 && answers.length == 0)
            answers = new String[] { "Yes", "No", "Maybe" };
        mSurveyAnswers.clear();
        mSurvey = new Survey(session, question, type, answers);
        session.setSurveyResults(null);
        session.setSurvey(mSurvey);
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onSurvey(session);
        stateChanged();
    }

    /**
     * Closes the survey question and its results.
     */
    public void closeSurvey() {
        ControlSession session = session();
        if (session == null)
            return;
        session.setSurvey(null);
        session.setSurveyResults(null);
        stateChanged();
    }

    /**
     * Results of the last survey from the answers received for it; the question closes.
     */
    public void publishResults() {
        ControlSession session = session();
        if (session == null || mSurvey == null)
            return;
        String[] answers = mSurvey.getAnswers();
        int[] counts = new int[answers.length];
        for (int answer : getSurveyAnswers()) {
            if (answer >= 0 && answer < counts.length)
                counts[answer]++;
        }
        session.setSurvey(null);
        session.setSurveyResults(new SurveyResults(mSurvey.getQuestion(), answers, counts));
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onSurveyResults(session);
        stateChanged();
    }

    /**
     * A null custom label leaves that field out; a null teacher, room or lesson is not shown.
     */
    public void sendRegister(boolean forename, boolean surname, boolean className, boolean studentId,
            String customOneLabel, String customTwoLabel, String teacher, String room, String lesson) {
        ControlSession session = session();
        if (session == null)
            return;
        session.setRegister(new Register(session, forename, surname, className, studentId, customOneLabel,
                customTwoLabel, teacher, room, lesson));
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onRegister(session);
        stateChanged();
    }

    public void closeRegister() {
        ControlSession session = session();
        if (session == null)
            return;
        session.setRegister(null);
        stateChanged();
    }

    /**
     * A round with the given teams and students; the signed-in student takes part whether named
     * or not.
     */
    public void startQandA(boolean enterAnAnswer, String[] teamNames, int[] teamColours, String... studentNames) {
        ControlSession session = session();
        if (session == null)
            return;

        QandASession qanda = new QandASession(session, enterAnAnswer);
        for (int i = 0; i < teamNames.length; i++) {
            qanda.addTeam(teamNames[i], teamColours[i]);
        }
        String me = Core.getInstance().getStudent().getName();
        qanda.addStudent(me, true);
        for (String name : studentNames) {
            if (!name.equals(me))
                qanda.addStudent(name, false);
        }

        mQandA = qanda;
        session.setQuestionAndAnswer(qanda);
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onQandAStarted(session);
        stateChanged();
    }

    /**
     * Puts a student into a team.
     */
    public void setTeam(String studentName, String teamName) {
        if (session() != null && mQandA != null)
            mQandA.setTeam(studentName, teamName);
    }

    /**
     * Thinking time, then (when answerMs is above 0) answer time, in milliseconds.
     */
    public void askQuestion(int thinkingMs, int answerMs) {
        ControlSession session = session();
        if (session == null || mQandA == null)
            return;
        mQandA.askQuestion(thinkingMs, answerMs);
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onQuestion(session);
        stateChanged();
    }

    /**
     * Another student's response reaching the round.
     */
    public void relayAnswer(String studentName, int answerTimeMs) {
        if (session() != null && mQandA != null)
            mQandA.relayAnswer(studentName, answerTimeMs);
    }

    public void markAnswer(String studentName, boolean correct) {
        if (session() != null && mQandA != null)
            mQandA.markAnswer(studentName, correct);
    }

    public void excludeStudent(String studentName, boolean excluded) {
        if (session() != null && mQandA != null)
            mQandA.setExcluded(studentName, excluded);
    }

    public void setTeamRewards(String teamName, int rewards) {
        if (session() != null && mQandA != null)
            mQandA.setTeamRewards(teamName, rewards);
    }

    public void revealAnswers(boolean visible) {
        if (session() != null && mQandA != null)
            mQandA.setAnswerVisibility(visible);
    }

    /**
     * Asks the student to judge another student's answer.
     */
    public void peerReview(String studentName) {
        ControlSession session = session();
        if (session == null || mQandA == null)
            return;
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onPeerReview(session, mQandA.getStudentToken(studentName));
        stateChanged();
    }

    /**
     * Closes the open question, as its time running out would.
     */
    public void endQuestion() {
        if (session() == null || mQandA == null)
            return;
        mQandA.finishQuestion();
        stateChanged();
    }

    public void endPeerReview() {
        if (session() != null && mQandA != null)
            mQandA.finishPeerReview();
    }

    /**
     * Flashes "picking a student at random" on every student's round screen.
     */
    public void pickRandomCandidate() {
        if (session() != null && mQandA != null)
            mQandA.pickRandomCandidate();
    }

    public void endQandA() {
        ControlSession session = session();
        if (session == null || mQandA == null)
            return;
        mQandA.finish();
        mQandA = null;
        session.setQuestionAndAnswer(null);
        stateChanged();
    }

    public void groupRequest(String... teams) {
        ControlSession session = session();
        if (session == null)
            return;
        session.setGroupRequest(teams.clone());
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onGroupRequest(session);
        stateChanged();
    }

    public void cancelGroupRequest() {
        ControlSession session = session();
        if (session == null)
            return;
        session.setGroupRequest(null);
        stateChanged();
    }

    public void lock(boolean showText) {
        Core.CoreListenable listener = listener();
        if (session() == null || listener == null)
            return;
        listener.onLock(showText);
        listener.onStateChanged();
    }

    public void blank() {
        Core.CoreListenable listener = listener();
        if (session() == null || listener == null)
            return;
        listener.onBlank();
        listener.onStateChanged();
    }

    public void unlock() {
        Core.CoreListenable listener = listener();
        if (session() == null || listener == null)
            return;
        listener.onUnlock();
        listener.onStateChanged();
    }

    /**
     * Shows the tutor's screen, which has the given number of monitors.
     */
    public void show(int monitors) {
        ControlSession session = session();
        if (session == null)
            return;
        session.setShowMonitorCount(monitors);
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onShow(session);
        stateChanged();
    }

    public void stopShow() {
        ControlSession session = session();
        if (session == null)
            return;
        session.setShowMonitorCount(0);
        Core.CoreListenable listener = listener();
        if (listener != null)
            listener.onShowStopped(session);
        stateChanged();
    }

    // What the student sent

    public boolean isHelpRequested() {
        ControlSession session = session();
        return session != null && session.isRequestingHelp();
    }

    public synchronized int getChatRequestCount() {
        return mChatRequests;
    }

    public List<String> getChatLines() {
        synchronized (mChatLines) {
            return new ArrayList<String>(mChatLines);
        }
    }

    /**
     * False once either side has ended the chat.
     */
    public boolean isChatActive() {
        return mChat != null && ChatContainer.getChatFromToken(mChat.getToken()) != null;
    }

    /**
     * Answer indexes received for the last survey.
     */
    public List<Integer> getSurveyAnswers() {
        synchronized (mSurveyAnswers) {
            return new ArrayList<Integer>(mSurveyAnswers);
        }
    }

    /**
     * Each entry: forename, surname, class, student id, custom one, custom two (null when not
     * asked).
     */
    public List<String[]> getRegisterAnswers() {
        synchronized (mRegisterAnswers) {
            return new ArrayList<String[]>(mRegisterAnswers);
        }
    }

    public List<String> getAnswers() {
        synchronized (mAnswers) {
            return new ArrayList<String>(mAnswers);
        }
    }

    public int getNotAnsweredInTimeCount() {
        return mNotAnsweredInTime;
    }

    /**
     * Verdicts by the name of the student judged.
     */
    public Map<String, Boolean> getPeerReviews() {
        synchronized (mPeerReviews) {
            return new LinkedHashMap<String, Boolean>(mPeerReviews);
        }
    }

    public String getChosenGroup() {
        return mChosenGroup;
    }

    /**
     * -1 before any report.
     */
    public int getBatteryPercentage() {
        return mBatteryPercentage;
    }

    public boolean isBatteryCharging() {
        return mBatteryCharging;
    }

    // Called by the core's objects as the student sends

    public synchronized void receiveChatRequest() {
        mChatRequests++;
    }

    public void receiveChatLine(String text) {
        mChatLines.add(text);
    }

    public void receiveSurveyAnswer(int index) {
        mSurveyAnswers.add(index);
    }

    public void receiveRegisterAnswers(String[] answers) {
        mRegisterAnswers.add(answers);
    }

    public void receiveAnswer(String answer) {
        mAnswers.add(answer);
    }

    public synchronized void receiveNotAnsweredInTime() {
        mNotAnsweredInTime++;
    }

    public void receivePeerReview(String studentName, boolean correct) {
        mPeerReviews.put(studentName, correct);
    }

    public void receiveGroup(String teamName) {
        mChosenGroup = teamName;
    }

    public void receiveBattery(int percentage, boolean charging) {
        mBatteryPercentage = percentage;
        mBatteryCharging = charging;
    }
}
