package com.zalmetix.library.common.adapter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Adapter for the hidden spinner of an action bar overflow icon. The dropdown shows an optional
 * title row and then one row per {@link OverflowItem}, with its icon and label.
 * 
 * <br><br>
 * The spinner has no item selected listener, so choosing a row runs the item's onClick from the
 * row itself.
 */
public class OverflowAdapter extends BaseAdapter {

	/**
	 * One entry of the overflow menu.
	 */
	public interface OverflowItem {
		public void onClick();

		public String getLabel();

		public Drawable getIcon();
	}

	private String mTitle;
	private OverflowItem[] mItems;

	/**
	 * @param title shown as the first row, or null for no title row
	 */
	public OverflowAdapter(String title, OverflowItem[] items) {
		mTitle = title;
		mItems = items;
	}

	/**
	 * 1 when there is a title row before the items, otherwise 0.
	 */
	private int getTitleRowCount() {
		return mTitle == null ? 0 : 1;
	}

	@Override
	public int getCount() {
		return getTitleRowCount() + mItems.length;
	}

	/**
	 * The title for the title row, otherwise the {@link OverflowItem}.
	 */
	@Override
	public Object getItem(int position) {
		if (position < getTitleRowCount()) {
			return mTitle;
		}
		return mItems[position - getTitleRowCount()];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(android.R.layout.simple_spinner_item, position, parent);
	}

	@Override
	public View getDropDownView(final int position, View convertView, final ViewGroup parent) {
		// Rows are built fresh, so a recycled row never keeps another item's click listener.
		View row = getRow(android.R.layout.simple_spinner_dropdown_item, position, parent);

		if (position >= getTitleRowCount()) {
			final OverflowItem item = mItems[position - getTitleRowCount()];

			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The row takes the click from the dropdown list, so the click is passed on to
					// the list to let the spinner close its dropdown, then the item runs.
					((AdapterView<?>) parent).performItemClick(v, position, getItemId(position));
					item.onClick();
				}
			});
		}
		return row;
	}

	private View getRow(int layout, int position, ViewGroup parent) {
		TextView row = (TextView) LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

		if (position < getTitleRowCount()) {
			row.setText(mTitle);
		}
		else {
			OverflowItem item = mItems[position - getTitleRowCount()];
			row.setText(item.getLabel());
			row.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
		}
		return row;
	}
}
