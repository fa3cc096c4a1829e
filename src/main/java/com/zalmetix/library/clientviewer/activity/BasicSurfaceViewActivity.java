/*
 * Hosts a full-screen surface that renders a core view for a session and sends two-finger touches
 * to a gesture listener. Setup in onCreateView builds the widgets and reads the session from the
 * intent extras. It waits to create the core view until the surface reports that it exists. A
 * statically attached callback interface supplies the core module and hears about core view
 * creation, pause, resume and finish. The core view is static and reaches the gesture listener
 * through getCoreView, and cleanUp shuts it down and clears it.
 */
package com.zalmetix.library.clientviewer.activity;

import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.decatur.object.Session;
import com.zalmetix.library.clientviewer.R;
import com.zalmetix.library.clientviewer.gesture.ComplexGestureListener;
import com.zalmetix.library.clientviewer.util.BundleUtils;
import com.zalmetix.library.clientviewer.view.CoreSurfaceView;
import com.zalmetix.library.common.activity.CurrentVisibleActivity;
import com.zalmetix.library.ontouchfeedback.view.CountUpIndicator;

public class BasicSurfaceViewActivity extends CurrentVisibleActivity implements View.OnTouchListener {

    /**
     * Callbacks the host assigns to mInterface before the activity starts; getCoreMod is read when
     * the core view is built, and onPause receives the current core view's token.
     */
    public interface BasicSurfaceViewInterface {
        void setCoreView(CoreView view);

        CoreInterfaceable getCoreMod();

        void onError();

        void onFinished();
        
        void onPause(int token);
        
        void onResume();
    }
    /**
     * Set when the view is built and cleared in finish, so it points at this activity only while
     * it is open.
     */
    public static BasicSurfaceViewActivity mInstance = null;
    public static BasicSurfaceViewInterface mInterface;

    protected Session mSession;
    protected ImageView mZoomImage;
    protected ImageView mMoveImage;
    protected CoreSurfaceView mSurfaceView;
    protected ProgressBar mProgressBar;
    protected CountUpIndicator mCountUpIndicatorLeft, mCountUpIndicatorRight;
    protected int mPageResource = R.layout.page_view_basic;
    protected Handler mHandler;

    /**
     * Static, so it outlives the activity object; cleanUp resets it to null, which makes a
     * repeated cleanUp call only log.
     */
    protected static CoreView mCoreView;

