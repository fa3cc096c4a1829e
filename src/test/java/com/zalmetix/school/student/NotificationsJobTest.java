/*
 * Follows the student notifications as a session changes and checks which screen a tap opens.
 * Notifications are read by id from the Robolectric notification manager shadow: id 1 is the
 * ongoing status, 2 unread messages, 3 the chat and 5 the survey. tap sends a notification's
 * content intent as the system would. leaveApp pauses the front screen to put the app in the
 * background. screen names the front screen by its intent action, which is the canonical name of
 * the fragment it shows.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import androidx.test.platform.app.InstrumentationRegistry;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.object.Message;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.school.student.fragment.ChatFragment;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.InboxFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The student notifications as the session changes, and tapping them.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobTest {

    /**
     * Launched inside each test and closed in tearDown.
     */
    private Host host;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    private android.app.NotificationManager manager() {
        return (android.app.NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** The text of the shown notification with this id, null when none is shown. */
    private String text(int id) {
        Notification notification = shadowOf(manager()).getNotification(id);
        // Returns null instead of failing when no notification with that id is shown.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Taps a notification the way the system does: its content intent is sent. */
    private void tap(int id) throws Exception {
        // The pump after send lets the opened screen come to the front before the caller checks
        // it.
        shadowOf(manager()).getNotification(id).contentIntent.send();
        host.pump();
    }

    /** The app goes to the background: no screen of it is in front. */
    private void leaveApp() {
        // Only pauses the front screen. Nothing is finished, so the later back steps land on
        // existing screens.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(host.top());
    }

    private String screen() {
        return host.top().getIntent().getAction();
    }

    @Test
    public void notificationsFollowTheSessionAndTapsOpenTheirScreen() throws Exception {
        host = Host.launch();
        // Notification 1 is shown from launch, before any sign-in, and is flagged ongoing.
        Notification student = shadowOf(manager()).getNotification(1);
        assertEquals("Classroom Student Assistant", student.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertTrue((student.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Ready to sign into a room", text(1));

        host.signIn("Ann", "R1");
        // No pump is needed here: the status text has already changed when signIn returns.
        assertEquals("Signed into room R1 as Ann", text(1));
        TutorConsole tutor = TutorConsole.serve("R1");
        tutor.setName("Mr Lee");
        host.pump();
        assertEquals("Connected to Mr Lee", text(1));
        // Still one notification: status changes update id 1 rather than adding new ones.
        assertEquals(1, shadowOf(manager()).size());

        tutor.sendMessage("Page 4", Message.Priority.Information);
        tutor.sendMessage("Page 5", Message.Priority.Question);
        host.pump();
        Notification messages = shadowOf(manager()).getNotification(2);
        assertEquals("You have unread messages", text(2));
        // The info text carries the unread count: two messages give "2".
        assertEquals("2", messages.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        // the connected screen is in front
        tap(2);
        assertEquals(InboxFragment.class.getCanonicalName(), screen());
        host.back();

        tutor.sendSurvey("Lunch?", 1);
        host.pump();
        assertEquals("Survey in progress", text(5));
        // An open registration form takes over the status text of id 1 until the form is closed.
        tutor.sendRegister(true, true, false, false, null, null, null, null, null);
        host.pump();
        assertEquals("Please complete registration", text(1));
        tutor.closeRegister();
        // Closing the register restores "Connected to Mr Lee". Publishing results changes the text
        // of survey notification 5.
        tutor.publishResults();
        host.pump();
        assertEquals("Connected to Mr Lee", text(1));
        assertEquals("There are survey results", text(5));

        // no screen in front: the app comes forward and its new screen shows the inbox
        leaveApp();
        // With the front screen paused, the tap brings the app forward and opens the inbox. Back
        // then returns to the connected screen beneath it.
        tap(2);
        assertEquals(InboxFragment.class.getCanonicalName(), screen());
        host.back();
        assertEquals(ConnectedFragment.class.getCanonicalName(), screen());

        // The listener does nothing. The check after the pump expects every notification of every
        // id to be gone.
        NativeWrappingService.stopService(new NativeWrappingService.ServiceFinishedLifecycleListener() {
            @Override
            public void onDestroyed() {
            }
        });
        host.pump();
        assertTrue(shadowOf(manager()).getAllNotifications().isEmpty());
    }

    @Test
    public void tapsCarryTheirExtrasAndTheReplayKeepsTheRestartFlag() throws Exception {
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("R1");
        host.signIn("Ann", "R1");
        // Starting a chat opens its screen. Going back closes it, so tap(3) has to open it again.
        tutor.startChat();
        host.pump();
        host.back();
        // the chat notification names its chat by token
        tap(3);
        assertEquals(ChatFragment.class.getCanonicalName(), screen());
        // The reopened chat screen shows Ann's join line, so the content intent carried the chat's
        // extras.
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains("Ann has joined the chat"));
        tutor.endChat();
        host.pump();
        // Ending the chat removes notification 3.
        assertNull(text(3));

        // a broadcast asking to restart, replayed by the screen that comes forward: that screen
        // goes once it has opened the named one
        Activity background = host.top();
        leaveApp();
        // The ordered broadcast names the inbox fragment with the restart flag true. The screen
        // that comes forward replays it, opens the inbox, and then goes.
        BroadcastReceivingFragment.startOrderedBroadcast(host.app, "", InboxFragment.class.getCanonicalName(), true, new Bundle());
        host.pump();
        assertEquals(InboxFragment.class.getCanonicalName(), screen());
        host.back();
        // The same instance as before is on top, so back skipped the screen that replayed the
        // broadcast.
        assertSame(background, host.top());
    }
}
