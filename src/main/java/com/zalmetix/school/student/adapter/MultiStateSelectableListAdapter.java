/*
 * Extends the selectable list so that each row cycles through several labels. Row i's labels are
 * labels[i]: index 0 shows while the row is unselected, and selecting the same row again steps
 * through index 1 and up, wrapping back to 1. Selecting a different row resets every row to its
 * first label.
 */
package com.zalmetix.school.student.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalmetix.library.common.adapter.SelectableListAdapter;
import com.zalmetix.school.student.R;

public class MultiStateSelectableListAdapter extends SelectableListAdapter{

    private int[] mStates;
    private String[][] mStateLabels;

    public MultiStateSelectableListAdapter(String[][] labels){
        this.mStateLabels = labels;

        this.resetAllLabelStates();

        String[] initialLabels = new String[labels.length];
        for(int i=0; i<labels.length; i++){
            initialLabels[i] = labels[i][0];
        }

        this.mLabels = initialLabels;

        this.mEnabled = new boolean[this.mLabels.length];
        for(int i=0; i<this.mLabels.length;i++){
            this.mEnabled[i] = true;
        }

        this.mIsCheckableList = true;
    }

    private void resetAllLabelStates() {
        mStates = new int[mStateLabels.length];
        for(int i=0; i<mStateLabels.length;i++){
            mStates[i] = 0;
        }
    }

    /**
     * With three labels for a row, the first selection shows label 1, the next shows label 2, and
     * the next wraps back to label 1. Label 0 returns only when another row is selected, so a row
     * needs at least two labels to be selectable.
     */
    @Override
    public void setSelected(int selected) {
        if(getSelected() == selected){

            int labelsForSelectedIndex = mStateLabels[selected].length;
            //increase selected state
            mStates[selected]++;

            if(mStates[selected] >= labelsForSelectedIndex){
                mStates[selected] =1;
            }
        }else{
            resetAllLabelStates();
            super.setSelected(selected);
            mStates[selected] = 1;
        }
    }

    public int getState(int index){
        return mStates[index];
    }

    /**
     * setSelected may advance the state, but the reset that follows discards it and the given
     * state is set directly. The state must be a valid label index for that row.
     */
    public void setSelectedAndState(int selected, int state){
        this.setSelected(selected);
        resetAllLabelStates();
        mStates[selected]=state;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        View toReturn = super.getView(position,view, viewGroup);

        TextView textView = (TextView)toReturn.findViewById(R.id.text);
        textView.setText(mStateLabels[position][mStates[position]]);

        return toReturn;
    }
}
