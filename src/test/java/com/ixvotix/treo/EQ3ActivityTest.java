/*
 * Tests the EQ3 screen on an EQ3_M unit through EqScreens. It covers presets that come back with
 * the unit's bands, the band bars, loudness and reset, and the device type and flag that show or
 * hide panels. It also covers the cut-off spinner and the listening-point pad, driven by drag or
 * by arrows. Each check reads EqUnit after app.settle(), and some also read the last frame of a
 * given kind that CommandSender sent.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.EqScreens.background;
import static com.ixvotix.treo.EqScreens.image;
import static org.junit.Assert.assertEquals;

import android.view.View;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.EqUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class EQ3ActivityTest {
    private EqScreens app;
    private EQ3Activity screen;
    private EqUnit eq;

    @Before
    public void pair() {
        app = new EqScreens(StandInUnit.CHIP_EQ3_M);
        eq = EqUnit.of(app.unit);
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Opens the screen on the sound-effect tab, where the preset and band controls are.
     */
    private void openSoundTab() {
        screen = app.open(EQ3Activity.class);
        screen.soundEffectButton.performClick();
        app.settle();
    }

    @Test
    public void presetsComeBackWithTheUnitsBands() {
        openSoundTab();
        // Standard starts highlighted.
        assertEquals(R.mipmap.eq3_btn_blue_pre, background(screen.standardPreset));

        screen.rockPreset.performClick();
        app.settle();

        assertEquals(3, eq.preset);
        // The preset index goes out in byte 3 of the preset frame.
        assertEquals(3, app.last(CommandSender.presetFrame)[3]);
        assertEquals(R.mipmap.eq3_btn_blue_pre, background(screen.rockPreset));
        assertEquals(R.drawable.eq3_reset, background(screen.standardPreset));
        // Rock's bands as the unit reports them; labels count from the middle of each bar.
        assertEquals(8, screen.seekBar250.getProgress());
        // Bar 250 at 8 reads "1": the label is progress minus the centre value of 7, as reset's 7
        // reading "0" also shows.
        assertEquals("1", screen.label250.getText().toString());
        assertEquals("2", screen.label1k.getText().toString());
    }

    @Test
    public void bandBarsLoudnessAndResetReachTheUnit() {
        openSoundTab();
        // 12 on a bar centred at 7 reads "5". Bar 500 is band index 2 and bar 1k index 3 of preset
        // 0.
        EqSeekBars.drag(screen.seekBar500, 12);
        // A second bar moved to the value the first one ended on is sent too.
        EqSeekBars.drag(screen.seekBar1k, 12);
        screen.loudSwitch.performClick();
        app.settle();

        assertEquals(12, eq.presetBands[0][2]);
        assertEquals(12, eq.presetBands[0][3]);
        assertEquals("5", screen.label500.getText().toString());
        assertEquals("5", screen.label1k.getText().toString());
        assertEquals(1, eq.loudness);
        assertEquals(R.mipmap.switch_on, image(screen.loudSwitch));
        // In the settings frame, byte 4 carries loudness (1 here) and byte 10 is 0.
        byte[] settings = app.last(CommandSender.settingsFrame);
        assertEquals(1, settings[4]);
        assertEquals(0, settings[10]);

        screen.resetButton.performClick();
        app.settle();
        assertEquals(0, eq.loudness);
        // Reset returns the bars to centre 7 and turns loudness off.
        assertEquals(7, screen.seekBar500.getProgress());
        assertEquals("0", screen.label500.getText().toString());
        assertEquals(R.mipmap.switch_off, image(screen.loudSwitch));
    }

    @Test
    public void rowsFollowTheUnitsMaximaAndDeviceType() {
        // With device type 2 and flag 0x40 set, the loud and frequency panels show and the mid
        // panel hides; the next test shows the reverse for the default unit.
        app.unit.deviceType = 2;
        app.unit.homeFlags |= 0x40;
        eq.bandMaxes[3] = 238;
        openSoundTab();

        assertEquals(View.VISIBLE, screen.loudPanel.getVisibility());
        assertEquals(View.GONE, screen.midPanel.getVisibility());
        assertEquals(View.VISIBLE, screen.frequencyPanel.getVisibility());

        // Spinner position 2 is sent as cut-off 2, in byte 5 of the settings frame.
        screen.cutOffSpinner.setSelection(2);
        app.settle();
        assertEquals(2, eq.cutOff);
        assertEquals(2, app.last(CommandSender.settingsFrame)[5]);
    }

    @Test
    public void firstRowIsHiddenForOtherDeviceTypes() {
        openSoundTab();
        assertEquals(View.GONE, screen.loudPanel.getVisibility());
        assertEquals(View.VISIBLE, screen.midPanel.getVisibility());
        assertEquals(View.GONE, screen.frequencyPanel.getVisibility());
    }

    @Test
    public void draggingTheThumbSendsTheListeningPoint() {
        screen = app.open(EQ3Activity.class);
        screen.balanceButton.performClick();
        app.settle();
        // One pad step in pixels is the free span (pad size less thumb width) divided by
        // EqUnit.PAD steps.
        float unitPx = (screen.padSize - screen.thumb.getWidth()) / EqUnit.PAD;

        // Dragging 4 steps left and 6 up gives x of PAD/2 − 4 and y of PAD/2 + 6, so the unit's y
        // grows upward, opposite to screen y.
        EqSeekBars.dragView(screen.thumb, -4 * unitPx, -6 * unitPx);
        app.settle();

        assertEquals(EqUnit.PAD / 2 - 4, eq.padX);
        assertEquals(EqUnit.PAD / 2 + 6, eq.padY);
    }

    @Test
    public void padArrowsSendTheListeningPoint() {
        screen = app.open(EQ3Activity.class);
        screen.balanceButton.performClick();
        app.settle();
        assertEquals(View.VISIBLE, screen.balancePanel.getVisibility());

        // One right press and two top presses give PAD/2 + 1 and PAD/2 + 2, the same
        // upward-positive y as the drag.
        screen.rightArrow.performClick();
        screen.topArrow.performClick();
        screen.topArrow.performClick();
        app.settle();

        assertEquals(EqUnit.PAD / 2 + 1, eq.padX);
        assertEquals(EqUnit.PAD / 2 + 2, eq.padY);
    }
}
