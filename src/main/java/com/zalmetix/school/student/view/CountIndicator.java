package com.zalmetix.school.student.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.library.anim.SimpleAnimator;
import com.zalmetix.library.anim.ValueAnimator;

/**
 * The Q&A timer: a ring split into the elapsed part (first colour) and the remaining part (second
 * colour), with the time text in the middle. The elapsed arc starts at 12 o'clock and grows
 * clockwise for direction 1, anticlockwise for -1. startAnimation() moves it from the elapsed time
 * to the limit in real time; the text comes from setText.
 */
public class CountIndicator extends View
{
	private static final int ANIMATION_STEP = 40;

	private int mPrimaryColour;
	private int mSecondaryColour;
	private int mDirection = 1;

	private int mElapsed = 0;
	private int mLimit = 0;
	private volatile int mCurrent = 0;

	private String mText = "";

	private ValueAnimator mAnimator;

	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public CountIndicator(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		mRingPaint.setStyle(Paint.Style.STROKE);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	/**
	 * Takes two R.color ids; direction is 1 (clockwise) or -1 (anticlockwise).
	 */
	public void setPrimaryAndSecondaryColours(int primaryColourRes, int secondaryColourRes, int direction)
	{
		mPrimaryColour = ContextCompat.getColor(getContext(), primaryColourRes);
		mSecondaryColour = ContextCompat.getColor(getContext(), secondaryColourRes);
		mDirection = direction;
		invalidate();
	}

	public void setDuration(int elapsedMs, int limitMs)
	{
		mElapsed = elapsedMs;
		mLimit = limitMs;
		mCurrent = elapsedMs;
		invalidate();
	}

	public void setText(String text)
	{
		mText = text;
		invalidate();
	}

	/**
	 * Runs the ring from the elapsed time to the limit. A running animation is replaced.
	 */
	public void startAnimation()
	{
		stopAnimator();

		mAnimator = new ValueAnimator(mElapsed, mLimit, mLimit - mElapsed, ANIMATION_STEP);
		final ValueAnimator animator = mAnimator;
		mAnimator.addListener(new SimpleAnimator.AnimationListener()
		{
			@Override
			public void onUpdate(int milliesElapsed, int milliesToGo)
			{
				mCurrent = animator.getAnimationValue();
				// Called on the animator thread
				postInvalidate();
			}
		});
		mAnimator.start();
	}

	private void stopAnimator()
	{
		if (mAnimator != null)
		{
			mAnimator.clearListeners();
			mAnimator.interrupt();
			mAnimator = null;
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		stopAnimator();
		super.onDetachedFromWindow();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		float size = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(), getHeight() - getPaddingTop() - getPaddingBottom());
		if (size <= 0)
		{
			return;
		}

		float stroke = size / 10f;
		float cx = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		float radius = (size - stroke) / 2f;
		mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

		float fraction = mLimit > 0 ? Math.min(1f, (float) mCurrent / mLimit) : 1f;
		float elapsedSweep = 360f * fraction * mDirection;

		mRingPaint.setStrokeWidth(stroke);

		// Remaining part first, then the elapsed part over it
		mRingPaint.setColor(mSecondaryColour);
		canvas.drawArc(mRect, -90f + elapsedSweep, 360f * (1f - fraction) * mDirection, false, mRingPaint);

		mRingPaint.setColor(mPrimaryColour);
		canvas.drawArc(mRect, -90f, elapsedSweep, false, mRingPaint);

		mTextPaint.setColor(mPrimaryColour);
		mTextPaint.setTextSize(radius * 0.6f);
		// Centre the text vertically on the ring's centre
		float textY = cy - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
		canvas.drawText(mText, cx, textY, mTextPaint);
	}
}
