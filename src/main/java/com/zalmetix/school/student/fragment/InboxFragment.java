/*
 * Lists the messages of the inbox held by NativeService and adds new messages as the inbox reports
 * them. onResume closes the activity unless the service and control are connected; otherwise it
 * builds a fresh adapter from every message in the inbox and registers a listener. The listener
 * posts each new message to mHandler, and onPause removes it.
 */
package com.zalmetix.school.student.fragment;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.Message;
import com.zalmetix.decatur.object.MessageInbox;
import com.zalmetix.library.actionbar.ActionBar;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.adapter.InboxAdapter;
import com.zalmetix.school.student.service.NativeService;

public class InboxFragment extends SessionContentFragment {
  
    private InboxAdapter mAdapter;
    private MessageInbox mInbox;
    protected ListView mMessageList;
    
    @Override
    protected void populateActionBar(final ActionBar actionBar) {
      super.populateActionBar(actionBar);
      
      actionBar.addActionBarItemLeft(new ActionBarIcon(R.drawable.ic_menu_undo, R.string.back, new View.OnClickListener() {
        @Override
        public void onClick(final View v)
        {
          getActivity().finish();
        }
      }));
      
      actionBar.setTitle(getResources().getString(R.string.messages));
    }
    
    @Override
    protected View getContentView(LayoutInflater inflater, Bundle savedInstanceState) {
      View toReturn = inflater.inflate(R.layout.fragment_inbox, null);
      
      // Created here so the listener's posted updates run on the thread that inflated the view.
      mHandler = new Handler();
      
      mMessageList = (ListView) toReturn.findViewById(R.id.listView);


      return toReturn;
    }
    
    
    @Override
    public void onResume() {
      super.onResume();
      if(!isServiceConnected() ||  !isControlConnected()) {
        Log.e(getClass().getSimpleName(), "Control not connected");
        getActivity().finish();
      } else {
        mInbox = NativeService.getInstance().getInbox();
        mInbox.addListener(mMessageCountListener);
        mAdapter = new InboxAdapter();
        // Goes from index 0 to getCount() - 1, so an empty inbox adds nothing; a message that
        // throws is skipped and the others are still added.
        for (int i = 0; i <= mInbox.getCount() - 1; i++) {
          try {
            mAdapter.addMessage(mInbox.getMessageAt(i));
          } catch (CoreMissingException e) {
            e.printStackTrace();
          }
        }
        mMessageList.setAdapter(mAdapter);
      }
    }
    
    @Override
    public void onPause() {
      super.onPause();
      // mInbox stays null if onResume closed the activity before fetching the inbox; the exception
      // is then only logged as a warning.
      try {
      mInbox.removeListener(mMessageCountListener);
      } catch (NullPointerException npe) {
        Log.w("InboxFragment", "NPE thrown onPause()");
      }
    }

    private MessageInbox.MessageInboxListenable mMessageCountListener = new MessageInbox.MessageInboxListenable() {
      @Override
      public void onMessageCountChanged(final int inboxToken, final int messageToken) {
        mHandler.post(new Runnable() {
          @Override
          public void run() {
            try {
              Message m = mInbox.getMessage(messageToken);
              // Only messages with non-empty text are added to the list.
              if (!"".equals(m.getText())) {
                mAdapter.addMessage(m);
                mAdapter.notifyDataSetChanged();
              }
            } catch (CoreMissingException e) {
              e.printStackTrace();
            }
          }
        });
      }
    };
}
