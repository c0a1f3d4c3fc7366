package com.ixvotix.treo;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.ixvotix.treo.view.VerticalSeekBar;

/** Drags a VerticalSeekBar by touch to a progress. */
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
}
