/*
 * Tests the screen-capture path under Robolectric. An explicit broadcast to ScreenCaptureReceiver
 * must start ScreenCaptureActivity with the viewer extra and exactly the new-task and clear-top
 * flags. That activity must ask for media-projection consent, and on an OK result start the URI
 * receiver service of an installed package signed like this app. install seeds the package manager
 * with this app's signature and one candidate package, and request sends the broadcast and builds
 * the activity from the intent it started. Refused consent, or only a differently signed package,
 * must start no service and still finish the activity.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import com.zalmetix.school.student.activity.ScreenCaptureActivity;
import com.zalmetix.school.student.receiver.ScreenCaptureReceiver;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * A screen-capture request asks for consent and hands it to the screen-share add-on.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCaptureJobTest {
    /** This app's certificate, and another maker's. */
    static final Signature OURS = new Signature("0a1b2c3d");
    /**
     * A second certificate, used to install a package that carries the add-on's name prefix but
     * must not be taken for the add-on.
     */
    private static final Signature OTHER = new Signature("4e5f6071");

    @After
    public void tearDown() {
        // JUnit runs this after every test, pass or fail, so Host.closeRunning runs even when an
        // assertion throws midway.
        Host.closeRunning();
    }

    @Test
    public void consentGoesToTheInstalledAddOn() {
        Host host = Host.launch();
        install(host, "com.zalmetix.utils.tablet", OURS);
        ActivityController<ScreenCaptureActivity> capture = request(host);
        // Consent is already queued once setup returns; only the class name is checked, because
        // the consent screen is the system's and never actually runs here.
        ShadowActivity.IntentForResult consent = shadowOf(capture.get()).getNextStartedActivityForResult();
        assertTrue(consent.intent.getComponent().getClassName().contains("MediaProjectionPermission"));

        Intent granted = new Intent().putExtra("projectionToken", "granted-1");
        // Feeding the result back by hand stands in for the user's answer; the token in its extras
        // must reach the service unchanged.
        shadowOf(capture.get()).receiveResult(consent.intent, Activity.RESULT_OK, granted);
        // The service start is recorded on the application's shadow, not the activity's.
        Intent share = shadowOf(host.app).getNextStartedService();
        assertEquals(new ComponentName("com.zalmetix.utils.tablet", "com.zalmetix.utils.URIReceiverService"), share.getComponent());
        assertEquals("granted-1", share.getStringExtra("projectionToken"));
        assertEquals("10.0.0.5", share.getStringExtra("viewer"));
        assertTrue(capture.get().isFinishing());
    }

    @Test
    public void refusedConsentOrNoAddOnEndsQuietly() {
        Host host = Host.launch();
        // an app under the add-on's name prefix, signed by another maker, is no add-on
        install(host, "com.zalmetix.utils.other", OTHER);
        ActivityController<ScreenCaptureActivity> capture = request(host);
        ShadowActivity.IntentForResult consent = shadowOf(capture.get()).getNextStartedActivityForResult();
        // Even an OK answer starts nothing, because the only candidate package is signed with
        // OTHER.
        shadowOf(capture.get()).receiveResult(consent.intent, Activity.RESULT_OK, new Intent());
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(capture.get().isFinishing());

        // The matching package is installed before the refusal, so no service here is due to the
        // cancel alone.
        install(host, "com.zalmetix.utils.tablet", OURS);
        capture = request(host);
        consent = shadowOf(capture.get()).getNextStartedActivityForResult();
        shadowOf(capture.get()).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(host.app).getNextStartedService());
        assertTrue(capture.get().isFinishing());
    }

    /** Installs an app signed with the given certificate; this app is signed with OURS. */
    static void install(Host host, String packageName, Signature signedWith) {
        // The package check compares against this app's own signatures, so they are set to OURS
        // before each install.
        shadowOf(host.app.getPackageManager()).getInternalMutablePackageInfo(host.app.getPackageName()).signatures = new Signature[] { OURS };
        PackageInfo addOn = new PackageInfo();
        addOn.packageName = packageName;
        addOn.signatures = new Signature[] { signedWith };
        addOn.applicationInfo = new ApplicationInfo();
        addOn.applicationInfo.packageName = packageName;
        shadowOf(host.app.getPackageManager()).installPackage(addOn);
    }

    /**
     * Sends the request as the add-on does, an explicit broadcast from another app naming the
     * receiver, and starts the screen the receiver asks for. The host stops
     * here: the consent screen belongs to the system, so the test answers it.
     */
    private static ActivityController<ScreenCaptureActivity> request(Host host) {
        // Clears earlier starts so the read below returns the activity this broadcast caused, not
        // one left from launch or an earlier request.
        shadowOf(host.app).clearNextStartedActivities();
        host.app.sendBroadcast(new Intent().setClassName(host.app.getPackageName(), ScreenCaptureReceiver.class.getName())
                .putExtra("viewer", "10.0.0.5"));
        // The broadcast is delivered on the main looper; idling it runs the receiver before its
        // started activity is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(host.app).getNextStartedActivity();
        assertEquals(ScreenCaptureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("10.0.0.5", started.getStringExtra("viewer"));
        // Flags are compared exactly, so any further flag the receiver sets fails the test.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, started.getFlags());
        // setup drives the activity through create, start and resume before the caller reads its
        // consent request.
        return Robolectric.buildActivity(ScreenCaptureActivity.class, started).setup();
    }
}
