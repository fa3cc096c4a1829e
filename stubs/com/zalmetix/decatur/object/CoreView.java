// Stand-in for the absent native client core (com.zalmetix.decatur): the view of the tutor's shown
// screen. Frames are plain generated bitmaps (a solid colour and the monitor number); no renderer.
package com.zalmetix.decatur.object;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;

import com.zalmetix.decatur.CoreInterfaceable;
import com.zalmetix.decatur.exceptions.CoreMissingException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Shows one monitor of a session's shown screen at a zoom and offset. Scale 1 fits the monitor to
 * the surface; the offset is where the surface's top-left corner lies on the scaled monitor.
 * Render requests reach the view listeners through the handler given at construction.
 */
public class CoreView {

    public interface ViewListenable {
        void onRenderRequested();
    }

    public interface CoreViewLifecycleListener {
        void startView();
    }

    private static final int STATE_CREATED = 0;
    private static final int STATE_START_VIEW = 3;
    private static final int STATE_SHUTDOWN = 6;

    private static final int MONITOR_WIDTH = 1024;
    private static final int MONITOR_HEIGHT = 768;
    private static final float MAXIMUM_ZOOM = 4f;
    private static final int[] COLOURS = new int[]{0xFF1565C0, 0xFF2E7D32, 0xFFC62828, 0xFF6A1B9A, 0xFFEF6C00, 0xFF00838F};

    private final int mToken;
    private final Handler mGlHandler;
    private final ControlSession mSession;
    private final int mMonitorCount;
    private final Bitmap[] mFrames;
    private final List<ViewListenable> mViewListeners = new CopyOnWriteArrayList<ViewListenable>();
    private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private CoreViewLifecycleListener mLifecycleListener;

    private int mState = STATE_CREATED;
    private int mSelectedMonitor = 0;
    private int mWidth = 0, mHeight = 0;
    private float mZoom = 1f;
    private float mViewX = 0, mViewY = 0;

    /**
     * Takes as many monitors as the session's tutor is showing and registers with the session.
     */
    public CoreView(CoreInterfaceable core, Handler glHandler, int sessionToken, boolean show) {
        mToken = Session.nextToken();
        mGlHandler = glHandler;
        mSession = (ControlSession) Session.getSession(sessionToken);
        mMonitorCount = mSession.getShowMonitorCount();
        mFrames = new Bitmap[Math.max(mMonitorCount, 1)];
        mSession.setCoreView(this);
    }

    public int getToken() {
        return mToken;
    }

    public void addViewListener(ViewListenable listener) {
        mViewListeners.add(listener);
    }

    public void setLifecycleListener(CoreViewLifecycleListener listener) {
        mLifecycleListener = listener;
    }

    /**
     * 3 starts the view (the lifecycle listener's startView follows at once); 6 shuts it down and
     * leaves the session.
     */
    public void moveToState(int state) {
        synchronized (this) {
            mState = state;
            if (state == STATE_SHUTDOWN) {
                if (mSession.getCoreView() == this)
                    mSession.setCoreView(null);
                for (int i = 0; i < mFrames.length; i++) {
                    if (mFrames[i] != null)
                        mFrames[i].recycle();
                    mFrames[i] = null;
                }
            }
        }

        if (state == STATE_START_VIEW) {
            CoreViewLifecycleListener listener = mLifecycleListener;
            if (listener != null)
                listener.startView();
            requestRender();
        }
    }

    public synchronized String getLifecycleState() {
        switch (mState) {
            case STATE_START_VIEW:
                return "LIFECYCLE_START_VIEW";
            case STATE_SHUTDOWN:
                return "LIFECYCLE_SHUTDOWN";
            default:
                return "LIFECYCLE_CREATED";
        }
    }

    /**
     * The surface size in pixels.
     */
    public synchronized void setWidthHeigh(int width, int height) {
        mWidth = width;
        mHeight = height;
        settle();
    }

    public synchronized int getMonitorCount() throws CoreMissingException {
        Session.checkCore();
        return mMonitorCount;
    }

    public synchronized int getSelectedMonitor() throws CoreMissingException {
        Session.checkCore();
        return mSelectedMonitor;
    }

    /**
     * Shows another monitor, fitted to the surface.
     */
    public void setSelectedMonitor(int index) throws CoreMissingException {
        Session.checkCore();
        synchronized (this) {
            mSelectedMonitor = index;
            mZoom = 1f;
            mViewX = 0;
            mViewY = 0;
            settle();
        }
        requestRender();
    }

