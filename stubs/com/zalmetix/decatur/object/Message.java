// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A message from the tutor in the inbox.
 */
public class Message implements Parcelable {

    public enum Priority {
        None, Information, Question, Warning, Stop
    }

    final int mToken;
    private final String mSender;
    private final String mText;
    private final Priority mPriority;

    public Message(String sender, String text, Priority priority) {
        this(Session.nextToken(), sender, text, priority);
    }

    private Message(int token, String sender, String text, Priority priority) {
        mToken = token;
        mSender = sender;
        mText = text;
        mPriority = priority;
    }

    public String getText() {
        return mText;
    }

    public String getSender() {
        return mSender;
    }

    public Priority getPriority() {
        return mPriority;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(mToken);
        out.writeString(mSender);
        out.writeString(mText);
        out.writeString(mPriority.name());
    }

    public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {

        @Override
        public Message createFromParcel(Parcel in) {
            return new Message(in.readInt(), in.readString(), in.readString(), Priority.valueOf(in.readString()));
        }

        @Override
        public Message[] newArray(int size) {
            return new Message[size];
        }
    };
}
