// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The chats that have not ended.
 */
public class ChatContainer {

    private static final List<Chat> sChats = new CopyOnWriteArrayList<Chat>();

    public static Chat getChatFromToken(int chatToken) {
        for (Chat chat : sChats) {
            if (chat.getToken() == chatToken)
                return chat;
        }
        return null;
    }

    public static Chat getChatForSession(int sessionToken) {
        for (Chat chat : sChats) {
            for (int member : chat.getMembers()) {
                if (member == sessionToken)
                    return chat;
            }
        }
        return null;
    }

    static void add(Chat chat) {
        sChats.add(chat);
    }

    static boolean remove(Chat chat) {
        return sChats.remove(chat);
    }
}
