package com.zalmetix.library.ontouchfeedback.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.library.anim.SimpleAnimator;
import com.zalmetix.library.anim.ValueAnimator;

/**
 * Shows a number in a ring that fills up over one second, then calls its OnFinishable. Draws
 * nothing while idle. The animation runs on its own thread, so onFinished arrives there, and
 * setDisplayNumber may be called from any thread.
 */
public class CountUpIndicator extends View {

    public interface OnFinishable {
        void onFinished();
    }

    private static final int DURATION = 1000;
    private static final int STEP = 25;

    private OnFinishable mListener;
    private volatile int mDisplayNumber = 0;
    /**
     * The running animation, null while idle. A finished or cancelled animator that is no longer
     * this one is ignored.
     */
    private ValueAnimator mAnimator;

    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRingBounds = new RectF();

    public CountUpIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCirclePaint.setColor(0x99000000);
        mRingPaint.setColor(Color.WHITE);
        mRingPaint.setStyle(Paint.Style.STROKE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
    }

    public void setOnFinishListener(OnFinishable listener) {
        mListener = listener;
    }

    /**
     * The number shown, one-based.
     */
    public void setDisplayNumber(int number) {
        mDisplayNumber = number;
        postInvalidate();
    }

    public void startAnimation() {
        final ValueAnimator animator = new ValueAnimator(0, 360, DURATION, STEP);
        animator.addListener(new SimpleAnimator.AnimationListener() {

            @Override
            public void onUpdate(int milliesElapsed, int milliesToGo) {
                postInvalidate();
            }

            @Override
            public void onFinished() {
                onAnimationFinished(animator);
            }
        });

        synchronized (this) {
            if (mAnimator != null)
                mAnimator.interrupt();
            mAnimator = animator;
        }
        animator.start();
        postInvalidate();
    }

    /**
     * Stops the count without calling onFinished.
     */
    public void cancelAnimation() {
        synchronized (this) {
            if (mAnimator != null)
                mAnimator.interrupt();
            mAnimator = null;
        }
        postInvalidate();
    }

    public synchronized boolean isAnimating() {
        return mAnimator != null;
    }

    private void onAnimationFinished(ValueAnimator animator) {
        synchronized (this) {
            if (mAnimator != animator)
                return;
            mAnimator = null;
        }
        postInvalidate();

        if (mListener != null)
            mListener.onFinished();
    }

    @Override
    protected void onDetachedFromWindow() {
        // A count finishing after the screen has gone would switch the monitor of a closed view
        cancelAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        ValueAnimator animator;
        synchronized (this) {
            animator = mAnimator;
        }
        if (animator == null)
            return;

        float radius = Math.min(getWidth(), getHeight()) / 2f * 0.9f;
        float centreX = getWidth() / 2f;
        float centreY = getHeight() / 2f;
        float ringWidth = radius / 8;

        canvas.drawCircle(centreX, centreY, radius, mCirclePaint);

        mRingPaint.setStrokeWidth(ringWidth);
        float ringRadius = radius - ringWidth;
        mRingBounds.set(centreX - ringRadius, centreY - ringRadius, centreX + ringRadius, centreY + ringRadius);
        canvas.drawArc(mRingBounds, -90, animator.getAnimationValue(), false, mRingPaint);

        mTextPaint.setTextSize(radius);
        float baseline = centreY - (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        canvas.drawText(String.valueOf(mDisplayNumber), centreX, baseline, mTextPaint);
    }
}
