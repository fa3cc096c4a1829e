/*
 * Drives the student app through sign-in from its launcher under Robolectric and checks the result
 * on three levels: which screen is on top, what it shows, and what the core holds for the student.
 * Each test launches the app through Host, may have TutorConsole serve a room, and enters a name
 * and a room. The top activity's intent action carries the canonical name of the fragment it
 * shows, which is how every screen is identified. Tests share only the host field and rely on
 * tearDown to close whatever was left running before the next launch.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zalmetix.decatur.Core;
import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.object.Student;
import com.zalmetix.decatur.object.StudentConfiguration;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.SecretFragment;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Arrays;
import java.util.List;

/**
 * Signing in to a room from the launcher.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class SignInJobTest {
    /**
     * Assigned by each test from Host.launch and reassigned on relaunch; tearDown does not read
     * it, since closeRunning is static.
     */
    private Host host;

    /**
     * Runs after every test, pass or fail, so a started core or service cannot carry into the next
     * test's launch.
     */
    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void signInFromTheLauncherConnectsToTheServedRoom() {
        host = Host.launch();
        // The room is served before sign-in, so the student connects at once; the second test
        // shows the unserved case.
        TutorConsole tutor = TutorConsole.serve("Lab 1");
        tutor.setName("Ms Reed");
        host.signIn("Ann", "Lab 1");

        // The connected screen is reached only because the room is served, and the texts must
        // include the tutor's name as well as the student's.
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        List<String> shown = Host.texts(host.top().getWindow().getDecorView());
        assertTrue(shown.toString(), shown.containsAll(Arrays.asList("Ann", "Lab 1", "Ms Reed")));
        // A hidden disconnect banner is the visible sign of a live connection, and the second test
        // checks its counterpart.
        assertEquals(View.GONE, host.top().findViewById(R.id.disconnectDialogTextView).getVisibility());
        // Core.getInstance returns only a started core, so this also checks that sign-in left the
        // core running.
        Student student = Core.getInstance().getStudent();
        assertEquals("Ann", student.getName());
        assertEquals("Lab 1", student.getRoom());
        assertTrue(tutor.isConnected());
    }

    @Test
    public void blankFieldsWarnAndAnUnservedRoomWaitsDisconnected() {
        host = Host.launch();
        Activity signIn = host.top();
        // With both fields blank, both warnings show and the screen stays; entering only the name
        // then hides just the name warning.
        host.signIn("", "");
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.nameCannotBeBlank).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.roomCannotBeBlank).getVisibility());
        host.signIn("Ann", "");
        assertEquals(View.GONE, signIn.findViewById(R.id.nameCannotBeBlank).getVisibility());
        assertEquals(View.VISIBLE, signIn.findViewById(R.id.roomCannotBeBlank).getVisibility());
        assertEquals(signIn, host.top());
        // Failed attempts leave the stored room as the empty string rather than null.
        assertEquals("", Core.getInstance().getStudent().getRoom());

        // No tutor serves "Lab 9", yet the app still moves to the connected screen with the
        // disconnect banner shown and no session.
        host.signIn("Ann", "Lab 9");
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.disconnectDialogTextView).getVisibility());
        assertEquals("Lab 9", Core.getInstance().getStudent().getRoom());
        assertNull(NativeService.getSession());
        // the tutor starting to serve the room connects the waiting student
        TutorConsole.serve("Lab 9");
        // The UI sees the new connection only after pumping; the banner then hides without any
        // action from the student.
        host.pump();
        assertEquals(View.GONE, host.top().findViewById(R.id.disconnectDialogTextView).getVisibility());
    }

    @Test
    public void aFixedRoomIsShownDisabledAndBackStopsTheService() throws Exception {
        // Turning this preference on makes the sign-in screen show the mac field, which is checked
        // below against Build.MODEL.
        SecretFragment.setShowMacAddressPreference(RuntimeEnvironment.getApplication(), true);
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        // The SSID carries its surrounding quotes here; the sign-in screen is expected to show it
        // without them.
        shadowOf(wifi).setSSID("\"Lab WiFi\"");
        shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
        host = Host.launch();
        host.signIn("Cy", "Lab 9");
        // the settings screen's way of storing a fixed room
        StudentConfiguration config = StudentConfiguration.getInstance(host.app);
        config.setRoomMode(StudentConfiguration.kFixedRoom);
        config.setRoom("Lab 3");
        config.save();
        // sign out and confirm: back on the sign-in screen
        host.top().findViewById(R.id.signOutButton).performClick();
        host.pump();
        // Signing out asks for confirmation, and the confirm icon sits in the action bar rather
        // than in a dialog button.
        Host.actionBarIcon(host.top().getWindow().getDecorView(), R.drawable.ic_menu_ok).performClick();
        host.pump();

        Activity signIn = host.top();
        assertEquals(SignInFragment.class.getCanonicalName(), signIn.getIntent().getAction());
        EditText room = valueOf(signIn.findViewById(R.id.roomEditText));
        assertEquals("Lab 3", room.getText().toString());
        // With a fixed room the field shows the stored room and cannot be edited, even though "Lab
        // 9" was typed before.
        assertFalse(room.isEnabled());
        assertEquals("Lab WiFi", ((TextView) signIn.findViewById(R.id.wifi)).getText().toString());
        assertEquals(Build.MODEL, ((TextView) signIn.findViewById(R.id.mac)).getText().toString());

        // Back from the sign-in screen closes the app and stops the service, so no activity
        // remains.
        host.back();
        assertNull(host.top());
        assertFalse(NativeService.isServiceStarted());
        assertNull(NativeService.getInstance());

        // launched again: the stored name, and signing in takes the fixed room
        host = Host.launch();
        // The name from the earlier sign-in survives the stop and relaunch.
        assertEquals("Cy", ((LabeledEditText) host.top().findViewById(R.id.name)).getText().toString());
        // No room is typed; the fixed room "Lab 3" is used even though no tutor serves it.
        host.top().findViewById(R.id.signInButton).performClick();
        host.pump();
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        assertEquals("Lab 3", Core.getInstance().getStudent().getRoom());
    }

    /**
     * Depth-first search for the first EditText under a labeled field, which is a ViewGroup
     * wrapping its input; returns null if none exists and throws ClassCastException if labeled is
     * not a ViewGroup.
     */
    private static EditText valueOf(View labeled) {
        ViewGroup group = (ViewGroup) labeled;
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (child instanceof EditText) {
                return (EditText) child;
            }
            if (child instanceof ViewGroup && valueOf(child) != null) {
                return valueOf(child);
            }
        }
        return null;
    }
}
