/*
 * Lists the students who have answered the current Q&A session, fastest first.
 * notifyDataSetChanged rebuilds the list from the session's response list before telling
 * observers, so the list is refreshed through that method and not edited directly. The rebuild
 * happens under the list's lock, and getCount and getItem take the same lock, so they see either
 * the old list or the new one in full. Each row shows the student's name, a correct or incorrect
 * mark once the student has answered, and the answer time.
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
import com.zalmetix.school.student.R;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

public class QandAAnswerAdapter extends BaseAdapter {
    private List<QandAStudent> mStudents = Collections.synchronizedList(new ArrayList<QandAStudent>());


    private QandASession mQandASession;

    public QandAAnswerAdapter(QandASession qandsSession) {
        this.mQandASession = qandsSession;


    }

    @Override
    public int getCount() {
        synchronized (mStudents) {
            return mStudents.size();
        }
    }

    @Override
    public Object getItem(int i) {
        synchronized (mStudents) {
            // Out-of-range positions return null, and getView then leaves the row unfilled.
            return i < mStudents.size() && i>=0 ? mStudents.get(i) : null;
        }
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        View toReturn = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.listitem_answer, null);
        final TextView studentNameTextView = (TextView)toReturn.findViewById(R.id.studentName);
        final TextView answerTimeTextView = (TextView)toReturn.findViewById(R.id.answerTime);
        final ImageView correctOrNot = (ImageView)toReturn.findViewById(R.id.correctOrNot);

        final QandAStudent student = (QandAStudent)getItem(i);
        if(null != student){
            try{

                if(student.hasAnswered()){
                    if(student.hasAnsweredCorrectly()){
                        correctOrNot.setImageResource(R.drawable.ic_icon_qanda_correct_small);
                    }else{
                        correctOrNot.setImageResource(R.drawable.ic_icon_qanda_incorrect_small);
                    }
                }

                studentNameTextView.setText(student.getName());
                // Divides the time by 1000 and shows two decimals: 2500 becomes "2.50" and 800
                // becomes "0.80". A zero or negative result leaves the field blank.
                float answerTime = student.getAnswerTime()/1000.0f;
                if(answerTime >0){
                    DecimalFormat df = new DecimalFormat("#0.00");
                    String s=df.format(answerTime);
                    answerTimeTextView.setText(String.valueOf(s));
                }else{
                    answerTimeTextView.setText("");
                }

            }catch(CoreMissingException ex){
                // A missing core hides the whole row instead of showing partial data.
                toReturn.setVisibility(View.GONE);
                Log.e(ex);
            }


        }

        return toReturn;
    }

    @Override
    public void notifyDataSetChanged() {
        HashMap<Float, QandAStudent> students = new HashMap<Float, QandAStudent>();
        try{
            // Returning here skips both the rebuild and the observer notification, so the list
            // keeps its previous contents.
            if(mQandASession == null || mQandASession.getResponseList() == null) return;
            for(int i=0;i<mQandASession.getResponseList().getCount();i++){
                QandAStudent student;

                try{
                    // Tokens that no longer resolve to a student are skipped.
                    student = new QandAStudent(mQandASession,mQandASession.getResponseList().getTokenAtIndex(i));

                }catch(InvalidTokenException ex){
                    continue;
                }

                Float studentAnswerTime = student.getAnswerTime();

                // Students whose answer time is -1 are left off the list.
                if(studentAnswerTime != -1){

                    // nudge equal answer times so every student keeps a unique key
                    while(students.containsKey(studentAnswerTime)){
                        // Example: two students at 2500 get keys 2500 and the next float above it,
                        // so the one read first sorts first.
                        studentAnswerTime=Math.nextUp(studentAnswerTime);
                    }

                    students.put(studentAnswerTime, student);
                }
            }

            synchronized (mStudents) {
                mStudents.clear();
                // The TreeSet orders the times ascending, which puts the fastest answer first.
                SortedSet<Float> keys = new TreeSet<Float>(students.keySet());
                for (Float key : keys) {
                    mStudents.add(students.get(key));
                }
            }
        }catch(Exception ex){
            Log.e(ex);
        }

        super.notifyDataSetChanged();
    }
}
