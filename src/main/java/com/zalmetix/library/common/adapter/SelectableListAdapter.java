package com.zalmetix.library.common.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalmetix.library.R;

//TODO: Check carefully that the view is actually cleaned up or re-used correctly
public class SelectableListAdapter extends BaseAdapter {
	
	protected String [] mLabels;

    protected String [] mSubLabels;

    /**
     * -1 means no row is ticked.
     */
    protected int mSelected = -1;
		
	protected boolean [] mEnabled;
	
	protected boolean mIsCheckableList = false;
	
	/**
	 * Leaves mLabels and mEnabled null; a subclass must set both before getCount, isEnabled or
	 * getView are called.
	 */
	protected SelectableListAdapter() {
		
	}

    /**
     * This constructor allows you to do list items with a sub text
     * @param labels array of string values of items to add in list
     * @param subLabels array of sub text values for the items
     * @param checkable if items are checkable or not
     */
    public SelectableListAdapter(String [] labels, String [] subLabels, boolean checkable) {
        // Delegates so that every item starts enabled.
        this(labels);
        mSubLabels = subLabels;
        mIsCheckableList = checkable;
    }

    /**
     * Used if list needs neither sub text nor check boxes
     * @param labels
     */
	public SelectableListAdapter(String [] labels) {
		mLabels = labels;
		
		// Every item starts enabled; setEnabledFields can replace the flags later.
		mEnabled = new boolean[mLabels.length];
		
		for (int i = 0; i < mLabels.length; i++) {
			mEnabled[i] = true;
		}
	}

    /**
     * Used if list does not need sub text
     * @param labels
     * @param checkable
     */
    public SelectableListAdapter(String [] labels, boolean checkable) {
        mLabels = labels;

        mEnabled = new boolean[mLabels.length];

        for (int i = 0; i < mLabels.length; i++) {
            mEnabled[i] = true;
        }
        mIsCheckableList = checkable;
    }
	
	@Override
	public int getCount() {
		return mLabels.length;
	}

	@Override
	public Object getItem(int position) {
		return mLabels[position];
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	/**
	 * Gets the index of the selected item 
	 */
	public int getSelected() {
		return mSelected;
	}
	
	/**
	 * Sets the selected item index
	 * @param index
	 */
	public void setSelected(int index) {
		mSelected = index;
	}
	
	public void setEnabledFields(boolean [] enabled) {
		// The array is indexed by position in isEnabled, so it must be at least as long as the
		// labels.
		this.mEnabled = enabled;
	}
			
	@Override
	public boolean isEnabled(int position) {
		return mEnabled[position];
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//Reuse the recycled view if there is one
		View toReturn = convertView;
		
		if (toReturn == null) {
			LayoutInflater linflater = LayoutInflater.from(parent.getContext());
			toReturn = linflater.inflate(R.layout.listitem_netsupport_dropdown_item, null);
		}
		
		TextView textLabel = (TextView) toReturn.findViewById(R.id.text);
        TextView subTextLabel = (TextView) toReturn.findViewById(R.id.subtext);
		
		//Colour the label depending on whether it is enabled or not
		if (isEnabled(position)) {
			textLabel.setTextColor(Color.BLACK);
		}
		else {
			// Disabled rows use a fixed opaque colour instead of black.
			textLabel.setTextColor(0xffc5c5c5);
		}
		textLabel.setText(mLabels[position]);

        //Hide the bottom divider if we are at the end of the list
        View divider = toReturn.findViewById(R.id.divider);
        // Only the last row hides its divider. INVISIBLE keeps the space, so all rows stay the
        // same height.
        if (position == getCount() - 1) {
            divider.setVisibility(View.INVISIBLE);
        }
        else {
            divider.setVisibility(View.VISIBLE);
        }

        if (mSubLabels != null) {
            subTextLabel.setVisibility(View.VISIBLE);
            // When sub labels are given, the array must be at least as long as the labels.
            subTextLabel.setText(mSubLabels[position]);
        }
        else {
            subTextLabel.setVisibility(View.GONE);
        }

		//Get the tick box and enable or disable depending on what has been set
        CheckBox tick = (CheckBox) toReturn.findViewById(R.id.tick);
		if (mIsCheckableList) {
            tick.setVisibility(View.VISIBLE);
			// The tick is set on every bind because rows are recycled; only the row at mSelected
			// is checked.
			if (position == mSelected) {
				tick.setChecked(true);
			}
			else {
				tick.setChecked(false);
			}
		}
		else {
            tick.setVisibility(View.GONE);
			//TODO need a drop down icon depending on whether it is enabled or not
		}
						
		return toReturn;
	}
	
}
