/*
 * Shows one chat as a message list with a text box, sends typed messages through the Chat object
 * and appends incoming elements as they arrive. onResume looks up the chat by the int in the
 * fragment arguments, builds the list adapter from a copy of its history, and registers a chat
 * listener and a disconnect listener on each member session. onPause removes them, and onDestroy
 * removes the chat listener again. getContentView must run before onResume, because onResume sets
 * the adapter on mChatList and the chat listener posts through mHandler, and both are created
 * there.
 */
package com.zalmetix.school.student.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Chat;
import com.zalmetix.decatur.object.ChatContainer;
import com.zalmetix.decatur.object.ChatElement;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.common.adapter.ChatListAdapter;
import com.zalmetix.library.common.adapter.OverflowAdapter;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;
import com.zalmetix.school.student.util.BundleUtils;

import java.util.ArrayList;

/**
 * Fragment to show a chat between the teacher and the student.
 *
 */
public class ChatFragment extends SessionContentFragment
{
    /**
     * Null when no chat matches the argument token; onPause and onDestroy check for that before
     * removing listeners.
     */
    private Chat mChat;
    /** The member sessions that onResume added mDisconnectListener to, for onPause to remove it. */
    private int[] mListenedSessions;
    ListView mChatList;
    ChatListAdapter mChatListAdapter;
    protected Handler mHandler;

    /**
     * Any member session disconnecting, whatever its status, leaves the fragment.
     */
    Session.ConnectStatusListenable mDisconnectListener = new Session.ConnectStatusListenable()
    {

        @Override
        public void onDisconnected(Session session, int status)
        {
            goBack();
        }
    };

