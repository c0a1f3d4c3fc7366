package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.run;
import static com.ixvotix.treo.HomeDriver.screenOf;
import static com.ixvotix.treo.HomeDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixvotix.atomic.R;
import com.ixvotix.treo.view.VerticalSeekBar;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import device.DeviceManager;
import device.DspSettings;
import standin.DspUnit;
import standin.StandInUnit;

/** The FY5 EQ screen, opened from the home screen with the stand-in unit given the FY5 chip. */
@RunWith(RobolectricTestRunner.class)
public class FY5_EQActivityTest {
    /**
     * Bit values written to the unit's dspFlags before connecting, OR'ed per test; for example
     * HLPF | FY | REDUCED is 0x4C.
     */
    static final int HLPF = 0x04, FY = 0x08, REDUCED = 0x40;
    /**
     * Written to labelFlags rather than dspFlags.
     */
    static final int BALANCE = 0x10;

    /**
     * Set by open; every test calls open first, so close can use app without a null check.
     */
    private HomeDriver app;
    private ActivityController<FY5_EQActivity> screen;
    private FY5_EQActivity eq;

    @After
    public void close() {
        // screen stays null if open fails before building the activity, so only the driver is
        // closed then.
        if (screen != null) {
            screen.pause().stop().destroy();
        }
        app.close();
    }

    private FY5_EQActivity open(int dspFlags) {
        // A static field, so it is reset on every open; otherwise a tab chosen in an earlier test
        // could carry over.
        FY5_EQActivity.selectedBottomId = R.id.eq_buttom_dsp;
        app = new HomeDriver(StandInUnit.CHIP_FY5);
        // Flags are set before connect so the unit already reports them during the handshake.
        app.unit.dspFlags = dspFlags;
        app.unit.labelFlags = BALANCE;
        app.connect();
        // Consumes the screen started on connecting, so the screen taken after the EQ tap is the
        // EQ screen.
        app.nextScreen();
        app.tap("EQ");
        Intent intent = app.nextScreen();
        assertEquals("FY5_EQActivity", screenOf(intent));
        screen = Robolectric.buildActivity(FY5_EQActivity.class, intent).setup();
        // Gives the new screen time to receive the unit's initial frames before tests inspect it.
        run(600);
        eq = screen.get();
        return eq;
    }

    private DspUnit dsp() {
        // Parsed DSP state of the unit, read fresh on every call so polling conditions see new
        // values.
        return DspUnit.of(app.unit);
    }

    /** Waits until the unit's state holds, then lets its answers reach the screen. */
    private static void unitHas(BooleanSupplier condition) {
        // The second until is used only as a roughly 200 ms pause whose result is ignored, giving
        // the screen time to show the unit's answer after the state already matches.
        assertTrue(until(condition));
        long end = System.currentTimeMillis() + 200;
        until(() -> System.currentTimeMillis() > end);
    }

    private void click(int id) {
        // performClick is true only when the view had a click listener, so this also checks the
        // control is wired.
        assertTrue(eq.findViewById(id).performClick());
        run(50);
    }

