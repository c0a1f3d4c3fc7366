/*
 * Draws an EQ curve over fourteen band points and reports touches on them to a BandCallback.
 * Pixels and band values convert through paired helpers: frequency runs logarithmically across the
 * chart width and gain linearly down its height, inside an 8 dp inset from the padding. onDraw
 * samples the summed filter response every 2 pixels, clamped to ±12 dB, then draws the points.
 * onTouchEvent changes the dragged point in place and sends copies to the callback. setPointValue
 * stores a copy without redrawing, so callers follow it with updateCurve; the filter-type and Q
 * setters act only once a point has been selected.
 */
package com.easyway.eqview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import chart.BandCallback;
import chart.BandParams;

/**
 * EQ curve: one point per band on a logarithmic frequency axis (20 Hz..20 kHz) and a gain axis
 * of -12..12 dB; the curve is the sum of the bands' filter responses. Touching a point selects
 * it, dragging moves its frequency and gain, letting go reports its final value.
 */
public class EQView extends View {

    /**
     * Fixed band count: the points array, the constructor's spacing and every loop over the bands
     * depend on it.
     */
    public static final int POINT_COUNT = 14;
    public static final int MIN_FREQUENCY = 20;
    public static final int MAX_FREQUENCY = 20000;
    public static final float MAX_GAIN = 12.0F;
    /**
     * Rate at which the drawn responses are computed; its half, 24000 Hz, lies above the 20000 Hz
     * end of the axis.
     */
    private static final double SAMPLE_RATE = 48000.0;

    private final BandParams[] points = new BandParams[POINT_COUNT];
    /**
     * Stays set after the finger lifts, so setEqFilterType and setQFactor know which band to
     * change.
     */
    private int selectedIndex = -1;
    /**
     * -1 between gestures; up and cancel clear it while selectedIndex stays.
     */
    private int dragIndex = -1;
    /**
     * True once a move has changed the dragged point, so a plain tap does not produce the release
     * report.
     */
    private boolean moved;
    private BandCallback callback;

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path curvePath = new Path();
    private final float density;

    public EQView(Context context) {
        this(context, null);
    }

