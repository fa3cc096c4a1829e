// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to another machine, found by its token while it is connected.
 */
public class Session {

    public interface ConnectStatusListenable {
        void onDisconnected(Session session, int status);
    }

    private static int sNextToken = 1;
    private static final Map<Integer, Session> sSessions = new HashMap<Integer, Session>();

    private final int mToken;
    private volatile boolean mConnected = true;
    private final List<ConnectStatusListenable> mListeners = new CopyOnWriteArrayList<ConnectStatusListenable>();

    protected Session() {
        mToken = nextToken();
        synchronized (sSessions) {
            sSessions.put(mToken, this);
        }
    }

    /**
     * Tokens of sessions, chats, messages and the other core objects come from one counter.
     */
    static synchronized int nextToken() {
        return sNextToken++;
    }

    static void checkCore() throws CoreMissingException {
        if (Core.getInstance() == null)
            throw new CoreMissingException();
    }

    /**
     * Null once the session has disconnected.
     */
    public static Session getSession(int sessionToken) {
        synchronized (sSessions) {
            return sSessions.get(sessionToken);
        }
    }

    public int getToken() {
        return mToken;
    }

    public boolean isSessionConnected() {
        return mConnected;
    }

    public void addListener(ConnectStatusListenable listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(ConnectStatusListenable listener) {
        mListeners.remove(listener);
    }

    void disconnected(int status) {
        mConnected = false;
        synchronized (sSessions) {
            sSessions.remove(mToken);
        }
        for (ConnectStatusListenable listener : mListeners) {
            listener.onDisconnected(this, status);
        }
    }
}