    /**
     * Registered on the chat in onResume and removed in onPause and onDestroy; a chat disconnect
     * also leaves the fragment.
     */
    Chat.ChatListenable listener = new Chat.ChatListenable()
    {
        @Override
        public void onDisconnected(Chat chat)
        {
            try
            {
                goBack();
            } catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        @Override
        public void addChatElement(final ChatElement toAdd)
        {
            // Nothing is added while the adapter is null, that is before the first onResume builds
            // it.
            if (mChatListAdapter != null)
            {
                // Posting runs the add and the refresh on the thread that created mHandler in
                // getContentView, which also built the list view.
                mHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mChatListAdapter.addChatElement(getCustomActivity(), toAdd);
                        mChatListAdapter.notifyDataSetChanged();
                    }
                });
            }
        }
    };

    @Override
    protected void populateActionBar(ActionBar actionBar)
    {
        super.populateActionBar(actionBar);

        // The overflow entry, labelled with the leaveChat string, calls endChat.
        ActionBarIcon overflow = new ActionBarIcon(R.drawable.ic_menu_moreoverflow, null, null, new OverflowAdapter.OverflowItem()
        {

            @Override
            public void onClick()
            {
                endChat();
            }

            @Override
            public String getLabel()
            {
                return getResources().getString(R.string.leaveChat);
            }

            @Override
            public Drawable getIcon()
            {
                return getResources().getDrawable(R.drawable.ic_menu_inbox_close_clear_cancel);
            }
        });
        actionBar.addActionBarItem(overflow);

        actionBar.setTitle(getResources().getString(R.string.chat));
    }

    public void endChat()
    {

        try
        {
            // The local session is ejected from the chat before the chat is disconnected.
            mChat.ejectSession(NativeService.getSession().getToken());
            mChat.disconnect();
        } catch (CoreMissingException e)
        {
            Log.e("ChatFragment", "Exception calling disconnect on ChatContainer",
                    e.getStackTrace());
        }
        // This runs even after a CoreMissingException, so the keyboard is hidden and the fragment
        // is left either way.
        hideKeyboard();
        goBack();
    }

    protected int getChatLayout()
    {
        // Subclasses can return another layout, but it must still hold chatMessageList and
        // chatBox; send is optional.
        return R.layout.fragment_chat;
    }

    @Override
    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState)
    {
        ViewGroup toReturn = (ViewGroup) inflater.inflate(getChatLayout(), null);

        mHandler = new Handler();

        mChatList = (ListView) toReturn.findViewById(R.id.chatMessageList);
        final EditText editText = (EditText) toReturn.findViewById(R.id.chatBox);

        mChatList.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                // Returning false lets the list still handle the touch, for example to scroll.
                hideKeyboard();
                return false;
            }
        });

        editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only the IME send action with at least one character sends; returning true
                // consumes every editor action, including a send with empty text.
                if (actionId == EditorInfo.IME_ACTION_SEND)
                {
                    if (v.getText().toString().length() >= 1)
                    {
                        sendMessage((EditText) v);
                    }
                }
                return true;
            }

        });

        final Button sendButton = (Button) toReturn.findViewById(R.id.send);

        // With no send button in the layout, the keyboard's send action is the only way to send.
        if (sendButton != null)
        {
            sendButton.setText(getCustomResources().getString(R.string.send));
            sendButton.setOnTouchListener(new View.OnTouchListener()
            {

                @Override
                public boolean onTouch(View view, android.view.MotionEvent event)
                {
                    // Acting only on ACTION_UP gives one send per tap, and returning true consumes
                    // the whole gesture.
                    if (event.getAction() == android.view.MotionEvent.ACTION_UP)
                    {
                        sendMessage(editText);
                    }
                    return true;
                }

            });
        }

        return toReturn;
    }

    @Override
    public void onResume()
    {

        super.onResume();
        // The chat is looked up again on every resume; a null result finishes the host activity
        // instead.
        mChat = ChatContainer.getChatFromToken(BundleUtils.getIntFromBundle(getArguments()));
        if (mChat != null)
        {
            // The adapter gets its own ArrayList copy of the history, and later elements reach it
            // only through addChatElement.
            mChatListAdapter = new ChatListAdapter(getCustomActivity(), new ArrayList<ChatElement>(mChat.getHistory()))
            {
                @Override
                public String getHasJoined()
                {
                    // The join and leave texts come from the custom resources.
                    return getCustomResources().getString(R.string.sHasJoined);
                }

                @Override
                public String getHasLeft()
                {
                    return getCustomResources().getString(R.string.sHasLeft);
                }
            };

            mChatList.setAdapter(mChatListAdapter);

            mChat.addListener(listener);
            mListenedSessions = mChat.getMembers();
            for (int sessionid : mListenedSessions)
            {
                // Entries of -1 are skipped here and in onPause.
                if (sessionid != -1)
                    Session.getSession(sessionid).addListener(mDisconnectListener);
            }
        } else
        
        {
            getCustomActivity().finish();
        }

    }

    @Override
    public void onPause()
    {

        super.onPause();

        if (mChat != null)
        {
            mChat.removeListener(listener);
            // onResume adds the disconnect listener again; a session that has gone has none.
            for (int sessionid : mListenedSessions)
            {
                if (sessionid != -1 && Session.getSession(sessionid) != null)
                    Session.getSession(sessionid).removeListener(mDisconnectListener);
            }
        }

    }

    /**
     * Sends a message.
     *
     * @param editText
     *            The chat box holding the message text.
     */
    private void sendMessage(EditText editText)
    {
        try
        {
            // Empty text sends nothing; the box is cleared only after sendMessage returns, so a
            // CoreMissingException keeps the typed text.
            if (!editText.getText().toString().equals(""))
            {

                mChat.sendMessage(editText.getText().toString());

                editText.setText("");
            }
        } catch (CoreMissingException e)
        {
            Log.e("ChatFragment", "Exception sending message", e.getStackTrace());
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        if (mChat != null)
        {
            // Only the chat listener is removed here; the member-session listeners are removed in
            // onPause alone.
            mChat.removeListener(listener);
        }
    }
}
