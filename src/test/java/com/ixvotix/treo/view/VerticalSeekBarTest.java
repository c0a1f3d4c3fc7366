/*
 * Tests the vertical seek bar from the ap3768_seekbar layout, inflated and laid out 200 px wide
 * and at most 800 px tall. The listener logs every callback as a short string, so each test
 * compares the exact order of start, progress and stop events. A progress entry ends in user or
 * code according to fromUser, which separates drags from setProgress calls.
 */
package com.ixvotix.treo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.ixvotix.atomic.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {
    private VerticalSeekBar bar;
    private final List<String> events = new ArrayList<>();

    @Before
    public void inflate() {
        View root = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.ap3768_seekbar, null);
        root.measure(View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        bar = root.findViewById(R.id.ap3768_seekbar);
        assertNotNull(bar);
        bar.setOnSeekBarChangeListener(new VerticalSeekBar.SeekBarListener() {
            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                events.add(progress + (fromUser ? " user" : " code"));
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                events.add("start");
            }

            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                events.add("stop");
            }
        });
    }

    @Test
    public void progressSetInCodeReachesTheListenerAsNotFromUser() {
        // 30 is above the maximum of 24, so it is stored and reported as 24.
        assertEquals(24, bar.getMax());
        bar.setProgress(10);
        bar.setProgress(30);
        assertEquals(List.of("10 code", "24 code"), events);
        assertEquals(24, bar.getProgress());
    }

    @Test
    public void draggingUpTheBarReportsUserProgress() {
        // The bar's length runs along its height, with paddingLeft and paddingRight taken as its
        // two ends. Progress 0 is paddingLeft above the bottom edge, and the usable span lies
        // between the two paddings.
        int bottom = bar.getHeight() - bar.getPaddingLeft();
        int span = bar.getHeight() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The down lands on progress 0, which is unchanged, so it logs only start. The move to
        // half the span gives 12 of 24, and the lift at the top reports 24 before stop.
        touch(MotionEvent.ACTION_DOWN, bottom);
        touch(MotionEvent.ACTION_MOVE, bottom - span / 2f);
        touch(MotionEvent.ACTION_UP, bottom - span);

        assertEquals(List.of("start", "12 user", "24 user", "stop"), events);
        assertEquals(24, bar.getProgress());
    }

    @Test
    public void aDisabledBarIgnoresTouch() {
        bar.setEnabled(false);
        // While disabled, not even start is logged.
        touch(MotionEvent.ACTION_DOWN, 0);
        assertEquals(List.of(), events);
    }

    private void touch(int action, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, bar.getWidth() / 2f, y, 0);
        bar.dispatchTouchEvent(e);
        // Recycled right after dispatch, since the event is not needed again.
        e.recycle();
    }
}