    /**
     * Multiplies the zoom by scaleFactor (kept between 1 and 4) and keeps the monitor point under
     * the focus in place. The offset may pass the edges until resizeView.
     */
    public void setViewScale(float scaleFactor, float focusX, float focusY) throws CoreMissingException {
        Session.checkCore();
        synchronized (this) {
            float oldScale = getDrawScale();
            mZoom = Math.max(1f, Math.min(MAXIMUM_ZOOM, mZoom * scaleFactor));
            float newScale = getDrawScale();
            mViewX = (mViewX + focusX) * newScale / oldScale - focusX;
            mViewY = (mViewY + focusY) * newScale / oldScale - focusY;
        }
        requestRender();
    }

    /**
     * Moves the monitor with a finger moved by dx (right is positive). Returns how far the surface
     * would have passed the monitor's edge, in pixels: negative past the left edge, positive past
     * the right, 0 inside.
     */
    public int moveViewByXDelta(float dx) throws CoreMissingException {
        Session.checkCore();
        float target;
        synchronized (this) {
            target = mViewX - dx;
            mViewX = clamp(target, getMinimum(MONITOR_WIDTH, mWidth), getMaximum(MONITOR_WIDTH, mWidth));
            target -= mViewX;
        }
        requestRender();
        return Math.round(target);
    }

    /**
     * Moves the monitor with a finger moved by dy (up is positive). Returns the overflow as
     * moveViewByXDelta does: negative past the top edge, positive past the bottom.
     */
    public int moveViewByYDelta(float dy) throws CoreMissingException {
        Session.checkCore();
        float target;
        synchronized (this) {
            target = mViewY + dy;
            mViewY = clamp(target, getMinimum(MONITOR_HEIGHT, mHeight), getMaximum(MONITOR_HEIGHT, mHeight));
            target -= mViewY;
        }
        requestRender();
        return Math.round(target);
    }

    /**
     * Brings the monitor back inside the surface after a gesture (centred where it is smaller).
     */
    public void resizeView() throws CoreMissingException {
        Session.checkCore();
        synchronized (this) {
            settle();
        }
        requestRender();
    }

    /**
     * Draws the selected monitor at the current zoom and offset on a black background.
     */
    public synchronized void draw(Canvas canvas) {
        canvas.drawColor(Color.BLACK);
        if (mState == STATE_SHUTDOWN || mWidth == 0 || mHeight == 0)
            return;

        float scale = getDrawScale();
        RectF destination = new RectF(-mViewX, -mViewY, MONITOR_WIDTH * scale - mViewX, MONITOR_HEIGHT * scale - mViewY);
        canvas.drawBitmap(getFrame(mSelectedMonitor), null, destination, mPaint);
    }

    private Bitmap getFrame(int monitor) {
        if (mFrames[monitor] == null) {
            Bitmap frame = Bitmap.createBitmap(MONITOR_WIDTH, MONITOR_HEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(frame);
            canvas.drawColor(COLOURS[monitor % COLOURS.length]);

            Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(Color.WHITE);
            textPaint.setTextSize(MONITOR_HEIGHT / 2);
            textPaint.setTextAlign(Paint.Align.CENTER);
            float baseline = MONITOR_HEIGHT / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
            canvas.drawText(String.valueOf(monitor + 1), MONITOR_WIDTH / 2, baseline, textPaint);

            mFrames[monitor] = frame;
        }
        return mFrames[monitor];
    }

    private float getDrawScale() {
        return Math.min((float) mWidth / MONITOR_WIDTH, (float) mHeight / MONITOR_HEIGHT) * mZoom;
    }

    /**
     * Offset range along one axis: from 0 to the hidden part when the scaled monitor is larger than
     * the surface, otherwise the single offset that centres it.
     */
    private float getMinimum(int monitorSize, int surfaceSize) {
        float scaled = monitorSize * getDrawScale();
        return scaled > surfaceSize ? 0 : (scaled - surfaceSize) / 2;
    }

    private float getMaximum(int monitorSize, int surfaceSize) {
        float scaled = monitorSize * getDrawScale();
        return scaled > surfaceSize ? scaled - surfaceSize : (scaled - surfaceSize) / 2;
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }

    private void settle() {
        mViewX = clamp(mViewX, getMinimum(MONITOR_WIDTH, mWidth), getMaximum(MONITOR_WIDTH, mWidth));
        mViewY = clamp(mViewY, getMinimum(MONITOR_HEIGHT, mHeight), getMaximum(MONITOR_HEIGHT, mHeight));
    }

    private void requestRender() {
        mGlHandler.post(new Runnable() {
            @Override
            public void run() {
                for (ViewListenable listener : mViewListeners)
                    listener.onRenderRequested();
            }
        });
    }
}
