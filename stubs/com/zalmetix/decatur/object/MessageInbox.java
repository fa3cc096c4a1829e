// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The messages the tutor has sent and the student has not dismissed. Listeners hear of each
 * arrival and each dismissal with the message's token.
 */
public class MessageInbox {

    public interface MessageInboxListenable {
        void onMessageCountChanged(int inboxToken, int messageToken);
    }

    private final int mToken = Session.nextToken();
    private final List<Message> mMessages = new CopyOnWriteArrayList<Message>();
    private final List<MessageInboxListenable> mListeners = new CopyOnWriteArrayList<MessageInboxListenable>();

    public int getCount() {
        return mMessages.size();
    }

    public Message getMessageAt(int index) throws CoreMissingException {
        Session.checkCore();
        return mMessages.get(index);
    }

    /**
     * A message with empty text when no message has this token (any more).
     */
    public Message getMessage(int messageToken) throws CoreMissingException {
        Session.checkCore();
        for (Message message : mMessages) {
            if (message.mToken == messageToken)
                return message;
        }
        return new Message("", "", Message.Priority.None);
    }

    public void dismiss(Message toDismiss) {
        for (Message message : mMessages) {
            if (message.mToken == toDismiss.mToken) {
                mMessages.remove(message);
                fire(message.mToken);
                return;
            }
        }
    }

    public void addListener(MessageInboxListenable listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    public void removeListener(MessageInboxListenable listener) {
        mListeners.remove(listener);
    }

    /**
     * Called by the tutor console stand-in.
     */
    public void add(Message message) {
        mMessages.add(message);
        fire(message.mToken);
    }

    private void fire(int messageToken) {
        for (MessageInboxListenable listener : mListeners) {
            listener.onMessageCountChanged(mToken, messageToken);
        }
    }
}
