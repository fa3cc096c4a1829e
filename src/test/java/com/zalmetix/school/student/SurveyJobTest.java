/*
 * Exercises surveys and their results after signing in to room R1 served by TutorConsole. The
 * tutor sends, closes and replaces surveys, feeds in other students' answers and publishes
 * results. After each pump the test checks the top screen, its texts, the answer grid and the
 * results chart. The helpers read the top activity on every call, so they always see the current
 * screen. assertResults draws the pie chart into a recording Canvas so the drawn sectors and their
 * colours can be compared with the expected shares.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.library.view.LinearListView;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.SurveyFragment;
import com.zalmetix.school.student.fragment.SurveyResultsFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Surveys from the tutor stand-in and their results, from the app's launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class SurveyJobTest {
    /**
     * Screens are identified by comparing these names with the top activity's intent action.
     */
    private static final String SURVEY = SurveyFragment.class.getCanonicalName();
    private static final String RESULTS = SurveyResultsFragment.class.getCanonicalName();
    private static final String CONNECTED = ConnectedFragment.class.getCanonicalName();

    private Host host;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    /** Launches the app and signs in to the room the tutor serves. */
    private TutorConsole signIn() {
        // Serving R1 before signing in makes the session live as soon as signIn returns, so
        // surveys sent next reach the student.
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("R1");
        host.signIn("Ann Lee", "R1");
        return tutor;
    }

    private String screen() {
        return host.top().getIntent().getAction();
    }

    private List<String> texts() {
        return Host.texts(host.top().getWindow().getDecorView());
    }

    private GridView answers() {
        return (GridView) host.top().findViewById(R.id.listview);
    }

    /**
     * Assumes the view's background is a ColorDrawable; any other background throws
     * ClassCastException.
     */
    private static int colour(View view) {
        return ((ColorDrawable) view.getBackground()).getColor();
    }

    /** The legend rows and the chart's sectors (as drawn) against the expected shares. */
    private void assertResults(String[] legend, float[] degrees) {
        // The legend needs one row per answer, in the order of SurveyFragment.COLOURS.
        LinearListView rows = (LinearListView) host.top().findViewById(R.id.legend);
        assertEquals(legend.length, rows.getChildCount());
        final List<Float> sweeps = new ArrayList<Float>();
        final List<Integer> colours = new ArrayList<Integer>();
        // This Canvas renders nothing; it only records each drawArc call's sweep and paint colour,
        // in drawing order, so sector i can be matched with legend row i.
        host.top().findViewById(R.id.pieChart).draw(new Canvas() {
            @Override
            public void drawArc(RectF oval, float start, float sweep, boolean useCenter, Paint paint) {
                sweeps.add(sweep);
                colours.add(paint.getColor());
            }
        });
        assertEquals(legend.length, sweeps.size());
        for (int i = 0; i < legend.length; i++) {
            assertEquals(legend[i], Host.texts(rows.getChildAt(i)).get(0));
            assertEquals(SurveyFragment.COLOURS[i], colour(rows.getChildAt(i).findViewById(R.id.colorView)));
            // A tolerance of 0.01 degrees absorbs float rounding, for example 360 × 1/3 = 120.
            assertEquals(degrees[i], sweeps.get(i), 0.01f);
            assertEquals(SurveyFragment.COLOURS[i], (int) colours.get(i));
        }
    }

    @Test
    public void surveysAndResults() {
        TutorConsole tutor = signIn();

        // yes/no/maybe: three columns with flags; back does nothing; the tutor closing it closes it
        tutor.sendSurvey("Done?", 1);
        host.pump();
        assertEquals(SURVEY, screen());
        assertEquals(Arrays.asList("Survey", "Done?", "Yes", "No", "Maybe"), texts());
        assertEquals(3, answers().getNumColumns());
        // The third cell ("Maybe") shows a flag icon instead of a colour code.
        assertEquals(View.VISIBLE, answers().getChildAt(2).findViewById(R.id.answerIcon).getVisibility());
        assertEquals(View.GONE, answers().getChildAt(2).findViewById(R.id.answerColorCode).getVisibility());
        // Back is ignored while a survey is open; only the tutor's closeSurvey removes it.
        host.back();
        assertEquals(SURVEY, screen());
        tutor.closeSurvey();
        host.pump();
        assertEquals(CONNECTED, screen());
        // Closing without a tap must send no answer.
        assertEquals(0, tutor.getSurveyAnswers().size());

        // multiple choice: one coloured row per answer; the first tap is sent once and closes it
        tutor.sendSurvey("Favourite colour?", 0, "Red", "Green", "Blue", "Grey");
        host.pump();
        assertEquals(Arrays.asList("Survey", "Favourite colour?", "Red", "Green", "Blue", "Grey"), texts());
        GridView grid = answers();
        assertEquals(1, grid.getNumColumns());
        for (int i = 0; i < 4; i++) {
            assertEquals(SurveyFragment.COLOURS[i], colour(grid.getChildAt(i).findViewById(R.id.answerColorCode)));
        }
        // Two taps in a row; only the first one, on index 2 ("Blue"), may reach the tutor.
        grid.getChildAt(2).findViewById(R.id.button).performClick();
        grid.getChildAt(0).findViewById(R.id.button).performClick();
        host.pump();
        assertEquals(Arrays.asList(2), tutor.getSurveyAnswers());
        // Answering clears the survey from the session, which is what returns the app to the
        // connected screen.
        assertNull(NativeService.getSession().getSurvey());
        assertEquals(CONNECTED, screen());

        // results counted from this answer and two other students'
        tutor.receiveSurveyAnswer(0);
        tutor.receiveSurveyAnswer(2);
        tutor.publishResults();
        host.pump();
        assertEquals(RESULTS, screen());
        assertEquals(Arrays.asList("Survey results", "Favourite colour?"), texts().subList(0, 2));
        assertResults(new String[] { "Red (33.3%)", "Green (0.0%)", "Blue (66.7%)", "Grey (0.0%)" },
                new float[] { 120, 0, 240, 0 });

        // new results redraw it
        tutor.receiveSurveyAnswer(1);
        tutor.publishResults();
        host.pump();
        assertResults(new String[] { "Red (25.0%)", "Green (25.0%)", "Blue (50.0%)", "Grey (0.0%)" },
                new float[] { 90, 90, 180, 0 });

        // the close icon closes it
        Host.actionBarIcon(host.top().getWindow().getDecorView(), R.drawable.ic_menu_close_clear_cancel).performClick();
        host.pump();
        assertEquals(CONNECTED, screen());

        // without results it closes
        tutor.publishResults();
        host.pump();
        assertEquals(RESULTS, screen());
        tutor.closeSurvey();
        host.pump();
        assertEquals(CONNECTED, screen());
    }

    @Test
    public void aNewSurveyReplacesTheOpenOneAndTheTutorLeavingClosesIt() {
        TutorConsole tutor = signIn();
        tutor.sendSurvey("Done?", 1);
        host.pump();
        // A second survey while the first is open replaces it, and the grid switches to one column
        // for multiple choice.
        tutor.sendSurvey("Pick one", 0, "A", "B");
        host.pump();
        assertEquals(Arrays.asList("Survey", "Pick one", "A", "B"), texts());
        assertEquals(1, answers().getNumColumns());
        // The colour codes follow answer position, so "B" at index 1 gets COLOURS[1].
        assertEquals(SurveyFragment.COLOURS[1], colour(answers().getChildAt(1).findViewById(R.id.answerColorCode)));

        // The tutor disconnecting takes the student off the survey screen without sending any
        // answer.
        tutor.disconnect();
        host.pump();
        assertNotEquals(SURVEY, screen());
        assertEquals(0, tutor.getSurveyAnswers().size());
    }
}
