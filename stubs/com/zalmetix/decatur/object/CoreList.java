// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A live list of item tokens; listeners hear of each change.
 */
public class CoreList {

    public interface ListListenable {
        void listItemAdded(int token, int index);

        void listItemRemoved(int token, int index);

        void listItemUpdated(int token, int index);

        /**
         * token is the list's own token, size the size before clearing.
         */
        void listItemCleared(int token, int size);
    }

    private final int mToken = Session.nextToken();
    private final List<Integer> mTokens = Collections.synchronizedList(new ArrayList<Integer>());
    private final List<ListListenable> mListeners = new CopyOnWriteArrayList<ListListenable>();

    CoreList() {
    }

    public int getCount() {
        return mTokens.size();
    }

    public int getTokenAtIndex(int index) {
        return mTokens.get(index);
    }

    void add(int token) {
        int index;
        synchronized (mTokens) {
            mTokens.add(token);
            index = mTokens.size() - 1;
        }
        for (ListListenable listener : mListeners) {
            listener.listItemAdded(token, index);
        }
    }

    void update(int token) {
        int index = mTokens.indexOf(token);
        if (index < 0)
            return;
        for (ListListenable listener : mListeners) {
            listener.listItemUpdated(token, index);
        }
    }

    void clear() {
        int size;
        synchronized (mTokens) {
            size = mTokens.size();
            mTokens.clear();
        }
        for (ListListenable listener : mListeners) {
            listener.listItemCleared(mToken, size);
        }
    }

    void addListener(ListListenable listener) {
        if (!mListeners.contains(listener))
            mListeners.add(listener);
    }

    void removeListener(ListListenable listener) {
        mListeners.remove(listener);
    }
}
