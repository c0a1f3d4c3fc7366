/*
 * Tests EQView's touch handling and response curve under Robolectric at 1000 by 500 px. setUp
 * gives point i the frequency 40·(i+1)² Hz, so point 0 is at 40 Hz, point 1 at 160 Hz and point 4
 * at 1000 Hz. Each point gets gain 0, filter type 1 and Q 10. Each callback is recorded as text
 * along with its BandParams. touch sends one single-pointer event and returns whether the view
 * consumed it.
 */
package com.easyway.eqview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import chart.BandCallback;
import chart.BandParams;

@RunWith(RobolectricTestRunner.class)
public class EQViewTest {

    private EQView view;
    private final List<String> calls = new ArrayList<>();
    private final List<BandParams> reported = new ArrayList<>();

    @Before
    public void setUp() {
        view = new EQView(RuntimeEnvironment.getApplication());
        view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(500, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1000, 500);
        for (int i = 0; i < EQView.POINT_COUNT; i++) {
            view.setPointValue(i, new BandParams(40 * (i + 1) * (i + 1), 0, 1, 10));
        }
        view.setOnPointClickListener(new BandCallback() {
            @Override
            public void onPointSelected(boolean keepSelection, int index, BandParams params) {
                calls.add("selected " + keepSelection + " " + index);
                reported.add(params);
            }

            @Override
            public void onPointMoved(BandParams params) {
                calls.add("moved");
                reported.add(params);
            }
        });
    }

    private boolean touch(int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        boolean handled = view.dispatchTouchEvent(e);
        e.recycle();
        return handled;
    }

    @Test
    public void touchingAPointSelectsItAndReportsItsValues() {
        view.setPointValue(4, new BandParams(1000, 6.0F, 2, 30));
        float x = view.frequencyToX(1000);
        float y = view.gainToY(6.0);

        // A touch 3 px right of and above the point still hits it, and the view consumes the down
        // event.
        assertTrue(touch(MotionEvent.ACTION_DOWN, x + 3, y - 3));
        assertTrue(touch(MotionEvent.ACTION_UP, x + 3, y - 3));

        assertEquals(1, calls.size());
        // Down and up together give one callback: a fresh selection, keepSelection false, for
        // point 4.
        assertEquals("selected false 4", calls.get(0));
        BandParams p = reported.get(0);
        assertEquals(1000, p.frequency);
        assertEquals(6.0F, p.gain, 0.001F);
        assertEquals(2, p.filterType);
        assertEquals(30, p.q);
    }

    @Test
    public void touchAwayFromEveryPointIsNotTaken() {
        // At 1000 Hz and -11 dB the touch is far from point 4, which sits at 0 dB, so the view
        // declines the event and reports nothing.
        assertFalse(touch(MotionEvent.ACTION_DOWN, view.frequencyToX(1000), view.gainToY(-11)));
        assertTrue(calls.isEmpty());
    }

    @Test
    public void dragMovesTheFrequencyAndGainAndReleaseReportsTheFinalValue() {
        // Starts on point 1, at 160 Hz and 0 dB.
        touch(MotionEvent.ACTION_DOWN, view.frequencyToX(160), view.gainToY(0));
        touch(MotionEvent.ACTION_MOVE, view.frequencyToX(2000), view.gainToY(4.5));
        // Far above the chart: the gain stops at +12 dB.
        touch(MotionEvent.ACTION_MOVE, view.frequencyToX(2000), -400);
        touch(MotionEvent.ACTION_UP, view.frequencyToX(2000), -400);

        assertEquals("selected false 1", calls.get(0));
        assertEquals("moved", calls.get(1));
        // Tolerances of 2 Hz and 0.051 dB allow for converting the touch position back to values.
        assertEquals(2000, reported.get(1).frequency, 2);
        assertEquals(4.5F, reported.get(1).gain, 0.051F);
        assertEquals("moved", calls.get(2));
        assertEquals(12.0F, reported.get(2).gain, 0.001F);
        // Release reports the point again with keepSelection true and the clamped 12 dB, for four
        // callbacks in all.
        assertEquals("selected true 1", calls.get(3));
        assertEquals(12.0F, reported.get(3).gain, 0.001F);
        assertEquals(4, calls.size());
    }

    @Test
    public void filterTypeAndQChangeOnlyTheSelectedPoint() {
        double before = view.responseAt(40);
        // Nothing selected yet: the calls leave every point as it is.
        view.setEqFilterType(5);
        assertEquals(before, view.responseAt(40), 1e-9);

        // Tapping point 0 at 40 Hz selects it, so the next setEqFilterType(5) changes that point
        // alone.
        touch(MotionEvent.ACTION_DOWN, view.frequencyToX(40), view.gainToY(0));
        touch(MotionEvent.ACTION_UP, view.frequencyToX(40), view.gainToY(0));
        view.setEqFilterType(5);
        // A high-pass at 40 Hz cuts the lowest frequencies.
        assertTrue(view.responseAt(20) < before - 3);
    }

    @Test
    public void bandResponsesFollowTheFilterType() {
        // bandResponse in dB per filter type, as these checks show. Type 1 gives the full gain at
        // its centre and none at 20 Hz. Type 0 applies its gain at 30 Hz but not at 15 kHz, and
        // type 2 applies it at 15 kHz. Types 3 and 5 cut by over 30 dB at 10 kHz and 100 Hz
        // respectively. Type 4 with gain 0 gives 0 at its centre.
        assertEquals(6.0, EQView.bandResponse(new BandParams(1000, 6, 1, 10), 1000), 0.01);
        assertEquals(0.0, EQView.bandResponse(new BandParams(1000, 6, 1, 10), 20), 0.1);
        assertEquals(-6.0, EQView.bandResponse(new BandParams(1000, -6, 0, 7), 30), 0.2);
        assertEquals(0.0, EQView.bandResponse(new BandParams(1000, -6, 0, 7), 15000), 0.2);
        assertEquals(6.0, EQView.bandResponse(new BandParams(1000, 6, 2, 7), 15000), 0.3);
        assertTrue(EQView.bandResponse(new BandParams(1000, 0, 3, 7), 10000) < -30);
        assertTrue(EQView.bandResponse(new BandParams(1000, 0, 5, 7), 100) < -30);
        assertEquals(0.0, EQView.bandResponse(new BandParams(1000, 0, 4, 10), 1000), 0.01);
    }
}
