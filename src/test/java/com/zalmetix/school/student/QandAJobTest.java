/*
 * Plays two question-and-answer rounds against a tutor console and checks what Ann sees and what
 * the tutor receives. startRound signs Ann into "Lab 1" and starts a round with Reds (Ann, Cy) and
 * Blues (Bob), choosing whether students type their answers. Question and dialog screens open from
 * another thread, so awaitScreen and awaitVisible pump in 10 ms steps, up to 400 times (about 4
 * seconds), before asserting. countText reads CountIndicator's private mText field by reflection.
 * row finds a student's row by its studentName text, and look gives the resource its
 * correct-or-not icon was created from.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalmetix.decatur.TutorConsole;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class QandAJobTest {
    /**
     * Joined with short names such as "dialog.QandAQuestionFragment" to give each screen's intent
     * action.
     */
    private static final String FRAGMENTS = "com.zalmetix.school.student.fragment.";
    /**
     * Team colours as ARGB ints, compared with the ColorDrawable backgrounds the app sets.
     */
    private static final int RED = 0xffff0000;
    private static final int BLUE = 0xff0000ff;

    /**
     * Assigned in startRound, which each test calls first.
     */
    private Host mHost;
    private TutorConsole mTutor;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    /** Ann signs into Lab 1; the tutor starts a round of Reds (Ann, Cy) and Blues (Bob). */
    private void startRound(boolean enterAnAnswer) {
        mHost = Host.launch();
        mTutor = TutorConsole.serve("Lab 1");
        mHost.signIn("Ann", "Lab 1");
        // false gives the "First to answer" round; true gives the "Enter an answer" round with a
        // text box.
        mTutor.startQandA(enterAnAnswer, new String[] { "Reds", "Blues" }, new int[] { RED, BLUE }, "Ann", "Bob", "Cy");
        mTutor.setTeam("Ann", "Reds");
        mTutor.setTeam("Bob", "Blues");
        mTutor.setTeam("Cy", "Reds");
        mHost.pump();
    }

    /** Pumps until the screen of the named fragment is on top (dialogs open from a thread). */
    private Activity awaitScreen(String fragment) {
        // Stops when the action matches or after 400 steps of 10 ms. The assertion below then
        // reports the wrong screen instead of hanging.
        for (int i = 0; i < 400 && !(FRAGMENTS + fragment).equals(mHost.top().getIntent().getAction()); i++) {
            mHost.pumpFor(10);
        }
        assertEquals(FRAGMENTS + fragment, mHost.top().getIntent().getAction());
        return mHost.top();
    }

    private void awaitVisible(int id) {
        // Uses the same bound as awaitScreen. The view is looked up on whichever screen is on top
        // at each step.
        for (int i = 0; i < 400 && mHost.top().findViewById(id).getVisibility() != View.VISIBLE; i++) {
            mHost.pumpFor(10);
        }
        assertEquals(View.VISIBLE, mHost.top().findViewById(id).getVisibility());
    }

    private void press(int id) {
        mHost.top().findViewById(id).performClick();
        // A single pump is enough for direct UI results. Screens opened from a thread still need
        // awaitScreen.
        mHost.pump();
    }

    private List<String> texts() {
        return Host.texts(mHost.top().getWindow().getDecorView());
    }

    private String countText() throws Exception {
        Field text = com.zalmetix.school.student.view.CountIndicator.class.getDeclaredField("mText");
        // Reflection is used because mText is private; renaming that field breaks this helper.
        text.setAccessible(true);
        return (String) text.get(mHost.top().findViewById(R.id.countIndicator));
    }

    /** The row of a grid or list that shows the student's name. */
    private View row(int listId, String name) {
        ViewGroup list = (ViewGroup) mHost.top().findViewById(listId);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.studentName)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        // The failure lists the texts the list did hold, so a missing name shows what was there
        // instead.
        throw new AssertionError(name + " not in " + Host.texts(list));
    }

    private int look(String name) {
        ImageView icon = (ImageView) row(R.id.studentGrid, name).findViewById(R.id.correctOrNot);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void firstToAnswerRound() throws Exception {
        startRound(false);
        // Ann's own reward appears as " x 2" at the top, and Blues' team reward as "3" after the
        // team names.
        mTutor.setRewards(2);
        mTutor.setTeamRewards("Blues", 3);
        mHost.pump();
        Activity main = awaitScreen("QandAMainFragment");
        // The whole screen text in layout order: reward, round type, Ann's team, team names, team
        // reward, then the students.
        assertEquals(Arrays.asList(" x 2", "First to answer", "You are in team Reds", "Reds", "Blues", "3", "Ann", "Bob", "Cy"), texts());
        assertEquals(RED, ((ColorDrawable) main.findViewById(R.id.youAreInTeamColour).getBackground()).getColor());
        assertEquals(BLUE, ((ColorDrawable) row(R.id.studentGrid, "Bob").findViewById(R.id.teamColour).getBackground()).getColor());

        // Thinking time counts up in whole seconds, the answer time counts down in tenths, then runs out
        mTutor.askQuestion(4000, 3000);
        awaitScreen("dialog.QandAQuestionFragment");
        mHost.pumpFor(300);
        assertTrue(countText(), countText().matches("[0-9]"));
        assertEquals(Arrays.asList("Think about the answer."), texts());
        // Back during the thinking time does not leave the dialog; the dialog moves on to its
        // answer stage.
        mHost.back();
        awaitScreen("dialog.QandAQuestionFragment");
        awaitVisible(R.id.answer);
        assertEquals(Arrays.asList("Press the button to stop the timer and answer the question.", "Answer"), texts());
        mHost.pumpFor(200);
        // The answer count shows tenths below 3 seconds, such as "2.7". Letting it run out returns
        // to the main screen, with one not-in-time count and no answer.
        assertTrue(countText(), countText().matches("[0-2]\\.[0-9]"));
        awaitScreen("QandAMainFragment");
        assertEquals(1, mTutor.getNotAnsweredInTimeCount());
        assertEquals(Collections.emptyList(), mTutor.getAnswers());

        // Without an answer time limit the student answers when ready
        mTutor.askQuestion(200, 0);
        awaitScreen("dialog.QandAQuestionFragment");
        awaitVisible(R.id.answer);
        assertEquals(Arrays.asList("Press Answer if you know the answer to the question.", "Answer"), texts());
        press(R.id.answer);
        awaitScreen("QandAMainFragment");
        // In this round pressing Answer sends an empty string as the answer.
        assertEquals(Arrays.asList(""), mTutor.getAnswers());
        mTutor.markAnswer("Ann", true);
        mTutor.excludeStudent("Cy", true);
        mHost.pump();
        // An answer marked correct gives position 1 and the correct icon. Excluding Cy gives him
        // the excluded icon.
        assertEquals("1", ((TextView) row(R.id.studentGrid, "Ann").findViewById(R.id.position)).getText().toString());
        assertEquals(R.drawable.ic_icon_qanda_correct, look("Ann"));
        assertEquals(R.drawable.ic_icon_qanda_excluded, look("Cy"));

        mTutor.peerReview("Bob");
        awaitScreen("dialog.QandAPeerReviewFragment");
        assertEquals(Arrays.asList("Do you think Bob is correct?", "Right", "Wrong"), texts());
        // Peer reviews are reported per reviewed student, so voting Wrong on Bob gives Bob mapped
        // to false.
        press(R.id.wrong);
        awaitScreen("QandAMainFragment");
        assertEquals(Collections.singletonMap("Bob", false), mTutor.getPeerReviews());

        // The tutor closes a peer review and a question before the student acts on them
        mTutor.peerReview("Cy");
        awaitScreen("dialog.QandAPeerReviewFragment");
        // endPeerReview and endQuestion close their dialogs with nothing sent, as the unchanged
        // reviews and answers below show.
        mTutor.endPeerReview();
        awaitScreen("QandAMainFragment");
        mTutor.askQuestion(200, 0);
        awaitScreen("dialog.QandAQuestionFragment");
        mTutor.endQuestion();
        awaitScreen("QandAMainFragment");
        assertEquals(Collections.singletonMap("Bob", false), mTutor.getPeerReviews());
        assertEquals(Arrays.asList(""), mTutor.getAnswers());

        // The random pick flashes its label
        mTutor.pickRandomCandidate();
        mHost.pump();
        assertEquals(View.VISIBLE, mHost.top().findViewById(R.id.randomCandidate).getVisibility());
        // The random-pick label is gone after 400 ms of pumped time.
        mHost.pumpFor(400);
        assertEquals(View.GONE, mHost.top().findViewById(R.id.randomCandidate).getVisibility());

        mTutor.groupRequest("Reds", "Blues");
        Activity group = awaitScreen("dialog.SelectAGroupDialogFragment");
        Spinner teams = (Spinner) group.findViewById(R.id.teams);
        assertEquals(2, teams.getCount());
        // Index 1 is "Blues", following the order of the teams in the group request.
        teams.setSelection(1);
        mHost.pump();
        press(R.id.choose);
        awaitScreen("QandAMainFragment");
        assertEquals("Blues", mTutor.getChosenGroup());

        mTutor.groupRequest("Reds", "Blues");
        awaitScreen("dialog.SelectAGroupDialogFragment");
        // Cancelling the request closes the selection dialog and returns to the main screen.
        mTutor.cancelGroupRequest();
        mHost.pump();
        awaitScreen("QandAMainFragment");

        mTutor.endQandA();
        mHost.pump();
        // Ending the round returns the student to the connected screen.
        awaitScreen("ConnectedFragment");
    }

    @Test
    public void enteredAnswersAndTheirReveal() throws Exception {
        startRound(true);
        awaitScreen("QandAMainFragment");
        // The first text on the main screen names the round type.
        assertEquals("Enter an answer", texts().get(0));

        // The answer box only sends something, and no time limit closes the dialog
        mTutor.askQuestion(200, 0);
        awaitScreen("dialog.QandAQuestionFragment");
        awaitVisible(R.id.answerEditText);
        View answer = mHost.top().findViewById(R.id.answer);
        EditText box = (EditText) mHost.top().findViewById(R.id.answerEditText);
        // Answer stays disabled while the box is empty and follows the box's text both ways.
        assertFalse(answer.isEnabled());
        box.setText("42");
        assertTrue(answer.isEnabled());
        box.setText("");
        assertFalse(answer.isEnabled());
        // 400 ms pass with no time limit and the dialog stays open, so the answer is still
        // accepted afterwards.
        mHost.pumpFor(400);
        box.setText("42");
        press(R.id.answer);
        awaitScreen("QandAMainFragment");
        // The answer arrived in time, so there is no late count, and the typed "42" is what was
        // sent.
        assertEquals(0, mTutor.getNotAnsweredInTimeCount());
        assertEquals(Arrays.asList("42"), mTutor.getAnswers());

        // Answers revealed after the screen came back with them hidden, two of them equally slow
        assertFalse(texts().contains("Answers"));
        // Bob and Cy get equal times of 40000, shown as "40.00". Ann is listed first after the
        // heading, and the two tied answers keep the order they were relayed in.
        mTutor.relayAnswer("Bob", 40000);
        mTutor.relayAnswer("Cy", 40000);
        mTutor.revealAnswers(true);
        mHost.pump();
        List<String> shown = texts();
        List<String> answers = shown.subList(shown.indexOf("Answers"), shown.size());
        assertEquals("Ann", answers.get(1));
        assertEquals(Arrays.asList("Bob", "40.00", "Cy", "40.00"), answers.subList(answers.size() - 4, answers.size()));
        mTutor.revealAnswers(false);
        mHost.pump();
        // Hiding the answers removes the "Answers" section again.
        assertFalse(texts().contains("Answers"));

        // a question while no screen of the app is in front: the app comes forward and asks it
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(mHost.top());
        mTutor.askQuestion(200, 0);
        mHost.pump();
        awaitScreen("dialog.QandAQuestionFragment");
    }
}
