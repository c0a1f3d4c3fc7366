package com.ixvotix.treo;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.ixvotix.treo.view.VerticalSeekBar;

/** Drags a VerticalSeekBar by touch to a progress, or a view by an offset. */
class EqSeekBars {
    static void drag(VerticalSeekBar bar, int progress) {
        // The bar is drawn rotated: its left and right paddings run along its height.
        float available = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        float y = bar.getHeight() - bar.getPaddingLeft() - available * progress / (float) bar.getMax();
        long t = SystemClock.uptimeMillis();
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            MotionEvent e = MotionEvent.obtain(t, t, action, bar.getWidth() / 2f, y, 0);
            bar.dispatchTouchEvent(e);
            e.recycle();
        }
    }

    /** Touches the view at its centre and moves the finger by (dx, dy) in two steps. */
    static void dragView(View view, float dx, float dy) {
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        view.dispatchTouchEvent(down);
        down.recycle();
        // The touch point is relative to the view, which follows the finger.
        float left = view.getLeft();
        float top = view.getTop();
        for (int step = 1; step <= 2; step++) {
            float mx = x + (left + dx * step / 2 - view.getLeft());
            float my = y + (top + dy * step / 2 - view.getTop());
            MotionEvent move = MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, mx, my, 0);
            view.dispatchTouchEvent(move);
            move.recycle();
        }
        MotionEvent up = MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0);
        view.dispatchTouchEvent(up);
        up.recycle();
    }
}
