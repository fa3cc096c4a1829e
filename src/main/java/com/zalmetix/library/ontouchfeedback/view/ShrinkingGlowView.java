/*
 * Draws a bitmap as a band along one edge of the view, and the band's thickness shrinks by 10
 * pixels each animation frame until it reaches zero. The edge comes from android:tag and the image
 * from android:src. startAnimation sets the starting thickness and starts an endlessly repeating
 * animation. Calling it again while the animation runs adds to the remaining thickness instead of
 * restarting. Each frame lowers mSize and invalidates, so onDraw repaints through getRectangle.
 * Once mSize is at or below zero, cancelAnimation tells the listener and clears the animation.
 */
package com.zalmetix.library.ontouchfeedback.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

/**
 * This view is designed to show a quick visual feedback shrinking.
 *
 */
public class ShrinkingGlowView extends View{
    private enum Position{
        LEFT,RIGHT,TOP,BOTTOM
    }
    /**
     * Set by startAnimation and cleared by cancelAnimation; it decides between starting fresh and
     * growing a running glow.
     */
    private boolean isRunning=false;
    private Bitmap mImage;
    private Position mPostition;
    /**
     * Band thickness in pixels, which is drawn as is.
     */
    private int mSize=0;
    private GlowShrinkingAnimation mAnimation;
    private GlowListenable mListener;

    public ShrinkingGlowView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mImage=BitmapFactory.decodeResource(getResources(),
                attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "src", 0));
        // android:tag must be one of top, left, right or bottom, in any case. Any other value, or
        // none, leaves the position unset, and nothing is drawn.
        String pos=attrs.getAttributeValue("http://schemas.android.com/apk/res/android", "tag");
        if("top".equalsIgnoreCase(pos))
            mPostition=Position.TOP;
        else if("left".equalsIgnoreCase(pos))
            mPostition=Position.LEFT;
        else if("right".equalsIgnoreCase(pos))
            mPostition=Position.RIGHT;
        else if("bottom".equalsIgnoreCase(pos))
            mPostition=Position.BOTTOM;
        mAnimation=new GlowShrinkingAnimation();
    }

    private class GlowShrinkingAnimation extends Animation{

        public GlowShrinkingAnimation(){
            super();
            // A 100 ms duration repeated forever keeps frames coming, so the animation ends only
            // through cancelAnimation.
            setDuration(100);
            setRepeatCount(Animation.INFINITE);
            setInterpolator(new LinearInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // The check runs before the subtraction. Starting at 25, the frames give 15, 5 and -5;
            // the next frame sees -5, cancels, and still subtracts, which leaves -15.
            if(mSize<=0){
                cancelAnimation();
            }
            mSize-=10;
            invalidate();
        }
    }

    public interface GlowListenable{

        void onAnimationStarted();
        void onAnimationFinished();

    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mPostition != null)
            canvas.drawBitmap(mImage, null, getRectangle(), null);
    }

    @SuppressWarnings("all")
    public Rect getRectangle(){
        // For a 200 by 400 view with mSize 30, TOP gives (0,0,200,30), BOTTOM gives
        // (0,370,200,400) and RIGHT gives (170,0,200,400). An unset position gives null.
        return mPostition==Position.TOP ? new Rect(0, 0, getWidth(), mSize) : mPostition==Position.LEFT ?
                new Rect(0,0,mSize,getHeight()):mPostition==Position.BOTTOM ?
                new Rect(0, getHeight()-mSize, getWidth(), getHeight()):mPostition==Position.RIGHT ?
                new Rect(getWidth()-mSize, 0, getWidth(), getHeight()):null;
    }

    /**
     * @param size the initial size of the glow, in pixels.
     */
    public void startAnimation(int size,GlowListenable listener){
        // A running glow is only extended, so the first listener stays and is not told again.
        if(isRunning){
            addValue(size);
        }
        else{
            mListener=listener;
            if (mListener != null) {
                mListener.onAnimationStarted();
            }
            mSize=size;
            isRunning=true;
            // Drops any animation still attached so mAnimation restarts from its beginning.
            clearAnimation();
            startAnimation(mAnimation);
        }
    }

    public void cancelAnimation(){
        if(mListener!=null){
            mListener.onAnimationFinished();
        }
        isRunning=false;
        clearAnimation();
    }

    public void addValue(int value){
        mSize+=value;
    }

    public int getValue(){
        return mSize;
    }

    public boolean isRunning(){
        return isRunning;
    }
};
