// Stand-in for the absent native client core (com.zalmetix.decatur): a small in-process replacement.
package com.zalmetix.decatur.object;

import java.util.ArrayList;

/**
 * The published results of a survey: per answer its count, its share and its sector of the chart.
 */
public class SurveyResults {

    public static class SurveyResult {

        private final String mName;
        private final int mCount;
        private final float mPercentage;
        private final float mDegrees;
        private int mColor = 0;

        SurveyResult(String name, int count, int total) {
            mName = name;
            mCount = count;
            mPercentage = total == 0 ? 0f : count * 100f / total;
            mDegrees = total == 0 ? 0f : count * 360f / total;
        }

        public String getName() {
            return mName;
        }

        public int getCount() {
            return mCount;
        }

        /**
         * 0 to 100.
         */
        public float getPercentage() {
            return mPercentage;
        }

        /**
         * The sector's angle in degrees; all results together make 360.
         */
        public float getRadians() {
            return mDegrees;
        }

        public int getColor() {
            return mColor;
        }

        public void setColor(int argb) {
            mColor = argb;
        }
    }

    private final int mToken = Session.nextToken();
    private final String mQuestion;
    private final ArrayList<SurveyResult> mResults = new ArrayList<SurveyResult>();

    /**
     * Called by the tutor console stand-in with the count of each answer.
     */
    public SurveyResults(String question, String[] answers, int[] counts) {
        mQuestion = question;
        int total = 0;
        for (int count : counts) {
            total += count;
        }
        for (int i = 0; i < answers.length; i++) {
            mResults.add(new SurveyResult(answers[i], counts[i], total));
        }
    }

    public int getToken() {
        return mToken;
    }

    public String getQuestion() {
        return mQuestion;
    }

    public ArrayList<SurveyResult> getResults() {
        return mResults;
    }
}
