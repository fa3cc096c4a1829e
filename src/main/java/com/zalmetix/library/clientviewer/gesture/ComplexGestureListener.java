/*
 * Turns two-finger touches into either a pan or a pinch of the activity's core view. Each event
 * updates a helper that tracks the midpoint and distance between the fingers. Until a mode is
 * chosen, midpoint movement counts toward panning and distance change counts toward pinching, and
 * whichever passes a density-scaled threshold locks the mode. Panning moves the view and, with
 * more than one monitor, starts or cancels the count-up indicators that switch monitors.
 * onSinglePointerEvent resets the helper and ends any locked mode.
 */
package com.zalmetix.library.clientviewer.gesture;

import android.view.MotionEvent;
import android.view.View;

import com.zalmetix.decatur.exceptions.CoreMissingException;
import com.zalmetix.decatur.exceptions.CoreViewMissingException;
import com.zalmetix.decatur.log.Log;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;

public class ComplexGestureListener implements View.OnTouchListener {

    private BasicSurfaceViewActivity mActivity;
    private boolean mTranslating = false;
    private boolean mScaling = false;
    private ScaleGestureHelper mGestureHelper = null;
    private float mCumulativeDifference = 0;
    /**
     * Ten density-independent pixels in screen pixels, e.g. 20 px at density 2.
     */
    private float THRESHOLD;

    public ComplexGestureListener(BasicSurfaceViewActivity surfaceActivity) {
        mActivity = surfaceActivity;
        THRESHOLD = (10 * mActivity.getResources().getDisplayMetrics().density);
        mGestureHelper = new ScaleGestureHelper();
    }

    /**
     * The helper is updated on every event, so its deltas stay current before and after a mode is
     * chosen.
     */
    public boolean onTouch(View v, MotionEvent event) {

        mGestureHelper.onTouch(event);
        try {
            if (mScaling) {
                onScale();
            } else if (mTranslating) {
                onTranslate();
            } else {
                decideGesture();
            }
        } catch(CoreMissingException e) {
            Log.e(e);
        }
        return true;
    }

    private void decideGesture() {

        // Two samples are needed so the deltas compare real positions rather than the helper's
        // zero starting values.
        if (mGestureHelper.isReady()) {
            float translate = Math.abs(mGestureHelper.getTranslateDelta());
            float scale = Math.abs(mGestureHelper.getSpanDelta());
            // Midpoint movement raises the total and span change lowers it, so the motion that
            // dominates over several events wins; with threshold 20, per-event values of 4 and 1
            // add 3 each time, reaching 21 on the seventh event and choosing translating.
            mCumulativeDifference += translate;
            mCumulativeDifference -= scale;
            Log.v("ComplexGestureListener", "translate: " + translate + ", scale:" + scale + ", cumm:" + mCumulativeDifference);
            if (mCumulativeDifference >= THRESHOLD)
                setTranslating();
            else if (mCumulativeDifference <= -THRESHOLD)
                setScaling();
        }
    }

    private void setTranslating() {
        mTranslating = true;
        mActivity.setZoomImageVisibile(false);
        mActivity.setMoveImageVisibile(true);
    }

    private void setScaling() {
        mScaling = true;
        mActivity.setZoomImageVisibile(true);
        mActivity.setMoveImageVisibile(false);
    }

    /**
     * Scales by the ratio of current to previous finger distance around the current midpoint;
     * spans of 200 then 220 give 1.1.
     */
    private void onScale() throws CoreMissingException {

        try {
            mActivity.getCoreView()
                    .setViewScale(mGestureHelper.getChangeInScale(), mGestureHelper.getCurrentFocusX(), mGestureHelper.getCurrentFocusY());
        } catch(CoreViewMissingException e) {
            Log.e("ComplexGestureListener", Log.getStackTrace(e));
        }

    }

