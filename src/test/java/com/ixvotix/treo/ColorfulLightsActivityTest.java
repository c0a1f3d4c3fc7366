/*
 * Drives the lights screen end to end. open() connects a unit that has a lights tile, taps the
 * tile from the home screen, checks the launch intent and starts the screen with it. The tests
 * then work the swatches, the colour wheel, the RGB sliders and the auto switch. They check the
 * screen (the R,G,B readouts, selection, visibility) and what reached the unit, through SourceUnit
 * fields and the last light or colour command recorded. until polls for effects that arrive
 * asynchronously, and the @After close releases the HomeDriver that open() creates.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.screenOf;
import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.last;
import static com.ixvotix.treo.SourceScreens.same;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.ColorPickerView;
import com.ixvotix.treo.view.VerticalSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import device.DeviceManager;
import standin.SourceUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class ColorfulLightsActivityTest {
    private HomeDriver app;
    private ColorfulLightsActivity lights;

    @After
    public void close() {
        app.close();
    }

    /** Connects a unit with lights (colour adjustable or not) and taps the lights tile. */
    private SourceUnit open(boolean adjustable) {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        // Enables tile 12 so that the home screen has the Lights entry tapped below.
        app.unit.tiles[12] = 1;
        // 0x40 selects the adjustable variant; 0 gives the unit whose sliders hide and whose wheel
        // locks, as the last-but-one test checks.
        app.unit.labelFlags = adjustable ? 0x40 : 0;
        app.connect();
        // Connecting lands on the radio screen; the lights screen is reached from home afterwards.
        assertEquals("RadioActivity", screenOf(app.nextScreen()));
        app.tap("Lights");
        // The tap starts the screen for a result. The intent is captured instead of run, so the
        // test can check its target and request code and then start it through SourceScreens.
        ShadowActivity.IntentForResult intent = shadowOf(app.home()).getNextStartedActivityForResult();
        assertEquals("ColorfulLightsActivity", screenOf(intent.intent));
        assertEquals(10086, intent.requestCode);
        lights = SourceScreens.start(app, ColorfulLightsActivity.class, intent.intent).get();
        // Returns a view of the unit's lights state, which the tests poll as commands arrive.
        return SourceUnit.of(app.unit);
    }

    /**
     * Joins the three channel readouts as "R,G,B", for example "255,0,0" for the red the screen
     * opens on.
     */
    private String rgb() {
        return text(lights, R.id.eq2_R_show) + "," + text(lights, R.id.eq2_G_show) + "," + text(lights, R.id.eq2_B_show);
    }

    /**
     * The wheel is reached as the first child of its container layout, not by an id of its own.
     */
    private ColorPickerView wheel() {
        return (ColorPickerView) ((LinearLayout) lights.findViewById(R.id.light_color_pickerview_layout)).getChildAt(0);
    }

    private void touchWheel(int action, double angleDegrees) {
        ColorPickerView wheel = wheel();
        // Touch points sit on the rim: the radius is half the shorter side, and the angle runs
        // from the positive x axis with y growing downward. For 120°, cos is -0.5 and sin is about
        // 0.87, so the point is below and left of centre; 180° is the left edge.
        double r = Math.min(wheel.getWidth(), wheel.getHeight()) / 2.0;
        float x = (float) (wheel.getWidth() / 2.0 + Math.cos(Math.toRadians(angleDegrees)) * r);
        float y = (float) (wheel.getHeight() / 2.0 + Math.sin(Math.toRadians(angleDegrees)) * r);
        long now = SystemClock.uptimeMillis();
        // The event is dispatched straight to the wheel, so no hit-testing through parent views is
        // involved.
        wheel.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void aSwatchSendsItsPresetAndShowsItsColour() {
        SourceUnit unit = open(true);
        // The screen first shows red, which matches swatch 0 being selected.
        assertTrue(until(() -> "255,0,0".equals(rgb())));
        assertTrue(lights.findViewById(R.id.light_color_0).isSelected());

        click(lights, R.id.light_color_4);
        assertEquals("0,255,0", rgb());
        assertTrue(lights.findViewById(R.id.light_color_4).isSelected());
        assertFalse(lights.findViewById(R.id.light_color_0).isSelected());
        assertEquals(255, ((VerticalSeekBar) lights.findViewById(R.id.eq2_G_seekbar)).getProgress());
        assertTrue(until(() -> unit.lightPreset == 1));
        // Bytes 2 and 3 of the last light command must be 0 and 1, the 1 matching the preset the
        // unit took.
        assertArrayEquals(new byte[]{0, 1}, new byte[]{last(app, CommandSender.lightCommand)[2], last(app, CommandSender.lightCommand)[3]});
        // After 300 ms the colour still reads green and light_show_1 stays visible, so nothing
        // that arrives later overwrites a swatch pick.
        HomeDriver.run(300);
        assertEquals("0,255,0", rgb());
        assertEquals(View.VISIBLE, lights.findViewById(R.id.light_show_1).getVisibility());
    }

    @Test
    public void draggingTheWheelSendsAtOnceAndReleasingQueuesTheColour() {
        SourceUnit unit = open(true);
        assertTrue(until(() -> "255,0,0".equals(rgb())));
        assertTrue(wheel().getWidth() > 0);
        int before = SourceScreens.count(app, CommandSender.colorCommand);
        // As the readouts show, the rim at 120° is pure blue and at 180° is cyan (0,255,255).
        touchWheel(MotionEvent.ACTION_DOWN, 120);
        assertEquals("0,0,255", rgb());
        assertEquals(255, ((VerticalSeekBar) lights.findViewById(R.id.eq2_B_seekbar)).getProgress());
        assertTrue(lights.findViewById(R.id.light_color_2).isSelected());
        byte[] live = last(app, CommandSender.colorCommand);
        assertNotNull(live);
        // A press sends exactly one colour command at once, carrying R, G and B in bytes 3 to 5.
        assertEquals(before + 1, SourceScreens.count(app, CommandSender.colorCommand));
        assertArrayEquals(new byte[]{0, 0, (byte) 255}, new byte[]{live[3], live[4], live[5]});
        touchWheel(MotionEvent.ACTION_MOVE, 180);
        touchWheel(MotionEvent.ACTION_UP, 180);
        assertEquals("0,255,255", rgb());
        // before + 3 counts the press's command plus the two that follow from the move and the
        // release; the unit ends on cyan.
        assertTrue(until(() -> unit.rgb[0] == 0 && unit.rgb[1] == 255 && unit.rgb[2] == 255
                && SourceScreens.count(app, CommandSender.colorCommand) == before + 3));
        // After a wheel release light_show_1 becomes hidden, unlike the swatch pick, where it
        // stays visible.
        assertTrue(until(() -> lights.findViewById(R.id.light_show_1).getVisibility() == View.GONE));
        assertTrue(until(() -> "0,255,255".equals(rgb())));
    }

    @Test
    public void eachSliderSetsItsOwnChannelEvenAtAnotherSlidersValue() {
        SourceUnit unit = open(true);
        assertTrue(until(() -> "255,0,0".equals(rgb())));
        VerticalSeekBar red = lights.findViewById(R.id.eq2_R_seekbar);
        VerticalSeekBar green = lights.findViewById(R.id.eq2_G_seekbar);
        // Calls the listener directly with fromUser true. Green is set to the 120 that red already
        // holds, and its own channel must still change, giving 120,120,0.
        lights.onProgressChanged(red, 120, true);
        lights.onProgressChanged(green, 120, true);
        // Stopping the touch on green is what sends the colour; the unit then holds 120 in both
        // red and green.
        lights.onStopTrackingTouch(green);
        assertEquals("120,120,0", rgb());
        assertTrue(until(() -> unit.rgb[0] == 120 && unit.rgb[1] == 120));
        // A colour set with the sliders matches no swatch, so swatch 0 loses its selection.
        assertFalse(lights.findViewById(R.id.light_color_0).isSelected());
    }

    @Test
    public void theAutoSwitchLocksTheControlsAndTellsTheUnit() {
        SourceUnit unit = open(true);
        assertTrue(until(() -> "255,0,0".equals(rgb())));
        click(lights, R.id.automatic_switch_image);
        assertTrue(same(((ImageView) lights.findViewById(R.id.automatic_switch_image)).getDrawable(), lights, R.drawable.set_on));
        assertFalse(wheel().isEnabled());
        assertFalse(lights.findViewById(R.id.eq2_R_seekbar).isEnabled());
        assertFalse(lights.findViewById(R.id.light_color_0).isSelected());
        assertTrue(until(() -> unit.autoMode == 1 && DeviceManager.get().getLightSettings().getAutoMode() == 1));
        // In auto mode the last light command carries 2 and 1 in bytes 2 and 3, where a swatch
        // pick carried 0 and its preset.
        assertArrayEquals(new byte[]{2, 1}, new byte[]{last(app, CommandSender.lightCommand)[2], last(app, CommandSender.lightCommand)[3]});

        click(lights, R.id.automatic_switch_image);
        // A second click turns auto off; the wheel is enabled again once the unit is back at mode
        // 0.
        assertTrue(until(() -> unit.autoMode == 0 && wheel().isEnabled()));
        assertTrue(same(((ImageView) lights.findViewById(R.id.automatic_switch_image)).getDrawable(), lights, R.drawable.set_off));
    }

    @Test
    public void withoutColourAdjustmentTheSlidersHideAndTheWheelIsLocked() {
        open(false);
        // fl_seek holds the sliders, and it is hidden for a unit without colour adjustment.
        assertEquals(View.GONE, lights.findViewById(R.id.fl_seek).getVisibility());
        assertFalse(wheel().isEnabled());
        int before = SourceScreens.count(app, CommandSender.colorCommand);
        touchWheel(MotionEvent.ACTION_DOWN, 120);
        touchWheel(MotionEvent.ACTION_UP, 120);
        // Runs 200 ms so that any queued colour command would already have been written before the
        // count is compared.
        HomeDriver.run(200);
        assertEquals(before, SourceScreens.count(app, CommandSender.colorCommand));
    }

    @Test
    public void backReturnsTheResult() {
        open(true);
        click(lights, R.id.block_btn);
        assertTrue(lights.isFinishing());
        assertEquals(ColorfulLightsActivity.RESULT_OK, shadowOf(lights).getResultCode());
        assertEquals("result_value", shadowOf(lights).getResultIntent().getStringExtra("result_key"));
    }
}
