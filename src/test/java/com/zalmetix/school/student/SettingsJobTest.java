/*
 * Tests the password-guarded settings screen opened from the sign-in screen's overflow menu. The
 * first test sets a password through the two-field dialog, switches to a room list, saves, and
 * expects the app to restart into a sign-in screen showing those rooms, with Settings asking for
 * the password from then on. The second checks that Save is enabled and labelled with an asterisk
 * only while the edited values differ from the stored ones, and how the room and security-key
 * fields react. Helpers find action bar icons by drawable through Host.actionBarIcon and reach
 * into Labeled* views for their inner EditText or Spinner. Each test sets the host field before
 * any helper reads it.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Service;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalmetix.decatur.object.StudentConfiguration;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.student.fragment.ConfigurationFragment;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.fragment.dialog.ConfigurationDialogFragment;
import com.zalmetix.school.student.fragment.dialog.EnterPasswordDialogFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowListPopupWindow;
import org.robolectric.shadows.ShadowToast;

/**
 * The settings screen behind the settings password.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class SettingsJobTest {
    /**
     * Set at the start of each test; every helper reads the top screen from it.
     */
    private Host host;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void settingsSavedBehindThePasswordAreInForceAfterTheRestart() throws Exception {
        host = Host.launch();
        settingsFromTheOverflow();
        Activity settings = host.top();
        assertEquals(ConfigurationFragment.class.getCanonicalName(), settings.getIntent().getAction());
        View save = icon(settings, R.drawable.ic_menu_save);
        // Nothing differs yet from the stored settings, so Save starts disabled.
        assertFalse(save.isEnabled());

        settings.findViewById(R.id.changeButton).performClick();
        host.pump();
        // Differing entries keep the dialog on top with a toast; matching ones close it and return
        // to settings.
        enterTwice("pw", "px");
        assertEquals("The passwords that you have entered are different, please enter again.", ShadowToast.getTextOfLatestToast());
        assertEquals(ConfigurationDialogFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        enterTwice("pw", "pw");
        assertEquals(settings, host.top());
        // A new password alone counts as a change and marks the label.
        assertTrue(save.isEnabled());
        assertEquals("Save*", label(save));

        settings.findViewById(R.id.multipleRoomRadio).performClick();
        host.pump();
        ((LabeledEditText) settings.findViewById(R.id.multipleRoomEditText)).setText("A,B");
        // Kept to show that the save restarts the service: a different instance must exist
        // afterwards.
        Service before = host.service();
        save.performClick();
        host.pump();
        assertEquals("Settings have been updated, the app will now restart.", ShadowToast.getTextOfLatestToast());
        assertNotSame(before, host.service());
        Activity signIn = host.top();
        assertEquals(SignInFragment.class.getCanonicalName(), signIn.getIntent().getAction());
        // Room-list mode hides the free room field and fills the spinner from the entry: "A,B"
        // gives two items, the second "B".
        assertEquals(View.GONE, signIn.findViewById(R.id.roomEditText).getVisibility());
        Spinner rooms = (Spinner) value(signIn.findViewById(R.id.roomSpinner));
        assertEquals(2, rooms.getAdapter().getCount());
        assertEquals("B", rooms.getAdapter().getItem(1));
        assertEquals(StudentConfiguration.kRoomList, StudentConfiguration.getInstance(host.app).getRoomMode());

        // now the password guards the settings: a wrong one asks again
        settingsFromTheOverflow();
        assertEquals(EnterPasswordDialogFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        // The check is case-sensitive: "PW" is refused for the password "pw".
        logIn("PW");
        assertEquals("Password incorrect, please try again.", ShadowToast.getTextOfLatestToast());
        assertEquals(EnterPasswordDialogFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        logIn("pw");
        assertEquals(ConfigurationFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        // Back from settings returns straight to sign-in, with no password dialog left behind.
        host.back();
        assertEquals(SignInFragment.class.getCanonicalName(), host.top().getIntent().getAction());
    }

    @Test
    public void saveFollowsTheDifferenceFromTheStoredSettings() {
        host = Host.launch();
        settingsFromTheOverflow();
        Activity settings = host.top();
        View save = icon(settings, R.drawable.ic_menu_save);
        // roaming is stored: neither room field is editable
        assertFalse(value(settings.findViewById(R.id.singleRoomEditText)).isEnabled());
        assertFalse(value(settings.findViewById(R.id.multipleRoomEditText)).isEnabled());

        LabeledEditText port = (LabeledEditText) settings.findViewById(R.id.port);
        // Any change from the stored port enables Save and adds the asterisk.
        port.setText("6101");
        assertTrue(save.isEnabled());
        assertEquals("Save*", label(save));
        // Typing back the stored port disables Save again, since only the difference from storage
        // counts, not whether the field was touched.
        port.setText("6100");
        assertFalse(save.isEnabled());
        assertEquals("Save", label(save));
        // a number too long for a port leaves the stored one in force
        port.setText("99999999999");
        assertFalse(save.isEnabled());

        // Switching room mode counts as a change even before a room is typed.
        settings.findViewById(R.id.singleRoomRadio).performClick();
        host.pump();
        assertTrue(value(settings.findViewById(R.id.singleRoomEditText)).isEnabled());
        assertFalse(value(settings.findViewById(R.id.multipleRoomEditText)).isEnabled());
        assertTrue(save.isEnabled());
        LabeledEditText room = (LabeledEditText) settings.findViewById(R.id.singleRoomEditText);
        // The single-room field drops commas, so "A,B,C" reads back as "ABC".
        room.setText("A,B,C");
        assertEquals("ABC", room.getText().toString());

        // two different security keys are refused, cancel leaves the key as it was
        settings.findViewById(R.id.setSecurityKey).performClick();
        host.pump();
        enterTwice("k1", "k2");
        assertEquals("Values differ, please re-enter.", ShadowToast.getTextOfLatestToast());
        // Cancel closes the key dialog without storing either entry.
        icon(host.top(), R.drawable.ic_menu_close_clear_cancel).performClick();
        host.pump();
        assertEquals(settings, host.top());
        assertEquals("", ((LabeledEditText) settings.findViewById(R.id.securityKey)).getText().toString());
    }

    /** Opens the sign-in screen's overflow and picks Settings from the dropdown. */
    private void settingsFromTheOverflow() {
        // the sign-in screen's only action bar icon is the overflow
        ((View) host.top().findViewById(com.zalmetix.library.R.id.iconSpinner).getParent()).performClick();
        // The overflow opens as a ListPopupWindow, so the latest one Robolectric recorded is this
        // menu.
        ListView list = ShadowListPopupWindow.getLatestListPopupWindow().getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // Rows are TextViews and are matched by their text.
            if ("Settings".equals(((TextView) row).getText().toString())) {
                row.performClick();
            }
        }
        host.pump();
    }

    private void enterTwice(String one, String two) {
        // The two-field dialog is on top; both fields are filled before OK is tapped.
        Activity dialog = host.top();
        ((EditText) dialog.findViewById(R.id.valueOne)).setText(one);
        ((EditText) dialog.findViewById(R.id.valueTwo)).setText(two);
        icon(dialog, R.drawable.ic_menu_ok).performClick();
        host.pump();
    }

    private void logIn(String password) {
        Activity dialog = host.top();
        ((EditText) dialog.findViewById(R.id.valueOne)).setText(password);
        // The password dialog uses a login icon instead of OK.
        icon(dialog, R.drawable.ic_menu_login).performClick();
        host.pump();
    }

    private static String label(View icon) {
        // The label TextView comes from the library's resources, not this app's.
        return ((TextView) icon.findViewById(com.zalmetix.library.R.id.label)).getText().toString();
    }

    private static View icon(Activity activity, int drawable) {
        return Host.actionBarIcon(activity.getWindow().getDecorView(), drawable);
    }

    /** The EditText or Spinner inside a Labeled* view. */
    private static View value(View labeled) {
        // Depth-first: returns the first EditText or Spinner found, descending into nested groups,
        // or null when there is none; labeled must be a ViewGroup or the cast throws.
        for (int i = 0; i < ((ViewGroup) labeled).getChildCount(); i++) {
            View child = ((ViewGroup) labeled).getChildAt(i);
            if (child instanceof EditText || child instanceof Spinner) {
                return child;
            }
            if (child instanceof ViewGroup && value(child) != null) {
                return value(child);
            }
        }
        return null;
    }
}