    public EQView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public EQView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        for (int i = 0; i < POINT_COUNT; i++) {
            // Bands sit at the centres of 14 equal log slices: band 0 is 20 · 1000^(0.5/14), about
            // 26 Hz, and band 13 is 20 · 1000^(13.5/14), about 15.6 kHz.
            double f = MIN_FREQUENCY * Math.pow((double) MAX_FREQUENCY / MIN_FREQUENCY, (i + 0.5) / POINT_COUNT);
            // Every band starts flat: 0 dB, type 1 (peak) and Q 10, which is 1.0.
            points[i] = new BandParams((int) Math.round(f), 0.0F, 1, 10);
        }
        gridPaint.setColor(Color.rgb(90, 90, 90));
        gridPaint.setStrokeWidth(density);
        curvePaint.setColor(Color.rgb(0, 200, 255));
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(2 * density);
        pointPaint.setColor(Color.WHITE);
        selectedPaint.setColor(Color.rgb(255, 160, 0));
    }

    public void setOnPointClickListener(BandCallback callback) {
        this.callback = callback;
    }

    /**
     * Copies the value into point index; the curve is redrawn by updateCurve.
     */
    public void setPointValue(int index, BandParams value) {
        if (index < 0 || index >= POINT_COUNT || value == null) {
            return;
        }
        // Storing a copy keeps later changes to the caller's object from moving the point, and
        // keeps drags from changing the caller's object.
        points[index] = value.copy();
    }

    public void updateCurve() {
        invalidate();
    }

    /**
     * Sets the filter type of the selected point.
     */
    public void setEqFilterType(int type) {
        if (selectedIndex >= 0) {
            points[selectedIndex].filterType = type;
            invalidate();
        }
    }

    /**
     * Sets the Q (in tenths) of the selected point.
     */
    public void setQFactor(int q) {
        if (selectedIndex >= 0) {
            points[selectedIndex].q = q;
            invalidate();
        }
    }

    private float chartLeft() {
        return getPaddingLeft() + 8 * density;
    }

    private float chartRight() {
        return getWidth() - getPaddingRight() - 8 * density;
    }

    private float chartTop() {
        return getPaddingTop() + 8 * density;
    }

    private float chartBottom() {
        return getHeight() - getPaddingBottom() - 8 * density;
    }

    float frequencyToX(double frequency) {
        // Fraction along the log axis: 20 Hz gives 0, 20000 Hz gives 1, and 632 Hz, the geometric
        // middle, gives about 0.5.
        double ratio = Math.log(frequency / MIN_FREQUENCY) / Math.log((double) MAX_FREQUENCY / MIN_FREQUENCY);
        return (float) (chartLeft() + (chartRight() - chartLeft()) * ratio);
    }

    double xToFrequency(float x) {
        float w = chartRight() - chartLeft();
        // A chart with no width maps every x to 20 Hz; an x outside the chart is clamped to the
        // axis ends.
        double ratio = w <= 0 ? 0 : (x - chartLeft()) / w;
        ratio = Math.max(0, Math.min(1, ratio));
        return MIN_FREQUENCY * Math.pow((double) MAX_FREQUENCY / MIN_FREQUENCY, ratio);
    }

    float gainToY(double gain) {
        // +12 dB maps to chartTop, -12 dB to chartBottom and 0 dB to halfway between them.
        return (float) (chartTop() + (chartBottom() - chartTop()) * (MAX_GAIN - gain) / (2 * MAX_GAIN));
    }

    float yToGain(float y) {
        float h = chartBottom() - chartTop();
        // Inverse of gainToY, clamped to ±12 dB so a drag past either edge pins the point there.
        float gain = h <= 0 ? 0 : MAX_GAIN - 2 * MAX_GAIN * (y - chartTop()) / h;
        return Math.max(-MAX_GAIN, Math.min(MAX_GAIN, gain));
    }

    /**
     * Response in dB of one band at the given frequency (biquad filters of the audio EQ
     * cookbook; the pass filters are shifted by the band gain).
     */
    static double bandResponse(BandParams p, double frequency) {
        // Q is stored in tenths; values below 1 count as 1, so q becomes at least 0.1 and alpha's
        // divisor stays above zero. For example, q 10 becomes 1.0.
        double q = Math.max(p.q, 1) / 10.0;
        double w0 = 2 * Math.PI * p.frequency / SAMPLE_RATE;
        double cos = Math.cos(w0);
        double alpha = Math.sin(w0) / (2 * q);
        // A is 10^(gain/40), the square root of the linear gain. At 0 dB it is 1, which makes the
        // shelf and peak coefficients cancel into a flat response.
        double a = Math.pow(10, p.gain / 40.0);
        double b0, b1, b2, a0, a1, a2;
        // The pass filters have no gain term in their coefficients, so the band gain is added
        // afterwards in dB.
        double extra = 0;
        switch (p.filterType) {
            case 0: {
                double s = 2 * Math.sqrt(a) * alpha;
                b0 = a * ((a + 1) - (a - 1) * cos + s);
                b1 = 2 * a * ((a - 1) - (a + 1) * cos);
                b2 = a * ((a + 1) - (a - 1) * cos - s);
                a0 = (a + 1) + (a - 1) * cos + s;
                a1 = -2 * ((a - 1) + (a + 1) * cos);
                a2 = (a + 1) + (a - 1) * cos - s;
                break;
            }
            case 2: {
                double s = 2 * Math.sqrt(a) * alpha;
                b0 = a * ((a + 1) + (a - 1) * cos + s);
                b1 = -2 * a * ((a - 1) + (a + 1) * cos);
                b2 = a * ((a + 1) + (a - 1) * cos - s);
                a0 = (a + 1) - (a - 1) * cos + s;
                a1 = 2 * ((a - 1) - (a + 1) * cos);
                a2 = (a + 1) - (a - 1) * cos - s;
                break;
            }
            case 3:
                b0 = (1 - cos) / 2;
                b1 = 1 - cos;
                b2 = (1 - cos) / 2;
                a0 = 1 + alpha;
                a1 = -2 * cos;
                a2 = 1 - alpha;
                extra = p.gain;
                break;
            case 4:
                b0 = alpha;
                b1 = 0;
                b2 = -alpha;
                a0 = 1 + alpha;
                a1 = -2 * cos;
                a2 = 1 - alpha;
                extra = p.gain;
                break;
            case 5:
                b0 = (1 + cos) / 2;
                b1 = -(1 + cos);
                b2 = (1 + cos) / 2;
                a0 = 1 + alpha;
                a1 = -2 * cos;
                a2 = 1 - alpha;
                extra = p.gain;
                break;
            // Type 1 and any unknown type use the peaking filter.
            default:
                b0 = 1 + alpha * a;
                b1 = -2 * cos;
                b2 = 1 - alpha * a;
                a0 = 1 + alpha / a;
                a1 = -2 * cos;
                a2 = 1 - alpha / a;
                break;
        }
        double w = 2 * Math.PI * frequency / SAMPLE_RATE;
        // Evaluates the transfer function on the unit circle: with z^-1 = cos w − j·sin w, the
        // numerator and denominator split into the real and imaginary sums below.
        double c1 = Math.cos(w), s1 = Math.sin(w), c2 = Math.cos(2 * w), s2 = Math.sin(2 * w);
        double numRe = b0 + b1 * c1 + b2 * c2, numIm = -(b1 * s1 + b2 * s2);
        double denRe = a0 + a1 * c1 + a2 * c2, denIm = -(a1 * s1 + a2 * s2);
        // Squared magnitude; the 1e-30 floors keep a zero denominator or a zero response from
        // giving infinity or the log of zero.
        double mag2 = (numRe * numRe + numIm * numIm) / Math.max(denRe * denRe + denIm * denIm, 1e-30);
        // 10·log10 of the squared magnitude is the level in dB.
        return 10 * Math.log10(Math.max(mag2, 1e-30)) + extra;
    }

    /**
     * The curve's value in dB at the given frequency: the sum of every band's response.
     */
    public double responseAt(double frequency) {
        // Adding dB values multiplies the linear gains, as for filters in series.
        double sum = 0;
        for (BandParams p : points) {
            sum += bandResponse(p, frequency);
        }
        return sum;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float left = chartLeft(), right = chartRight(), top = chartTop(), bottom = chartBottom();
        // Before layout, or when the padding leaves no room, there is no chart area to draw in.
        if (right <= left || bottom <= top) {
            return;
        }
        // Grid lines at -12, -6, 0, 6 and 12 dB.
        for (int g = -12; g <= 12; g += 6) {
            float y = gainToY(g);
            canvas.drawLine(left, y, right, y, gridPaint);
        }
        // Vertical grid lines at 100, 1000 and 10000 Hz.
        for (int f = 100; f <= 10000; f *= 10) {
            float x = frequencyToX(f);
            canvas.drawLine(x, top, x, bottom, gridPaint);
        }
        curvePath.reset();
        // Each sample is clamped, so parts of the response beyond ±12 dB run along the chart edge.
        for (float x = left; x <= right; x += 2) {
            double gain = Math.max(-MAX_GAIN, Math.min(MAX_GAIN, responseAt(xToFrequency(x))));
            // x starts exactly at left, so only the first sample starts the path.
            if (x == left) {
                curvePath.moveTo(x, gainToY(gain));
            } else {
                curvePath.lineTo(x, gainToY(gain));
            }
        }
        canvas.drawPath(curvePath, curvePaint);
        float radius = 5 * density;
        for (int i = 0; i < POINT_COUNT; i++) {
            canvas.drawCircle(frequencyToX(points[i].frequency), gainToY(points[i].gain),
                    i == selectedIndex ? radius * 1.5F : radius, i == selectedIndex ? selectedPaint : pointPaint);
        }
    }

    /**
     * The point nearest to (x, y) within the touch radius, or -1.
     */
    int findPoint(float x, float y) {
        // Touch radius of 24 dp; squared distances are compared, so no square root is needed.
        float limit = 24 * density;
        int best = -1;
        float bestDistance = limit * limit;
        for (int i = 0; i < POINT_COUNT; i++) {
            float dx = frequencyToX(points[i].frequency) - x;
            float dy = gainToY(points[i].gain) - y;
            float d = dx * dx + dy * dy;
            // With <=, a later point at the same distance wins, so where points overlap the higher
            // index is picked.
            if (d <= bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int index = findPoint(event.getX(), event.getY());
                if (index < 0) {
                    return false;
                }
                selectedIndex = index;
                dragIndex = index;
                moved = false;
                if (getParent() != null) {
                    // Keeps scrolling parents from taking over the gesture while a point is
                    // dragged.
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                invalidate();
                if (callback != null) {
                    // The callback gets a copy, so it cannot change the point behind the view's
                    // back.
                    callback.onPointSelected(false, index, points[index].copy());
                }
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                if (dragIndex < 0) {
                    return false;
                }
                BandParams p = points[dragIndex];
                int frequency = (int) Math.round(xToFrequency(event.getX()));
                // Gain is rounded to 0.1 dB: a y that gives 3.46 dB stores 3.5.
                float gain = Math.round(yToGain(event.getY()) * 10) / 10.0F;
                // Moves that land on the same rounded values send no callback and cause no redraw.
                if (frequency == p.frequency && gain == p.gain) {
                    return true;
                }
                p.frequency = frequency;
                p.gain = gain;
                moved = true;
                invalidate();
                if (callback != null) {
                    callback.onPointMoved(p.copy());
                }
                return true;
            }
            case MotionEvent.ACTION_UP: {
                int index = dragIndex;
                dragIndex = -1;
                // A release is reported only after a real move, because a tap already got its
                // report on touch down.
                if (index >= 0 && moved && callback != null) {
                    callback.onPointSelected(true, index, points[index].copy());
                }
                // The up event is consumed only when it ends a drag this view started.
                return index >= 0;
            }
            case MotionEvent.ACTION_CANCEL:
                // Cancel ends the drag without the release report; the point stays where it was
                // last moved.
                dragIndex = -1;
                return true;
        }
        return super.onTouchEvent(event);
    }
}
