package com.easyway.eqview;

import android.os.SystemClock;
import android.view.MotionEvent;

/** Touches an EQView at chart coordinates (frequency in Hz, gain in dB). */
public class EqViewTouch {
    public static void touch(EQView view, int action, double frequency, double gain) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, view.frequencyToX(frequency), view.gainToY(gain), 0);
        view.dispatchTouchEvent(e);
        e.recycle();
    }
}
