/*
 * Animates bars only while switched on: a self-reposting runnable gives every bar a new random
 * level each frame, and onDraw scales those levels by volume over maxVolume. Switched off, nothing
 * is drawn.
 */
package com.sz.easyway.ewaylink.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Spectrum bars: while switched on they move, their height scaled by volume / maxVolume.
 */
public class MusicDanceView extends View {

    private static final int BARS = 16;
    private static final long FRAME_MS = 120;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    private final float[] levels = new float[BARS];
    private int volume;
    private int maxVolume = 1;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < BARS; i++) {
                // Levels fall in 0.2..1.0, so no bar vanishes while the volume is above 0.
                levels[i] = 0.2f + 0.8f * random.nextFloat();
            }
            invalidate();
            if (running) {
                postDelayed(this, FRAME_MS);
            }
        }
    };

    public MusicDanceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(0x00, 0xB0, 0xFF));
    }

    public void setVolume(int volume) {
        this.volume = volume;
        invalidate();
    }

    public void setMaxVolume(int max) {
        // At least 1 so the scale in onDraw never divides by zero.
        maxVolume = Math.max(max, 1);
        invalidate();
    }

    public void setSpectrumSwitch(boolean on) {
        // Ignoring a repeated state keeps a second tick chain from starting.
        if (on == running) {
            return;
        }
        running = on;
        // Clears any queued tick before starting or stopping.
        removeCallbacks(tick);
        if (on) {
            post(tick);
        } else {
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!running) {
            return;
        }
        // Volume 20 of 40 gives 0.5; a level of 0.8 then fills 40% of the height from the bottom.
        float scale = Math.min(1f, (float) volume / maxVolume);
        float barWidth = (float) getWidth() / BARS;
        for (int i = 0; i < BARS; i++) {
            float top = getHeight() * (1 - levels[i] * scale);
            // A sixth of each slot stays empty on both sides, so each bar fills two thirds of its
            // slot.
            canvas.drawRect(i * barWidth + barWidth / 6, top, (i + 1) * barWidth - barWidth / 6, getHeight(), paint);
        }
    }
}
