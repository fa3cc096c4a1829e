/*
 * Lists survey results as a legend: each row shows the result's colour swatch and its name with
 * its percentage rounded to one decimal place.
 */
package com.zalmetix.school.student.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalmetix.decatur.object.SurveyResults;
import com.zalmetix.school.student.R;

import java.util.List;

public class LegendaryAdapter extends BaseAdapter {

    private List<SurveyResults.SurveyResult> mResults;

    public LegendaryAdapter(List<SurveyResults.SurveyResult> surveyResults) {
        mResults = surveyResults;
    }

    @Override
    public int getCount() {
        return mResults.size();
    }

    @Override
    public Object getItem(int i) {
        return mResults.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        // Inflated with no parent on every call, so the passed view is never reused.
        view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_legend, null);

        //view set background colour here.
        View colorView = view.findViewById(R.id.colorView);
        SurveyResults.SurveyResult result = mResults.get(i);
        colorView.setBackgroundColor(result.getColor() );

        TextView text = (TextView)view.findViewById(R.id.text);
        // Rounds to one decimal by scaling, rounding and scaling back: 33.333 becomes 333.33, then
        // 333, then 33.3, shown as "Name (33.3%)".
        float percent = result.getPercentage()*10;
        percent = Math.round(percent);
        percent =  percent/10;

        text.setText(result.getName()+" ("+percent+"%)");

        return view;
    }
}
