/*
 * Lays out one child view per adapter item in a LinearLayout and rebuilds them all whenever the
 * adapter reports a change. setAdapter moves the observer from the old adapter to the new one and
 * runs onChanged at once. onChanged removes the current children and hands them back to getView in
 * order for reuse. It also sets the list selector as each item's background, attaches click
 * handlers that pass on position and item id, and adds each child at wrap-content size.
 * onInvalidated only removes the children.
 */
package com.zalmetix.library.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A ListView replacement that simply models the LinearLayout.
 */
public class LinearListView extends LinearLayout{

    private BaseAdapter mAdapter;
    private Observer mObserver;
    private AdapterView.OnItemClickListener mOnItemClickListener;
    private AdapterView.OnItemLongClickListener mOnItemLongClickListener;
    /**
     * Drawable resource for item backgrounds; -1 means none.
     */
    private int mListSelector = -1;

    public LinearListView(Context context) {
        super(context);
        init();
    }

    public LinearListView(Context context, AttributeSet attrs){
        super(context, attrs);
        init();
    }

    @SuppressLint("NewApi")
    public LinearListView(Context context, AttributeSet attrs, int defStyle){
        super(context,attrs,defStyle);
        init();
    }

    private void init(){
        mObserver=new Observer();
    }

    public void setAdapter(BaseAdapter adapter){
        // Unregistering first stops the old adapter from rebuilding this view.
        if(mAdapter!=null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter=adapter;
        adapter.registerDataSetObserver(mObserver);
        // Builds the children now instead of waiting for the adapter to notify.
        mObserver.onChanged();
    }

    public void setOnItemClickListener(AdapterView.OnItemClickListener listener){
        mOnItemClickListener = listener;
    }

    public void setOnItemLongClickListener(AdapterView.OnItemLongClickListener listener){
        mOnItemLongClickListener = listener;
    }

    public void setListSelector(int resid){
        mListSelector = resid;
    }

    private class Observer extends DataSetObserver{

        public Observer(){
            super();
        }

		/*
         * Use the views that already exist, if available and if required.
		 */
        @Override
        public void onChanged() {
            // Retrieve the old views
            final List<View> oldViews=new ArrayList<View>(getChildCount());
            // Children are copied before removeAllViews so they can serve as convertView. Spare
            // old views are dropped, and items beyond them get null.
            for(int i=0;i<getChildCount();i++){
                oldViews.add(getChildAt(i));
            }
            Iterator<View> iter=oldViews.iterator();

            // Remove them
            removeAllViews();

            // Add new ones
            for(int i=0;i<mAdapter.getCount();i++){
                // A final copy of i is captured by the listeners, which pass on it and the
                // adapter's id for it.
                final int index=i;
                // Get a view to use
                View toAdd=iter.hasNext() ? iter.next() : null;
                // Item i is offered the view that was child i.
                toAdd=mAdapter.getView(i, toAdd, LinearListView.this);

                if(mListSelector!=-1)
                    toAdd.setBackgroundResource(mListSelector);

                // Set the events
                toAdd.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The AdapterView argument is null, as no AdapterView exists here.
                        if(mOnItemClickListener!=null)
                            mOnItemClickListener.onItemClick(null,v,index, mAdapter.getItemId(index));
                    }
                });
                toAdd.setOnLongClickListener(new OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        if(mOnItemLongClickListener!=null){
                            mOnItemLongClickListener.onItemLongClick(null, v,index, mAdapter.getItemId(index));
                        }
                        // Returning true consumes the long press even with no listener, so no
                        // click follows it.
                        return true;
                    }
                });

                // Track it
                addView(toAdd, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            }

            super.onChanged();
        }

        @Override
        public void onInvalidated() {
            // No children remain until the next onChanged.
            removeAllViews();
            super.onInvalidated();
        }
    }
}
