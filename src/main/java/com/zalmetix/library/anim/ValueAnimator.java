/*
 * Maps an animator that counts from 0 to duration milliseconds onto a value range, recomputing the
 * value on each update before listeners are notified.
 */
package com.zalmetix.library.anim;

public class ValueAnimator extends SimpleAnimator {

	private final float mMilliesToAnimationValueRatio;
	private int mAnimatedValue;
	private final int mStartAnimationValue;

	public ValueAnimator(int startAnimationValue, int endAnimationValue, int duration, int step) {

		super(0, duration, step);

		// Example: values 0 to 255 over 1000 ms give 0.255 per millisecond, so at 400 ms
		// getAnimationValue returns 102.
		mMilliesToAnimationValueRatio = (float) (endAnimationValue - startAnimationValue) / duration;
		mStartAnimationValue = startAnimationValue;

		addListener(new AnimationListener() {
			
			@Override
			public void onUpdate(int milliesElapsed, int milliesToGo) {
				
			}
		});
		
	}

	@Override
	protected void onUpdate() {

		// Set before super.onUpdate so that listeners reading getAnimationValue see the new value.
		mAnimatedValue = (int) ((mCurrent * mMilliesToAnimationValueRatio) + mStartAnimationValue);

		super.onUpdate();
	}

	public int getAnimationValue() {

		return mAnimatedValue;
	}
}
