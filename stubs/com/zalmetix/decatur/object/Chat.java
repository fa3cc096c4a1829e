// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A chat the tutor started with the student's session. It keeps its history; it ends when either
 * side disconnects it.
 */
public class Chat {

    public interface ChatListenable {
        void onDisconnected(Chat chat);

        void addChatElement(ChatElement element);
    }

    private final int mToken = Session.nextToken();
    private final ControlSession mSession;
    private final int[] mMembers;
    private final List<ChatElement> mHistory = Collections.synchronizedList(new ArrayList<ChatElement>());
    private final List<ChatListenable> mListeners = new CopyOnWriteArrayList<ChatListenable>();

    /**
     * Called by the tutor console stand-in; the student joins at once.
     */
    public Chat(ControlSession session) {
        mSession = session;
        mMembers = new int[] { session.getToken() };
        ChatContainer.add(this);
        add(new ChatElement(ChatElement.TYPE_JOINED, studentName(), ""));
    }

    private static String studentName() {
        return Core.getInstance().getStudent().getName();
    }

    public int getToken() {
        return mToken;
    }

    /**
     * Its slot in getMembers() becomes -1.
     */
    public void ejectSession(int sessionToken) throws CoreMissingException {
        Session.checkCore();
        synchronized (mMembers) {
            for (int i = 0; i < mMembers.length; i++) {
                if (mMembers[i] == sessionToken)
                    mMembers[i] = -1;
            }
        }
        add(new ChatElement(ChatElement.TYPE_LEFT, studentName(), ""));
    }

    public void disconnect() throws CoreMissingException {
        Session.checkCore();
        if (!ChatContainer.remove(this))
            return;
        for (ChatListenable listener : mListeners) {
            listener.onDisconnected(this);
        }
    }

    public void sendMessage(String text) throws CoreMissingException {
        Session.checkCore();
        add(new ChatElement(ChatElement.TYPE_MESSAGE, studentName(), text));
        mSession.mConsole.receiveChatLine(text);
    }

    public List<ChatElement> getHistory() {
        synchronized (mHistory) {
            return new ArrayList<ChatElement>(mHistory);
        }
    }

    public int[] getMembers() {
        synchronized (mMembers) {
            return mMembers.clone();
        }
    }

    public void addListener(ChatListenable listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(ChatListenable listener) {
        mListeners.remove(listener);
    }

    /**
     * Called by the tutor console stand-in.
     */
    public void receiveMessage(String sender, String text) {
        add(new ChatElement(ChatElement.TYPE_MESSAGE, sender, text));
    }

    private void add(ChatElement element) {
        mHistory.add(element);
        for (ChatListenable listener : mListeners) {
            listener.addChatElement(element);
        }
    }
}
