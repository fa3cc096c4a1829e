package com.zalmetix.library.common.util;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

import java.util.Vector;

/**
 * A util class, used to manage system overlay views.
 */
public class SystemOverlay {

    private WindowManager mWindowManager;
    private boolean mTouchable = false;
    private boolean mShowing;
    /**
     * Each entry carries its own LayoutParams in its tag, set by addLayer and read back by show().
     */
    private Vector<View> mAddedViews = new Vector<View>();

    /**
     * Public constructor. Instantiate a new SystemOverlay.
     *
     */
    @SuppressWarnings("unused")
    public SystemOverlay(Context context) {
        this.mWindowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
    }

    /**
     * Add a view to the screen.
     */
    private void addView(View toAdd, LayoutParams layoutParms) {
        mWindowManager.addView(toAdd, layoutParms);
    }

    /**
     * Update a view's layout.
     */
    protected void updateView(View toUpdate, LayoutParams updatedLayoutParms) {
        mWindowManager.updateViewLayout(toUpdate, updatedLayoutParms);
    }

    /**
     * Remove the view.
     */
    private void removeView(View toRemove) {
        // Removing a view that is not attached throws IllegalArgumentException. Swallowing it lets
        // hide() and removeLayer() run whether or not the views are on screen.
        try {
            mWindowManager.removeView(toRemove);
        } catch (IllegalArgumentException e) {
            // Do nothing, as it was not previously on the Window Manager.
        }
    }

    /**
     * Add a view to the overlay.
     *
     */
    public void addLayer(View view, LayoutParams layout) {
        // The tag is where show() finds the params, so overwriting this view's tag elsewhere
        // breaks the cast in show().
        view.setTag(layout);
        // This only records the view. It reaches the screen on the next show(), so a view added
        // while showing stays hidden until hide() and then show().
        mAddedViews.add(view);
    }

    /**
     * Remove an overlay from the screen, if is was added.
     *
     */
    @SuppressWarnings("unused")
    public void removeLayer(View toRemove) {
        // The view is removed from the window whether or not the overlay is showing. When it is
        // hidden, removeView's catch absorbs the failure.
        if (mAddedViews.contains(toRemove)) {
            removeView(toRemove);
            mAddedViews.remove(toRemove);
        }
    }

    /**
     * Get a view with a touch listener that does not consume touch events.
     *
     */
    public View getTouchCatchingView(Context context) {
        View catcher = new View(context);
        catcher.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves every event unconsumed, so it still reaches other
                // handlers.
                return false;
            }
        });

        return catcher;
    }

    /**
     * Get a layout params object that will allow touch input.
     */
    protected LayoutParams getTouchCatchingLayoutParams() {
        return new TouchCatchingLayoutParam();
    }

    /**
     * Get a layout params object that will allow touch input.
     *
     * @see LayoutParams
     */
    protected LayoutParams getTouchCatchingLayoutParams(int width, int height) {
        return new TouchCatchingLayoutParam(width, height);
    }

    /**
     * Get a layout params object that will ignore all touch events.
     *
     * @see LayoutParams
     */
    protected LayoutParams getTouchlessLayoutParams(int width, int height) {
        return new TouchlessLayoutParams(width, height);
    }

    /**
     * Get a full-screen layout params object that will ignore all touch events.
     *
     * @see LayoutParams
     */
    protected LayoutParams getTouchlessLayoutParams() {
        return new TouchlessLayoutParams(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT);
    }

    /**
     * LayoutParams with the correct flags, height and width for a view
     * that will capture all touch events.
     *
     */
    private class TouchCatchingLayoutParam extends LayoutParams{

        public TouchCatchingLayoutParam(){
            this(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }

        public TouchCatchingLayoutParam(int width,int height){
            // FLAG_NOT_TOUCH_MODAL lets touches outside this window pass to the windows behind it.
            // FLAG_WATCH_OUTSIDE_TOUCH still reports them here as ACTION_OUTSIDE.
            super(width,height,WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSPARENT);
        }
    }

    /**
     * LayoutParams with the correct flags, height and width for a view
     * that will ignore touch events.
     *
     */
    private class TouchlessLayoutParams extends LayoutParams{

        public TouchlessLayoutParams(int width,int height){
            // TYPE_SYSTEM_OVERLAY windows do not take input, so this window never receives
            // touches.
            super(width,height,WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,PixelFormat.TRANSPARENT);

        }
    }

    /**
     * @return <i>true</i> if the overlays are currently shown.
     */
    @SuppressWarnings("unused")
    public boolean isShowing() {
        return mShowing;
    }

    /**
     * Show the screen overlays, if they are not currently showing.
     */
    public void show() {
        // The check and the flag update share one lock, so concurrent show() and hide() calls
        // cannot both add or both remove the same set.
        synchronized (this) {
            if (!mShowing) {
                for (View view : mAddedViews) {
                    // This cast relies on the tag set in addLayer.
                    addView(view, (LayoutParams) view.getTag());
                }
                mShowing = true;
            }
        }
    }

    /**
     * Hide the screen overlays, if they are currently showing.
     *
     */
    public void hide() {
        synchronized (this) {
            if (mShowing) {
                for (View toRemove : mAddedViews) {
                    removeView(toRemove);
                }
                mShowing = false;
            }
        }
    }

    /**
     * Switch the screen overlays to ones that ignore touch events.
     */
    @SuppressWarnings("unused")
    public void switchToUntouchable(Context context) {
        mTouchable = false;
        // Hidden views stay off the screen until show().
        if (!mShowing) {
            return;
        }
        // Each view is re-added with fresh params that keep only width, height, x and y. mShowing
        // is left unchanged, and the tag keeps the addLayer params, so a later hide() and show()
        // restores the original touch mode.
        for (View toUpdate : mAddedViews) {
            removeView(toUpdate);
            TouchlessLayoutParams params=new TouchlessLayoutParams(toUpdate.getLayoutParams().width,
                    toUpdate.getLayoutParams().height);
            params.x = ((LayoutParams) toUpdate.getLayoutParams()).x;
            params.y = ((LayoutParams) toUpdate.getLayoutParams()).y;
            addView(toUpdate, params);
        }
    }

    /**
     * Switch the screen overlays to ones that receive touch events.
     */
    public void switchToTouchable(Context context) {
        mTouchable = true;
        if (!mShowing) {
            return;
        }
        // Same rebuild as switchToUntouchable, using the touch-catching window type and flags.
        for (View toUpdate : mAddedViews) {
            removeView(toUpdate);
            TouchCatchingLayoutParam params=new TouchCatchingLayoutParam(toUpdate.getLayoutParams().width,
                    toUpdate.getLayoutParams().height);
            params.x = ((LayoutParams) toUpdate.getLayoutParams()).x;
            params.y = ((LayoutParams) toUpdate.getLayoutParams()).y;
            addView(toUpdate, params);
        }
    }

    /**
     * @return <i>true</i> if the overlay receives touch events.
     */
    @SuppressWarnings("unused")
    public boolean isTouchable() {
        return mTouchable;
    }
}
