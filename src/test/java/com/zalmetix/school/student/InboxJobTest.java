/*
 * Drives the student app with inbox messages from a tutor console and checks both the unread badge
 * on the connected screen and the Messages list. signIn launches the host, serves room "Lab 1"
 * with a tutor named "Ms Reed" and signs Ann in. Each step sends messages, pumps the host so the
 * app handles them, and then reads the top screen. rows turns each list row into a
 * "sender|text|icon resource" string, and texts picks one column of those strings, so a whole list
 * can be compared in one assertion.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.object.Message;
import com.zalmetix.library.common.activity.SinglePaneActivity;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.InboxFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The tutor's inbox messages: the connected screen's badge and the Messages screen.
 */
@RunWith(RobolectricTestRunner.class)
public class InboxJobTest {
    /**
     * Each check reads host.top() again, because the front screen changes as buttons are clicked.
     */
    private Host host;
    private TutorConsole tutor;

    @Before
    public void signIn() {
        host = Host.launch();
        // The tutor's name is set before Ann signs in, so "Ms Reed" is already the sender when the
        // first message arrives.
        tutor = TutorConsole.serve("Lab 1");
        tutor.setName("Ms Reed");
        host.signIn("Ann", "Lab 1");
    }

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void messagesAreListedNewestFirstAndDismissed() {
        tutor.sendMessage("Hello", Message.Priority.Information);
        tutor.sendMessage("Why?", Message.Priority.Question);
        tutor.sendMessage("Look", Message.Priority.Warning);
        // Messages reach the app only after a pump. Three messages were sent, so the badge reads
        // "3".
        host.pump();
        assertEquals("3", badge());

        // The expected list below is the reverse of the sending order (newest first), and each
        // priority has its own icon.
        host.top().findViewById(R.id.readMessageButton).performClick();
        host.pump();
        assertEquals(InboxFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        assertEquals(Arrays.asList("Ms Reed|Look|" + R.drawable.ic_message_warning, "Ms Reed|Why?|" + R.drawable.ic_message_question,
                "Ms Reed|Hello|" + R.drawable.ic_message_info), rows());

        // Arrivals while the list is open; the empty one is not listed
        tutor.sendMessage("Halt", Message.Priority.Stop);
        // This message has empty text and priority None. The next checks expect it to be left out,
        // leaving four rows: Halt plus the three earlier ones.
        tutor.sendMessage("", Message.Priority.None);
        host.pump();
        assertEquals("Ms Reed|Halt|" + R.drawable.ic_message_stop, rows().get(0));
        assertEquals(4, rows().size());

        // Row 1 is "Look" (the rows are Halt, Look, Why?, Hello), so after the dismissal the list
        // shows Halt, Why?, Hello.
        list().getChildAt(1).findViewById(R.id.dismiss).performClick();
        host.pump();
        assertEquals(Arrays.asList("Halt", "Why?", "Hello"), texts(1));
        // Dismissing a message only removes its row: the service inbox still counts 4, and the
        // badge still shows "4" after going back.
        assertEquals(4, NativeService.getInstance().getInbox().getCount());
        host.back();
        assertEquals("4", badge());
    }

    @Test
    public void inboxClosesWithoutAConnectedSession() {
        // A message with priority None but non-empty text is listed, with the info icon.
        tutor.sendMessage("Hello", Message.Priority.None);
        host.top().findViewById(R.id.readMessageButton).performClick();
        host.pump();
        assertEquals("Ms Reed|Hello|" + R.drawable.ic_message_info, rows().get(0));
        // When the tutor disconnects while the inbox is open, the app returns to the connected
        // screen with the badge hidden.
        tutor.disconnect();
        host.pump();
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        assertFalse(host.top().findViewById(R.id.unreadMessageTextView).getVisibility() == View.VISIBLE);

        // Opened while no tutor is connected (as the Messages button or a notification would)
        host.top().startActivity(new Intent(host.top(), SinglePaneActivity.class).setAction(InboxFragment.class.getCanonicalName()));
        host.pump();
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        assertTrue(host.top().findViewById(R.id.disconnectDialogTextView).getVisibility() == View.VISIBLE);
    }

    private String badge() {
        View badge = host.top().findViewById(R.id.unreadMessageTextView);
        // Returns null when the badge is hidden; otherwise returns the badge's first text.
        return badge.getVisibility() == View.VISIBLE ? Host.texts(badge).get(0) : null;
    }

    private ListView list() {
        return (ListView) host.top().findViewById(R.id.listView);
    }

    /** Each shown row as sender|text|icon resource. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Only the rows the ListView has laid out as children are read.
        for (int i = 0; i < list().getChildCount(); i++) {
            View row = list().getChildAt(i);
            ImageView icon = (ImageView) row.findViewById(R.id.icon);
            // The first two texts of a row are taken as sender and message. The Robolectric shadow
            // reports which resource the icon drawable was created from, so it can be compared
            // with R.drawable ids.
            rows.add(Host.texts(row).get(0) + "|" + Host.texts(row).get(1) + "|" + shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        return rows;
    }

    /** The given column of the shown rows. */
    private List<String> texts(int column) {
        List<String> texts = new ArrayList<String>();
        for (String row : rows()) {
            // The pipe is escaped because split takes a regular expression. Column 1 is the
            // message text.
            texts.add(row.split("\\|")[column]);
        }
        return texts;
    }
}
