package com.zalmetix.library.view;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A layer whose contents can be dragged around inside it. A drag starts on the handle view; while
 * it lasts the highlight view shows a highlight colour instead of its unhighlighted background.
 * Touches that do not start on the handle are not taken.
 */
public class PostionableView extends FrameLayout {

    private static final int HIGHLIGHTED_BACKGROUND_COLOUR = 0x8033B5E5;

    private ViewGroup mContent;
    private View mHandle;
    private View mHighlight;
    private int mUnhighlightedBackground;

    private boolean mDragging;
    /**
     * Where the drag started, and the content's margins at that moment.
     */
    private float mDownX, mDownY;
    private int mDownLeft, mDownTop;

    /**
     * @param defStyle default style attribute for this layer, 0 for none
     */
    public PostionableView(Context context, int defStyle) {
        super(context, null, defStyle);
    }

    /**
     * Puts content into this layer at the top left. The handle and the highlight view are content
     * itself or views inside it.
     */
    public void setContents(ViewGroup content, View handle, View highlight) {
        removeAllViews();
        mContent = content;
        mHandle = handle;
        mHighlight = highlight;
        addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Background resource of the highlight view while it is not being dragged.
     */
    public void setUnhighlightedBackground(int resId) {
        mUnhighlightedBackground = resId;
        mHighlight.setBackgroundResource(resId);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // A touch starting on the handle is a drag, so the children do not get it.
        return event.getActionMasked() == MotionEvent.ACTION_DOWN && isOnHandle(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (!isOnHandle(event)) {
                    return false;
                }
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mContent.getLayoutParams();
                mDragging = true;
                mDownX = event.getX();
                mDownY = event.getY();
                mDownLeft = params.leftMargin;
                mDownTop = params.topMargin;
                mHighlight.setBackgroundColor(HIGHLIGHTED_BACKGROUND_COLOUR);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (mDragging) {
                    // Moved by margins, so the content's layout position is where it is drawn.
                    FrameLayout.LayoutParams moved = (FrameLayout.LayoutParams) mContent.getLayoutParams();
                    moved.leftMargin = mDownLeft + (int) (event.getX() - mDownX);
                    moved.topMargin = mDownTop + (int) (event.getY() - mDownY);
                    mContent.setLayoutParams(moved);
                }
                return mDragging;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragging) {
                    mDragging = false;
                    mHighlight.setBackgroundResource(mUnhighlightedBackground);
                    return true;
                }
                return false;
        }
        return mDragging;
    }

    private boolean isOnHandle(MotionEvent event) {
        Rect handleRect = new Rect();
        mHandle.getDrawingRect(handleRect);
        offsetDescendantRectToMyCoords(mHandle, handleRect);
        return handleRect.contains((int) event.getX(), (int) event.getY());
    }
}
