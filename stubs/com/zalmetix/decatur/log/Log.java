// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Logs to android.util.Log and, between startLog and stopLog, appends the same lines to
 * decatur.log in LOG_DIRECTORY. Messages below LOG_LEVEL are dropped.
 */
public class Log {

    private static final int VERBOSE = 0;
    private static final int DEBUG = 1;
    private static final int INFO = 2;
    private static final int WARN = 3;
    private static final int ERROR = 4;

    private static final String[] LEVEL_LETTERS = { "V", "D", "I", "W", "E" };

    public static int LOG_LEVEL = INFO;

    /**
     * Set by the core when it is created.
     */
    public static String LOG_DIRECTORY;

    private static Writer sWriter;

    public static synchronized void startLog() throws IOException {
        if (sWriter != null)
            return;
        if (LOG_DIRECTORY == null)
            throw new IOException("No log directory");

        File directory = new File(LOG_DIRECTORY);
        directory.mkdirs();
        sWriter = new BufferedWriter(new FileWriter(new File(directory, "decatur.log"), true));
    }

    public static synchronized void stopLog() {
        if (sWriter == null)
            return;
        try {
            sWriter.close();
        }
        catch (IOException e) {
            android.util.Log.e("Log", "Closing the log file failed", e);
        }
        sWriter = null;
    }

    /**
     * Writes what is buffered to the log file.
     */
    public static synchronized void flush() {
        if (sWriter == null)
            return;
        try {
            sWriter.flush();
        }
        catch (IOException e) {
            android.util.Log.e("Log", "Flushing the log file failed", e);
        }
    }

    public static void e(Throwable t) {
        log(ERROR, t.getClass().getSimpleName(), getStackTrace(t));
    }

    public static void e(String tag, String msg) {
        log(ERROR, tag, msg);
    }

    public static void e(String tag, String msg, StackTraceElement[] trace) {
        StringBuilder text = new StringBuilder(msg);
        for (StackTraceElement element : trace) {
            text.append("\n\tat ").append(element);
        }
        log(ERROR, tag, text.toString());
    }

    public static void w(String tag, String msg) {
        log(WARN, tag, msg);
    }

    public static void i(String tag, String msg) {
        log(INFO, tag, msg);
    }

    public static void v(String tag, String msg) {
        log(VERBOSE, tag, msg);
    }

    public static void d(String tag, String msg) {
        log(DEBUG, tag, msg);
    }

    public static String getStackTrace(Throwable t) {
        StringWriter text = new StringWriter();
        t.printStackTrace(new PrintWriter(text));
        return text.toString();
    }

    /**
     * A notification with an error code is logged as an error, any other as information.
     */
    public static void logNotification(String tag, int notification, int error, int context, int extra) {
        log(error != 0 ? ERROR : INFO, tag, "Notification " + notification + " error " + error + " context " + context
                + " extra " + extra);
    }

    private static void log(int level, String tag, String msg) {
        if (level < LOG_LEVEL)
            return;

        String safeTag = String.valueOf(tag);
        String safeMsg = String.valueOf(msg);
        // android.util.Log priorities run from VERBOSE (2) to ERROR (6)
        android.util.Log.println(level + android.util.Log.VERBOSE, safeTag, safeMsg);

        synchronized (Log.class) {
            if (sWriter == null)
                return;
            try {
                String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
                sWriter.write(time + " " + LEVEL_LETTERS[level] + "/" + safeTag + ": " + safeMsg + "\n");
            }
            catch (IOException e) {
                android.util.Log.e("Log", "Writing the log file failed", e);
            }
        }
    }
}
