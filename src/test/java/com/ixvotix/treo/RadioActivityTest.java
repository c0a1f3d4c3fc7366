package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.screenOf;
import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.last;
import static com.ixvotix.treo.SourceScreens.lastKey;
import static com.ixvotix.treo.SourceScreens.same;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import device.DeviceManager;
import model.PtyStore;
import standin.SourceUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class RadioActivityTest {
    private HomeDriver app;
    private RadioActivity radio;

    @Before
    public void open() {
        app = new HomeDriver(StandInUnit.CHIP_AP3768_H);
        ActivityController<RadioActivity> screen = SourceScreens.open(app, RadioActivity.class);
        radio = screen.get();
        // Without this wait a test could read labels that the unit's report has not filled yet.
        assertTrue(until(() -> "95.50".equals(text(radio, R.id.radio_frequency_show_3))));
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Calls SourceUnit.of on every use, so polling lambdas read the unit's current values rather
     * than a copy taken earlier.
     */
    private SourceUnit tuner() {
        return SourceUnit.of(app.unit);
    }

    /**
     * Checks the large current-frequency label, which the recall, step and seek actions below all
     * update.
     */
    private boolean shows(String frequency) {
        return frequency.equals(text(radio, R.id.radio_current_frequency));
    }

    @Test
    public void radioShowsTheUnitsBandFrequencyAndPresets() {
        assertEquals("FM-1", text(radio, R.id.radio_current_band));
        assertEquals("87.50", text(radio, R.id.radio_current_frequency));
        assertEquals("MHz", text(radio, R.id.radio_current_unit));
        assertEquals("95.50", text(radio, R.id.radio_frequency_show_3));
        assertEquals("107.50", text(radio, R.id.radio_frequency_show_6));
        assertEquals("87.50", text(radio, R.id.tv_frequency_item1));
        assertEquals("97.75", text(radio, R.id.tv_frequency_item2));
        assertEquals("108.00", text(radio, R.id.tv_frequency_item3));
        // The selected preset button carries the radio_pty_bj_d background and the others carry
        // radio_pty_bj_n; preset 1 is the selected one at start.
        assertTrue(same(radio.findViewById(R.id.radio_frequency_bottom_1).getBackground(), radio, R.drawable.radio_pty_bj_d));
        assertTrue(same(radio.findViewById(R.id.radio_frequency_bottom_2).getBackground(), radio, R.drawable.radio_pty_bj_n));
        assertEquals(View.VISIBLE, radio.findViewById(R.id.radio_rds).getVisibility());
        assertEquals("Standard", text(radio, R.id.yx_btn_list));
    }

    @Test
    public void presetTapRecallsAndLongPressStores() {
        // Tapping preset 3 recalls 95.50, sends key 17 and moves the selected background to that
        // button.
        click(radio, R.id.radio_frequency_bottom_3);
        assertTrue(until(() -> shows("95.50")));
        assertEquals(17, lastKey(app));
        assertTrue(same(radio.findViewById(R.id.radio_frequency_bottom_3).getBackground(), radio, R.drawable.radio_pty_bj_d));

        // radio_buttom_next steps 0.10 MHz up, from 95.50 to 95.60, and sends key 27.
        click(radio, R.id.radio_buttom_next);
        assertTrue(until(() -> shows("95.60")));
        assertEquals(27, lastKey(app));
        // A long press stores the current 95.60 into slot 6 in place of 107.50 and sends key 35.
        radio.findViewById(R.id.radio_frequency_bottom_6).performLongClick();
        assertTrue(until(() -> "95.60".equals(text(radio, R.id.radio_frequency_show_6))));
        assertEquals(35, lastKey(app));
    }

    @Test
    public void seekSearchAndBandKeysFollowTheUnit() {
        // The centre arrows seek a full 1.00 MHz here, 87.50 to 88.50 (key 10) and back.
        click(radio, R.id.radio_center_next);
        assertTrue(until(() -> shows("88.50")));
        assertEquals(10, lastKey(app));
        click(radio, R.id.radio_center_pre);
        assertTrue(until(() -> shows("87.50")));
        // Stepping down from the band's bottom edge at 87.50 wraps to the top edge at 108.00 and
        // sends key 28.
        click(radio, R.id.radio_buttom_pre);
        assertTrue(until(() -> shows("108.00")));
        assertEquals(28, lastKey(app));
        // A short search tap lands on 87.50 with key 12; the long press that follows rewrites the
        // presets, leaving 89.50 in slot 2, with key 37.
        click(radio, R.id.radio_buttom_search);
        assertTrue(until(() -> shows("87.50")));
        assertEquals(12, lastKey(app));
        radio.findViewById(R.id.radio_buttom_search).performLongClick();
        assertTrue(until(() -> "89.50".equals(text(radio, R.id.radio_frequency_show_2))));
        assertEquals(37, lastKey(app));

        // Three band taps take FM-1 to AM-1. The band change switches the frequency to 522 KHz and
        // hides both the ST icon and the RDS row.
        for (int i = 0; i < 3; i++) {
            click(radio, R.id.radio_current_band);
        }
        assertTrue(until(() -> "AM-1".equals(text(radio, R.id.radio_current_band))));
        assertEquals(11, lastKey(app));
        assertEquals("522", text(radio, R.id.radio_current_frequency));
        assertEquals("KHz", text(radio, R.id.radio_current_unit));
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.radio_buttom_st).getVisibility());
        assertEquals(View.INVISIBLE, radio.findViewById(R.id.radio_rds).getVisibility());
    }

    @Test
    public void draggingTheBarTunesAtOnceAndReleasingQueuesTheFinalFrequency() {
        // The bar has 205 steps of 0.10 MHz from 87.50, so progress 125 gives 87.50 + 12.50 =
        // 100.00 and progress 205 gives 108.00.
        SeekBar bar = radio.findViewById(R.id.radio_seekbar);
        assertEquals(205, bar.getMax());
        // Dragging sends a frequency frame on each progress change without waiting for the thumb
        // to be released.
        radio.onStartTrackingTouch(bar);
        radio.onProgressChanged(bar, 125, true);
        assertEquals("100.00", text(radio, R.id.radio_current_frequency));
        // Bytes 3 and 4 of the frequency frame hold the frequency big-endian in 0.01 MHz units, so
        // 100.00 MHz arrives as 10000.
        byte[] sent = last(app, CommandSender.frequencyPacket);
        assertNotNull(sent);
        assertEquals(10000, ((sent[3] & 0xFF) << 8) | (sent[4] & 0xFF));
        radio.onProgressChanged(bar, 126, true);
        radio.onStopTrackingTouch(bar);
        // Waiting on both the unit's 10010 and the bar's 126 shows that the release tunes to the
        // last drag position and that the unit's answer leaves the thumb where it is.
        assertTrue(until(() -> tuner().frequency() == 10010 && bar.getProgress() == 126));
        assertEquals("100.10", text(radio, R.id.radio_current_frequency));
    }

    @Test
    public void touchingTheThumbWithoutMovingKeepsTheFrequency() {
        click(radio, R.id.radio_frequency_bottom_4);
        assertTrue(until(() -> shows("99.50")));
        SeekBar bar = radio.findViewById(R.id.radio_seekbar);
        // A start directly followed by a stop, with no progress change in between.
        radio.onStartTrackingTouch(bar);
        radio.onStopTrackingTouch(bar);
        // Exactly one frequency frame arrives, and it carries 9950, the recalled preset, so an
        // untouched thumb does not move the tuning.
        assertTrue(until(() -> SourceScreens.count(app, CommandSender.frequencyPacket) == 1));
        byte[] sent = last(app, CommandSender.frequencyPacket);
        assertEquals(9950, ((sent[3] & 0xFF) << 8) | (sent[4] & 0xFF));
        assertEquals("99.50", text(radio, R.id.radio_current_frequency));
    }

    @Test
    public void afAndTaToggleTheirSwitchesOnTheUnit() {
        // The app-side RDS state, checked alongside the unit so that both sides are seen to agree.
        PtyStore state = DeviceManager.getInstance().getRadioState();
        click(radio, R.id.radio_rds_af);
        // AF switches alone; TA stays at 0 on the unit.
        assertTrue(until(() -> tuner().af == 1 && tuner().ta == 0));
        assertTrue(same(radio.findViewById(R.id.radio_rds_af).getBackground(), radio, R.drawable.radio_pty_bj_d));
        click(radio, R.id.radio_rds_ta);
        assertTrue(until(() -> tuner().ta == 1 && tuner().af == 1 && state.getTa() == 1 && state.getAf() == 1));
        // A second AF tap turns only AF off, while TA stays on and the two buttons' backgrounds
        // follow their own switch.
        click(radio, R.id.radio_rds_af);
        assertTrue(until(() -> tuner().af == 0 && tuner().ta == 1 && state.getAf() == 0));
        assertTrue(same(radio.findViewById(R.id.radio_rds_af).getBackground(), radio, R.drawable.radio_pty_bj_n));
        assertTrue(same(radio.findViewById(R.id.radio_rds_ta).getBackground(), radio, R.drawable.radio_pty_bj_d));
    }

    @Test
    public void stLocAndMuteIconsFollowTheUnit() {
        // The mute button is the view with id radio_buttom_stereoscopic.
        ImageView st = radio.findViewById(R.id.radio_buttom_st);
        ImageView loc = radio.findViewById(R.id.radio_buttom_loc);
        ImageView mute = radio.findViewById(R.id.radio_buttom_stereoscopic);
        assertTrue(same(st.getDrawable(), radio, R.drawable.radio_bottom_st));
        // The ST tap swaps the icon to mono with key 13; LOC uses key 38.
        click(radio, R.id.radio_buttom_st);
        assertTrue(until(() -> same(st.getDrawable(), radio, R.drawable.radio_bottom_mono)));
        assertEquals(13, lastKey(app));
        click(radio, R.id.radio_buttom_loc);
        assertTrue(until(() -> same(loc.getDrawable(), radio, R.drawable.radio_bottom_loc)));
        assertEquals(38, lastKey(app));

        click(radio, R.id.radio_buttom_stereoscopic);
        // Mute sends key 2 and is expected to leave the unit's sourceMode at 0 while showing the
        // muted icon.
        assertTrue(until(() -> app.unit.sourceMode == 0 && same(mute.getDrawable(), radio, R.drawable.radio_bottom_stereoscopic_mute)));
        assertEquals(2, lastKey(app));
    }

    @Test
    public void eqAndPtyButtonsOpenTheirScreens() {
        click(radio, R.id.yx_btn_list);
        // The EQ button starts its screen for a result with request code 10086; the PTY button
        // uses a plain start.
        ShadowActivity.IntentForResult eq = shadowOf(radio).getNextStartedActivityForResult();
        assertEquals("AP3768EQActivity", screenOf(eq.intent));
        assertEquals(10086, eq.requestCode);
        click(radio, R.id.radio_rds_pty);
        assertEquals("PtyListActivity", screenOf(shadowOf(radio).getNextStartedActivity()));
    }

    @Test
    public void backReturnsTheResult() {
        // block_btn finishes the screen with RESULT_OK and result_key set to result_value, which
        // the home screen receives on return.
        click(radio, R.id.block_btn);
        assertTrue(radio.isFinishing());
        assertEquals(RadioActivity.RESULT_OK, shadowOf(radio).getResultCode());
        assertEquals("result_value", shadowOf(radio).getResultIntent().getStringExtra("result_key"));
    }

    @Test
    public void theEqLabelFollowsTheUnitsPreset() {
        // A report frame pushed from the unit side, with no tap on the screen, is enough to change
        // the EQ label to Electronic.
        app.unit.report("ZQ", 5, 0, 7, 0);
        assertTrue(until(() -> "Electronic".equals(text(radio, R.id.yx_btn_list))));
    }
}