    private void onTranslate() throws CoreMissingException {

        try {
            // The result of moveViewByXDelta is negated, so a positive overflow starts the left
            // indicator toward the previous monitor and a negative one starts the right indicator
            // toward the next.
            int xOverflow = -mActivity.getCoreView().moveViewByXDelta(mGestureHelper.getXDelta());

            if (mActivity.getCoreView().getMonitorCount() > 1) {
                // Handle canceling of monitor changing
                if (mActivity.getCountUpIndicatorLeft().isAnimating() && mGestureHelper.getXDelta() < 0)
                    mActivity.getCountUpIndicatorLeft().cancelAnimation();
                else if (mActivity.getCountUpIndicatorRight().isAnimating() && mGestureHelper.getXDelta() > 0)
                    mActivity.getCountUpIndicatorRight().cancelAnimation();

                // Handle monitor overflow to swap monitor
                if (xOverflow > 0) {
                    // Reversing the finger direction while an indicator runs cancels it before its
                    // count-up can finish and trigger the switch.
                    if (!mActivity.getCountUpIndicatorLeft().isAnimating()) {
                        Log.e("", "startAnimation");
                        mActivity.getCountUpIndicatorLeft().setDisplayNumber(mActivity.getPreviousMonitorIndex() + 1);
                        mActivity.getCountUpIndicatorLeft().startAnimation();
                    }
                } else if (xOverflow < 0) {
                    if (!mActivity.getCountUpIndicatorRight().isAnimating()) {
                        Log.e("", "startAnimation");
                        mActivity.getCountUpIndicatorRight().setDisplayNumber(mActivity.getNextMonitorIndex() + 1);
                        mActivity.getCountUpIndicatorRight().startAnimation();
                    }
                }
            }
            // Vertical movement is applied negated and has no overflow or monitor handling.
            mActivity.getCoreView().moveViewByYDelta(-mGestureHelper.getYDelta());
        } catch(CoreViewMissingException e) {
            Log.e("ComplexGestureListener", Log.getStackTrace(e));
        }
    }

    /**
     * A new helper restarts the sample count, so the next two-finger gesture begins with fresh
     * deltas; the indicators, icons and resizeView are touched only if a pan or pinch had been
     * locked.
     */
    public void onSinglePointerEvent(MotionEvent event) {
        // also when the fingers lifted before a pan or pinch was decided
        mGestureHelper = new ScaleGestureHelper();
        mCumulativeDifference = 0;
        if (mTranslating || mScaling) {
            mTranslating = false;
            mScaling = false;

            mActivity.getCountUpIndicatorLeft().cancelAnimation();
            mActivity.getCountUpIndicatorRight().cancelAnimation();

            mActivity.setZoomImageVisibile(false);
            mActivity.setMoveImageVisibile(false);
            try {
                mActivity.getCoreView().resizeView();
            } catch (Exception e) {
                Log.e(e);
            }
        }
    }

    private class ScaleGestureHelper {

        /**
         * All start at zero, so the first sample's deltas are meaningless, which isReady guards
         * against.
         */
        private float mCurrentFocusX = 0, mPreviousFocusX = 0, mCurrentFocusY = 0, mPreviousFocusY = 0, mPreviousSpan = 0, mCurrentSpan = 0;
        private int mEventCount = 0;

        public boolean isReady() {
            return mEventCount >= 2;
        }

        public void onTouch(final MotionEvent ev) {
            mEventCount++;

            // Set previous
            mPreviousFocusX = mCurrentFocusX;
            mPreviousFocusY = mCurrentFocusY;
            mPreviousSpan = mCurrentSpan;

            // Reads pointers 0 and 1 only, so events must carry at least two pointers; (100,200)
            // and (300,200) give focus (200,200) and span 200.
            float lowestX = Math.min(ev.getX(0), ev.getX(1));
            float highestX = Math.max(ev.getX(0), ev.getX(1));
            float spanX = highestX - lowestX;
            mCurrentFocusX = (spanX / 2) + lowestX;
            float lowestY = Math.min(ev.getY(0), ev.getY(1));
            float highestY = Math.max(ev.getY(0), ev.getY(1));
            float spanY = highestY - lowestY;
            mCurrentFocusY = (spanY / 2) + lowestY;
            mCurrentSpan = (float) Math.sqrt((spanX * spanX) + (spanY * spanY));
        }

        public float getXDelta() {
            return mCurrentFocusX - mPreviousFocusX;
        }

        public float getYDelta() {
            return mCurrentFocusY - mPreviousFocusY;
        }

        public float getSpanDelta() {
            return mCurrentSpan - mPreviousSpan;
        }

        /**
         * Straight-line distance the midpoint moved since the previous sample.
         */
        public float getTranslateDelta() {
            return (float) Math.sqrt(Math.pow(getXDelta(), 2d) + Math.pow(getYDelta(), 2d));
        }

        public float getCurrentFocusX() {
            return mCurrentFocusX;
        }

        public float getCurrentFocusY() {
            return mCurrentFocusY;
        }

        public float getChangeInScale() {
            return mCurrentSpan / mPreviousSpan;
        }
    }
}
