/*
 * Tests the colour wheel by dispatching touches at polar positions around its centre and recording
 * the listener's callbacks. layOut sets the static pickerWidth and pickerHeight to 216 before
 * building the view and measures with UNSPECIFIED specs, so the size comes from those fields and
 * the centre sits at (108, 108). Every onColorChanged call also asserts that the packed colour
 * equals its red, green and blue arguments.
 */
package com.ixvotix.treo.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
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

@RunWith(RobolectricTestRunner.class)
public class ColorPickerViewTest {
    /**
     * Seven gradient stops that start and end at red, so the hue around the wheel meets seamlessly
     * at angle 0.
     */
    private static final int[] WHEEL = {0xFFFF0000, 0xFFFF00FF, 0xFF0000FF, 0xFF00FFFF, 0xFF00FF00, 0xFFFFFF00, 0xFFFF0000};
    private final List<Integer> colors = new ArrayList<>();
    private final List<Integer> moved = new ArrayList<>();
    /**
     * Counts onPickerReleased calls; one lift should give exactly one.
     */
    private int released;
    private ColorPickerView picker;

    @Before
    public void layOut() {
        // The fields are static and shared by every instance, so each test sets them again before
        // building the view.
        ColorPickerView.pickerWidth = 216;
        ColorPickerView.pickerHeight = 216;
        picker = new ColorPickerView(RuntimeEnvironment.getApplication(), new ColorPickerView.ColorPickerListener() {
            @Override
            public void onColorChanged(int color, int red, int green, int blue) {
                assertEquals(Color.rgb(red, green, blue), color);
                colors.add(color);
            }

            @Override
            public void onPickerMoved(int id) {
                moved.add(id);
            }

            @Override
            public void onPickerReleased() {
                released++;
            }
        }, 5555, WHEEL);
        picker.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        picker.layout(0, 0, picker.getMeasuredWidth(), picker.getMeasuredHeight());
    }

    /**
     * A distance of 1 is 100 px from the centre. Because screen y grows downward, angles turn
     * clockwise: angle 120 at distance 0.5 touches x = 108 + cos(120°)·50 = 83 and y = 108 +
     * sin(120°)·50 ≈ 151.3.
     */
    private void touch(int action, double angleDegrees, double distance) {
        double r = 100 * distance;
        float x = (float) (108 + Math.cos(Math.toRadians(angleDegrees)) * r);
        float y = (float) (108 + Math.sin(Math.toRadians(angleDegrees)) * r);
        long now = SystemClock.uptimeMillis();
        picker.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void theWheelTakesItsSizeFromTheStaticFields() {
        assertEquals(216, picker.getWidth());
        assertEquals(216, picker.getHeight());
    }

    @Test
    public void theColourUnderTheFingerFollowsHueAroundAndSaturationOutwards() {
        // On the rim, 0° gives red, 60° magenta and 120° blue. At 240° and 1.5 the touch lies
        // outside the rim yet still reads full-saturation green. 30° falls between red and
        // magenta, the centre gives white, and half radius at 120° gives half-saturated blue (128,
        // 128, 255).
        touch(MotionEvent.ACTION_DOWN, 0, 1);
        touch(MotionEvent.ACTION_MOVE, 60, 1);
        touch(MotionEvent.ACTION_MOVE, 120, 1);
        touch(MotionEvent.ACTION_MOVE, 240, 1.5);
        touch(MotionEvent.ACTION_MOVE, 30, 1);
        touch(MotionEvent.ACTION_MOVE, 0, 0);
        touch(MotionEvent.ACTION_MOVE, 120, 0.5);
        touch(MotionEvent.ACTION_UP, 120, 0.5);

        assertEquals(Color.RED, (int) colors.get(0));
        assertEquals(Color.MAGENTA, (int) colors.get(1));
        assertEquals(Color.BLUE, (int) colors.get(2));
        assertEquals(Color.GREEN, (int) colors.get(3));
        int between = colors.get(4);
        assertEquals(255, Color.red(between));
        assertEquals(0, Color.green(between));
        assertTrue(Color.blue(between) > 100 && Color.blue(between) < 155);
        assertEquals(Color.WHITE, (int) colors.get(5));
        assertEquals(Color.rgb(128, 128, 255), (int) colors.get(6));
        // The down and six moves each report one colour, making seven, while the lift adds none
        // and fires the release once.
        assertEquals(7, colors.size());
        assertEquals(7, moved.size());
        assertEquals(5555, (int) moved.get(0));
        assertEquals(1, released);
    }

    @Test
    public void setColorMovesTheMarkerWithoutReportingAndTheNextTouchReadsTheWheel() {
        // setColor moves only the marker; the listener stays silent until a touch on the rim at
        // 180° reads cyan.
        picker.setColor(Color.CYAN);
        assertTrue(colors.isEmpty());
        touch(MotionEvent.ACTION_DOWN, 180, 1);
        assertEquals(Color.CYAN, (int) colors.get(0));
    }

    @Test
    public void aDisabledWheelIgnoresTouches() {
        // While disabled, neither a down nor an up reaches any callback.
        picker.setEnabled(false);
        touch(MotionEvent.ACTION_DOWN, 0, 1);
        touch(MotionEvent.ACTION_UP, 0, 1);
        assertTrue(colors.isEmpty());
        assertEquals(0, released);
        assertFalse(picker.isEnabled());
    }
}
