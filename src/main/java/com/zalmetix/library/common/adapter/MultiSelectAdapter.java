package com.zalmetix.library.common.adapter;

import android.os.Handler;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter which can be used for adapting any data into a List or Grid view.
 * This class contains the methods required for deleting and selecting multiple items of data.
 * The methods in the class can be overriden to provide a means to add your own UI onto the selected items
 */
public abstract class MultiSelectAdapter extends BaseAdapter {
	/**
	 * Holds item tokens from getItemAsToken, not list positions. The list is synchronized because
	 * selection can change off the handler thread.
	 */
	private List<Integer> mSelectedItems = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Set only when toggleSelectedIndex adds an item, and left as is by clearSelections; -1 until
	 * the first such add.
	 */
	private int mSelectedIndex = -1;
	private boolean mMultiSelectActive = false;
    protected Handler mHandler;
	
	protected MultiSelectAdapter(Handler handler) {
        super();
        mHandler = handler;
	}

	/**
	 * Method to apply the effect to the underlying view as to whether it is multiselecting or not,
	 * and whether the item with the given token is selected.
	 * @param tokenForIndex token of the item represented by the view
	 * @param itemView the view representing the item
	 */
	protected void performMultiSelectEffect(int tokenForIndex, View itemView) {
		// Branch order matters: an unselected item in multi-select gets the dashed border, a
		// selected one gets the solid border whether or not multi-select is on, and the
		// transparent reset clears the background of recycled views.
		if (isMultiSelectActive() && !getSelectedItems().contains(tokenForIndex)) {
			//Not selected while multiselecting, show dotted line
			itemView.setBackgroundResource(R.drawable.shape_square_secondarydash_border);
		}
        //Item is selected
        else if (getSelectedItems().contains(tokenForIndex)) {
            //Selected show solid line
            itemView.setBackgroundResource(R.drawable.shape_square_secondarysolid_border_transparentteriary_fill);
        }
		else {
			itemView.setBackgroundResource(android.R.color.transparent);
		}
	}
	
	/**
	 * Retrieves the items which are currently selected
	 */
	public List<Integer> getSelectedItems() {
		return mSelectedItems;
	}
	
	/**
	 * Retrives the selected items as an integer array
	 */
	public int[] getSelectedItemsAsIntArray() {
		// One list, held locked while it is copied
		List<Integer> selected = this.getSelectedItems();
		synchronized (selected) {
			int[] toReturn = new int[selected.size()];
			for (int i = 0; i < selected.size(); i++) {
				toReturn[i] = selected.get(i);
			}
			return toReturn;
		}
	}
	
	/**
	 * Clears any selected items
	 */
	public void clearSelections() {
		// Swaps in a new list instead of clearing the old one, so a list obtained earlier from
		// getSelectedItems keeps its old tokens.
		this.mSelectedItems = Collections.synchronizedList(new ArrayList<Integer>());
		this.mMultiSelectActive = false;
	}
	
	/**
	 * Selects all items from the underlying list
	 */
	public void selectAll() {
		this.mMultiSelectActive = true;
		// Clears in place; if getItem or getItemAsToken throws, the loop stops with a partial
		// selection while multi-select stays on.
		this.mSelectedItems.clear();
		try {
			for (int i = 0; i < getCount(); i++) {
                //Ask each item back for its unique integer value
				this.mSelectedItems.add(getItemAsToken(this.getItem(i)));
			}
		}
		catch (Exception e){
			Log.e(e);
		}		
	}
	
	/**
	 * Removes the item at the given position from the selection
	 * @param position
	 */
	public void removeItemAtIndex(int position) {
		// The position is turned into its token first, because the selection stores tokens.
		this.removeItem(getItemAsToken(getItem(position)));
		
		if (getSelectedItems().size() == 0) {
		    mMultiSelectActive = false;
		}
	}
	
	/**
	 * Values are stored as tokens with no duplicate check, so adding a token twice needs two
	 * removals.
	 */
	public void addItem(int... tokens) {
		for (int item : tokens) {
			this.getSelectedItems().add(item);
		}
	}

    /**
     * Removes the given tokens from the selection
     * @param tokens
     */
    public void removeItem(int... tokens) {
        for (int item : tokens) {
            // Cast to Integer so List.remove(Object) removes the token value rather than the
            // element at that index.
            this.getSelectedItems().remove((Integer) item);
        }
        if (getSelectedItems().size() == 0) {
            mMultiSelectActive = false;
        }
	}

    /**
     * Removes the given list of items from the underlying selection
     * @param itemsToRemove
     */
	public void removeItem(ArrayList<Integer> itemsToRemove) {
        // Ends multi-select even when tokens remain, unlike the varargs removeItem.
        this.getSelectedItems().removeAll(itemsToRemove);
        mMultiSelectActive = false;
    }

	public boolean isTokenSelected(int token) {
        if (getSelectedItems().contains(token)) {
            return true;
        }
        return false;
	}

