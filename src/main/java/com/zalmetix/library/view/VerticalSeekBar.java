package com.zalmetix.library.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A seek bar standing upright, with its minimum at the bottom. Listen to it with its own
 * {@link OnSeekBarChangeListener}, which names this bar as the source.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * Same callbacks as the platform's seek bar listener, with a VerticalSeekBar as source.
     */
    public interface OnSeekBarChangeListener {
        void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser);

        void onStartTrackingTouch(VerticalSeekBar seekBar);

        void onStopTrackingTouch(VerticalSeekBar seekBar);
    }

    private OnSeekBarChangeListener mListener;

    /**
     * True while a touch sets the progress, so the change is reported as from the user.
     */
    private boolean mFromUser;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The platform places the thumb for a lying bar, so it is placed again for the
                // upright size.
                onSizeChanged(getWidth(), getHeight(), 0, 0);

                if (mListener != null) {
                    mListener.onProgressChanged(VerticalSeekBar.this, progress, mFromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Touches are handled in onTouchEvent, which reports the start itself.
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Touches are handled in onTouchEvent, which reports the stop itself.
            }
        });
    }

    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The bar is laid out lying down and drawn turned, so width and height swap.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // A quarter turn to the left puts the minimum at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                setPressed(true);
                if (mListener != null) {
                    mListener.onStartTrackingTouch(this);
                }
                trackTouch(event);
                break;

            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;

            case MotionEvent.ACTION_UP:
                trackTouch(event);
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;

            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (mListener != null) {
                    mListener.onStopTrackingTouch(this);
                }
                break;
        }
        return true;
    }

    /**
     * The top of the bar is the maximum and the bottom the minimum.
     */
    private void trackTouch(MotionEvent event) {
        mFromUser = true;
        setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
        mFromUser = false;
    }
}
