/*
 * Checks how the student app covers the screen when the tutor locks or blanks it, and how battery
 * level and charging state reach the tutor. overlays reads every view held by the Robolectric
 * window manager shadow and keeps those of type TYPE_PHONE (the layer that catches touches) or
 * TYPE_SYSTEM_OVERLAY (the layer that shows the page). assertCatchesAllTouches expects exactly one
 * of each. battery replaces the system's sticky ACTION_BATTERY_CHANGED broadcast before the app is
 * expected to read it. The "large" qualifier sets the display whose size the touch layer is
 * compared against.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.BatteryManager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import com.zalmetix.decatur.TutorConsole;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tutor locking and blanking the screen, and the battery and charging reports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class LockAndBatteryJobTest {
    /**
     * Set in signedIn, which each test calls itself, so the battery test can set the battery state
     * before launching.
     */
    private Host host;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void lockWithAndWithoutTextThenBlankEachUntilUnlocked() {
        TutorConsole tutor = signedIn();
        // The lock message as the app's string resource gives it, compared with the texts of the
        // shown layer.
        String locked = host.app.getString(R.string.thisDeviceHasBeenLockedByYourTutor);
        assertTrue(overlays().isEmpty());

        // lock(true) shows the lock text. lock(false) also locks but hides the text view, so the
        // shown layer has no text.
        tutor.lock(true);
        host.pump();
        assertCatchesAllTouches();
        assertEquals(Arrays.asList(locked), Host.texts(shown()));

        tutor.lock(false);
        host.pump();
        assertCatchesAllTouches();
        assertEquals(Collections.<String>emptyList(), Host.texts(shown()));
        assertEquals(View.GONE, shown().findViewById(R.id.text).getVisibility());

        // Unlocking removes both windows.
        tutor.unlock();
        host.pump();
        assertTrue(overlays().isEmpty());

        // Blanking uses the same two layers but shows no text.
        tutor.blank();
        host.pump();
        assertCatchesAllTouches();
        assertEquals(Collections.<String>emptyList(), Host.texts(shown()));

        tutor.unlock();
        host.pump();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void blankReplacesALockThatOutlastsTheTutorUntilTheAppStops() {
        TutorConsole tutor = signedIn();
        tutor.lock(true);
        host.pump();
        // Blanking while locked replaces the lock: both layers remain, but no text is left.
        tutor.blank();
        host.pump();
        assertCatchesAllTouches();
        assertTrue(Host.texts(shown()).isEmpty());
        // only the tutor unlocks: the screen stays blank without one
        tutor.disconnect();
        host.pump();
        assertCatchesAllTouches();
        host.service().stopSelf();
        host.pump();
        assertTrue(overlays().isEmpty());
    }

    @Test
    public void powerEventsReportTheSystemsBatteryLevelOnceEach() {
        // Set before sign-in, so the value is the one read when the service starts: level 40 of
        // scale 100 gives 40 percent.
        battery(40, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        TutorConsole tutor = signedIn();
        // reported when the service started, handed to the tutor as it connected
        assertEquals(40, tutor.getBatteryPercentage());
        assertTrue(tutor.isBatteryCharging());
        // Exactly one receiver is registered for ACTION_POWER_CONNECTED, so each power event is
        // reported once.
        assertEquals(1, shadowOf(host.app).getReceiversForIntent(new Intent(Intent.ACTION_POWER_CONNECTED)).size());

        // The percentage is level divided by scale: 15 of 50 gives 30, not the raw level 15.
        battery(15, 50, BatteryManager.BATTERY_STATUS_DISCHARGING);
        // The power broadcast makes the app report the sticky state set just above.
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
        host.pump();
        assertEquals(30, tutor.getBatteryPercentage());
        assertFalse(tutor.isBatteryCharging());

        battery(55, 100, BatteryManager.BATTERY_STATUS_CHARGING);
        host.app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
        host.pump();
        assertEquals(55, tutor.getBatteryPercentage());
        assertTrue(tutor.isBatteryCharging());
    }

    private TutorConsole signedIn() {
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("Lab 1");
        host.signIn("Ann", "Lab 1");
        // Fails here if sign-in did not connect, so later failures point at locking or battery
        // handling rather than the session.
        assertTrue(tutor.isConnected());
        return tutor;
    }

    /** The system's sticky battery state. */
    private static void battery(int level, int scale, int status) {
        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED);
        battery.putExtra(BatteryManager.EXTRA_LEVEL, level);
        battery.putExtra(BatteryManager.EXTRA_SCALE, scale);
        battery.putExtra(BatteryManager.EXTRA_STATUS, status);
        // Because the broadcast is sticky, a later registration for ACTION_BATTERY_CHANGED
        // receives this last value at once, and each call replaces the previous state.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(battery);
    }

    /** The app's overlay windows: a touch-catching layer and a shown layer. */
    private static List<View> overlays() {
        WindowManager windowManager = (WindowManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.WINDOW_SERVICE);
        ShadowWindowManagerImpl shadow = Shadow.extract(windowManager);
        List<View> overlays = new ArrayList<View>();
        for (View view : shadow.getViews()) {
            // Every view held by the window manager is cast to WindowManager.LayoutParams. Windows
            // of other types, such as the activity's own, are skipped.
            int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
            if (type == WindowManager.LayoutParams.TYPE_PHONE || type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    /** The layer that shows, which takes no touches. */
    private static View shown() {
        for (View view : overlays()) {
            if (((WindowManager.LayoutParams) view.getLayoutParams()).type == WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY) {
                return view;
            }
        }
        // Returns null when no shown layer exists, for example while unlocked.
        return null;
    }

    /** One screen-filling window takes every touch, under one that only shows the page. */
    private void assertCatchesAllTouches() {
        List<View> overlays = overlays();
        // Exactly two windows are required, so a duplicated or leftover layer fails here.
        assertEquals(2, overlays.size());
        DisplayMetrics screen = host.app.getResources().getDisplayMetrics();
        for (View view : overlays) {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) view.getLayoutParams();
            if (params.type == WindowManager.LayoutParams.TYPE_PHONE) {
                // The touch layer must not carry FLAG_NOT_TOUCHABLE, so it receives touches. Its
                // laid-out size must equal the display's size in pixels.
                assertEquals(0, params.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                assertEquals(screen.widthPixels, view.getWidth());
                assertEquals(screen.heightPixels, view.getHeight());
            } else {
                // For the shown layer only the requested MATCH_PARENT size is checked, not its
                // measured size.
                assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.width);
                assertEquals(WindowManager.LayoutParams.MATCH_PARENT, params.height);
            }
        }
    }
}