    /**
     * Tokens are compared with equals, so an item must give an equal token on every call or it
     * cannot be found again to deselect.
     */
    public abstract Integer getItemAsToken(Object item);

	/**
	 * If the item at the given position was not selected, then the item id is added to the list of selected items.
	 * i.e. the item is selected.  If the item at the given position was selected, it is deselected.
	 * @param position
	 */
	public void toggleSelectedIndex(int position) {
        //Get the token for the index passed in
        Integer token = getItemAsToken(getItem(position));

        // Outside multi-select this acts as single selection: tapping the selected item clears
        // everything, and tapping another replaces the selection. In multi-select it toggles just
        // this token.
        if (isTokenSelected(token)) {
            if (mMultiSelectActive) {
			    removeItem(token);
            }
            else {
                clearSelections();
            }
		}
		else {
            if (!mMultiSelectActive) {
                clearSelections();
            }
			mSelectedIndex = position;
			addItem(token);
		}
        // Posted rather than called directly, so views and listeners update later on the handler's
        // thread.
        notifyDataSetChangedSafe();
	}
	
	/**
	 * Gets the currently selected index on the underlying list/grid
	 */
	public int getSelectedIndex() {
		return this.mSelectedIndex;
	}
	
	public boolean isMultiSelectActive() {
		return this.mMultiSelectActive;
	}
	
	public void setMultiSelectActive(boolean multiSelect) {
		this.mMultiSelectActive = multiSelect;
	}
	
	/**
	 * Implementation of an onclick listener for the underlying list/grid.
	 * This is to be put onto the list which is caught when the event happens.
	 */
	public class SelectingOnItemClickListener implements AdapterView.OnItemClickListener {
		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public void onItemClick(AdapterView<?> adapter, View view, int index,
				long id) {
			toggleSelectedIndex(index);
		}
	}
	
	/**
	 * An implemenetation of a {@link AdapterView.OnItemLongClickListener} which can be used to select items.
	 *
	 */
	public class SelectingOnItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private AbsListView mListView;
		
		public SelectingOnItemLongClickListener(AbsListView listView) {
			this.mListView = listView;
		}
		
		/* (non-Javadoc)
		 * @see android.widget.AdapterView.OnItemLongClickListener#onItemLongClick(android.widget.AdapterView, android.view.View, int, long)
		 */
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view,
				int index, long id) {
			
			if (this.mListView != null) {
				this.mListView.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
			}
			
			
			// A long press turns multi-select on. If multi-select is already on, it behaves like a
			// plain click.
			if (isMultiSelectActive()) {
				//Already in multiselection mode, this must be an additional item so toggle it
				toggleSelectedIndex(index);
			}
			else {
				//Not in a multi-selection
				if (!isTokenSelected(getItemAsToken(getItem(index)))) {
					//This item is not selected yet, so we can select it.
					setMultiSelectActive(true);
					toggleSelectedIndex(index);
				}
				else {
					//The current item must be selected, so we shouldn't select anymore
                    setMultiSelectActive(true);
					//Tell the adapter to refresh the selection
					notifyDataSetChangedSafe();
				}
			}
			// Returning true consumes the long press, so the item click listener does not also
			// fire.
			return true;
		}
	}

    /**
     * An interface representing the contract whereby a class or fragment can listen for when something is selected
     * or nothing is selected
     */
    public static interface OnSelectionChangedListener {
        public void onSomethingSelected();
        public void onNothingSelected();
    }

    /**
     * Effectively a decoration on the {@link android.widget.BaseAdapter#notifyDataSetChanged()} method which can be
     * listend to to know when the backing list needs to be notified
     */
    public static interface OnNotifyDataSetChangedListener {
        public void onNotifyDataSetChanged();
    }

    private OnNotifyDataSetChangedListener mNotifyListener;
    private OnSelectionChangedListener mSelectionListener;

    public void addOnNotifyDataSetChangedListener(OnNotifyDataSetChangedListener l) {
        // Keeps one listener only; a second call replaces the first.
        mNotifyListener = l;
    }
    public void setOnSelectionChangedListener(OnSelectionChangedListener l) {
        mSelectionListener = l;
    }

    /**
     * Use this in place of {@link android.widget.BaseAdapter#notifyDataSetChanged()} so that the notification
     * always happens on the handler's thread if another thread has called it.
     */
    public void notifyDataSetChangedSafe() {
        // The lock covers only the post; notifyDataSetChanged runs later on the handler's thread.
        synchronized (this) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();

        if (mNotifyListener != null) {
            mNotifyListener.onNotifyDataSetChanged();
        }
        if (mSelectionListener != null) {
            //Let the listener know
            if (getSelectedItems().size() > 0) {
                mSelectionListener.onSomethingSelected();
            }
            else {
                mSelectionListener.onNothingSelected();
            }
        }
    }
}
