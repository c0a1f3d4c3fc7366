/*
 * Tests the EQ screen on an EQ unit through EqScreens. It covers the mode icons, dragging band
 * points on the EqView curve with filter type and Q, the DSP switches and level bar, and channel
 * gains with their checks and reset. It also covers updates that come from the unit's status
 * report, and keeping state across a turn to landscape. Each action is followed by app.settle(),
 * then checked in EqUnit, in the last CommandSender frame of its kind and in the widgets.
 * EqSettings.currentMode, EQActivity.selectedBand and the DeviceManager settings are static and
 * shared with the screen.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.EqScreens.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.easyway.eqview.EqViewTouch;
import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import device.DeviceManager;
import device.EqSettings;
import standin.EqUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class EQActivityTest {
    private EqScreens app;
    private EQActivity screen;
    private EqUnit eq;

    @Before
    public void openFromHome() {
        app = new EqScreens(StandInUnit.CHIP_EQ);
        eq = EqUnit.of(app.unit);
    }

    @After
    public void close() {
        app.close();
    }

    @Test
    public void modeButtonsSendTheModeAndLockOrUnlockTheCurve() {
        screen = app.open(EQActivity.class);
        screen.soundEffectTab.performClick();
        // User mode starts highlighted and the curve's shield is hidden, so the curve can be
        // edited.
        assertEquals(R.mipmap.sound_eq_bj_pre, image(screen.userModeIcon));
        assertEquals(View.GONE, screen.soundShield1.getVisibility());

        screen.danceModeIcon.performClick();
        app.settle();

        assertEquals(3, eq.mode);
        assertEquals(3, app.last(CommandSender.modeCommand)[3]);
        assertEquals(3, EqSettings.currentMode);
        assertEquals(R.mipmap.sound_eq_bj_pre, image(screen.danceModeIcon));
        assertEquals(R.drawable.eq_sound_effect_mode, image(screen.userModeIcon));
        // In a preset mode both shields cover the curve, locking it.
        assertEquals(View.VISIBLE, screen.soundShield1.getVisibility());
        assertEquals(View.VISIBLE, screen.soundShield2.getVisibility());
        // The dance mode's bands, as the unit reported them, are the ones shown.
        assertEquals(8 + 12, DeviceManager.getSettings().getGain(0), 0.001F);

        // Rock is not wired: nothing is sent and the dance mode stays.
        int sent = app.unit.received().size();
        screen.rockModeIcon.performClick();
        app.settle();
        assertEquals(sent, app.unit.received().size());
        assertEquals(3, eq.mode);

        // Back in user mode (0), both shields are gone.
        screen.userModeIcon.performClick();
        app.settle();
        assertEquals(0, eq.mode);
        assertEquals(View.GONE, screen.soundShield1.getVisibility());
        assertEquals(View.GONE, screen.soundShield2.getVisibility());
    }

    @Test
    public void draggingABandPointSendsTheBandAndTheUnitKeepsIt() {
        screen = app.open(EQActivity.class);
        // Band 5's frequency is read before touching, so the press lands on that band and selects
        // it.
        int freq = DeviceManager.getSettings().getFrequency(5);
        screen.soundEffectTab.performClick();
        app.settle();

        // EqViewTouch takes frequency and gain rather than pixels: the press is on band 5 at gain
        // 0, and the drag moves to 400 and gain 6.
        EqViewTouch.touch(screen.eqView, MotionEvent.ACTION_DOWN, freq, 0);
        EqViewTouch.touch(screen.eqView, MotionEvent.ACTION_MOVE, 400, 6);
        EqViewTouch.touch(screen.eqView, MotionEvent.ACTION_UP, 400, 6);
        app.settle();

        assertEquals(5, EQActivity.selectedBand);
        byte[] band = app.last(CommandSender.bandCommand);
        assertEquals(5, band[3]);
        // The frequency goes out big-endian in bytes 4 and 5. Masking with 0xFF stops a negative
        // byte from sign-extending, and a tolerance of 4 is allowed.
        int sentFreq = ((band[4] & 0xFF) << 8) | (band[5] & 0xFF);
        assertEquals(400, sentFreq, 4);
        // Gain 6 arrives as 18 in byte 6, and the unit stores the same value.
        assertEquals(18, band[6]);
        assertEquals(sentFreq, eq.bands[0][5][0]);
        assertEquals(18, eq.bands[0][5][1]);

        // The filter type and Q act on the selected band.
        screen.qualcommIcon.performClick();
        EqSeekBars.drag(screen.qSeekBar, 40);
        app.settle();
        assertEquals(5, eq.bands[0][5][2]);
        assertEquals(40, eq.bands[0][5][3]);
        assertEquals("40", screen.qText.getText().toString());
        assertEquals(R.mipmap.sound_eq_bj_pre, image(screen.qualcommIcon));
    }

    @Test
    public void dspSwitchesAndBarsReachTheUnit() {
        screen = app.open(EQActivity.class);
        screen.dspTab.performClick();
        app.settle();
        assertEquals(View.VISIBLE, screen.dspLayout.getVisibility());
        assertEquals(View.GONE, screen.soundEffectLayout.getVisibility());
        // The DSP tab opens with its shield showing while DSP is off; switching DSP on removes it.
        assertEquals(View.VISIBLE, screen.dspShield.getVisibility());

        screen.dspSwitch.performClick();
        app.settle();
        assertEquals(1, eq.dspOn);
        assertEquals(View.GONE, screen.dspShield.getVisibility());
        assertEquals(R.mipmap.dsp_open, image(screen.dspSwitch));

        // Level 60 reads -20dB; in the status test 50 reads -30dB.
        EqSeekBars.drag(screen.dspLevelSeekBar, 60);
        app.settle();
        assertEquals(60, eq.dsp[0]);
        assertEquals("-20dB", screen.dspLevelText.getText().toString());

        screen.dsp3dSwitch.performClick();
        app.settle();
        assertEquals(1, eq.state3d);
        assertEquals(R.mipmap.dsp_open, image(screen.dsp3dSwitch));
    }

    @Test
    public void channelBarsAndChecksReachTheUnitAndResetComesBack() {
        screen = app.open(EQActivity.class);
        screen.balanceTab.performClick();
        app.settle();

        // Bottom-right is channel 3. Its bar at 15 reads 5dB, and reset returns it to 10, which
        // reads 0dB; unchecking top-left sets channel 0's slot 2 to 0.
        EqSeekBars.drag(screen.bottomRightGainSeekBar, 15);
        screen.topLeftCheck.performClick();
        app.settle();
        assertEquals(15, eq.channels[3][0]);
        assertEquals("5dB", screen.bottomRightGainText.getText().toString());
        assertEquals(0, eq.channels[0][2]);

        // Reset restores gain 10 and re-checks top-left, and the balance panel stays open.
        screen.resetTab.performClick();
        app.settle();
        assertEquals(10, eq.channels[3][0]);
        assertEquals(10, screen.bottomRightGainSeekBar.getProgress());
        assertEquals("0dB", screen.bottomRightGainText.getText().toString());
        assertTrue(((CheckBox) screen.topLeftCheck).isChecked());
        assertEquals(View.VISIBLE, screen.balanceLayout.getVisibility());
    }

    @Test
    public void releasingAnUntouchedBarSendsItsOwnValue() {
        screen = app.open(EQActivity.class);
        screen.dspTab.performClick();
        app.settle();
        EqSeekBars.drag(screen.dspLevelSeekBar, 70);
        app.settle();
        // q is read after the DSP bar was moved to 70 on another tab. Releasing Q at its own
        // current value must send that value, not the other bar's 70.
        int q = screen.qSeekBar.getProgress();
        screen.soundEffectTab.performClick();
        app.settle();
        EqSeekBars.drag(screen.qSeekBar, q);
        app.settle();

        assertEquals(q, eq.bands[0][EQActivity.selectedBand][3]);
        assertEquals("" + q, screen.qText.getText().toString());
    }

    @Test
    public void theScreenFollowsWhatTheUnitReports() {
        screen = app.open(EQActivity.class);
        // Changed on the unit itself, then reported on a status request.
        eq.mode = 2;
        eq.dspOn = 1;
        eq.dsp[0] = 50;
        // Channel 1 at gain 4 reads -6dB on the top-right text. This fits gain 10 being 0 dB with
        // 1 dB per step, as 15 reading 5dB also shows.
        eq.channels[1][0] = 4;
        eq.state3d = 1;
        // The screen refreshes from the unit's reply to this status request, not from anything it
        // sent.
        CommandSender.requestStatus();
        app.settle();

        assertEquals(2, EqSettings.currentMode);
        assertEquals(R.mipmap.sound_eq_bj_pre, image(screen.classicalModeIcon));
        assertEquals(View.VISIBLE, screen.soundShield1.getVisibility());
        assertEquals(R.mipmap.dsp_open, image(screen.dspSwitch));
        assertEquals(View.GONE, screen.dspShield.getVisibility());
        assertEquals("-30dB", screen.dspLevelText.getText().toString());
        assertEquals(50, screen.dspLevelSeekBar.getProgress());
        assertEquals("-6dB", screen.topRightGainText.getText().toString());
        assertEquals(R.mipmap.dsp_open, image(screen.dsp3dSwitch));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void turningToLandscapeKeepsTheTabAndModeAndShowsTheArrows() {
        screen = app.open(EQActivity.class);
        screen.popularModeIcon.performClick();
        screen.dspTab.performClick();
        app.settle();

        // The cast reaches the ActivityController that EqScreens holds, so the configuration
        // change can be driven directly.
        RuntimeEnvironment.setQualifiers("+land");
        ((ActivityController<EQActivity>) app.screen).configurationChange();
        app.settle();

        assertEquals(View.VISIBLE, screen.dspLayout.getVisibility());
        assertEquals(R.mipmap.sound_eq_bj_pre, image(screen.popularModeIcon));
        assertEquals(View.VISIBLE, screen.soundShield1.getVisibility());
        screen.soundEffectTab.performClick();
        app.settle();
        // In landscape the next button scrolls the mode row to the right.
        screen.nextButton.performClick();
        assertTrue(screen.modeScroll.getScrollX() > 0);
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeArrowsScrollTheModeRow() {
        // Starts in landscape through the qualifier, unlike the test above, which turns part way
        // through.
        screen = app.open(EQActivity.class);
        screen.soundEffectTab.performClick();
        app.settle();
        screen.nextButton.performClick();
        assertTrue(screen.modeScroll.getScrollX() > 0);
        screen.preButton.performClick();
        // Previous scrolls the mode row back to its start.
        assertEquals(0, screen.modeScroll.getScrollX());
    }
}
