/*
 * Adapts a Q&A session's registered student list for display. Every getView call builds a fresh
 * row and a fresh QandAStudent from the token at that position. Each row shows the name, a team
 * colour when the student has a team, and then either an excluded look or the student's answer
 * state, finishing position and answer time. A missing session or student list gives 0 rows and
 * null items. Core errors are logged, and the row is returned as far as it was filled.
 */
package com.zalmetix.school.student.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.InvalidTokenException;
import com.zalmetix.decatur.object.QandASession;
import com.zalmetix.decatur.object.QandAStudent;
import com.zalmetix.decatur.object.QandATeam;
import com.zalmetix.school.student.R;

import java.text.DecimalFormat;

/**
 * An adapter to the list of students registered to a Q&A Session.
 */
public class QandAStudentAdapter extends BaseAdapter {

    private QandASession mSession;

    public QandAStudentAdapter(QandASession session){
        this.mSession = session;
    }

    @Override
    public int getCount(){
        // Logs the session and the list when either is missing, so an empty list can be traced.
        if(mSession != null && mSession.getStudentList() != null){
            return mSession.getStudentList().getCount();
        }else{
            Log.e("QandAStudentAdapter","Session: "+mSession+" StudentList: "+(mSession==null?"null":mSession.getStudentList()));
        }
        return 0;
    }

    @Override
    public Object getItem(int i) {
        if(mSession == null || mSession.getStudentList() == null) return null;
        QandAStudent student = null;

        // Builds a new QandAStudent from the token on every call. Any exception is logged and
        // yields null, and getView then leaves the row as inflated.
        try{
            student = new QandAStudent(mSession,mSession.getStudentList().getTokenAtIndex(i));
        }catch(Exception ex){
            Log.e(ex);
        }

        return  student;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View toReturn = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_student, null);
        TextView studentName = (TextView)toReturn.findViewById(R.id.studentName);
        ImageView correctOrNot = (ImageView)toReturn.findViewById(R.id.correctOrNot);
        View teamColour = toReturn.findViewById(R.id.teamColour);

        TextView answerTime = (TextView)toReturn.findViewById(R.id.answerTime);
        View studentContainer = toReturn.findViewById(R.id.studentContainer);
        TextView answerPosition = (TextView)toReturn.findViewById(R.id.position);
        QandAStudent student = (QandAStudent)getItem(i);
        try{
            if(student!=null){

                studentName.setText(student.getName());
                // A team of -1 means no team, and a team token that cannot be resolved also hides
                // the swatch; only a resolved team shows its colour.
                if(student.getTeam() != -1){
                    try{
                        QandATeam team = new QandATeam(student,student.getTeam());
                        int teamColourInt = team.getColour();
                        teamColour.setBackgroundColor(teamColourInt);

                        teamColour.setVisibility(View.VISIBLE);
                    }catch(InvalidTokenException ex){
                        teamColour.setVisibility(View.GONE);
                    }
                }else{
                    teamColour.setVisibility(View.GONE);
                }


                // Excluded students skip the position, answer mark and time, so those views keep
                // their layout defaults.
                if(student.isExcluded()){
                    studentContainer.setBackgroundResource(R.drawable.shape_rounded_excluded_grey);
                    correctOrNot.setImageResource(R.drawable.ic_icon_qanda_excluded);
                }else{
                    // Positions start at 1; a value of zero or below hides the position badge.
                    if( student.getPosition() > 0){
                        answerPosition.setText(String.valueOf(student.getPosition()));
                        answerPosition.setVisibility(View.VISIBLE);
                    }else{
                        answerPosition.setVisibility(View.GONE);
                    }

                    // Three looks: correct (green), incorrect (red), and not yet answered, which
                    // shows the student icon with an outline.
                    if(student.hasAnswered()){
                        if(student.hasAnsweredCorrectly()){
                            correctOrNot.setImageResource(R.drawable.ic_icon_qanda_correct);
                            studentContainer.setBackgroundResource(R.drawable.shape_gradient_green_to_green);
                        }else{
                            correctOrNot.setImageResource(R.drawable.ic_icon_qanda_incorrect);
                            studentContainer.setBackgroundResource(R.drawable.shape_gradient_red_to_red);

                        }
                    }else{
                        correctOrNot.setImageResource(R.drawable.ic_icon_student);
                        studentContainer.setBackgroundResource(R.drawable.shape_rounded_primary_color_outline);
                    }

                    // Divides the time by 1000 and shows two decimals, so 1234 becomes "1.23"; a
                    // zero or negative time clears the field.
                    if(student.getAnswerTime()>0){
                        try{
                            DecimalFormat df = new DecimalFormat("#0.00");
                            String s=df.format(student.getAnswerTime()/1000.0f);
                            answerTime.setText(String.valueOf(s));
                        }catch(CoreMissingException ex){
                            Log.e(ex);
                        }
                    }else{
                        answerTime.setText("");
                    }
                }



            }
        }catch(CoreMissingException ex){
            Log.e(ex);
        }

        return toReturn;
    }
}
