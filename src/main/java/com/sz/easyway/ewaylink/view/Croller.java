/*
 * Draws a ring knob: a grey 300-degree track, a blue progress arc or a row of ticks, and a white
 * knob at the current angle, optionally over a background drawable. Touch maps the finger's angle
 * to progress and reports each change and the end of a drag to one listener; setProgress and
 * setMax only clamp and redraw.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/**
 * Round knob. The scale runs clockwise over 300 degrees, from 30 degrees right of the bottom
 * (progress 0) over the top to 30 degrees left of the bottom (progress max). Touching or
 * dragging sets the progress from the angle of the finger around the centre.
 */
public class Croller extends View {

    public interface OnProgressChangedListener {
        void onProgressChanged(View view, int progress);

        void onStopTrackingTouch(View view);
    }

    /**
     * Canvas angles run clockwise from 3 o'clock, so 120 lies 30 degrees past the bottom on the
     * left: progress 0 sits lower left and the scale climbs over the top to 420, which is 60,
     * lower right.
     */
    private static final float START_ANGLE = 120f;
    private static final float SWEEP_ANGLE = 300f;

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint knobPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    private Drawable backCircle;
    private boolean isContinuous;
    private int max = 100;
    private int progress = 0;
    private OnProgressChangedListener listener;

    public Croller(Context context) {
        super(context);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.GRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setColor(Color.rgb(0x00, 0xB0, 0xFF));
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        knobPaint.setColor(Color.WHITE);
    }

    public void setIsContinuous(boolean continuous) {
        isContinuous = continuous;
        invalidate();
    }

    public void setBackCircle_src(Drawable drawable) {
        backCircle = drawable;
        invalidate();
    }

    public void setMax(int max) {
        // Floored at 1 because progressAt and onDraw divide by max.
        this.max = Math.max(max, 1);
        if (progress > this.max) {
            progress = this.max;
        }
        invalidate();
    }

    public void setProgress(int progress) {
        // Clamped to 0..max with no listener call; only touch reports changes.
        this.progress = Math.max(0, Math.min(progress, max));
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    /** Progress for a point, from its angle around the centre; the gap at the bottom snaps to the nearer end. */
    private int progressAt(float x, float y) {
        // atan2 gives -180..180; after subtracting 120 and wrapping into 0..360, a finger straight
        // above the centre gives 150, which is half of max.
        double angle = Math.toDegrees(Math.atan2(y - getHeight() / 2f, x - getWidth() / 2f)) - START_ANGLE;
        while (angle < 0) {
            angle += 360;
        }
        // Above 300 is the bottom gap: less than 30 past the end snaps to max, otherwise to 0, so
        // a finger straight below (330) gives 0.
        if (angle > SWEEP_ANGLE) {
            angle = angle - SWEEP_ANGLE < (360 - SWEEP_ANGLE) / 2 ? SWEEP_ANGLE : 0;
        }
        return (int) Math.round(angle / SWEEP_ANGLE * max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (getParent() != null) {
                    // Keeps a scrolling parent from taking over the drag.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                progress = progressAt(event.getX(), event.getY());
                invalidate();
                if (listener != null) {
                    // Called on every DOWN and MOVE, even when the value is unchanged.
                    listener.onProgressChanged(this, progress);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) {
                    listener.onStopTrackingTouch(this);
                }
                return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // With size 120: stroke 10, ring radius 50, background radius 40; the knob, whose radius
        // is the stroke, reaches exactly to the edge.
        float stroke = size / 12f;
        float radius = size / 2f - stroke;
        if (backCircle != null) {
            int r = (int) (radius - stroke);
            backCircle.setBounds((int) cx - r, (int) cy - r, (int) cx + r, (int) cy + r);
            backCircle.draw(canvas);
        }
        arcRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        float sweep = SWEEP_ANGLE * progress / max;
        trackPaint.setStrokeWidth(stroke);
        progressPaint.setStrokeWidth(stroke);
        canvas.drawArc(arcRect, START_ANGLE, SWEEP_ANGLE, false, trackPaint);
        if (isContinuous) {
            canvas.drawArc(arcRect, START_ANGLE, sweep, false, progressPaint);
        } else {
            // One 1-degree tick per step up to progress, spaced 300 / max degrees apart; with max
            // 100 a tick falls every 3 degrees.
            for (int i = 0; i <= progress; i++) {
                canvas.drawArc(arcRect, START_ANGLE + SWEEP_ANGLE * i / max, 1f, false, progressPaint);
            }
        }
        // The knob sits at the end of the progress sweep in both drawing modes.
        double a = Math.toRadians(START_ANGLE + sweep);
        canvas.drawCircle(cx + (float) (radius * Math.cos(a)), cy + (float) (radius * Math.sin(a)), stroke, knobPaint);
    }
}
