/*
 * Shows a survey's answers as tappable rows, each with a colour swatch picked from
 * SurveyFragment.COLOURS by position. The first tap on any row stores that answer index in the
 * survey and calls the listener once. Every later tap on any row of the same adapter is ignored.
 * The nested YesNoAdapter reuses the base row and swaps the swatch for yes, no and maybe flag
 * icons with tinted button backgrounds.
 */
package com.zalmetix.school.student.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.object.Survey;
import com.zalmetix.school.student.R;
import com.zalmetix.school.student.fragment.SurveyFragment;

import java.util.Arrays;
import java.util.List;

public class MultiChoiceAdapter extends BaseAdapter {

    protected OnSurveyResponseListenable mListener;
    /**
     * Only stored and returned through setSelected and getSelected; building rows and handling
     * taps never read it.
     */
    private int mSelected = 0;
    protected List<String> mLabels = null;
    /**
     * One-shot flag shared by all rows: it is set on the first tap and never reset in this class.
     */
    private boolean mSelectionMade = false;
    protected Survey mSurvey;
    /**
     * Holds the swatch of the most recently built row; YesNoAdapter relies on it pointing at the
     * row that super.getView just returned.
     */
    View choiceColor;


    public MultiChoiceAdapter(Survey survey, OnSurveyResponseListenable listener){
        mListener = listener;
        this.mSurvey = survey;
        this.mLabels = Arrays.asList(survey.getAnswers());
    }

    @Override
    public int getCount() {
        return mLabels.size();
    }

    @Override
    public Object getItem(int i) {
        return mLabels.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    public void setSelected(int selected) {
        this.mSelected = selected;
    }

    public int getSelected() {
        return mSelected;
    }

    public static interface OnSurveyResponseListenable{
        void onResponse();
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        final ViewGroup toReturn = (ViewGroup)LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_multichoice_answer,null);
        TextView answerLabel = (TextView)toReturn.findViewById(R.id.answerLabel);

        if(mLabels != null){
            answerLabel.setText(mLabels.get(position));
        }

        View button = toReturn.findViewById(R.id.button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!mSelectionMade){
                    mSelectionMade = true;
                    mSurvey.setAnswer(position);
                    mListener.onResponse();
                }
            }
        });

        ImageView icon = (ImageView)toReturn.findViewById(R.id.answerIcon);
        icon.setVisibility(View.GONE);
        choiceColor = toReturn.findViewById(R.id.answerColorCode);
        choiceColor.setVisibility(View.VISIBLE);
        // The position indexes COLOURS directly, so the number of answers must not exceed that
        // array's length.
        choiceColor.setBackgroundColor( SurveyFragment.COLOURS[position] );


        return toReturn;
    }

    public static class YesNoAdapter extends MultiChoiceAdapter{

        public YesNoAdapter(Survey survey, OnSurveyResponseListenable listener) {
            super(survey, listener);
        }

        @Override
        public View getView(int position, View view, ViewGroup viewGroup) {
            // Must run first, because it builds the row and sets choiceColor, which is hidden
            // below.
            View toReturn = super.getView(position, view, viewGroup);
            View button = toReturn.findViewById(R.id.button);

            // Position 0 is yes (green), 1 is no (red), and any other position gets the neutral
            // selector; only positions 0 to 2 get a flag icon.
            if(position == 0)button.setBackgroundResource(R.drawable.selector_transparent_green);
            else if(position == 1)button.setBackgroundResource(R.drawable.selector_transparent_red);
            else button.setBackgroundResource(R.drawable.selector_transparent);

            ImageView icon = (ImageView)toReturn.findViewById(R.id.answerIcon);
            icon.setVisibility(View.VISIBLE);
            choiceColor.setVisibility(View.GONE);

            if(position == 0)icon.setImageResource(R.drawable.ic_flag_yes);
            else if(position == 1)icon.setImageResource(R.drawable.ic_flag_no);
            else if(position == 2)icon.setImageResource(R.drawable.ic_flag_maybe);

            return toReturn;
        }
    }

}
