// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.exceptions.CoreMissingException;

/**
 * The local student. The name is kept in the core's configuration store; the room is "" until
 * signed in. Teacher, class title, objectives and rewards come from the connected tutor (the
 * public setters are used by the tutor console stand-in).
 */
public class Student {

    public interface StudentListenable {
        void onTeacherUpdated(String teacher);

        void onClassTitleUpdated(String className);

        void onRoomUpdated(String room);

        void onObjectivesUpdated(String objectives);

        void onRewardsUpdated(int rewards);
    }

    private static final String SECTION = "Student";

    private final Core mCore;
    private volatile String mRoom = "";
    private volatile String mLessonRoom = "";
    private volatile String mTeacher = "";
    private volatile String mClassName = "";
    private volatile String mObjectives = "";
    private volatile int mRewards = 0;
    private volatile StudentListenable mListener;

    public Student(Core core) {
        mCore = core;
    }

    public String getName() {
        return mCore.getConfigString(SECTION, "Name", "");
    }

    public void setName(String name) {
        mCore.setConfigString(SECTION, "Name", name);
    }

    public String getRoom() {
        return mRoom;
    }

    public String getTeacher() {
        return mTeacher;
    }

    public String getClassName() {
        return mClassName;
    }

    public String getObjectives() {
        return mObjectives;
    }

    public int getRewards() {
        return mRewards;
    }

    public String getDeviceName() {
        return Build.MODEL;
    }

    /**
     * The room the connected tutor serves; "" when not connected.
     */
    public String getLessonRoom() {
        return mLessonRoom;
    }

    /**
     * Signs in under a name; a tutor console serving the room connects at once, otherwise when it
     * starts serving. Signing into another room leaves the current one first.
     */
    public void signIn(String name, String room) throws CoreMissingException {
        Session.checkCore();
        if (!mRoom.equals("") && !mRoom.equals(room))
            signOut();

        setName(name);
        mRoom = room;
        StudentListenable listener = mListener;
        if (listener != null)
            listener.onRoomUpdated(room);

        // The console answers over the network, so the session connects after signIn returns.
        final TutorConsole console = TutorConsole.find(room);
        if (console != null)
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    console.connect();
                }
            });
    }

    public void signOut() throws CoreMissingException {
        Session.checkCore();
        String room = mRoom;
        mRoom = "";

        TutorConsole console = TutorConsole.find(room);
        if (console != null)
            console.disconnect();

        StudentListenable listener = mListener;
        if (listener != null)
            listener.onRoomUpdated("");
    }

    /**
     * One listener at a time; null removes it.
     */
    public void setOnStudentValueUpdatedListener(StudentListenable listener) {
        mListener = listener;
    }

    // Called by the tutor console stand-in

    public void setLessonRoom(String room) {
        mLessonRoom = room;
    }

    public void setTeacher(String teacher) {
        mTeacher = teacher;
        StudentListenable listener = mListener;
        if (listener != null)
            listener.onTeacherUpdated(teacher);
    }

    public void setClassName(String className) {
        mClassName = className;
        StudentListenable listener = mListener;
        if (listener != null)
            listener.onClassTitleUpdated(className);
    }

    public void setObjectives(String objectives) {
        mObjectives = objectives;
        StudentListenable listener = mListener;
        if (listener != null)
            listener.onObjectivesUpdated(objectives);
    }

    public void setRewards(int rewards) {
        mRewards = rewards;
        StudentListenable listener = mListener;
        if (listener != null)
            listener.onRewardsUpdated(rewards);
    }
}
