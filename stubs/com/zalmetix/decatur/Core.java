// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur;

import android.content.Context;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.DeviceStatus;
import com.zalmetix.decatur.object.FileExplorer;
import com.zalmetix.decatur.object.MessageInbox;
import com.zalmetix.decatur.object.Student;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;

/**
 * The client core: the student, the inbox, the received files, the device status and, once signed
 * in and reached by a tutor console, the control session. Its configuration store is a properties
 * file in the store directory (store.db), written on every change; its trace lines go to
 * nsmtrace.log in the log directory on flushLogging.
 */
public class Core implements CoreInterfaceable {

    /**
     * Called synchronously on the thread that caused the event.
     */
    public interface CoreListenable {
        void onSessionConnected(ControlSession session);

        void onChatStarted(Chat chat);

        void onSurvey(ControlSession session);

        void onSurveyResults(ControlSession session);

        void onRegister(ControlSession session);

        void onQandAStarted(ControlSession session);

        void onQuestion(ControlSession session);

        void onPeerReview(ControlSession session, int studentToken);

        void onGroupRequest(ControlSession session);

        void onLock(boolean showText);

        void onBlank();

        void onUnlock();

        void onShow(ControlSession session);

        void onShowStopped(ControlSession session);

        void onStateChanged();
    }

    private static volatile Core sInstance;

    private final File mConfigFile;
    private final File mTraceFile;
    private final StringBuilder mTrace = new StringBuilder();
    private final Properties mConfig = new Properties();
    private final Student mStudent;
    private final MessageInbox mInbox;
    private final FileExplorer mFileExplorer;
    private final DeviceStatus mDevice;
    private volatile boolean mStarted = false;

    // Set by the tutor console stand-in as it connects and disconnects
    volatile CoreListenable mListener;
    volatile ControlSession mSession;
    volatile Tutor mTutor;

    public Core(Context context, String logDirectory, String storeDirectory, String receivedFilesDirectory) {
        Log.LOG_DIRECTORY = logDirectory;

        new File(storeDirectory).mkdirs();
        // The core's store database and its trace log, both of which feedback attaches
        mConfigFile = new File(storeDirectory, "store.db");
        mTraceFile = new File(logDirectory, "nsmtrace.log");
        if (mConfigFile.exists()) {
            try {
                InputStream in = new FileInputStream(mConfigFile);
                try {
                    mConfig.load(in);
                }
                finally {
                    in.close();
                }
            }
            catch (IOException e) {
                Log.e(e);
            }
        }

        mStudent = new Student(this);
        mInbox = new MessageInbox();
        mFileExplorer = new FileExplorer(new File(receivedFilesDirectory));
        mDevice = new DeviceStatus();
    }

    public void start(CoreListenable listener) {
        mListener = listener;
        try {
            Log.startLog();
        }
        catch (IOException e) {
            Log.e(e);
        }
        mStarted = true;
        sInstance = this;
        Log.i("Core", "Core started");
        trace("Core started");
    }

    /**
     * A connected tutor loses the student. Afterwards calls that need the core throw
     * CoreMissingException.
     */
    public void stop() {
        if (!mStarted)
            return;

        TutorConsole console = TutorConsole.find(mStudent.getRoom());
        if (console != null)
            console.disconnect();

        Log.i("Core", "Core stopped");
        trace("Core stopped");
        mStarted = false;
        mListener = null;
        if (sInstance == this)
            sInstance = null;
        Log.stopLog();
    }

    public boolean isStarted() {
        return mStarted;
    }

    /**
     * The started core, or null.
     */
    public static Core getInstance() {
        return sInstance;
    }

    public Student getStudent() {
        return mStudent;
    }

    public MessageInbox getInbox() {
        return mInbox;
    }

    public FileExplorer getFileExplorer() {
        return mFileExplorer;
    }

    public DeviceStatus getDevice() {
        return mDevice;
    }

    /**
     * Null unless signed in and connected to a tutor.
     */
    public ControlSession getSession() {
        return mStarted ? mSession : null;
    }

    /**
     * Null unless connected.
     */
    public Tutor getTutor() {
        return mStarted ? mTutor : null;
    }

    @Override
    public void flushLogging() throws CoreMissingException {
        if (!mStarted)
            throw new CoreMissingException();
        Log.flush();
        synchronized (mTrace) {
            try {
                Writer out = new FileWriter(mTraceFile, true);
                try {
                    out.write(mTrace.toString());
                }
                finally {
                    out.close();
                }
                mTrace.setLength(0);
            }
            catch (IOException e) {
                Log.e(e);
            }
        }
    }

    /**
     * Keeps a line for the trace log until the next flushLogging.
     */
    private void trace(String line) {
        synchronized (mTrace) {
            mTrace.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())).append(' ')
                    .append(line).append('\n');
        }
    }

    @Override
    public void setConfigBool(String section, String name, boolean value) {
        setConfigString(section, name, String.valueOf(value));
    }

    @Override
    public void setConfigInt(String section, String name, int value) {
        setConfigString(section, name, String.valueOf(value));
    }

    @Override
    public synchronized void setConfigString(String section, String name, String value) {
        mConfig.setProperty(section + "." + name, value);
        trace("Config " + section + "." + name + " set");
        try {
            OutputStream out = new FileOutputStream(mConfigFile);
            try {
                mConfig.store(out, null);
            }
            finally {
                out.close();
            }
        }
        catch (IOException e) {
            Log.e(e);
        }
    }

    @Override
    public synchronized String getConfigString(String section, String name, String defaultValue) {
        return mConfig.getProperty(section + "." + name, defaultValue);
    }
}
