// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

/**
 * One entry of a chat: a line of text, or someone joining or leaving.
 */
public class ChatElement {

    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_JOINED = 1;
    public static final int TYPE_LEFT = 2;

    private final int mType;
    private final String mSender;
    private final String mText;

    ChatElement(int type, String sender, String text) {
        mType = type;
        mSender = sender;
        mText = text;
    }

    public int getType() {
        return mType;
    }

    public String getSender() {
        return mSender;
    }

    /**
     * "" for joining and leaving.
     */
    public String getText() {
        return mText;
    }
}