    private ComplexGestureListener mScaleGestureListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        onCreateView(savedInstanceState);
    }

    protected void onCreateView(Bundle savedInstanceState) {
        setContentView(mPageResource);

        // Check that the data we need is valid
        if (mInterface == null) {
            Log.e("BasicSurfaceViewActivity", "No interface has been attached to this view session");
            finish();
        }

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mInstance = this;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            View decorView = findViewById(android.R.id.content);
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }

        mHandler = new Handler();
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mZoomImage = (ImageView) findViewById(R.id.zoomImage);
        mMoveImage = (ImageView) findViewById(R.id.moveImage);

        mSurfaceView = (CoreSurfaceView) findViewById(R.id.surfaceView);

        mCountUpIndicatorLeft = (CountUpIndicator) findViewById(R.id.countUpLeft);
        // When the left count-up completes, the view steps to the previous monitor and the
        // indicator is relabelled one-based from getPreviousMonitorIndex, so index 2 is shown as
        // 3.
        mCountUpIndicatorLeft.setOnFinishListener(new CountUpIndicator.OnFinishable() {

            public void onFinished() {
                try {
                    switchToMonitor(getPreviousMonitorIndex());
                    mCountUpIndicatorLeft.setDisplayNumber(getPreviousMonitorIndex() + 1);
                } catch (CoreMissingException ex) {
                    Log.e(ex);
                }
            }
        });

        mCountUpIndicatorRight = (CountUpIndicator) findViewById(R.id.countUpRight);
        mCountUpIndicatorRight.setOnFinishListener(new CountUpIndicator.OnFinishable() {

            public void onFinished() {
                try {
                    switchToMonitor(getNextMonitorIndex());
                    mCountUpIndicatorRight.setDisplayNumber(getNextMonitorIndex() + 1);

                } catch (CoreMissingException ex) {
                    Log.e(ex);
                }
            }
        });
        mScaleGestureListener = new ComplexGestureListener(this);
        try {
            // Any failure to resolve the session from the extras closes the activity.
            mSession = Session.getSession(BundleUtils.getSessionFromBundle(getIntent().getExtras()));
        } catch (Exception e) {
            Log.e(e);
            finish();
        }

        // The surface may not exist yet, so core setup waits for this callback; clearing the
        // listener afterwards stops initialiseCore from running again for the same surface.
        mSurfaceView.setOnSurfaceCreatedListener(new CoreSurfaceView.OnSurfaceCreatedListenable() {
            
            @Override
            public void onSurfaceCreated() {
                initialiseCore();
                
                mSurfaceView.setOnSurfaceCreatedListener(null);
            }
        });
    }
    
    /**
     * Reached from the core view's startView, so touches only get to onTouch once the core view
     * has started.
     */
    protected void onSurfaceCreated(CoreSurfaceView view) {
    	view.setOnTouchListener(this);
    }

    /**
     * Cleanup runs before the framework finish and the interface callback, so by the time
     * onFinished runs, mCoreView and mInstance are already null.
     */
    @Override
    public void finish() {
        cleanUp();
        mInstance = null;
        super.finish();

        // Inform other listeners
        if (mInterface != null)
            mInterface.onFinished();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cleanUp();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // isPaused reports true from here until the next onResume, and also before the first one.
        mPaused = true;
        
        if (mSession != null)
            mSession.removeListener(mConnectedListener);
        
        if (mInterface != null && mCoreView != null)
            mInterface.onPause(mCoreView.getToken());
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        mPaused = false;
        
        // A missing or disconnected session ends the activity instead of waiting; isFinishing
        // avoids calling finish again while one is already under way.
        if (mSession != null && mSession.isSessionConnected())
            mSession.addListener(mConnectedListener);
        else if (!isFinishing())
            finish();
        
        if (mInterface != null)
            mInterface.onResume();
    }

    /**
     * Only the current core view's token is saved; nothing is written when no core view exists
     * yet.
     */
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save the current view's token
        if (mCoreView != null) {
            BundleUtils.addIntToBundle(outState, mCoreView.getToken());
        }
    }

    /**
     * Added in onResume and removed in onPause, so a disconnect only closes the activity while it
     * is resumed.
     */
    private Session.ConnectStatusListenable mConnectedListener = new Session.ConnectStatusListenable() {

        public void onDisconnected(Session session, int status) {
            finish();
        }
    };
    private boolean mPaused = true;
    
    public boolean isPaused() {
        return mPaused;
    }

    /**
     * Builds the core view from the interface's core module, the surface's GL handler and the
     * session token, and links surface and core view to each other before moving it to state 3;
     * touch handling and sizing wait for the startView callback.
     */
    private void initialiseCore() {
        Log.i("BasicSurfaceViewActivity", "initialiseCore()");
        
        mCoreView = new CoreView(mInterface.getCoreMod(), mSurfaceView.getGlHandler(), mSession.getToken(), isShow());

        mCoreView.addViewListener(mSurfaceView.getViewListener());
        mCoreView.setLifecycleListener(new CoreView.CoreViewLifecycleListener() {

            public void startView() {
                onSurfaceCreated(mSurfaceView);
                
                // The core view takes the surface's pixel size on start, so the first requested
                // render uses the laid-out dimensions.
                mCoreView.setWidthHeigh(mSurfaceView.getWidth(), mSurfaceView.getHeight());
                
                mSurfaceView.requestRender();
            }
        });

        mSurfaceView.setCoreView(mCoreView);

        mCoreView.moveToState(3);

        if (mInterface != null)
            mInterface.setCoreView(mCoreView);
    }

    protected boolean isShow() {
        return true;
    }

    public void onSurfaceSizeChanged(int width, int height) {
    }

    /**
     * Wraps to the last monitor: selected 0 with 3 monitors gives -1, which becomes 2.
     */
    public int getPreviousMonitorIndex() throws CoreMissingException {
        int previousMonitorIndex = mCoreView.getSelectedMonitor() - 1;
        if (previousMonitorIndex < 0)
            previousMonitorIndex = mCoreView.getMonitorCount() - 1;
        return previousMonitorIndex;
    }

    /**
     * Wraps to the first monitor: selected 2 with 3 monitors gives 3, which reaches the count and
     * becomes 0.
     */
    public int getNextMonitorIndex() throws CoreMissingException {
        int nextMonitorIndex = mCoreView.getSelectedMonitor() + 1;
        if (nextMonitorIndex >= mCoreView.getMonitorCount())
            nextMonitorIndex = 0;
        return nextMonitorIndex;
    }

    /**
     * mHandler was created in onCreateView on the UI thread, so both visibility changes run there;
     * the hide is a fixed 1500 ms timer on a separate thread and is not tied to the switch
     * completing.
     */
    public void switchToMonitor(int monitorIndex) throws CoreMissingException {

        mHandler.post(new Runnable() {
            public void run() {
                mProgressBar.setVisibility(View.VISIBLE);
            }
        });

        // Hide the progress bar again after a fixed delay
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(1500);
                    mHandler.post(new Runnable() {
                        public void run() {
                            mProgressBar.setVisibility(View.GONE);
                        }
                    });
                } catch (Exception e) {
                }
            }
        };
        thread.start();

        mCoreView.setSelectedMonitor(monitorIndex);
    }

    public CoreView getCoreView() throws CoreViewMissingException {
        if (mCoreView == null)
            throw new CoreViewMissingException();

        return mCoreView;
    }

    /**
     * Detaches touch handling first so no gesture reaches the core view while it shuts down, then
     * moves it to state 6 and blocks the calling thread for 500 ms before dropping the reference.
     */
    protected void cleanUp() {
        // Shut down the core view before releasing it
        if (mCoreView != null) {
            Log.i("BasicSurfaceView", "Cleaning Up...");
            mSurfaceView.setOnTouchListener(null);
            mCoreView.moveToState(6);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
            }

            mCoreView = null;

        } else {
            Log.i("BasicSurfaceView", "CoreView is null - Can't clean up!");
        }
    }

    /**
     * Back key presses go to the empty onBackPressed and are then still passed to the default key
     * handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_DOWN)) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // Back press is intentionally ignored
    }

    /**
     * Posted through mHandler, so the visibility change runs on the UI thread whichever thread
     * calls it.
     */
    public void setZoomImageVisibile(final boolean isVisible) {
        mHandler.post(new Runnable() {
            public void run() {
                mZoomImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setMoveImageVisibile(final boolean isVisible) {
        mHandler.post(new Runnable() {
            public void run() {
                mMoveImage.setVisibility(isVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    public CountUpIndicator getCountUpIndicatorLeft() {
        return mCountUpIndicatorLeft;
    }

    public CountUpIndicator getCountUpIndicatorRight() {
        return mCountUpIndicatorRight;
    }

    /**
     * Exactly two pointers feed the pan/pinch detector; any other count, such as one finger left
     * after a lift or a third finger, resets it. Returning true keeps the rest of the gesture
     * coming to this listener.
     */
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getPointerCount() == 2)
            mScaleGestureListener.onTouch(v, event);
        else 
            mScaleGestureListener.onSinglePointerEvent(event);

        return true;
    }

}
