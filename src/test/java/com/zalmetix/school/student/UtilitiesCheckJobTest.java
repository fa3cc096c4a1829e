/*
 * Tests the check for a utilities add-on that the app runs at start against CheckServer, a local
 * server whose reply each test sets and whose last request it reads. setUp grants the permissions
 * the splash would ask for and starts the server, and tearDown closes the app and stops the server
 * if it is still held. One test follows an add-on answer from the automatic offer, through opting
 * out and the Settings indicator, to the store intent. The other rruns the check again for several
 * answers that leave nothing to offer and expects the offer dialog to close and the indicator to
 * hide. waitForAnswer polls SignedAppUtils.getSignedAppId to know when a check has finished.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.library.common.adapter.OverflowAdapter;
import com.zalmetix.school.student.activity.SplashActivity;
import com.zalmetix.school.student.fragment.ConfigurationFragment;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.fragment.dialog.DownloadUtilitiesDialogFragment;
import com.zalmetix.school.student.util.SignedAppUtils;
import com.zalmetix.utilcheck.CheckServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Locale;

/**
 * The utilities add-on check at start and its download offer.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilitiesCheckJobTest {
    /**
     * The JSON reply naming the tablet add-on with appstore 1; the first test expects this package
     * id in the store intent.
     */
    private static final String ADD_ON = "{\"addonpackageid\":\"com.zalmetix.utils.tablet\",\"appstore\":1}";
    /**
     * Set to null by the second test when it stops the server early, which is why tearDown checks
     * for null.
     */
    private CheckServer mServer;

    @Before
    public void setUp() throws Exception {
        // permissions granted on an earlier run, so the splash goes on without asking
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // Started before each launch, because the splash makes its check as soon as it opens.
        mServer = CheckServer.start();
    }

    @After
    public void tearDown() {
        Host.closeRunning();
        if (mServer != null) {
            mServer.stop();
        }
    }

    @Test
    public void addOnAnswerOffersTheDownload() throws Exception {
        mServer.setResponse(ADD_ON);
        Host host = Host.launch();
        waitForAnswer(host);
        assertEquals("https://util.vendor.example/check.aspx", mServer.getLastRequestUri());
        // The request body is JSON with the app's package and Locale's three-letter ISO 639-2
        // language code.
        JSONObject device = new JSONObject(mServer.getLastJson());
        assertEquals("com.zalmetix.school.student", device.getString("PACKAGE"));
        assertEquals(Locale.getDefault().getISO3Language(), device.getString("LANGUAGE"));

        // the splash opens the offer by itself; the student turns "ask me again" off and skips
        Activity offer = host.top();
        assertEquals(DownloadUtilitiesDialogFragment.class.getCanonicalName(), offer.getIntent().getAction());
        assertEquals(View.VISIBLE, offer.findViewById(R.id.downloadText).getVisibility());
        assertEquals(View.GONE, offer.findViewById(R.id.progressBar).getVisibility());
        ((CheckBox) offer.findViewById(R.id.askMeAgain)).performClick();
        Host.actionBarIcon(offer.getWindow().getDecorView(), R.drawable.ic_menu_close_clear_cancel).performClick();
        host.pump();
        assertFalse(host.app.getSharedPreferences("splash", Context.MODE_PRIVATE).getBoolean("showDownloadDialog", true));
        assertEquals(SignInFragment.class.getCanonicalName(), host.top().getIntent().getAction());

        // Opting out of the offer does not hide the update indicator in Settings.
        openSettings(host);
        assertEquals(View.VISIBLE, host.top().findViewById(R.id.updateAvailable).getVisibility());
        host.back();

        TutorConsole.serve("Lab 3");
        host.signIn("Ann", "Lab 3");
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        // The connected screen has its own updateAvailable view, and clicking it reopens the
        // offer.
        host.top().findViewById(R.id.updateAvailable).performClick();
        host.pump();
        offer = host.top();
        // Accepting starts an ACTION_VIEW intent for the add-on's store page, and the offer then
        // closes itself.
        Host.actionBarIcon(offer.getWindow().getDecorView(), R.drawable.ic_menu_ok).performClick();
        Intent store = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=com.zalmetix.utils.tablet", store.getDataString());
        host.pump();
        assertTrue(offer.isDestroyed());
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
    }

    @Test
    public void nothingToOfferClosesTheDialog() throws Exception {
        // "ask me again" off: the add-on answer at start opens nothing, but Settings offers it
        SplashActivity.setShowDownloadDialog(RuntimeEnvironment.getApplication(), false);
        mServer.setResponse(ADD_ON);
        Host host = Host.launch();
        waitForAnswer(host);
        assertEquals(SignInFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        openSettings(host);
        View update = host.top().findViewById(R.id.updateAvailable);
        assertEquals(View.VISIBLE, update.getVisibility());

        ScreenCaptureJobTest.install(host, "com.zalmetix.utils.phone", ScreenCaptureJobTest.OURS);
        // Each round must end with nothing to offer: an empty body, a package other than the
        // add-on, the add-on with appstore 0, a package installed just above, and null, for no
        // server at all.
        String[] answers = { "", "{\"addonpackageid\":\"com.example.game\",\"appstore\":1}",
                "{\"addonpackageid\":\"com.zalmetix.utils.tablet\",\"appstore\":0}",
                "{\"addonpackageid\":\"com.zalmetix.utils.phone\",\"appstore\":1}", null };
        for (String answer : answers) {
            // Resets the static mSignedAppId to null by reflection before each round, so the wait
            // below depends on this round's check.
            setStatic(SignedAppUtils.class, "mSignedAppId", null);
            // The offer opened before the answer arrives shows only its progress bar.
            SplashActivity.showAppDownloadWindow((FragmentActivity) host.top());
            host.pump();
            Activity offer = host.top();
            assertEquals(View.VISIBLE, offer.findViewById(R.id.progressBar).getVisibility());
            assertEquals(View.GONE, offer.findViewById(R.id.downloadText).getVisibility());
            if (answer == null) {
                // The server is stopped and the field nulled so tearDown does not stop it twice;
                // this round's check then cannot reach any server.
                mServer.stop();
                mServer = null;
            } else {
                mServer.setResponse(answer);
            }
            // the check as SplashActivity runs it, off the UI thread
            new Thread() {
                public void run() {
                    SignedAppUtils.startWebserviceCheck(offer.getApplicationContext());
                }
            }.start();
            waitForAnswer(host);
            // The answer is the failure message, so a failing round names its input; the null
            // round gets no message.
            assertTrue(answer, offer.isDestroyed());
            assertEquals(ConfigurationFragment.class.getCanonicalName(), host.top().getIntent().getAction());
            // update still refers to the Settings screen's view from before the loop, because that
            // screen stays on top once the offer closes.
            assertEquals(answer, View.GONE, update.getVisibility());
        }
    }

    /**
     * Pumps in up to 100 steps of pumpFor(100), stopping early once getSignedAppId is non-null,
     * then pumps 200 more so the UI can react. It never fails by itself on a timeout; the
     * assertions that follow do.
     */
    private static void waitForAnswer(Host host) {
        for (int i = 0; i < 100 && SignedAppUtils.getSignedAppId() == null; i++) {
            host.pumpFor(100);
        }
        host.pumpFor(200);
    }

    /**
     * Writes a static field by reflection with a null receiver; throws NoSuchFieldException if cls
     * declares no such field.
     */
    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Settings from the sign-in screen's overflow menu. */
    static void openSettings(Host host) {
        Activity signIn = host.top();
        Spinner overflow = overflow(signIn.getWindow().getDecorView());
        OverflowAdapter adapter = (OverflowAdapter) overflow.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof OverflowAdapter.OverflowItem && "Settings".equals(((OverflowAdapter.OverflowItem) item).getLabel())) {
                adapter.getDropDownView(i, null, new ListView(signIn)).performClick();
            }
        }
        host.pump();
        assertEquals(ConfigurationFragment.class.getCanonicalName(), host.top().getIntent().getAction());
    }

    /**
     * Depth-first search for the first Spinner whose adapter is an OverflowAdapter; returns null
     * if none exists, and openSettings would then fail with a NullPointerException.
     */
    private static Spinner overflow(View view) {
        if (view instanceof Spinner && ((Spinner) view).getAdapter() instanceof OverflowAdapter) {
            return (Spinner) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                Spinner found = overflow(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
