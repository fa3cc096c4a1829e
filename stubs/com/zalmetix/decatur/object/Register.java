// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

/**
 * A registration form from the tutor: which fields to ask, two optional custom field labels and
 * the lesson details to show (null hides them). Submitting it sends the answers to the tutor and
 * takes the form off the session.
 */
public class Register {

    private final int mToken = Session.nextToken();
    private final ControlSession mSession;
    private final boolean mForename;
    private final boolean mSurname;
    private final boolean mClass;
    private final boolean mStudentId;
    private final String mCustomOne;
    private final String mCustomTwo;
    private final String mTeacher;
    private final String mRoom;
    private final String mLesson;

    /**
     * Called by the tutor console stand-in.
     */
    public Register(ControlSession session, boolean forename, boolean surname, boolean className, boolean studentId,
            String customOne, String customTwo, String teacher, String room, String lesson) {
        mSession = session;
        mForename = forename;
        mSurname = surname;
        mClass = className;
        mStudentId = studentId;
        mCustomOne = customOne;
        mCustomTwo = customTwo;
        mTeacher = teacher;
        mRoom = room;
        mLesson = lesson;
    }

    int getToken() {
        return mToken;
    }

    public String getTeacher() {
        return mTeacher;
    }

    public String getRoom() {
        return mRoom;
    }

    public String getLesson() {
        return mLesson;
    }

    public boolean useForename() {
        return mForename;
    }

    public boolean useSurname() {
        return mSurname;
    }

    public boolean useClass() {
        return mClass;
    }

    public boolean useStudentId() {
        return mStudentId;
    }

    public String getCustomOne() {
        return mCustomOne;
    }

    public String getCustomTwo() {
        return mCustomTwo;
    }

    /**
     * Fields that were not asked are null.
     */
    public void setAnswers(String forename, String surname, String className, String studentId, String customOne,
            String customTwo) {
        mSession.registerAnswered(this);
        mSession.mConsole.receiveRegisterAnswers(new String[] { forename, surname, className, studentId, customOne,
                customTwo });
    }
}
