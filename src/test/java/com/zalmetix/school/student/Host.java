package com.zalmetix.school.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmetix.decatur.TutorConsole;
import com.zalmetix.library.actionbar.ActionBarIcon;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;
import com.zalmetix.library.common.activity.CurrentVisibleActivity;
import com.zalmetix.library.common.fragment.BroadcastReceivingFragment;
import com.zalmetix.library.view.LabeledEditText;
import com.zalmetix.school.student.activity.SplashActivity;
import com.zalmetix.school.student.util.NotificationManager;
import com.zalmetix.school.student.util.SignedAppUtils;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Does the part of Android that Robolectric leaves to the test: starts the services and activities
 * the app asks for, runs their lifecycles, hands results back and destroys what the app finishes or
 * stops. Activities form one back stack; the top one is resumed.
 */
public class Host {
    public final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> mStack = new ArrayList<>();
    private final List<Intent> mForResult = new ArrayList<>();
    private final List<Activity> mRequesters = new ArrayList<>();
    private final List<ShadowActivity.PermissionsRequest> mAnswered = new ArrayList<>();
    private ServiceController<? extends Service> mService;

    private static Host sRunning;

    /** Starts the app as the launcher would and runs until the first screen settles. */
    public static Host launch() {
        closeRunning();
        Host host = new Host();
        sRunning = host;
        host.startActivity(new Intent(Intent.ACTION_MAIN).setClass(host.app, SplashActivity.class), null);
        host.pump();
        return host;
    }

    /** Ends the app the last launch started; tests call it after each run. */
    public static void closeRunning() {
        if (sRunning != null) {
            sRunning.close();
            sRunning = null;
        }
    }

    /**
     * Ends the app as a killed process would: its screens, its service, the tutor consoles, and the
     * static state that a new process would not have.
     */
    public void close() {
        for (int i = mStack.size() - 1; i >= 0; i--) {
            try {
                mStack.get(i).pause().stop().destroy();
            } catch (RuntimeException alreadyGone) {
                // paused or destroyed by the app itself
            }
        }
        mStack.clear();
        if (mService != null) {
            mService.destroy();
            mService = null;
        }
        TutorConsole.closeAll();
        reset(NotificationManager.class, "mInit", false);
        for (String icon : new String[] {"mStudentIcon", "mMessageIcon", "mChatIcon", "mSurveyResults", "mQuestionAndAnswerMode"}) {
            reset(NotificationManager.class, icon, null);
        }
        reset(BroadcastReceivingFragment.class, "mPersistedBroadcast", null);
        reset(SplashActivity.class, "sWebserviceCheckStarted", false);
        reset(SignedAppUtils.class, "mSignedAppId", null);
        reset(SignedAppUtils.class, "mIsOnPlayStore", true);
        reset(SignedAppUtils.class, "mCachedAppId", null);
        reset(FileProvider.class, "sCache", new HashMap<String, Object>());
        reset(CurrentVisibleActivity.class, "mVisibleActivity", null);
        reset(BasicSurfaceViewActivity.class, "mInstance", null);
        reset(BasicSurfaceViewActivity.class, "mInterface", null);
    }

