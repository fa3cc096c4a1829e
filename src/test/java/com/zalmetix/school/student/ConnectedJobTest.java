/*
 * Drives the connected screen through Host and a TutorConsole serving the signed-in room. Each
 * test launches the app, signs in, and pumps the main looper after every tutor change or tap, then
 * reads what the screen shows as the visible texts of the top activity's window. The helpers at
 * the end all act on the activity on top of Host's stack, so they only see a new screen after a
 * pump has settled it. tearDown closes the running Host so each test starts a fresh app with its
 * static state reset.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.object.Message;
import com.zalmetix.decatur.object.StudentConfiguration;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.FileExplorerFragment;
import com.zalmetix.school.student.fragment.InboxFragment;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.fragment.dialog.ConfirmSignoutDialogFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

/**
 * The connected screen after sign-in, with the tutor stand-in playing the tutor. Large screens show
 * the action bar labels.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ConnectedJobTest {
    /**
     * Exact text shown while no tutor is connected. The tests expect it after a disconnect and
     * after signing in before any console serves the room, and expect it gone once a tutor
     * connects.
     */
    private static final String WAITING = "Not connected to a tutor. Waiting for the tutor to connect…";
    private Host host;

    /**
     * Closing the running Host also closes every TutorConsole, so a console served in one test
     * cannot answer the next.
     */
    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void connectedScreenFollowsTheTutorUntilSignOut() {
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("Lab 1");
        tutor.setClassTitle("Physics");
        // The tutor name is set only after sign-in, and the single pump that follows must bring it
        // to the screen together with the student name, room and class title.
        host.signIn("Ann", "Lab 1");
        tutor.setName("Ms Reed");
        host.pump();
        assertTrue(shown().containsAll(Arrays.asList("Ann", "Lab 1", "Ms Reed", "Physics")));
        // Before rewards or objectives are set, neither a rewards count (text containing " x ")
        // nor the Objectives label may be visible.
        assertFalse(shown().toString().contains(" x ") || shown().contains("Objectives"));

        tutor.setRewards(2);
        tutor.setObjectives("Levers");
        // Clearing the class title must take Physics off the screen, and the one message sent is
        // expected to show as the text 1.
        tutor.setClassTitle("");
        tutor.sendMessage("Hello", Message.Priority.Information);
        host.pump();
        assertTrue(shown().containsAll(Arrays.asList(" x 2", "Levers", "1")));
        assertFalse(shown().contains("Physics"));
        // The shown count follows the latest rewards value, 5 here.
        tutor.setRewards(5);
        host.pump();
        assertTrue(shown().contains(" x 5"));

        // The help button toggles. The first tap raises the tutor's help request, relabels the
        // button Cancel help request and turns the bar red, and the second tap undoes all three.
        tap(R.id.helpButton);
        assertTrue(tutor.isHelpRequested() && shown().contains("Cancel help request"));
        assertEquals(R.color.PrimaryColorRed, barColour());
        tap(R.id.helpButton);
        assertFalse(tutor.isHelpRequested() || shown().contains("Cancel help request"));
        assertEquals(R.color.PrimaryColor, barColour());

        // Each back returns to the connected screen, so the next tap finds its button in the top
        // activity.
        tap(R.id.readMessageButton);
        at(InboxFragment.class);
        host.back();
        tap(R.id.fileTransferButton);
        at(FileExplorerFragment.class);
        host.back();

        // Losing the tutor disables help, chat and messages, shows the waiting text and drops the
        // rewards count. Reconnecting enables the buttons again and removes the waiting text.
        tutor.disconnect();
        host.pump();
        assertFalse(enabled(R.id.helpButton) || enabled(R.id.chatButton) || enabled(R.id.readMessageButton));
        assertTrue(shown().contains(WAITING));
        assertFalse(shown().contains(" x 5"));
        tutor.connect();
        host.pump();
        assertTrue(enabled(R.id.helpButton) && enabled(R.id.chatButton) && enabled(R.id.readMessageButton));
        assertFalse(shown().contains(WAITING));

        // Cancel keeps the student in; back asks again; OK signs out back to the sign-in screen
        tap(R.id.helpButton);
        // Sign-out is asked for while the help request raised just above is still open.
        tap(R.id.signOutButton);
        at(ConfirmSignoutDialogFragment.class);
        tapIcon(R.drawable.ic_menu_close_clear_cancel);
        assertTrue(tutor.isConnected());
        host.back();
        at(ConfirmSignoutDialogFragment.class);
        tapIcon(R.drawable.ic_menu_ok);
        assertFalse(tutor.isConnected());
        // Confirming clears the room held by the service's student, not only the tutor connection.
        assertEquals("", NativeService.getInstance().getStudent().getRoom());
        at(SignInFragment.class);
    }

    /**
     * Two refusal paths. A file transfer in progress turns the confirmed sign-out into a toast,
     * and a saved fixed room with auto start hides the sign-out button and ignores back.
     */
    @Test
    public void signOutIsRefusedOrHiddenWhenItMayNotHappen() throws Exception {
        // No tutor in the room yet: waiting with the buttons off until the tutor arrives
        host = Host.launch();
        host.signIn("Ann", "Lab 2");
        // Signing in before any console serves Lab 2 still reaches the connected screen, in the
        // waiting state. Serving the room afterwards is enough for the next pump to connect.
        assertTrue(shown().contains(WAITING) && !enabled(R.id.helpButton));
        TutorConsole tutor = TutorConsole.serve("Lab 2");
        host.pump();
        assertTrue(enabled(R.id.helpButton));

        // The flag is set directly on the service's file explorer. While it is true, OK in the
        // dialog is refused and the session stays on the connected screen.
        NativeService.getInstance().getFileExplorer().setFileTransferActive(true);
        tap(R.id.signOutButton);
        tapIcon(R.drawable.ic_menu_ok);
        assertEquals("File transfer processing, please wait.", ShadowToast.getTextOfLatestToast());
        assertTrue(tutor.isConnected());
        at(ConnectedFragment.class);
        NativeService.getInstance().getFileExplorer().setFileTransferActive(false);
        tap(R.id.signOutButton);
        tapIcon(R.drawable.ic_menu_ok);
        at(SignInFragment.class);

        // A fixed room with auto start: no sign out, and back does nothing
        StudentConfiguration config = StudentConfiguration.getInstance(host.service());
        // The configuration is saved while the sign-in screen is in front, so the sign-in that
        // follows runs with the fixed room and auto start.
        config.setRoomMode(StudentConfiguration.kFixedRoom);
        config.setRoom("Lab 2");
        config.setAutoStart(true);
        config.save();
        host.signIn("Ann", "Lab 2");
        assertEquals(View.GONE, host.top().findViewById(R.id.signOutButton).getVisibility());
        host.back();
        at(ConnectedFragment.class);
        assertTrue(tutor.isConnected());
    }

    /**
     * Screens are told apart by the top activity's intent action, which the tests expect to hold
     * the canonical name of the fragment shown.
     */
    private void at(Class<?> fragment) {
        assertEquals(fragment.getCanonicalName(), host.top().getIntent().getAction());
    }

    /**
     * Only visible, non-empty TextViews are collected, so every contains check here means visible
     * on screen.
     */
    private List<String> shown() {
        return Host.texts(host.top().getWindow().getDecorView());
    }

    private boolean enabled(int id) {
        return host.top().findViewById(id).isEnabled();
    }

    /**
     * Pumps after the click so started screens, dialogs and tutor updates are in place before the
     * next assertion.
     */
    private void tap(int id) {
        host.top().findViewById(id).performClick();
        host.pump();
    }

    /** Taps the action bar icon showing the drawable. */
    private void tapIcon(int drawable) {
        Host.actionBarIcon(host.top().getWindow().getDecorView(), drawable).performClick();
        host.pump();
    }

    /** The colour resource the action bar shows. */
    private int barColour() {
        // The bar is taken as the grandparent of the left icon container. Its ColorDrawable colour
        // is mapped back to one of the two colour resources, and any other colour is returned
        // unchanged so that a failing assertion shows its value.
        View bar = (View) host.top().findViewById(R.id.iconContainerLeft).getParent().getParent();
        int colour = ((ColorDrawable) bar.getBackground()).getColor();
        return colour == host.app.getColor(R.color.PrimaryColorRed) ? R.color.PrimaryColorRed
                : colour == host.app.getColor(R.color.PrimaryColor) ? R.color.PrimaryColor : colour;
    }
}
