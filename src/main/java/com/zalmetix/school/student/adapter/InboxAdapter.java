/*
 * Keeps an in-memory list of inbox messages, added through addMessage, and shows them newest first
 * by reading the list back to front. Each row's dismiss button tells the service's inbox to
 * dismiss the message, then removes it locally and refreshes the list.
 */
package com.zalmetix.school.student.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.object.Message;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.service.NativeService;

import java.util.ArrayList;

public class InboxAdapter extends BaseAdapter {

    private ArrayList<Message> mMessages = new ArrayList<Message>();

    @Override
    public int getCount() {
        return mMessages.size();
    }

    @Override
    public Object getItem(int i) {
        return mMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int i, View view, ViewGroup viewGroup) {
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_inbox, null);
        final TextView sender = (TextView)view.findViewById(R.id.sender);
        TextView message = (TextView)view.findViewById(R.id.message);
        ImageView priority = (ImageView)view.findViewById(R.id.icon);
        ImageView dismiss = (ImageView)view.findViewById(R.id.dismiss);
        // Maps the row position to the list from the end: with 3 messages, row 0 shows index 2,
        // the most recently added.
        final int reversedPosition = mMessages.size()-1-i;
        final Message shownMessage = (Message)getItem(reversedPosition);

        message.setText(shownMessage.getText());
        sender.setText(shownMessage.getSender());

        // None and Information share the info icon; a priority matching none of these branches
        // leaves the layout's default image.
        if(shownMessage.getPriority() == Message.Priority.None){
            priority.setImageResource(R.drawable.ic_message_info);
        }else if(shownMessage.getPriority() == Message.Priority.Information){
            priority.setImageResource(R.drawable.ic_message_info);
        }else if(shownMessage.getPriority() == Message.Priority.Question){
            priority.setImageResource(R.drawable.ic_message_question);
        }else if(shownMessage.getPriority() == Message.Priority.Warning){
            priority.setImageResource(R.drawable.ic_message_warning);
        }else if(shownMessage.getPriority() == Message.Priority.Stop){
            priority.setImageResource(R.drawable.ic_message_stop);
        }

        // The index is captured when the row is built, and removeItemAt checks it against the
        // current size before removing.
        dismiss.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                NativeService.getInstance().getInbox().dismiss(shownMessage);
                removeItemAt(reversedPosition);
                notifyDataSetChanged();
            }
        });

        return view;
    }

    /**
     * Adds without refreshing; the list changes on screen only after notifyDataSetChanged is
     * called.
     */
    public void addMessage(Message message) {
        mMessages.add(message);

    }

    /**
     * An index at or past the end is ignored, so a stale dismiss does not throw.
     */
    public void removeItemAt(int i){
        if(mMessages.size() > i){
            mMessages.remove(i);
        }
    }
}
