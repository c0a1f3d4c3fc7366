package com.ixvotix.treo.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

import data.HlpData;
import device.DeviceManager;

/**
 * Draws the crossover response of the current speak type from DeviceManager.settings()'s HLP
 * data: frequency on a log axis from 20 Hz to 20 kHz, level from 0 dB down to -48 dB. Its setters
 * write into that data and redraw.
 */
public class HLPView extends View {

    private static final float MIN_DB = -48f;
    private final Paint curvePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint gridPaint = new Paint();
    private final Path path = new Path();

    public HLPView(Context context) {
        this(context, null);
    }

    public HLPView(Context context, AttributeSet attrs) {
        super(context, attrs);
        curvePaint.setColor(Color.rgb(255, 200, 0));
        curvePaint.setStyle(Paint.Style.STROKE);
        curvePaint.setStrokeWidth(4f);
        gridPaint.setColor(Color.GRAY);
    }

    private static HlpData data() {
        return DeviceManager.settings().getHlpData();
    }

    /** Level in dB of the HP and LP filters at frequency f. */
    public static float levelAt(HlpData data, double f) {
        int[] slopes = data.getSlopeValues();
        double db = 0;
        if (data.hasHp() && f < data.getHpFreq()) {
            db -= slopes[data.getHpSlope()] * Math.log(data.getHpFreq() / f) / Math.log(2);
        }
        if (data.hasLp() && f > data.getLpFreq()) {
            db -= slopes[data.getLpSlope()] * Math.log(f / data.getLpFreq()) / Math.log(2);
        }
        return (float) Math.max(MIN_DB, db);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        if (w == 0 || h == 0) {
            return;
        }
        for (int i = 1; i < 4; i++) {
            canvas.drawLine(0, h * i / 4f, w, h * i / 4f, gridPaint);
        }
        HlpData data = data();
        path.reset();
        double logMin = Math.log10(HlpData.MIN_FREQ);
        double logMax = Math.log10(HlpData.MAX_FREQ);
        for (int x = 0; x <= w; x += 2) {
            double f = Math.pow(10, logMin + (logMax - logMin) * x / w);
            float y = -levelAt(data, f) / -MIN_DB * h;
            if (x == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, curvePaint);
    }

    /** Redraw after a frequency or slope changed. */
    public void refreshCurve() {
        invalidate();
    }

    public void invalidateHlp() {
        refreshCurve();
    }

    public void refresh() {
        refreshCurve();
    }

    /** Redraw after the channel mode or the reported data changed. */
    public void resetCurve() {
        requestLayout();
        invalidate();
    }

    public void refreshView() {
        resetCurve();
    }

    public void rebuild() {
        resetCurve();
    }

    /** The frequency strip sets the low-pass frequency. */
    public void setHlpHz(int hz) {
        data().setLpFreq(hz);
        invalidate();
    }

    public void setSpeakType(int type) {
        data().setSpeakType(type);
        invalidate();
    }

    /** 0 through, 1..3 the slopes (6/12/24 dB, or -12/-24 dB on FY). */
    public void setHlptype(int type) {
        data().setLpSlope(type);
        invalidate();
    }
}
