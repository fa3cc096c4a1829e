/*
 * Tests the hidden diagnostics screen reached by seven taps on the Settings version line. run
 * fills the set/get spinner and the section, name and value fields, taps execute and returns the
 * latest toast, which holds a status for a set and the read value for a get. Around those calls
 * the tests check the history list, the MAC address checkbox, the debug overlay, the feedback mail
 * with its zipped logs, and how values are typed and failures reported. The overlay is found
 * through the window manager's shadow by looking for views that hold studentStatus. Each test
 * launches its own host and opens the screen afresh.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.library.common.service.NativeWrappingService;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.SecretFragment;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.fragment.dialog.FeedbackDialogFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * The hidden diagnostics screen behind the version line in Settings.
 */
@RunWith(RobolectricTestRunner.class)
public class SecretJobTest {

    @After
    public void tearDown() {
        // Runs after every test, pass or fail, so Host.closeRunning runs even when an assertion
        // throws.
        Host.closeRunning();
    }

    @Test
    public void secretScreenSetsReadsTogglesAndSendsFeedback() throws Exception {
        Host host = Host.launch();
        Activity secret = openSecret(host);

        // Spinner position 0 is set and answers with a status toast; position 1 is get and answers
        // with the value itself.
        assertEquals("Done!", run(secret, false, "student", "retries", "42"));
        assertEquals("Done!", run(secret, false, "student", "motto", "\"Be kind\""));
        assertEquals("42", run(secret, true, "student", "retries", ""));
        // The motto was set with quotes, but the get returns it without them.
        assertEquals("Be kind", run(secret, true, "student", "motto", ""));
        // A get of a name never set answers "Failed!" instead of a value.
        assertEquals("Failed!", run(secret, true, "student", "nothing", ""));
        ListView history = (ListView) secret.findViewById(R.id.listview);
        // Five runs went in, so last is the failed get, last - 1 the motto get, last - 2 the
        // retries get, last - 3 the motto set, last - 4 the retries set.
        int last = history.getAdapter().getCount() - 1;
        View row = history.getAdapter().getView(last, null, history);
        // A row lists the operation, section, name and result, in that order.
        assertEquals(Arrays.asList("Get", "student", "nothing", "Failed!"), Host.texts(row));
        // a history row refills the fields
        history.performItemClick(row, last - 3, 0);
        assertEquals("motto", text(secret, R.id.name));
        assertEquals("\"Be kind\"", text(secret, R.id.value));
        assertEquals("set", ((Spinner) secret.findViewById(R.id.spinner)).getSelectedItem());

        ((CheckBox) secret.findViewById(R.id.showMacAddress)).performClick();
        // The checkbox writes its preference at once; nothing else is saved before it is read
        // back.
        assertTrue(SecretFragment.getShowMacAddressPreference(secret));

        secret.findViewById(R.id.debugOverlay).performClick();
        host.pumpFor(300);
        List<String> overlay = overlayTexts(host);
        // With no signed-in session the overlay says so, and its fourth text is the student name
        // line.
        assertTrue(overlay.toString(), overlay.contains("Session is null"));
        assertTrue(overlay.toString(), overlay.get(3).startsWith("Student Name: "));
        // A second tap removes the overlay: no window view holding studentStatus remains.
        secret.findViewById(R.id.debugOverlay).performClick();
        host.pump();
        assertTrue(overlayTexts(host).isEmpty());

        secret.findViewById(R.id.sendFeedback).performClick();
        host.pump();
        // Each screen is told apart by its activity's intent action, which holds the fragment
        // class's canonical name.
        Activity feedback = host.top();
        assertEquals(FeedbackDialogFragment.class.getCanonicalName(), feedback.getIntent().getAction());
        ((EditText) feedback.findViewById(R.id.errorReport)).setText("The chat froze");
        feedback.findViewById(R.id.reportError).performClick();
        // The mail intent is only recorded once the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        Intent mail = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // message/rfc822 is the type mail apps register for, so only they offer to send it.
        assertEquals("message/rfc822", mail.getType());
        assertEquals("support@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The typed report comes last, after a blank line, following whatever text the app puts
        // first.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nThe chat froze"));
        Uri zip = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // the zip stays in the app's own folder, out of the shared storage other apps can read
        assertEquals("content://com.zalmetix.school.student.fileprovider/cache/logs.zip", zip.toString());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "logs.zip").exists());
        List<String> entries = new ArrayList<>();
        // The zip is read back from the cache folder to check the entries it holds.
        ZipInputStream in = new ZipInputStream(new FileInputStream(new File(host.app.getCacheDir(), "logs.zip")));
        for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
            entries.add(entry.getName());
        }
        in.close();
        // Lists compare in order, so the entries must be written in exactly this sequence.
        assertEquals(Arrays.asList("nsmtrace.log", "store.db", "decatur.log"), entries);
        feedback.finish();
        host.pump();

        // Back goes to SplashActivity, then the sign-in screen, which now shows the MAC line
        host.back();
        assertEquals(SignInFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        String device = SignInFragment.getMacAddress(host.app);
        // The MAC line turned on by the checkbox shows on sign-in, and the same text is checked
        // again after connecting.
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains(device));
        // The room served here is the one signed into on the next line.
        TutorConsole.serve("Lab 3");
        host.signIn("Ann", "Lab 3");
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        assertTrue(Host.texts(host.top().getWindow().getDecorView()).contains(device));
    }

    @Test
    public void valuesAreTypedAndFailuresReported() throws Exception {
        Host host = Host.launch();
        Activity secret = openSecret(host);
        // bool, quoted string, int, plain string: the core keeps "true", "007", "7", "4.2"
        run(secret, false, "s", "bool", "TRUE");
        run(secret, false, "s", "quoted", "\"007\"");
        run(secret, false, "s", "int", "007");
        run(secret, false, "s", "plain", "4.2");
        assertEquals("true", run(secret, true, "s", "bool", ""));
        assertEquals("007", run(secret, true, "s", "quoted", ""));
        assertEquals("7", run(secret, true, "s", "int", ""));
        assertEquals("4.2", run(secret, true, "s", "plain", ""));

        // no e-mail app: the toast, and no mail started
        shadowOf(host.app).checkActivities(true);
        secret.findViewById(R.id.sendFeedback).performClick();
        host.pump();
        host.top().findViewById(R.id.reportError).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Please install an email client in order to send us feedback.", ShadowToast.getTextOfLatestToast());
        // The failed start leaves nothing recorded as started.
        assertEquals(null, shadowOf(host.app).getNextStartedActivity());
        host.top().finish();
        host.pump();

        // the service gone: a set fails instead of crashing
        NativeService.stopService((NativeWrappingService.ServiceFinishedLifecycleListener) null);
        // Pumped so the stop is handled before the next set runs.
        host.pump();
        // The failure toast carries more text after "Failed! ", and the screen stays open.
        assertTrue(run(secret, false, "s", "int", "8").startsWith("Failed! "));
        assertFalse(secret.isFinishing());
    }

    /** Settings, then seven taps on the version line. */
    private static Activity openSecret(Host host) {
        // Reuses the route to Settings from UtilitiesCheckJobTest.
        UtilitiesCheckJobTest.openSettings(host);
        View version = host.top().findViewById(R.id.version);
        for (int i = 0; i < 7; i++) {
            version.performClick();
        }
        // Seven clicks, then a single pump for the next screen to come up.
        host.pump();
        assertEquals(SecretFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        return host.top();
    }

    /** Fills the fields, executes and returns the toast. */
    private static String run(Activity secret, boolean get, String section, String name, String value) {
        ((Spinner) secret.findViewById(R.id.spinner)).setSelection(get ? 1 : 0);
        ((EditText) secret.findViewById(R.id.section)).setText(section);
        ((EditText) secret.findViewById(R.id.name)).setText(name);
        ((EditText) secret.findViewById(R.id.value)).setText(value);
        secret.findViewById(R.id.execute).performClick();
        // Read straight after the click with no pump, so this is the toast shown during execute,
        // or an earlier one if execute showed none.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(Activity activity, int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    private static List<String> overlayTexts(Host host) {
        // The overlay is added through the window manager, not an activity, so it is found through
        // that manager's shadow.
        WindowManager windows = (WindowManager) host.app.getSystemService(android.content.Context.WINDOW_SERVICE);
        List<String> texts = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            // Only overlay views hold studentStatus; the list is empty when no such view is
            // attached.
            if (view.findViewById(R.id.studentStatus) != null) {
                texts.addAll(Host.texts(view));
            }
        }
        return texts;
    }
}
