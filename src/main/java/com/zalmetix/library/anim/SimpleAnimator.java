/*
 * A thread that counts milliseconds from a start value to an end value, waking every step
 * milliseconds and notifying listeners of the start, each update and the finish. run computes the
 * current value from wall-clock time since the thread began, minus any paused time, and clamps it
 * at the end value. The whole run holds the object's monitor, which blockingInterrupt uses to wait
 * for the run to end. Listener callbacks run on the animator thread.
 */
package com.zalmetix.library.anim;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class SimpleAnimator extends Thread {

	private final int mStart;
	private final int mEnd;
	private final int mStep;

	protected int mCurrent;

	private boolean mFinished = false;
	private boolean mStarted = false;

	private List<AnimationListener> mListeners;

	private long mTimerPausedAt = 0;
	private long mTimerResumedAt = 0;
	private long mThreadStartedAt;

	/**
	 * Shared by all instances; each named animator gets the next count appended to its name, so
	 * "fade" may become "fade3".
	 */
	private static int mCount = 0;
	private String mLoggingName;

	public SimpleAnimator(int start, int end, int step, String loggingName) {
		this(start, end, step);
		mCount++;
		mLoggingName = loggingName + mCount;
	}

	public SimpleAnimator(int start, int end, int step) {

		mListeners = Collections.synchronizedList(new ArrayList<AnimationListener>());
		mStart = start;
		mEnd = end;
		mStep = step;
	}
	
	public String getLoggingName(){
		return mLoggingName;
	}

	@Override
	public synchronized void start() {

		super.start();
	}

	@Override
	public void run() {

		synchronized (this) {
			
			mStarted = true;

			onStart();

			mCurrent = mStart;
			mThreadStartedAt = new Date().getTime();

			// A start at or past the end sets the interrupt flag, so the loop is skipped and the
			// finish is reported at once.
			if (mCurrent >= mEnd) {
				this.interrupt();
			}

			while (!this.isInterrupted()) {

				try {
					Thread.sleep(mStep);
				}
				catch (InterruptedException e) {
					interrupt();
					break;
				}
				
				// Example: with start 0, 300 ms after the thread began and no pause, mCurrent is
				// 300. If it was paused at 200 ms and resumed at 500 ms, then at 700 ms it is 700
				// - 300 = 400.
				long timeElapsed = new Date().getTime() - mThreadStartedAt + mStart;
				mCurrent = (int) timeElapsed - getPauseInterval(); 
				
				// Clamping makes the last update report exactly mEnd, and that value ends the
				// loop.
				if (mCurrent > mEnd) {
					mCurrent = mEnd;
				}

				onUpdate();

				if (mCurrent == mEnd) {
					break;
				}
			}

			onFinished();
			mFinished = true;
		}
	}
	
	/**
	 * Because run holds the monitor until after onFinished, this returns only once listeners have
	 * been told of the finish; if the thread never started, it returns at once.
	 */
	public void blockingInterrupt() {
		interrupt();
		// waits until run() has released the monitor
		synchronized (this) {

		}
	}

	public void pauseTimer() {

		mTimerPausedAt = new Date().getTime();
	}

	public void resumeTimer() {

		mTimerResumedAt = new Date().getTime();
	}

	/**
	 * While paused with no resume yet, it returns the time since the pause, which keeps the
	 * computed value frozen; after a resume it returns the fixed gap between the two.
	 */
	public int getPauseInterval() {

		
		if(mTimerPausedAt > 0){			
			return (int) (mTimerResumedAt > 0 ? mTimerResumedAt - mTimerPausedAt : new Date().getTime()	- mTimerPausedAt);
		}
		
		return 0;
	}

	protected void onStart() {

		// Iterating under the list's lock stops other threads from adding or removing listeners
		// mid-loop.
		synchronized (mListeners) {

			for (AnimationListener listener : mListeners) {
				listener.onStarted();
			}
		}
	}

	/**
	 * Passes the current value and the remaining amount, for example 400 and 600 when the end is
	 * 1000.
	 */
	protected void onUpdate() {

		synchronized (mListeners) {

			for (AnimationListener listener : mListeners) {
				listener.onUpdate(mCurrent, mEnd - mCurrent);
			}
		}
	}

	protected void onFinished() {

		synchronized (mListeners) {

			for (AnimationListener listener : mListeners) {
				listener.onFinished();
			}
		}

	}

	public void addListener(AnimationListener listener) {

		synchronized (mListeners) {
			mListeners.add(listener);
		}
	}

	public void removeListener(AnimationListener listener) {

		synchronized (mListeners) {
			mListeners.remove(listener);
		}
	}

	public void clearListeners() {

		synchronized (mListeners) {
			mListeners.clear();
		}
	}

	public int getValue() {

		return mCurrent;
	}

	public boolean hasStarted() {

		return mStarted;
	}

	public boolean hasFinished() {

		return mFinished;
	}

	public static class AnimationListener {
		
		private static int mCount = 0;
		private String mLoggingName;
		
		public AnimationListener(String loggingName){
			mCount++;
			mLoggingName = loggingName + mCount;
		}
		
		public String getLoggingName(){
			
			if(mLoggingName == null)					
				return this.toString();
			
			return mLoggingName;
		}
		
		public AnimationListener(){}
		
		public void onStarted() {}

		public void onUpdate(int milliesElapsed, int milliesToGo) {}

		public void onFinished() {}
	}
}
