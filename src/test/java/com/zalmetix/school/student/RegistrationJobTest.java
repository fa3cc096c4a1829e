package com.zalmetix.school.student;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.View;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.RegistrationFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/**
 * The tutor stand-in's registration form, from the app's launcher on.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationJobTest {
    private Host host;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    /** Launches the app and signs in to the room the tutor serves. */
    private TutorConsole signIn(String name) {
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("R1");
        host.signIn(name, "R1");
        return tutor;
    }

    private String screen() {
        return host.top().getIntent().getAction();
    }

    private List<String> texts() {
        return Host.texts(host.top().getWindow().getDecorView());
    }

    private void type(int field, String text) {
        ((LabeledEditText) host.top().findViewById(field)).setText(text);
    }

    private int visibility(int view) {
        return host.top().findViewById(view).getVisibility();
    }

    /** Taps the action bar's register icon. */
    private void register() {
        Host.actionBarIcon(host.top().getWindow().getDecorView(), R.drawable.ic_menu_login).performClick();
        host.pump();
    }

    @Test
    public void registerFormIsFilledAndSent() {
        TutorConsole tutor = signIn("Mary Jane Smith");

        // only the asked fields, the name split at its first space, the lesson lines
        tutor.sendRegister(true, true, true, false, "Locker", null, "Mr Ode", "R1", "Maths");
        host.pump();
        assertEquals(RegistrationFragment.class.getCanonicalName(), screen());
        assertEquals(Arrays.asList("Student registration", "Teacher", "Mr Ode", "Room", "R1", "Lesson", "Maths",
                "Forename", "Mary", "Surname", "Jane Smith", "Class", "Locker"), texts());

        // the tutor changes the form while it is open
        tutor.sendRegister(true, false, false, true, "Desk", "Bus", null, "R2", null);
        host.pump();
        assertEquals(Arrays.asList("Student registration", "Room", "R2", "Forename", "Mary", "Student ID", "Desk", "Bus"),
                texts());

        // every visible field left blank is warned at once, filled and hidden ones are not, and
        // nothing is sent
        type(R.id.forenameContainer, "");
        type(R.id.studentidContainer, "1234");
        type(R.id.customOneContainer, "D4");
        register();
        assertEquals(RegistrationFragment.class.getCanonicalName(), screen());
        assertEquals(View.VISIBLE, visibility(R.id.forenameCannotBeBlank));
        assertEquals(View.VISIBLE, visibility(R.id.customTwoCannotBeBlank));
        assertEquals(View.GONE, visibility(R.id.customOneCannotBeBlank));
        assertEquals(View.GONE, visibility(R.id.studentIdCannotBeBlank));
        assertEquals(View.GONE, visibility(R.id.surnameCannotBeBlank));
        assertEquals(0, tutor.getRegisterAnswers().size());
        assertEquals("Mary Jane Smith", NativeService.getInstance().getStudent().getName());

        // all filled: sent with the hidden fields as null, the name updated, the screen closed
        type(R.id.customTwoContainer, "9");
        type(R.id.forenameContainer, "Maria");
        register();
        assertArrayEquals(new String[] { "Maria", null, null, "1234", "D4", "9" }, tutor.getRegisterAnswers().get(0));
        assertEquals("Maria", NativeService.getInstance().getStudent().getName());
        assertNull(NativeService.getSession().getRegister());
        assertEquals(ConnectedFragment.class.getCanonicalName(), screen());

        // the other field set, forename and surname together make the name
        tutor.sendRegister(true, true, true, false, "Locker", null, "Mr Ode", "R1", "Maths");
        host.pump();
        type(R.id.surnameContainer, "Lee");
        type(R.id.classContainer, "7B");
        type(R.id.customOneContainer, "L1");
        register();
        assertArrayEquals(new String[] { "Maria", "Lee", "7B", null, "L1", null }, tutor.getRegisterAnswers().get(1));
        assertEquals("Maria Lee", NativeService.getInstance().getStudent().getName());
        assertEquals(ConnectedFragment.class.getCanonicalName(), screen());

        // the tutor closing the form closes the screen
        tutor.sendRegister(false, false, true, false, null, null, null, null, null);
        host.pump();
        assertEquals(Arrays.asList("Student registration", "Class"), texts());
        tutor.closeRegister();
        host.pump();
        assertEquals(ConnectedFragment.class.getCanonicalName(), screen());
        assertEquals(2, tutor.getRegisterAnswers().size());
    }
}