    private static Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotNull(d);
        return d;
    }

    /**
     * Fails with the prefix in the message if no frame starting with these bytes arrives,
     * otherwise returns the latest such frame.
     */
    private byte[] waitFor(int... start) {
        assertTrue(Arrays.toString(start), until(() -> app.lastReceived(start) != null));
        return app.lastReceived(start);
    }

    private int count(byte[] frame) {
        // Counts whole-frame matches, duplicates included, which the tests use to check that a
        // frame went out exactly twice.
        int n = 0;
        for (byte[] f : app.unit.received()) {
            if (Arrays.equals(f, frame)) {
                n++;
            }
        }
        return n;
    }

    /** Touches the view at (x, y), moves to (toX, toY) and lifts there. */
    private static void drag(View v, float x, float y, float toX, float toY) {
        // Events are 10 ms apart on the event clock; only the DOWN result is asserted, because a
        // view that rejects DOWN gets no further events.
        long t = SystemClock.uptimeMillis();
        assertTrue(v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, toY, 0));
        run(50);
    }

    /** Drags a vertical bar from its bottom to its top. */
    private static void slideUp(SeekBar bar) {
        assertTrue(bar.getHeight() > 0);
        // Dragging from the bottom row to y 0 takes a vertical bar to its maximum, which callers
        // then compare against getMax.
        drag(bar, bar.getWidth() / 2f, bar.getHeight() - 1, bar.getWidth() / 2f, 0);
    }

    private static <T extends View> T find(View root, Class<T> type) {
        // Depth-first search that returns the first view of the type, or null.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void confirm(AlertDialog d) {
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(50);
    }

    private static int mipmapOf(ImageView v) {
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void opensWithItsBandsSpeakersAndTabs() {
        open(HLPF | FY);
        LinearLayout rows = eq.findViewById(R.id.frequency_data_layout);
        // One band row per band the manager knows, and the DSP panel is shown first because open
        // preset the DSP tab.
        assertEquals(DeviceManager.getInstance().getBands().length, rows.getChildCount());
        assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_dsp_layout).getVisibility());
        assertEquals("FL/FR\nCH1 CH2", ((Button) eq.findViewById(R.id.bt_hlp_center)).getText().toString());
        assertEquals("6.2 way", ((Button) eq.findViewById(R.id.img_2way_sw)).getText().toString());
        click(R.id.eq_buttom_sound_hlpf);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_dsp_hlp_layout).getVisibility());
        assertEquals(View.GONE, eq.findViewById(R.id.eq_dsp_layout).getVisibility());
        click(R.id.eq_buttom_bass_booster);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.lay_booster).getVisibility());
        assertEquals(View.GONE, eq.findViewById(R.id.eq_dsp_hlp_layout).getVisibility());
        // Switching the booster on first means the reset below has something visible to undo.
        click(R.id.img_booster_sw);
        unitHas(() -> dsp().boosterOn == 1);

        click(R.id.eq_buttom_reset);
        byte[] reset = {0x5A, 0x46, 0x0A, 1, 0, 0};
        // The exact reset frame must be sent twice, and afterwards the booster reads off while its
        // panel stays shown.
        assertTrue(until(() -> count(reset) == 2));
        assertFalse(DeviceManager.getData().getBassBooster().isOn());
        assertEquals(View.VISIBLE, eq.findViewById(R.id.lay_booster).getVisibility());
    }

    @Test
    public void userModeGoesOutAsSixUnderTheLegacyProtocol() {
        open(HLPF | FY | REDUCED);
        click(R.id.eq_buttom_sound_effect);
        GridView grid = eq.findViewById(R.id.ap3768_grisview);
        // Grid position 8 is tapped; with REDUCED set, the mode frame carries 6 while the app
        // itself keeps 8 and labels the button U1.
        grid.performItemClick(null, 8, 8);
        run(50);
        byte[] mode = waitFor(0x5A, 0x46, CommandSender.eqModeCommand[2]);
        assertEquals(6, mode[3]);
        unitHas(() -> dsp().eqMode == 6);
        run(100);
        assertEquals(8, DeviceManager.getData().getEqMode());
        assertEquals("U1", ((Button) eq.findViewById(R.id.ap3768_dsp_eq_8)).getText().toString());
        assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_dsp_layout).getVisibility());
    }

    @Test
    public void presetsAndUserPresetsSendTheirMode() {
        open(HLPF | FY);
        click(R.id.ap3768_dsp_eq_3);
        unitHas(() -> dsp().eqMode == 3);
        assertTrue(eq.findViewById(R.id.ap3768_dsp_eq_3).isSelected());
        click(R.id.ap3768_dsp_eq_8);
        // Choosing the second user preset in the dialog sends mode 9 and relabels the button U2.
        dialog().findViewById(R.id.bt_user2).performClick();
        run(50);
        unitHas(() -> dsp().eqMode == 9);
        Button user = eq.findViewById(R.id.ap3768_dsp_eq_8);
        assertEquals("U2", user.getText().toString());
        assertTrue(user.isSelected());
    }

    @Test
    public void bandBarSendsWhileDraggedAndPickersQueueTwice() {
        open(HLPF | FY);
        LinearLayout rows = eq.findViewById(R.id.frequency_data_layout);
        VerticalSeekBar bar = rows.getChildAt(0).findViewById(R.id.ap3768_seekbar);
        slideUp(bar);
        // A full drag of band 0's bar stores the bar maximum at index 0, while the row's text
        // shows half the maximum.
        unitHas(() -> dsp().bands[0][0] == bar.getMax());
        assertEquals(0, DeviceManager.getData().currentBand);
        assertEquals("" + bar.getMax() / 2, ((TextView) rows.getChildAt(0).findViewById(R.id.ap2768_show)).getText().toString());

        rows.getChildAt(1).findViewById(R.id.ap2768_name).performClick();
        AlertDialog picker = (AlertDialog) dialog();
        NumberPicker wheel = find(picker.getWindow().getDecorView(), NumberPicker.class);
        // Choosing the wheel's top value stores 20000 as band 1's frequency, and that band's
        // command is then found twice among the received frames.
        wheel.setValue(wheel.getMaxValue());
        confirm(picker);
        unitHas(() -> dsp().bands[1][2] == 20000);
        byte[] band = DeviceManager.getInstance().getBand(1).getCommand();
        assertTrue(until(() -> count(band) == 2));
        assertEquals(1, DeviceManager.getData().currentBand);

        rows.getChildAt(2).findViewById(R.id.ap2768_name_q).performClick();
        AlertDialog q = (AlertDialog) dialog();
        // Picker value 19 arrives at the unit as Q 20, and currentBand follows the last row
        // edited.
        find(q.getWindow().getDecorView(), NumberPicker.class).setValue(19);
        confirm(q);
        unitHas(() -> dsp().bands[2][3] == 20);
        assertEquals(2, DeviceManager.getData().currentBand);
    }

    @Test
    public void filterTypeIconsSendTheTypeAndMarkTheIcon() {
        open(HLPF | FY);
        click(R.id.ap3768_dsp_imget_hs);
        // The tapped type icon shows the pre background and the other icon the run background.
        unitHas(() -> dsp().dspType == 2);
        assertEquals(R.mipmap.dsp_type_backgroud_pre, mipmapOf(eq.findViewById(R.id.ap3768_dsp_imget_hs)));
        assertEquals(R.mipmap.dsp_type_backgroud_run, mipmapOf(eq.findViewById(R.id.ap3768_dsp_imget_ls)));
    }

    @Test
    public void thumbDragSetsBalanceAndFader() {
        open(HLPF | FY);
        click(R.id.eq_buttom_balance);
        run(200);
        ImageView thumb = eq.findViewById(R.id.ap3768_thumb);
        View pad = eq.findViewById(R.id.ap3768_coordinate_area);
        assertTrue(pad.getWidth() > thumb.getWidth());
        float cx = thumb.getWidth() / 2f;
        float cy = thumb.getHeight() / 2f;
        // Moves the thumb a quarter of the pad right and up; both balance bytes must then exceed 7
        // and both pad values be positive.
        drag(thumb, cx, cy, cx + pad.getWidth() / 4f, cy - pad.getHeight() / 4f);
        byte[] balance = waitFor(0x5A, 0x46, CommandSender.balanceCommand[2]);
        assertTrue(balance[3] > 7 && balance[4] > 7);
        unitHas(() -> dsp().x > 0 && dsp().y > 0);
        assertTrue(DeviceManager.getData().getPad().getBalance() > 0);
        assertTrue(DeviceManager.getData().getPad().getFader() > 0);
    }

    @Test
    public void positionButtonsSendTheListeningPosition() {
        open(HLPF | FY);
        click(R.id.eq_buttom_balance);
        run(200);
        click(R.id.position_driver);
        // The driver position sends 1 and is the only position button left selected.
        unitHas(() -> dsp().position == 1);
        assertTrue(eq.findViewById(R.id.position_driver).isSelected());
        assertFalse(eq.findViewById(R.id.position_all).isSelected());
    }

    @Test
    public void compressionLoudnessSurroundAndSoundBoostSend() {
        open(HLPF | FY);
        click(R.id.eq_buttom_sound_effect);
        click(R.id.img_equal_loudness_sw);
        // Each switch sets its own compensation slot (1, 2 and 4), and the compression bar fills
        // slot 0 with its maximum.
        unitHas(() -> dsp().compensation[1] == 1);
        click(R.id.img_sourround_sw);
        unitHas(() -> dsp().compensation[2] == 1);
        click(R.id.img_equal_sb1_sw);
        unitHas(() -> dsp().compensation[4] == 1);
        VerticalSeekBar comp = eq.findViewById(R.id.eq_dynamic_comp);
        slideUp(comp);
        unitHas(() -> dsp().compensation[0] == comp.getMax());
        // The loudness toggle sends 1 and its icon becomes switch_on.
        click(R.id.eq3_loud_show);
        unitHas(() -> dsp().loud == 1);
        assertEquals(R.mipmap.switch_on, mipmapOf(eq.findViewById(R.id.eq3_loud_show)));
    }

    @Test
    public void speakerButtonsSendTheCrossoverAndResetNamesTheHlpType() {
        open(HLPF | FY);
        click(R.id.eq_buttom_sound_hlpf);
        click(R.id.img_2way_sw);
        // Picking 2 way in the dialog sends channel mode 1 and changes the button label from 6.2
        // way.
        dialog().findViewById(R.id.bt_2way).performClick();
        run(50);
        unitHas(() -> dsp().channelMode == 1);
        assertEquals("2 way", ((Button) eq.findViewById(R.id.img_2way_sw)).getText().toString());

        click(R.id.bt_hlp_middle);
        unitHas(() -> dsp().speakType == 3);
        assertTrue(eq.findViewById(R.id.bt_hlp_middle).isSelected());

        click(R.id.eq_buttom_reset);
        // After choosing the middle speaker, the reset frame differs from the booster test's reset
        // and must be sent twice.
        byte[] reset = {0x5A, 0x46, 0x0A, 2, 17, 0};
        assertTrue(until(() -> count(reset) == 2));
    }

    @Test
    public void crossoverSteppersAndTypedFrequencySend() {
        open(HLPF | FY);
        click(R.id.eq_buttom_sound_hlpf);
        click(R.id.bt_hlp_hp_right);
        // One step right on the high-pass sets 25 Hz for the current speaker type; one step on the
        // low-pass slope sets index 1, shown as -12dB.
        unitHas(() -> dsp().hlp[dsp().speakType][0] == 25);
        assertEquals("25Hz", ((TextView) eq.findViewById(R.id.tv_hlp_hp)).getText().toString());
        click(R.id.bt_hlp_lp_s_right);
        unitHas(() -> dsp().hlp[dsp().speakType][3] == 1);
        assertEquals("-12dB", ((TextView) eq.findViewById(R.id.tv_hlp_s_lp)).getText().toString());

        click(R.id.tv_hlp_lp);
        AlertDialog editor = (AlertDialog) dialog();
        // A typed 5000 reaches the unit unchanged and is displayed as 5KHz.
        find(editor.getWindow().getDecorView(), EditText.class).setText("5000");
        confirm(editor);
        unitHas(() -> dsp().hlp[dsp().speakType][2] == 5000);
        assertEquals("5KHz", ((TextView) eq.findViewById(R.id.tv_hlp_lp)).getText().toString());
    }

    @Test
    public void hlpfSwitchShowsItsState() {
        open(HLPF | FY);
        click(R.id.eq_buttom_sound_hlpf);
        // The switch starts on, so the first tap turns it off and the second back on.
        click(R.id.img_hlpf_sw);
        assertEquals(R.mipmap.switch_off, mipmapOf(eq.findViewById(R.id.img_hlpf_sw)));
        click(R.id.img_hlpf_sw);
        assertEquals(R.mipmap.switch_on, mipmapOf(eq.findViewById(R.id.img_hlpf_sw)));
    }

    @Test
    public void delayTabSendsAChannelDelay() {
        open(HLPF | FY);
        assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_buttom_delay).getVisibility());
        click(R.id.eq_buttom_delay);
        LinearLayout panel = eq.findViewById(R.id.lay_position_content);
        assertEquals(View.VISIBLE, panel.getVisibility());
        run(100);
        SeekBar first = find(panel, SeekBar.class);
        assertTrue(first.getWidth() > 0);
        // Dragging across the first slider sets channel 0's delay to the slider maximum.
        drag(first, 1, first.getHeight() / 2f, first.getWidth() - 1, first.getHeight() / 2f);
        unitHas(() -> dsp().channels[0][1] == first.getMax());
        // The unit's own answer for channel 0: gain 12, delay 5.
        app.unit.report("ZQ", 5, 2, 0, 12, 5, 0);
        // The slider must follow the unit's own report back down to 5.
        assertTrue(until(() -> first.getProgress() == 5));
    }

    @Test
    public void followsTheUnitsFrames() {
        open(HLPF | FY);
        // A mode report of 4 must select the fourth preset button without any tap.
        app.unit.report("ZQ", 5, 0, 4, 0);
        assertTrue(until(() -> eq.findViewById(R.id.ap3768_dsp_eq_4).isSelected()));
        // The longer report must switch the label to 3 way and rename the head button to the mid
        // channels.
        app.unit.report("ZQ", 5, 7, 0, 2, 0, 0, 20, 0, 0x4E, 0x20, 0);
        assertTrue(until(() -> "3 way".contentEquals(((Button) eq.findViewById(R.id.img_2way_sw)).getText())));
        assertEquals("(Mid)\nCH3 CH4", ((Button) eq.findViewById(R.id.bt_hlp_head)).getText().toString());
    }

    @Test
    public void arrowsScrollTheBandsDownAndBackAtOnce() {
        open(HLPF | FY);
        run(600);
        ScrollView bands = eq.findViewById(R.id.eq_sound_effect_scrollciew);
        View pre = eq.findViewById(R.id.ap3768_pre);
        View next = eq.findViewById(R.id.ap3768_next);
        assertEquals(View.INVISIBLE, pre.getVisibility());
        click(R.id.ap3768_next);
        // One tap on next scrolls the band list by exactly 100 px and reveals pre; pre scrolls
        // back to 0 and hides itself again.
        assertEquals(100, bands.getScrollY());
        assertEquals(View.VISIBLE, pre.getVisibility());
        click(R.id.ap3768_pre);
        assertEquals(0, bands.getScrollY());
        assertEquals(View.INVISIBLE, pre.getVisibility());
        assertEquals(View.VISIBLE, next.getVisibility());
    }

    @Test
    public void opensInLandscapeWithTheBandsSideBySide() {
        // Set before open, so the landscape layout with the horizontal band row is the one
        // inflated.
        RuntimeEnvironment.setQualifiers("+land");
        open(HLPF | FY);
        assertNotNull(eq.findViewById(R.id.eq_sound_effect_scrollciew_land));
        assertEquals(View.VISIBLE, eq.findViewById(R.id.eq_buttom_delay).getVisibility());
        assertEquals(View.GONE, eq.findViewById(R.id.show_7900).getVisibility());
        assertEquals("FL/FR CH1 CH2", ((Button) eq.findViewById(R.id.bt_hlp_center)).getText().toString());
        LinearLayout rows = eq.findViewById(R.id.frequency_data_layout);
        assertEquals(LinearLayout.HORIZONTAL, rows.getOrientation());
        assertEquals(DeviceManager.getInstance().getBands().length, rows.getChildCount());
    }

    @Test
    public void rotationRebindsTheScreenAndItsArrowsFollowTheNewBandList() {
        open(HLPF | FY);
        RuntimeEnvironment.setQualifiers("+land");
        // Rotating after open rebuilds the views, and the next arrow must show exactly when the
        // new horizontal list can scroll right.
        screen.configurationChange(eq.getResources().getConfiguration());
        run(600);
        HorizontalScrollView bands = eq.findViewById(R.id.eq_sound_effect_scrollciew_land);
        assertNotNull(bands);
        assertEquals(bands.canScrollHorizontally(1) ? View.VISIBLE : View.INVISIBLE, eq.findViewById(R.id.ap3768_next).getVisibility());
        assertEquals("FL/FR CH1 CH2", ((Button) eq.findViewById(R.id.bt_hlp_center)).getText().toString());
    }

    @Test
    public void releasingABarSendsItsOwnValue() {
        open(HLPF | FY);
        click(R.id.eq_buttom_sound_effect);
        VerticalSeekBar comp = eq.findViewById(R.id.eq_dynamic_comp);
        slideUp(comp);
        unitHas(() -> dsp().compensation[0] == comp.getMax());
        VerticalSeekBar sb1 = eq.findViewById(R.id.eq_sb1);
        // sb1 is touched at its bottom and released without moving, after the compression bar was
        // left at its maximum.
        drag(sb1, sb1.getWidth() / 2f, sb1.getHeight() - 1, sb1.getWidth() / 2f, sb1.getHeight() - 1);
        byte[] boost = waitFor(0x5A, 0x46, DspSettings.CMD_SOUND_BOOST);
        // The sound-boost frame must carry sb1's own value 0, not the compression bar's value.
        assertEquals(0, boost[3]);
        assertEquals(0, DeviceManager.getData().getEffects().getSb1());
    }
}
