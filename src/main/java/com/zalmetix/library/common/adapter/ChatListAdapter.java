package com.zalmetix.library.common.adapter;

import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmetix.decatur.object.ChatElement;

import java.util.ArrayList;

/**
 * Lists the elements of a chat. A message row shows its sender above its text. A join or leave row
 * shows one line, made from {@link #getHasJoined()} or {@link #getHasLeft()} with the member's
 * name.
 */
public abstract class ChatListAdapter extends BaseAdapter {

	private LayoutInflater mInflater;
	/**
	 * The list given to the constructor; added elements go into it.
	 */
	private ArrayList<ChatElement> mHistory;

	public ChatListAdapter(FragmentActivity activity, ArrayList<ChatElement> history) {
		mInflater = LayoutInflater.from(activity);
		mHistory = history;
	}

	/**
	 * @return the text of a join row, with one %s for the member's name
	 */
	public abstract String getHasJoined();

	/**
	 * @return the text of a leave row, with one %s for the member's name
	 */
	public abstract String getHasLeft();

	/**
	 * Appends an element. The caller calls notifyDataSetChanged afterwards, on the UI thread.
	 */
	public void addChatElement(FragmentActivity activity, ChatElement element) {
		mHistory.add(element);
	}

	@Override
	public int getCount() {
		return mHistory.size();
	}

	@Override
	public Object getItem(int position) {
		return mHistory.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = mInflater.inflate(android.R.layout.simple_list_item_2, parent, false);
		}
		TextView firstLine = (TextView) convertView.findViewById(android.R.id.text1);
		TextView secondLine = (TextView) convertView.findViewById(android.R.id.text2);

		ChatElement element = mHistory.get(position);

		if (element.getType() == ChatElement.TYPE_JOINED) {
			firstLine.setText(String.format(getHasJoined(), element.getSender()));
			secondLine.setVisibility(View.GONE);
		}
		else if (element.getType() == ChatElement.TYPE_LEFT) {
			firstLine.setText(String.format(getHasLeft(), element.getSender()));
			secondLine.setVisibility(View.GONE);
		}
		else {
			firstLine.setText(element.getSender());
			secondLine.setText(element.getText());
			secondLine.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
}
