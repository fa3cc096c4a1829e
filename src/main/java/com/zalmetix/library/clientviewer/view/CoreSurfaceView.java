package com.zalmetix.library.clientviewer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import com.zalmetix.decatur.object.CoreView;
import com.zalmetix.library.clientviewer.activity.BasicSurfaceViewActivity;

/**
 * The surface a CoreView draws on. A plain View: onDraw draws the CoreView's current frame, and a
 * render request from the CoreView (through getViewListener, on the main thread's handler)
 * redraws it. The surface counts as created once the view has a size.
 */
public class CoreSurfaceView extends View {

    public interface OnSurfaceCreatedListenable {
        void onSurfaceCreated();
    }

    private final Handler mGlHandler = new Handler(Looper.getMainLooper());
    private CoreView mCoreView;
    private OnSurfaceCreatedListenable mOnSurfaceCreatedListener;
    private boolean mSurfaceCreated = false;

    private final CoreView.ViewListenable mViewListener = new CoreView.ViewListenable() {

        public void onRenderRequested() {
            requestRender();
        }
    };

    public CoreSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The handler a CoreView posts its render requests to.
     */
    public Handler getGlHandler() {
        return mGlHandler;
    }

    public CoreView.ViewListenable getViewListener() {
        return mViewListener;
    }

    public void setCoreView(CoreView coreView) {
        mCoreView = coreView;
    }

    public void requestRender() {
        invalidate();
    }

    /**
     * Called once, the first time the view gets a size. Null removes the listener.
     */
    public void setOnSurfaceCreatedListener(OnSurfaceCreatedListenable listener) {
        mOnSurfaceCreatedListener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if (mCoreView != null)
            mCoreView.setWidthHeigh(w, h);

        if (getContext() instanceof BasicSurfaceViewActivity)
            ((BasicSurfaceViewActivity) getContext()).onSurfaceSizeChanged(w, h);

        if (!mSurfaceCreated && w > 0 && h > 0) {
            mSurfaceCreated = true;
            if (mOnSurfaceCreatedListener != null)
                mOnSurfaceCreatedListener.onSurfaceCreated();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mCoreView != null)
            mCoreView.draw(canvas);
    }
}
