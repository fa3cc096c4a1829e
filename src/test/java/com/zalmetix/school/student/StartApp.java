package com.zalmetix.school.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.zalmetix.school.student.fragment.SignInFragment;
import com.zalmetix.school.student.service.NativeService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app from its launcher under Robolectric (the host) and prints what the first screen
 * shows. `mvn -q test -Dtest=StartApp` runs just this.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @After
    public void tearDown() {
        Host.closeRunning();
    }

    @Test
    public void launcherShowsSignIn() {
        Host host = Host.launch();
        Activity screen = host.top();
        System.out.println("First screen: " + screen.getIntent().getAction());
        for (String text : Host.texts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        assertEquals(SignInFragment.class.getCanonicalName(), screen.getIntent().getAction());
        assertTrue(NativeService.isServiceStarted() && NativeService.isCoreStarted());
    }
}