    private static void reset(Class<?> owner, String field, Object value) {
        try {
            Field f = owner.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.get(mStack.size() - 1).get();
    }

    public Service service() {
        return mService == null ? null : mService.get();
    }

    /** Runs the main looper and hands on everything the app started, stopped or finished. */
    public void pump() {
        // Screens and services the app asks for start before the next queued task runs, as the
        // system pauses the screen in front before later events reach it.
        for (int round = 0; round < 10000; round++) {
            if (!step()) {
                if (shadowOf(Looper.getMainLooper()).isIdle()) {
                    return;
                }
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Pumps while real time passes, for work the app does on its own threads. */
    public void pumpFor(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            pump();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return;
            }
        } while (System.currentTimeMillis() < end);
        pump();
    }

    /** Types the name and room into the sign-in screen in front and taps Sign in. */
    public void signIn(String name, String room) {
        Activity signIn = top();
        ((LabeledEditText) signIn.findViewById(R.id.name)).setText(name);
        ((LabeledEditText) signIn.findViewById(R.id.roomEditText)).setText(room);
        signIn.findViewById(R.id.signInButton).performClick();
        pump();
    }

    /** Presses back on the top screen. */
    public void back() {
        top().onBackPressed();
        pump();
    }

    private boolean step() {
        Intent stopped = shadowOf(app).getNextStoppedService();
        if (stopped != null || (mService != null && shadowOf(mService.get()).isStoppedBySelf())) {
            if (mService != null) {
                ServiceController<? extends Service> service = mService;
                mService = null;
                service.destroy();
            }
            return true;
        }
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            if (mService == null) {
                mService = Robolectric.buildService(classOf(service).asSubclass(Service.class), service).create();
            }
            mService.startCommand(0, 1);
            return true;
        }
        // Robolectric hands out the newest request first; Android starts them in the order asked
        List<Intent> requests = new ArrayList<>();
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            requests.add(0, started);
        }
        if (!requests.isEmpty()) {
            Activity requester = top();
            for (Intent started : requests) {
                // the system's own screens (the permission question) are answered below, not shown
                if (started.getComponent() != null || app.getPackageName().equals(started.getPackage())) {
                    startActivity(started, requester);
                }
            }
            return true;
        }
        for (int i = mStack.size() - 1; i >= 0; i--) {
            Activity activity = mStack.get(i).get();
            ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
            if (asked != null && !mAnswered.contains(asked)) {
                // the student allows what the app asks for
                mAnswered.add(asked);
                shadowOf(app).grantPermissions(asked.requestedPermissions);
                int[] granted = new int[asked.requestedPermissions.length];
                activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
                return true;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                finish(i);
                return true;
            }
        }
        return false;
    }

    private void startActivity(Intent intent, Activity requester) {
        if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
            // the existing screen of that kind and all above it go
            for (int i = 0; i < mStack.size(); i++) {
                if (mStack.get(i).get().getComponentName().equals(intent.getComponent())) {
                    for (int j = i; j < mStack.size(); j++) {
                        mStack.get(j).get().finish();
                    }
                    break;
                }
            }
        }
        Class<?> cls = classOf(intent);
        if (!mStack.isEmpty()) {
            ActivityController<? extends Activity> previous = mStack.get(mStack.size() - 1);
            if (!previous.get().isFinishing()) {
                previous.pause();
            }
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent);
        mStack.add(controller);
        mForResult.add(intent);
        mRequesters.add(requester);
        controller.setup();
    }

    private void finish(int index) {
        ActivityController<? extends Activity> controller = mStack.remove(index);
        Intent intent = mForResult.remove(index);
        Activity requester = mRequesters.remove(index);
        Activity activity = controller.get();
        boolean wasTop = index == mStack.size();
        if (!activity.isDestroyed()) {
            controller.pause().stop().destroy();
        }
        if (requester != null && !requester.isDestroyed()) {
            try {
                shadowOf(requester).receiveResult(intent, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            } catch (RuntimeException notForResult) {
                // started with startActivity: nobody waits for a result; a fault of the app goes on
                if (notForResult.getMessage() == null || !notForResult.getMessage().startsWith("No intent matches")) {
                    throw notForResult;
                }
            }
        }
        if (wasTop && !mStack.isEmpty()) {
            mStack.get(mStack.size() - 1).resume();
        }
    }

    private Class<?> classOf(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            component = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent();
        }
        try {
            return Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The shown texts of a view tree, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The action bar icon in the view tree that shows the given drawable, null when none does. */
    public static View actionBarIcon(View view, int drawable) {
        if (view.getTag() instanceof ActionBarIcon) {
            ImageView image = ((ActionBarIcon) view.getTag()).getImageView();
            if (image.getDrawable() != null && shadowOf(image.getDrawable()).getCreatedFromResId() == drawable) {
                return view;
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = actionBarIcon(((ViewGroup) view).getChildAt(i), drawable);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
