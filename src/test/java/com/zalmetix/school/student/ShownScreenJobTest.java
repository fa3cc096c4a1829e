/*
 * Tests the screen a tutor shows to the student. TutorConsole serves a room, the host signs in,
 * and show brings up BasicSurfaceViewActivity with a CoreView holding the given number of
 * monitors. Touches are built as MotionEvents dispatched to the surface view, and the last
 * two-finger positions are kept in fingers so move and lift carry on from them. drawn finds where
 * the surface draws the monitor image by catching drawBitmap on a stub Canvas. Spreading fingers
 * must zoom, moving them together must pan, and a pan pushed far enough runs a count that switches
 * monitor.
 */
package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.decatur.object.ControlSession;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.school.student.fragment.ConnectedFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The tutor's screen shown to the student, with two-finger zoom, pan and monitor switch.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "large")
public class ShownScreenJobTest {
    private Host host;
    /**
     * The last four coordinates, x and y of each finger, given to down or move; lift reuses them,
     * so it must come after a down.
     */
    private float[] fingers;

    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void threeMonitorsZoomPanAndSwitchUntilTheTutorStops() throws Exception {
        TutorConsole tutor = signedIn();
        tutor.show(3);
        host.pump();

        BasicSurfaceViewActivity shown = (BasicSurfaceViewActivity) host.top();
        View surface = shown.findViewById(R.id.surfaceView);
        // The view belongs to the session, and show(3) gave it three monitors.
        CoreView view = NativeService.getSession().getCoreView();
        assertEquals(3, view.getMonitorCount());
        // monitor 1 fitted to the surface's width
        assertEquals(surface.getWidth(), drawn(surface).width(), 1);

        // fingers spreading: a pinch, the zoom image shows
        down(200, 320, 280, 320);
        move(175, 320, 305, 320);
        move(150, 320, 330, 320);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.zoomImage).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.moveImage).getVisibility());
        // The gap grows on to 380, almost five times the starting 80.
        move(100, 320, 380, 320);
        move(50, 320, 430, 320);
        lift();
        assertEquals(View.GONE, shown.findViewById(R.id.zoomImage).getVisibility());
        // zoomed, and put back to cover the surface when the fingers lift
        RectF zoomed = drawn(surface);
        // After the lift the zoomed frame still covers the whole surface, with no gap on any side.
        assertTrue(zoomed.toString(), zoomed.left <= 0 && zoomed.top <= 0
                && zoomed.right >= surface.getWidth() && zoomed.bottom >= surface.getHeight());
        assertTrue(zoomed.toString(), zoomed.width() > 2 * surface.getWidth());

        // fingers moving together to the right: a pan, past the left edge counts to monitor 3
        down(200, 300, 280, 300);
        move(250, 300, 330, 300);
        move(300, 300, 380, 300);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.moveImage).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.zoomImage).getVisibility());
        assertTrue(drawn(surface).left > zoomed.left);
        // Pushes both fingers a further 100 right per step, from their last positions, for at most
        // ten steps until the left count starts.
        for (int i = 0; i < 10 && !shown.getCountUpIndicatorLeft().isAnimating(); i++) {
            move(fingers[0] + 100, 300, fingers[2] + 100, 300);
        }
        assertTrue(shown.getCountUpIndicatorLeft().isAnimating());
        // The count is running but has not switched yet, so monitor index 0 is still selected.
        assertEquals(0, view.getSelectedMonitor());
        // The left count steps back from index 0 and wraps to index 2, the third monitor.
        waitForMonitor(view, 2);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.progressBar).getVisibility());
        // the new monitor is fitted again
        assertEquals(surface.getWidth(), drawn(surface).width(), 1);
        lift();

        // to the left: the right count switches to the next monitor, wrapping to monitor 1
        down(300, 300, 380, 300);
        move(250, 300, 330, 300);
        move(200, 300, 280, 300);
        assertTrue(shown.getCountUpIndicatorRight().isAnimating());
        waitForMonitor(view, 0);
        lift();
        // Two seconds later the progress bar is gone.
        host.pumpFor(2000);
        assertEquals(View.GONE, shown.findViewById(R.id.progressBar).getVisibility());

        // back is ignored
        host.back();
        // The same activity stays on top.
        assertSame(shown, host.top());

        tutor.stopShow();
        host.pump();
        assertEquals(ConnectedFragment.class.getCanonicalName(), host.top().getIntent().getAction());
        // Stopping the show shuts the view down and clears both the session's view and the
        // activity's static instance.
        assertEquals("LIFECYCLE_SHUTDOWN", view.getLifecycleState());
        assertNull(NativeService.getSession().getCoreView());
        assertNull(BasicSurfaceViewActivity.mInstance);
    }

    @Test
    public void aLiftedCountSwitchesNothingOneMonitorNeverCountsAndDisconnectingEndsTheShow() throws Exception {
        TutorConsole tutor = signedIn();
        tutor.show(3);
        host.pump();
        BasicSurfaceViewActivity shown = (BasicSurfaceViewActivity) host.top();
        CoreView view = shown.getCoreView();
        down(200, 300, 280, 300);
        move(250, 300, 330, 300);
        move(300, 300, 380, 300);
        // Two moves of 50 to the right are enough to start the left count.
        assertTrue(shown.getCountUpIndicatorLeft().isAnimating());
        // turning back hands the count to the other side
        move(250, 300, 330, 300);
        assertFalse(shown.getCountUpIndicatorLeft().isAnimating());
        assertTrue(shown.getCountUpIndicatorRight().isAnimating());
        lift();
        // Lifting stops the count, and after 1300 ms the monitor is still index 0.
        assertFalse(shown.getCountUpIndicatorRight().isAnimating());
        host.pumpFor(1300);
        assertEquals(0, view.getSelectedMonitor());
        tutor.stopShow();
        host.pump();

        // shown again, now with one monitor
        tutor.show(1);
        host.pump();
        shown = (BasicSurfaceViewActivity) host.top();
        ControlSession session = NativeService.getSession();
        view = session.getCoreView();
        down(200, 300, 280, 300);
        // Four steps of 100 to the right end with the left finger at 600; with one monitor no
        // count starts, however far the pan goes.
        for (int i = 1; i <= 4; i++) {
            move(200 + 100 * i, 300, 280 + 100 * i, 300);
        }
        assertEquals(View.VISIBLE, shown.findViewById(R.id.moveImage).getVisibility());
        assertFalse(shown.getCountUpIndicatorLeft().isAnimating());
        assertFalse(shown.getCountUpIndicatorRight().isAnimating());
        lift();
        assertEquals(View.GONE, shown.findViewById(R.id.moveImage).getVisibility());
        // fingers lifted before a pan or pinch was told, then a pinch elsewhere: a pinch
        down(200, 300, 280, 300);
        lift();
        // A fresh pinch on the other side of the surface: 80 apart, then 130 and 180.
        down(600, 300, 680, 300);
        move(575, 300, 705, 300);
        move(550, 300, 730, 300);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.zoomImage).getVisibility());
        assertEquals(View.GONE, shown.findViewById(R.id.moveImage).getVisibility());
        lift();

        // Disconnecting also leaves the shown screen and shuts its view down.
        tutor.disconnect();
        host.pump();
        assertFalse(host.top() instanceof BasicSurfaceViewActivity);
        assertEquals("LIFECYCLE_SHUTDOWN", view.getLifecycleState());
        assertNull(session.getCoreView());
        assertNull(BasicSurfaceViewActivity.mInstance);
    }

    private TutorConsole signedIn() {
        host = Host.launch();
        TutorConsole tutor = TutorConsole.serve("Lab 1");
        host.signIn("Ann", "Lab 1");
        return tutor;
    }

    /** Where the surface draws the monitor's frame. */
    private static RectF drawn(View surface) {
        // A one-element array so the anonymous Canvas can store the rectangle; the last drawBitmap
        // call wins, and null is returned if there was none.
        final RectF[] where = new RectF[1];
        surface.draw(new Canvas() {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                where[0] = new RectF(dst);
            }
        });
        return where[0];
    }

    private void down(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_DOWN, x0, y0);
        // The second pointer's index 1 is shifted into the action, and the event carries both
        // pointers.
        touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x0, y0, x1, y1);
    }

    private void move(float x0, float y0, float x1, float y1) {
        touch(MotionEvent.ACTION_MOVE, x0, y0, x1, y1);
    }

    /** The second finger lifts, then the first. */
    private void lift() {
        // Uses the last positions given, so the fingers lift where they stopped.
        touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), fingers);
        touch(MotionEvent.ACTION_UP, fingers[0], fingers[1]);
    }

    /** Two-pointer touches reach the surface view of the shown screen. */
    private void touch(int action, float... xy) {
        // Only two-finger events update fingers; the one-finger down and up leave them as they
        // are.
        if (xy.length == 4) {
            fingers = xy;
        }
        // Two values per pointer: four give two pointers, two give one.
        int count = xy.length / 2;
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        MotionEvent event = MotionEvent.obtain(0, 0, action, count, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
        // Dispatched to the surface of whatever activity is on top, so the shown screen must be
        // there.
        host.top().findViewById(R.id.surfaceView).dispatchTouchEvent(event);
        event.recycle();
        // Pumped after each touch so posted view changes can be checked right away.
        host.pump();
    }

    /** The count runs on its own thread for a second. */
    private void waitForMonitor(CoreView view, int monitor) throws Exception {
        // At most 60 steps of 50 ms, three seconds in all.
        for (int i = 0; i < 60 && view.getSelectedMonitor() != monitor; i++) {
            host.pumpFor(50);
        }
        // the progress bar was posted before the switch
        host.pump();
        assertEquals(monitor, view.getSelectedMonitor());
    }
}
