/*
 * Tests the EQ2 screen on an EQ2 unit through EqScreens: presets, the treble and bass bars,
 * loudness, and the balance and fader thumb and arrows. Each is checked in EqUnit state after
 * app.settle(). The DeviceManager EQ settings are shared and outlive a screen, which is why
 * @Before resets them. The loudness test relies on this when it builds a second screen.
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.DeviceManager;
import standin.EqUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class EQ2ActivityTest {
    private EqScreens app;
    private EQ2Activity screen;
    private EqUnit eq;

    @Before
    public void pair() {
        // The screen reads nothing back from the unit: start each test centred, loudness off.
        DeviceManager.getEqSettings().getBalance().setPosition(0f, 0f);
        DeviceManager.getEqSettings().setEqualLoudness(false);
        app = new EqScreens(StandInUnit.CHIP_EQ2);
        eq = EqUnit.of(app.unit);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void presetsAndBandBarsReachTheUnit() {
        screen = app.open(EQ2Activity.class);
        screen.soundEffectButton.performClick();
        app.settle();

        screen.rockPresetText.performClick();
        app.settle();
        // Rock is preset 7 on the unit; the btn_blue_pre background marks the chosen preset and
        // eq2_reset the others.
        assertEquals(7, eq.preset);
        assertEquals(R.mipmap.btn_blue_pre, background(screen.rockPresetText));
        assertEquals(R.drawable.eq2_reset, background(screen.standardPresetText));

        // EqSeekBars.drag moves a bar to a progress value. Bands are stored per preset, with index
        // 0 for treble and 2 for bass.
        EqSeekBars.drag(screen.trebleSeekBar, 11);
        EqSeekBars.drag(screen.bassSeekBar, 3);
        app.settle();
        assertEquals(11, eq.presetBands[7][0]);
        assertEquals(3, eq.presetBands[7][2]);
        assertEquals("11", screen.trebleValueText.getText().toString());
        assertEquals("3", screen.bassValueText.getText().toString());

        // Each preset keeps its own bands.
        screen.jazzPresetText.performClick();
        app.settle();
        assertEquals(4, eq.preset);
        // Jazz, preset 4, shows treble 7. Going back to rock brings back 11 with no settle in
        // between.
        assertEquals(7, screen.trebleSeekBar.getProgress());
        screen.rockPresetText.performClick();
        assertEquals(11, screen.trebleSeekBar.getProgress());
    }

    @Test
    public void loudnessIsSentAndShownAgainWhenTheScreenReopens() {
        screen = app.open(EQ2Activity.class);
        screen.soundEffectButton.performClick();
        screen.loudnessIcon.performClick();
        app.settle();
        assertEquals(1, eq.loudness);
        assertEquals(R.mipmap.equal_loudness_on, image(screen.loudnessIcon));

        // A second screen built fresh shows loudness on, read from the shared settings rather than
        // from the first screen.
        EQ2Activity again = Robolectric.buildActivity(EQ2Activity.class).setup().get();
        assertEquals(R.mipmap.equal_loudness_on, image(again.loudnessIcon));

        screen.loudnessIcon.performClick();
        app.settle();
        assertEquals(0, eq.loudness);
        assertEquals(R.mipmap.equal_loudness_off, image(screen.loudnessIcon));
    }

    @Test
    public void draggingTheThumbSendsBalanceAndFader() {
        screen = app.open(EQ2Activity.class);
        screen.balanceButton.performClick();
        app.settle();
        // The thumb travels across the area less its own width, split into 20 steps, so one step
        // in pixels is that span divided by 20.
        float unitPx = (screen.areaSize - screen.thumbView.getWidth()) / 20f;

        int before = app.unit.received(CommandSender.balanceFrame).size();
        // The drag is 4.8 steps right and 2.8 down from centre. With centre 10, 14.8 rounds to
        // balance 15 and 12.8 to fader 13.
        EqSeekBars.dragView(screen.thumbView, 4.8f * unitPx, 2.8f * unitPx);
        app.settle();

        assertEquals(15, eq.balance);
        assertEquals(13, eq.fader);
        // The drag's second move, sent at once, carries the rounded position too.
        byte[] moved = app.unit.received(CommandSender.balanceFrame).get(before + 1);
        assertEquals(15, moved[3]);
        assertEquals(13, moved[4]);
    }

    @Test
    public void balanceArrowsAndResetReachTheUnit() {
        screen = app.open(EQ2Activity.class);
        screen.balanceButton.performClick();
        app.settle();
        assertEquals(View.VISIBLE, screen.balanceLayout.getVisibility());

        // Two right presses and one top press move balance from 10 to 12 and fader from 10 to 9,
        // one step per press.
        screen.rightArrow.performClick();
        screen.rightArrow.performClick();
        screen.topArrow.performClick();
        app.settle();
        assertEquals(12, eq.balance);
        assertEquals(9, eq.fader);

        // Reset recentres balance to 10 and leaves the balance panel open.
        screen.resetButton.performClick();
        app.settle();
        assertEquals(10, eq.balance);
        assertEquals(View.VISIBLE, screen.balanceLayout.getVisibility());
    }
}
