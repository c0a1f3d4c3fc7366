/*
 * The static pickerWidth and pickerHeight set every instance's size, and the shaders are rebuilt
 * whenever that size changes. A touch becomes a marker angle and distance, which colorAt turns
 * back into a colour through the same colour list and a white blend. The listener then hears the
 * colour, then the picker id, and later the release.
 */
package com.ixvotix.treo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.view.MotionEvent;
import android.view.View;

/**
 * A colour wheel. The hue runs round the wheel through the colours given, starting at the right
 * and turning clockwise; the saturation grows from white at the centre to the full colour at the
 * rim. Touching or dragging moves the marker and reports the colour under it; setColor moves the
 * marker without reporting.
 */
public class ColorPickerView extends View {
    /**
     * These must be set before the view is measured, because onMeasure ignores the parent's
     * constraints and uses them; left at 0, the view has no size.
     */
    public static int pickerWidth;
    public static int pickerHeight;

    public interface ColorPickerListener {
        void onColorChanged(int color, int red, int green, int blue);

        void onPickerMoved(int id);

        void onPickerReleased();
    }

    private final ColorPickerListener listener;
    private final int pickerId;
    private final int[] colors;
    private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint whitePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float markerAngle;
    /**
     * The distance is a fraction of the radius, so starting at 1 with angle 0 puts the marker on
     * the rim at the right.
     */
    private float markerDistance = 1f;

    public ColorPickerView(Context context, ColorPickerListener listener, int id, int[] colors) {
        super(context);
        this.listener = listener;
        this.pickerId = id;
        this.colors = colors;
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4f);
        markerPaint.setColor(Color.BLACK);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(pickerWidth, pickerHeight);
    }

    /**
     * Takes half the smaller side less 8 px, which keeps the 8 px marker inside the view; the
     * floor of 1 stops the touch code from dividing by zero.
     */
    private float radius() {
        return Math.max(1f, Math.min(getWidth(), getHeight()) / 2f - 8f);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        wheelPaint.setShader(new SweepGradient(w / 2f, h / 2f, colors, null));
        // Opaque white at the centre fades to transparent at the rim, so drawing this over the
        // sweep gives the white-to-full-colour fade.
        whitePaint.setShader(new RadialGradient(w / 2f, h / 2f, radius(), 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        canvas.drawCircle(cx, cy, r, wheelPaint);
        canvas.drawCircle(cx, cy, r, whitePaint);
        double angle = Math.toRadians(markerAngle);
        canvas.drawCircle(cx + (float) (Math.cos(angle) * markerDistance * r), cy + (float) (Math.sin(angle) * markerDistance * r), 8f, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled wheel returns false, so it takes no part in the gesture and the listener
        // hears nothing.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - getWidth() / 2f;
                float dy = event.getY() - getHeight() / 2f;
                // atan2 gives -180 to 180 with y pointing down, so adding 360 and taking the
                // remainder gives 0 to 360 clockwise from the right; a touch straight above the
                // centre gives -90, stored as 270.
                markerAngle = (float) ((Math.toDegrees(Math.atan2(dy, dx)) + 360) % 360);
                // Capped at 1, so a touch outside the rim picks the rim colour at that angle.
                markerDistance = (float) Math.min(1.0, Math.hypot(dx, dy) / radius());
                int color = colorAt(markerAngle, markerDistance);
                invalidate();
                listener.onColorChanged(color, Color.red(color), Color.green(color), Color.blue(color));
                listener.onPickerMoved(pickerId);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                listener.onPickerReleased();
                return true;
            default:
                return true;
        }
    }

    /** The colour at an angle (degrees, clockwise from the right) and a distance (0-1 of the radius). */
    private int colorAt(float angle, float distance) {
        // With seven colours, 90 degrees gives position 1.5, so index 1 and t 0.5, halfway between
        // colours 1 and 2. At 360 degrees the clamped index 5 gives t 1, which is colour 6. The
        // list needs at least two colours.
        float position = angle / 360f * (colors.length - 1);
        int index = Math.min((int) position, colors.length - 2);
        float t = position - index;
        int from = colors[index];
        int to = colors[index + 1];
        int red = Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * t);
        int green = Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * t);
        int blue = Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * t);
        return Color.rgb(blend(red, distance), blend(green, distance), blend(blue, distance));
    }

    private static int blend(int channel, float distance) {
        // Distance 0 gives 255 (white) and distance 1 gives the channel itself; channel 0 at
        // distance 0.5 gives round(127.5) = 128.
        return Math.round(255 - (255 - channel) * distance);
    }

    /** Moves the marker to where the wheel shows this colour's hue and saturation. */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        // The hue is mirrored into the angle, so hue 90 gives 270 and hue 0 stays 0; saturation
        // becomes the distance, and the brightness is not used.
        markerAngle = (360f - hsv[0]) % 360f;
        markerDistance = hsv[1];
        invalidate();
    }
}
