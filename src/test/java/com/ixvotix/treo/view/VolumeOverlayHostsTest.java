package com.ixvotix.treo.view;

import static com.ixvotix.treo.HomeDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.ColorfulLightsActivity;
import com.ixvotix.treo.CommandSender;
import com.ixvotix.treo.DabActivity;
import com.ixvotix.treo.HomeDriver;
import com.ixvotix.treo.ModeActivity;
import com.ixvotix.treo.MusicActivity;
import com.ixvotix.treo.RadioActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.StandInUnit;

/** The overlay from the start on the five screens that host it, with the stand-in unit. */
@RunWith(RobolectricTestRunner.class)
public class VolumeOverlayHostsTest {
    private HomeDriver app;

    @After
    public void close() {
        app.close();
    }

    private void overlayWorksOn(Class<? extends Activity> screen) {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        app.connect();
        // Built without an intent, unlike SourceScreens.open, so any of these screen classes can
        // host the panel directly.
        Activity host = Robolectric.buildActivity(screen).setup().get();
        View button = host.findViewById(R.id.fb_vol);
        // The button only becomes visible after some wait, so the test polls for it before
        // tapping.
        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        button.performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.volume_lay_vol).getVisibility());
        VerticalSeekBar slider = host.findViewById(R.id.volume_progressbar);
        // The change comes from the unit, not from the screen, so the slider can only reach 17 by
        // following the unit's report.
        app.unit.turnVolume(17);
        assertTrue(until(() -> slider.getProgress() == 17));
    }

    @Test
    public void homeScreenPanelStepsTheVolumeAndFollowsTheUnitsAnswer() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        ModeActivity home = app.connect();
        View button = home.findViewById(R.id.fb_vol);
        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        button.performClick();
        assertEquals(View.VISIBLE, home.findViewById(R.id.volume_lay_vol).getVisibility());

        // Read before the tap so that the step can be checked as exactly one up.
        int volume = app.unit.volume;
        home.findViewById(R.id.btn_add).performClick();
        assertTrue(until(() -> app.unit.volume == volume + 1));
        // The last frame received with those two header bytes must have the defaultPacket shape.
        assertTrue(StandInUnit.is(app.lastReceived(0x5A, 0x46), CommandSender.defaultPacket));
        VerticalSeekBar slider = home.findViewById(R.id.volume_progressbar);
        assertEquals(volume + 1, slider.getProgress());
    }

    /** Touches a knob of the screen's panel at (x, y) of its size and lifts there. */
    private static void turn(Activity screen, int container, float x, float y) {
        // The knob is the container's last child. x and y are fractions of its size, so (1, 0.5)
        // touches the middle of its right edge, and the down and the lift land on the same point.
        FrameLayout frame = screen.findViewById(container);
        View knob = frame.getChildAt(frame.getChildCount() - 1);
        VolumeOverlayTest.touch(knob, MotionEvent.ACTION_DOWN, x * knob.getWidth(), y * knob.getHeight());
        VolumeOverlayTest.touch(knob, MotionEvent.ACTION_UP, x * knob.getWidth(), y * knob.getHeight());
    }

    @Test
    public void fullModeUnitGetsTheKnobsOnTheHomeScreen() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        // Set before connecting, so the home screen shows the 7900 volume row and fills the knob
        // containers.
        app.unit.labelFlags = 0x80;
        ModeActivity home = app.connect();
        app.unit.turnVolume(25);
        TextView master = home.findViewById(R.id.tv_vol2);
        assertTrue(until(() -> "25".equals(master.getText().toString())));
        assertEquals(View.VISIBLE, home.findViewById(R.id.lay_vol_7900).getVisibility());
        // The knobs are added some time after connecting, so the test waits for them before
        // touching.
        assertTrue(until(() -> ((FrameLayout) home.findViewById(R.id.lay_vol2)).getChildCount() > 0));

        // The right edge of the master knob gives volume 32. Low at its left edge stores 3, shown
        // as -4, and high at its right edge stores 11, shown as 4; both labels read the stored
        // level minus 7.
        turn(home, R.id.lay_vol2, 1, 0.5f);
        turn(home, R.id.lay_vol_l2, 0, 0.5f);
        turn(home, R.id.lay_vol_h2, 1, 0.5f);
        assertTrue(until(() -> app.unit.volume == 32 && app.unit.lowLevel == 3 && app.unit.highLevel == 11));
        // A full frame carries volume, low and high in bytes 2, 3 and 4.
        assertTrue(app.unit.received(CommandSender.fullPacket).stream().anyMatch(f -> f[2] == 32 && f[3] == 3 && f[4] == 11));
        assertEquals("32", master.getText().toString());
        assertEquals("-4", ((TextView) home.findViewById(R.id.tv_vol_l2)).getText().toString());
        assertEquals("4", ((TextView) home.findViewById(R.id.tv_vol_h2)).getText().toString());

        // Pausing and stopping the home screen before the radio screen starts copies how the home
        // screen hands over to a source.
        app.mode.pause().stop();
        Activity radio = Robolectric.buildActivity(RadioActivity.class, app.nextScreen()).setup().get();
        View button = radio.findViewById(R.id.fb_vol);
        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        button.performClick();
        assertTrue(until(() -> ((FrameLayout) radio.findViewById(R.id.lay_vol_l2)).getChildCount() > 0));
        // On the radio screen, the low knob at its right edge stores 11, shown as 4, while the
        // master volume stays at 32.
        turn(radio, R.id.lay_vol_l2, 1, 0.5f);
        assertTrue(until(() -> app.unit.lowLevel == 11 && app.unit.volume == 32));
        assertEquals("4", ((TextView) radio.findViewById(R.id.tv_vol_l2)).getText().toString());
    }

    @Test
    public void radio() {
        overlayWorksOn(RadioActivity.class);
    }

    @Test
    public void dab() {
        overlayWorksOn(DabActivity.class);
    }

    @Test
    public void music() {
        overlayWorksOn(MusicActivity.class);
    }

    @Test
    public void lights() {
        overlayWorksOn(ColorfulLightsActivity.class);
    }
}
