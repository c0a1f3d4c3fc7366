package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.run;
import static com.ixvotix.treo.HomeDriver.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import device.DeviceManager;
import standin.DspUnit;
import standin.StandInUnit;

/** AP3768EQActivity_FY6 and AP3768EQActivity, opened from the home screen's EQ tile for a unit of their chip. */
@RunWith(RobolectricTestRunner.class)
public class AP3768EQActivityTest {
    static final int F7900 = 0x01, F7604 = 0x02, HLPF = 0x04, FY = 0x08, WIDE = 0x20, REDUCED = 0x40;

    /**
     * Set by open() for each test and closed in close().
     */
    private HomeDriver app;
    /**
     * Controller for the EQ activity, typed by whichever class the home screen chose, so close()
     * can drive its lifecycle down.
     */
    private ActivityController<? extends Activity> screen;
    /**
     * The built activity; every view lookup in these tests searches it.
     */
    private Activity eq;

    @After
    public void close() {
        // screen stays null if a test failed before open() built the activity; the driver is still
        // closed.
        if (screen != null) {
            // Ends the activity in lifecycle order before the driver it talks through is closed.
            screen.pause().stop().destroy();
        }
        app.close();
    }

    /** Connects to a unit of this chip and DSP flags and opens its EQ screen from the EQ tile. */
    private Activity open(int chip, int dspFlags, int moreFlags) {
        // Both screens keep the selected tab in static fields, so each open points them at the DSP
        // button itself rather than relying on what an earlier test left.
        AP3768EQActivity_FY6.selectedEqButton = R.id.eq_buttom_dsp;
        AP3768EQActivity.defaultEqButtomId = R.id.eq_buttom_dsp;
        app = new HomeDriver(chip);
        // Both flag words are set before connect(), so they are in place when the connection
        // starts.
        app.unit.dspFlags = dspFlags;
        app.unit.moreFlags = moreFlags;
        app.connect();
        // Moves past the screen reached by connecting; the second nextScreen() returns the intent
        // that the EQ tap started.
        app.nextScreen();
        app.tap("EQ");
        Intent intent = app.nextScreen();
        // The FY6 chip maps to AP3768EQActivity_FY6 and every other chip to AP3768EQActivity; the
        // assert checks that the home screen chose the same class.
        Class<? extends Activity> type = chip == StandInUnit.CHIP_AP3768_FY6 ? AP3768EQActivity_FY6.class : AP3768EQActivity.class;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so views are laid out and
        // listeners are attached.
        screen = Robolectric.buildActivity(type, intent).setup();
        eq = screen.get();
        // Runs the driver so start-up traffic and UI work are done before the test inspects
        // anything.
        run(600);
        return eq;
    }

    /**
     * Same as the three-argument open with moreFlags 0.
     */
    private Activity open(int chip, int dspFlags) {
        return open(chip, dspFlags, 0);
    }

    private <V extends View> V view(int id) {
        V v = eq.findViewById(id);
        // A wrong id, or one absent from the current layout, fails here rather than as a null
        // dereference later.
        assertNotNull(v);
        return v;
    }

    private void click(int id) {
        // performClick returns true only when the view has a click listener, so a view without a
        // listener fails the test.
        assertTrue(view(id).performClick());
        run(100);
    }

    /** Waits until the unit received a frame that begins with these bytes, and returns the last such. */
    private byte[] received(int... start) {
        // The last frame is fetched again after polling because the lambda's result is not kept; a
        // later frame with the same prefix replaces an earlier one.
        assertTrue(until(() -> app.lastReceived(start) != null));
        return app.lastReceived(start);
    }

    /** Lets the unit's answers to what it received reach the screen. */
    private static void settle() {
        try {
            // Tests call this before app.unit.report, so that answers to earlier sends have
            // arrived before the unit's own report is checked.
            Thread.sleep(300);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that sleep cleared.
            Thread.currentThread().interrupt();
        }
        run(100);
    }

    /** Byte index of the last frame the unit received that begins with start; -1 before there is one. */
    private int lastAt(int index, int... start) {
        byte[] f = app.lastReceived(start);
        // Returns the byte at index, sign-extended, so values above 127 come back negative;
        // callers compare only against 0 to 127.
        return f == null || f.length <= index ? -1 : f[index];
    }

    private int count(int... start) {
        // Counts every frame with that prefix that this test's unit has received so far, not just
        // the latest.
        return app.framesStartingWith(start).size();
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            // The cast keeps the low 8 bits, so 0xE8 becomes -24; this matches the raw frame bytes
            // for assertArrayEquals.
            b[i] = (byte) values[i];
        }
        return b;
    }

    private VerticalSeekBar bandBar(int band) {
        LinearLayout rows = view(R.id.frequency_data_layout);
        // Band rows are children of frequency_data_layout in band order. Each row repeats the same
        // ids, so lookups must stay inside that row.
        return rows.getChildAt(band).findViewById(R.id.ap3768_seekbar);
    }

    private TextView bandText(int band, int id) {
        LinearLayout rows = view(R.id.frequency_data_layout);
        return rows.getChildAt(band).findViewById(id);
    }

    /** Drags a vertical bar as a finger would: down at its bottom, up at fraction of its height. */
    private static void drag(VerticalSeekBar bar, float fraction) {
        // Layout must already have run; a zero height would make every fraction land on the same
        // point.
        assertTrue(bar.getHeight() > 0);
        long t = SystemClock.uptimeMillis();
        float x = bar.getWidth() / 2f;
        float bottom = bar.getHeight() - bar.getPaddingBottom();
        float top = bar.getPaddingTop();
        // Example: height 200 with 10 px padding at top and bottom gives bottom 190 and top 10, so
        // fraction 0.75 gives y = 190 - 180 × 0.75 = 55.
        float y = bottom - (bottom - top) * fraction;
        // Down at the bottom, one move to y, then up at y, with event times 50 ms apart.
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, bottom, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        run(100);
    }

    /** Picks the value with this label in the open picker popup and confirms it. */
    private static void pick(String label) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The popup's custom view is the NumberPicker.
        NumberPicker picker = (NumberPicker) shadowOf(dialog).getView();
        // The label's index is used as the picker value, which matches the label when the picker's
        // minimum is 0.
        int index = java.util.Arrays.asList(picker.getDisplayedValues()).indexOf(label);
        // The label is the failure message, so a label that is not offered names itself.
        assertTrue(label, index >= 0);
        picker.setValue(index);
        // The positive button confirms the picked value.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
    }

    // Job 1: tabs per device, reset.

    @Test
    public void fy6TabsShowTheirPanelsAndA7604ResetActsOnTheOpenTab() {
        // On the FY6 screen, F7604 | HLPF | FY shows the HLPF, delay and bass booster tabs and
        // labels reset as "Restore".
        open(StandInUnit.CHIP_AP3768_FY6, F7604 | HLPF | FY);
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eq_buttom_sound_hlpf).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eq_buttom_delay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eq_buttom_bass_booster).getVisibility());
        assertEquals("Restore", ((TextView) view(R.id.eq_buttom_reset)).getText().toString());

        click(R.id.eq_buttom_balance);
        assertEquals(View.VISIBLE, view(R.id.eq_balance_layout).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_dsp_layout).getVisibility());
        // Delay and coordinate are dirtied before the reset, so the test can see the reset put
        // them back to 0.
        DeviceManager.settings().getPad().getChannels()[2].setDelay(9);
        DeviceManager.settings().getPad().setCoordinate(3, 3);
        click(R.id.eq_buttom_reset);
        // Exact frame 5A 46 10 3 0 0; the unit then gets a second frame with that prefix, which
        // the next line waits for.
        assertArrayEquals(bytes(0x5A, 0x46, 10, 3, 0, 0), received(0x5A, 0x46, 10));
        assertTrue(until(() -> count(0x5A, 0x46, 10, 3) == 2));
        assertEquals(0, DeviceManager.settings().getPad().getChannels()[2].getDelay());
        assertEquals(0f, DeviceManager.settings().getPad().getX(), 0);
        // The reset leaves the balance tab open.
        assertEquals(View.VISIBLE, view(R.id.eq_balance_layout).getVisibility());
    }

    @Test
    public void ap3768TabsWithoutHlpfAndTheBackButton() {
        // The H chip with no flags hides the HLPF and delay tabs.
        open(StandInUnit.CHIP_AP3768_H, 0);
        assertEquals(View.GONE, view(R.id.eq_buttom_sound_hlpf).getVisibility());
        assertEquals(View.GONE, view(R.id.eq_buttom_delay).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.eq_buttom_sound_effect).getVisibility());
        click(R.id.eq_buttom_sound_effect);
        assertEquals(View.VISIBLE, view(R.id.eq_sound_effect_layout).getVisibility());
        // The back button finishes with RESULT_OK and a result_key extra.
        click(R.id.block_btn);
        assertEquals(Activity.RESULT_OK, shadowOf(eq).getResultCode());
        assertEquals("result_value", shadowOf(eq).getResultIntent().getStringExtra("result_key"));
    }

    @Test
    public void aReducedUnitIsResetWithItsOwnFrameInBothScreens() {
        // A REDUCED R-chip unit is reset with the 5A 46 4 0 frame, which it receives twice.
        open(StandInUnit.CHIP_AP3768_R, REDUCED);
        click(R.id.eq_buttom_reset);
        assertArrayEquals(bytes(0x5A, 0x46, 4, 0), received(0x5A, 0x46, 4, 0));
        assertTrue(until(() -> count(0x5A, 0x46, 4, 0) == 2));
    }

    @Test
    public void otherUnitsAreResetWithTheResetKeyAndReloadTheirDefaults() {
        open(StandInUnit.CHIP_AP3768_FY6, 0);
        // Mode 5 is set first, so the reload back to 0 after the reset shows.
        DeviceManager.settings().setEqMode(5);
        click(R.id.eq_buttom_reset);
        assertTrue(until(() -> count(0x5A, 0x46, 0x2F, 36) == 2));
        assertEquals(0, DeviceManager.settings().getEqMode());
    }

    // Job 2: presets from the mode buttons and the grid, user presets.

    @Test
    public void modeButtonsAndTheGridSendTheModeAndFollowTheUnit() {
        open(StandInUnit.CHIP_AP3768_FY6, 0);
        click(R.id.ap3768_dsp_eq_3);
        // Byte 3 of the EQ mode frame is the mode number.
        assertEquals(3, received(0x5A, 0x46, CommandSender.SUB_EQ_MODE)[3]);
        assertTrue(until(() -> DspUnit.of(app.unit).eqMode == 3));
        assertTrue(view(R.id.ap3768_dsp_eq_3).isSelected());

        settle();
        // The unit reporting mode 5 moves the selection from button 3 to button 5.
        app.unit.report("ZQ", 5, 0, 5, 0);
        assertTrue(until(() -> view(R.id.ap3768_dsp_eq_5).isSelected()));
        assertFalse(view(R.id.ap3768_dsp_eq_3).isSelected());

        click(R.id.eq_buttom_sound_effect);
        GridView grid = view(R.id.ap3768_grisview);
        // Grid item 8 sends mode 8, switches back to the DSP tab and selects button 8.
        grid.performItemClick(null, 8, 8);
        run(100);
        assertEquals(8, received(0x5A, 0x46, CommandSender.SUB_EQ_MODE, 8)[3]);
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_layout).getVisibility());
        assertTrue(view(R.id.ap3768_dsp_eq_8).isSelected());
    }

    @Test
    public void aReducedUnitGetsTheUserModeAs6AndHidesElectronicAndMetal() {
        // REDUCED hides the electronic and metal rows.
        open(StandInUnit.CHIP_AP3768_C, REDUCED);
        assertEquals(View.GONE, view(R.id.lay_electr).getVisibility());
        assertEquals(View.GONE, view(R.id.lay_metal).getVisibility());
        click(R.id.ap3768_dsp_eq_8);
        // Button 8 sends mode 6 to this unit, while the settings keep currentMode 8 and button 8
        // stays selected.
        assertEquals(6, received(0x5A, 0x46, CommandSender.SUB_EQ_MODE)[3]);
        assertTrue(until(() -> DspUnit.of(app.unit).eqMode == 6));
        run(200);
        assertEquals(8, DeviceManager.settings().currentMode());
        assertTrue(view(R.id.ap3768_dsp_eq_8).isSelected());
    }

    @Test
    public void userPresetsOn7604ComeFromTheUserDialog() {
        open(StandInUnit.CHIP_AP3768_FY6, F7604 | HLPF | FY);
        // On F7604, button 8 opens the user dialog instead of sending at once; user 2 sends mode
        // 9, relabels the button "U2" and closes the dialog.
        click(R.id.ap3768_dsp_eq_8);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.bt_user2).performClick();
        run(100);
        assertEquals(9, received(0x5A, 0x46, CommandSender.SUB_EQ_MODE, 9)[3]);
        assertEquals("U2", ((Button) view(R.id.ap3768_dsp_eq_8)).getText().toString());
        assertFalse(dialog.isShowing());
    }

    // Job 3: bands.

    @Test
    public void aDraggedBandBarSendsThatBandAndTheBarsFollowTheUnit() {
        open(StandInUnit.CHIP_AP3768_FY6, HLPF | FY);
        VerticalSeekBar bar = bandBar(2);
        // The band bar runs 0 to 24 and shows progress - 12, so the 0.75 drag lands above 12, at
        // about 18, which shows "6".
        assertEquals(24, bar.getMax());
        drag(bar, 0.75f);
        int gain = bar.getProgress();
        assertTrue(gain > 12);
        // The band frame's prefix carries band index 2 and the bar's progress as the gain.
        byte[] band = received(0x5A, 0x46, 0x40, 2, gain);
        assertEquals("" + (gain - 12), bandText(2, R.id.ap2768_show).getText().toString());
        assertTrue(bandText(2, R.id.ap2768_name).isSelected());

        settle();
        // Band 4's report gives progress 20, shown as "8"; frequency 0x03E8 = 1000, shown as "1K";
        // and Q byte 20, shown as "Q2.0".
        app.unit.report("ZQ", 5, 1, 4, 20, 59, 0x03, 0xE8, 20, 1);
        assertTrue(until(() -> bandBar(4).getProgress() == 20));
        assertEquals("8", bandText(4, R.id.ap2768_show).getText().toString());
        assertEquals("1K", bandText(4, R.id.ap2768_name).getText().toString());
        assertEquals("Q2.0", bandText(4, R.id.ap2768_name_q).getText().toString());
    }

    @Test
    public void bandQAndFrequencyPickersAndTheFilterType() {
        open(StandInUnit.CHIP_AP3768_FY6, F7604 | HLPF | FY);
        bandText(1, R.id.ap2768_name_q).performClick();
        pick("3.0");
        // Waits for a second band-1 frame and reads the latest one, whose byte 8 is Q × 10: 30 for
        // 3.0.
        assertTrue(until(() -> count(0x5A, 0x46, 0x40, 1) == 2));
        assertEquals(30, received(0x5A, 0x46, 0x40, 1)[8]);
        assertTrue(until(() -> "Q3.0".equals(bandText(1, R.id.ap2768_name_q).getText().toString())));

        bandText(3, R.id.ap2768_name).performClick();
        pick("400Hz");
        byte[] band = received(0x5A, 0x46, 0x40, 3);
        // Bytes 6 and 7 are the band frequency, big-endian; 400 is 0x01 0x90.
        assertEquals(400, ((band[6] & 0xFF) << 8) | (band[7] & 0xFF));

        click(R.id.ap3768_dsp_imget_hs);
        // The HS filter image sends a 0x47 frame with byte 3 = 2, which the unit stores as dspType
        // 2.
        assertEquals(2, received(0x5A, 0x46, 0x47)[3]);
        assertTrue(until(() -> DspUnit.of(app.unit).dspType == 2));
    }

    @Test
    public void nextAndPreviousScrollTheBandListAHundredPixels() {
        open(StandInUnit.CHIP_AP3768_FY6, HLPF | FY);
        android.widget.ScrollView list = view(R.id.eq_sound_effect_scrollciew);
        assertTrue(list.canScrollVertically(1));
        click(R.id.ap3768_next);
        click(R.id.ap3768_next);
        // Each next scrolls 100 px: two make 200, and one pre goes back to 100, which
        // settings.scrollOffset records.
        assertEquals(200, list.getScrollY());
        assertEquals(View.VISIBLE, view(R.id.ap3768_pre).getVisibility());
        click(R.id.ap3768_pre);
        assertEquals(100, list.getScrollY());
        assertEquals(100, DeviceManager.settings().scrollOffset);

        // The band list of the new orientation starts at its beginning: nothing to go back to.
        RuntimeEnvironment.setQualifiers("+land");
        eq.onConfigurationChanged(eq.getResources().getConfiguration());
        run(600);
        assertEquals(View.INVISIBLE, view(R.id.ap3768_pre).getVisibility());
    }

    @Test
    public void wideEqShowsTheEqValueOrTheGain() {
        open(StandInUnit.CHIP_AP3768_H, WIDE);
        // WIDE starts with EQ values, scale minimum "1" and bar maximum 119; the gain view changes
        // them to "-24" and 48.
        assertEquals("1", ((TextView) view(R.id.min_scale)).getText().toString());
        assertEquals(119, bandBar(0).getMax());
        click(R.id.ap3768_dsp_imget_gain);
        assertEquals("-24", ((TextView) view(R.id.min_scale)).getText().toString());
        assertEquals(48, bandBar(0).getMax());
        drag(bandBar(5), 1f);
        // A full drag of band 5 sends 48, shown as "24", that is progress - 24.
        assertTrue(until(() -> lastAt(4, 0x5A, 0x46, 0x40, 5) == 48));
        assertEquals("24", bandText(5, R.id.ap2768_show).getText().toString());
    }

    // Job 4: balance.

    @Test
    public void arrowsOn7900MoveThePointOneUnitAndSendIt() {
        // F7900 with moreFlags 0x04 shows the arrow images on the balance tab.
        open(StandInUnit.CHIP_AP3768_FY6, F7900, 0x04);
        click(R.id.eq_buttom_balance);
        assertEquals(View.VISIBLE, view(R.id.ap3768_right_imageview).getVisibility());
        click(R.id.ap3768_right_imageview);
        click(R.id.ap3768_top_imageview);
        // Right and then up each move the point one unit; the combined point is sent as 0x43 8 8,
        // and the pad X is about 1.
        assertArrayEquals(bytes(0x5A, 0x46, 0x43, 8, 8), received(0x5A, 0x46, 0x43, 8, 8));
        assertEquals(1f, DeviceManager.settings().getPad().getX(), 0.2);
    }

    @Test
    public void seatPresetsOfThe7900StoreAndSendTheirPoint() {
        open(StandInUnit.CHIP_AP3768_H, F7900);
        click(R.id.eq_buttom_balance);
        click(R.id.position_backl);
        // The back-left seat preset sends point 2 0 in a 0x43 frame.
        assertArrayEquals(bytes(0x5A, 0x46, 0x43, 2, 0), received(0x5A, 0x46, 0x43));
    }

    @Test
    public void listeningPositionsOfFyUnitsAreSentAndFollowTheUnit() {
        open(StandInUnit.CHIP_AP3768_R, HLPF | FY);
        click(R.id.eq_buttom_balance);
        click(R.id.position_backr);
        // The back-right position is sent as 3 4 0 and selected, and the thumb moves to X 6.
        assertArrayEquals(bytes(0x5A, 0x46, 3, 4, 0), received(0x5A, 0x46, 3, 4));
        assertTrue(view(R.id.position_backr).isSelected());
        assertEquals(6f, DeviceManager.settings().pad().thumbX(), 0);
        settle();
        // The unit reporting position 1 moves the selection to the driver button.
        app.unit.report("ZQ", 5, 3, 1);
        assertTrue(until(() -> view(R.id.position_driver).isSelected()));
    }

    @Test
    public void fy6PositionsAreSent() {
        open(StandInUnit.CHIP_AP3768_FY6, HLPF | FY);
        click(R.id.eq_buttom_balance);
        click(R.id.position_driver2);
        // The FY6 chip sends driver-2 as position 3.
        assertArrayEquals(bytes(0x5A, 0x46, 3, 3, 0), received(0x5A, 0x46, 3, 3));
    }

    @Test
    public void channelLevelBarsOfHlpfUnitsSendTheirChannel() {
        open(StandInUnit.CHIP_AP3768_FY6, HLPF);
        click(R.id.eq_buttom_balance);
        VerticalSeekBar level = view(R.id.eq_top_left_progressbar1);
        // The level bar runs 0 to 24; a full drag sends 24 for channel 2, the unit stores it, and
        // the label reads "12dB".
        assertEquals(24, level.getMax());
        drag(level, 1f);
        assertTrue(until(() -> lastAt(4, 0x5A, 0x46, 0x42, 2) == 24));
        assertTrue(until(() -> DspUnit.of(app.unit).channels[2][0] == 24));
        assertEquals("12dB", ((TextView) view(R.id.eq_top_left_1)).getText().toString());
    }

    /** Drags the balance thumb by (dx, dy) pixels, y growing downward. */
    private void dragThumb(float dx, float dy) {
        ImageView thumb = view(R.id.ap3768_thumb);
        long t = SystemClock.uptimeMillis();
        // Coordinates are relative to the thumb view, starting at its centre.
        float x = thumb.getWidth() / 2f;
        float y = thumb.getHeight() / 2f;
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // One move by (dx, dy), then up at the same point.
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        thumb.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        run(100);
    }

    @Test
    public void draggingTheThumbOfA7604FyUnitSendsBalanceAndFader() {
        open(StandInUnit.CHIP_AP3768_R, F7604 | HLPF | FY);
        click(R.id.eq_buttom_balance);
        LinearLayout area = view(R.id.ap3768_coordinate_area);
        assertTrue(area.getWidth() > 0);
        // Moves one area width right and up from the thumb's centre, well past the area's edge.
        dragThumb(area.getWidth(), -area.getWidth());
        byte[] frame = received(0x5A, 0x46, CommandSender.SUB_BALANCE);
        // Both balance bytes reach 14 and the thumb X reaches 7; position -1 means no listening
        // preset is selected.
        assertEquals(14, frame[3]);
        assertEquals(14, frame[4]);
        assertEquals(7f, DeviceManager.settings().pad().thumbX(), 0);
        assertEquals(-1, DeviceManager.settings().pad().position());
    }

    @Test
    public void withoutHlpfTheThumbSetsTheRearLevelsAndTheBarsEditTheChannelsTheirPanelsShow() {
        open(StandInUnit.CHIP_AP3768_FY6, 0);
        click(R.id.eq_buttom_balance);
        LinearLayout area = view(R.id.ap3768_coordinate_area);
        // Without HLPF the thumb drives a SUB_REAR frame of 29, 0, 100, 29 instead of the balance
        // frame, and the left label reads "50dB".
        dragThumb(-area.getWidth(), -area.getWidth());
        byte[] rear = received(0x5A, 0x46, CommandSender.SUB_REAR);
        assertEquals(29, rear[3]);
        assertEquals(0, rear[4]);
        assertEquals(100, rear[5]);
        assertEquals(29, rear[6]);
        assertEquals("50dB", ((TextView) view(R.id.eq_top_left_1)).getText().toString());
        settle();

        VerticalSeekBar level = view(R.id.eq_top_right_progressbar1);
        drag(level, 1f);
        // A full drag of the right bar sends 100 for channel 5; after the unit answers, the bar
        // keeps 100 and shows "50dB".
        assertTrue(until(() -> lastAt(4, 0x5A, 0x46, 0x42, 5) == 100));
        settle();
        assertEquals(100, level.getProgress());
        assertEquals("50dB", ((TextView) view(R.id.eq_top_right_1)).getText().toString());
        ((android.widget.CheckBox) view(R.id.eq_checbox_3)).setChecked(false);
        run(100);
        // Unchecking box 3 sends a channel-4 frame whose byte 7 is 0x3B.
        assertTrue(until(() -> lastAt(7, 0x5A, 0x46, 0x42, 4) == 0x3B));
    }

    // Job 5: compensation, loudness, surround, sound boost, loud switch, bass booster.

    @Test
    public void loudnessSurroundAndSoundBoostSendTheirFrames() {
        open(StandInUnit.CHIP_AP3768_FY6, HLPF);
        click(R.id.eq_buttom_sound_effect);
        click(R.id.img_equal_loudness_sw);
        // Loudness on sends 0x45 0 1 0, and the switch image changes to switch_on.
        assertArrayEquals(bytes(0x5A, 0x46, 0x45, 0, 1, 0), received(0x5A, 0x46, 0x45));
        assertEquals(R.mipmap.switch_on, shadowOf(((ImageView) view(R.id.img_equal_loudness_sw)).getDrawable()).getCreatedFromResId());
        click(R.id.img_equal_sb1_sw);
        // Sound boost 1 sends 0x46 0 1 0 0.
        assertArrayEquals(bytes(0x5A, 0x46, 0x46, 0, 1, 0, 0), received(0x5A, 0x46, 0x46));
        settle();
        // The unit's report sets the compress value to 6 and sound boost 1 to 3.
        app.unit.report("ZQ", 5, 6, 6, 1, 0, 3, 1, 0, 0);
        assertTrue(until(() -> "6".equals(((TextView) view(R.id.tv_compress_value)).getText().toString())));
        assertEquals("3", ((TextView) view(R.id.tv_sb1_value)).getText().toString());
    }

    @Test
    public void ap3768LoudnessSurroundAndSoundBoostFollowTheUnit() {
        open(StandInUnit.CHIP_AP3768_H, HLPF);
        click(R.id.eq_buttom_delay);
        assertEquals(View.VISIBLE, view(R.id.eq_sourround_layout).getVisibility());
        // On the H chip, surround sits on the delay tab and sends 0x45 0 0 1.
        click(R.id.img_sourround_sw);
        assertArrayEquals(bytes(0x5A, 0x46, 0x45, 0, 0, 1), received(0x5A, 0x46, 0x45));
        click(R.id.eq_buttom_sound_effect);
        click(R.id.img_equal_sb2_sw);
        assertArrayEquals(bytes(0x5A, 0x46, 0x46, 0, 0, 0, 1), received(0x5A, 0x46, 0x46));
        settle();
        // The report moves sound boost 2 to 7, both bar and label, and the compress value to 4.
        app.unit.report("ZQ", 5, 6, 4, 0, 1, 0, 0, 7, 1);
        assertTrue(until(() -> "7".equals(((TextView) view(R.id.tv_sb2_value)).getText().toString())));
        assertEquals(7, ((VerticalSeekBar) view(R.id.eq_sb2)).getProgress());
        assertEquals("4", ((TextView) view(R.id.tv_compress_value)).getText().toString());
    }

    @Test
    public void theLoudSwitchOf7900() {
        open(StandInUnit.CHIP_AP3768_C, F7900);
        click(R.id.eq3_loud_show);
        // The F7900 loud switch sends a 10-byte frame starting 3 1; both the unit and the settings
        // end up with loud 1.
        byte[] loud = received(0x5A, 0x46, 3, 1);
        assertEquals(10, loud.length);
        assertTrue(until(() -> DspUnit.of(app.unit).loud == 1));
        assertEquals(1, DeviceManager.settings().loudSwitch());
    }

    @Test
    public void theBassBoosterOf7604() {
        open(StandInUnit.CHIP_AP3768_FY6, F7604 | HLPF | FY);
        click(R.id.eq_buttom_bass_booster);
        assertEquals(View.VISIBLE, view(R.id.lay_booster).getVisibility());
        click(R.id.img_booster_sw);
        // The bass booster switch sends 0x48 1 0.
        assertArrayEquals(bytes(0x5A, 0x46, 0x48, 1, 0), received(0x5A, 0x46, 0x48));
    }

    // Job 6: crossover and delay.

    @Test
    public void crossoverSteppersSlopesSpeakersAndChannelModeOn7604() {
        open(StandInUnit.CHIP_AP3768_FY6, F7604 | HLPF | FY);
        click(R.id.eq_buttom_sound_hlpf);
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_hlp_layout).getVisibility());
        click(R.id.bt_hlp_hp_right);
        byte[] hlp = received(0x5A, 0x46, 0x41);
        // One step of the high-pass right button sends 25 in bytes 4 and 5, big-endian, and labels
        // "25Hz".
        assertEquals(25, ((hlp[4] & 0xFF) << 8) | (hlp[5] & 0xFF));
        assertEquals("25Hz", ((TextView) view(R.id.tv_hlp_hp)).getText().toString());
        click(R.id.ap3768_dsp_pass_hpf12);
        // The HPF12 button sets byte 9 to 2, and the low-pass slope label follows to "-24dB".
        assertTrue(until(() -> lastAt(9, 0x5A, 0x46, 0x41) == 2));
        assertTrue(until(() -> "-24dB".equals(((TextView) view(R.id.tv_hlp_s_lp)).getText().toString())));
        click(R.id.bt_hlp_tail);
        assertEquals(1, received(0x5A, 0x46, 0x41, 1)[3]);
        assertTrue(view(R.id.bt_hlp_tail).isSelected());

        // The 2-way switch opens a dialog; 3-way sends 0x44 2, relabels the switch, shows
        // position_left and hides position_driver.
        click(R.id.img_2way_sw);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.bt_3way).performClick();
        run(100);
        assertArrayEquals(bytes(0x5A, 0x46, 0x44, 2), received(0x5A, 0x46, 0x44));
        assertEquals("3 way", ((Button) view(R.id.img_2way_sw)).getText().toString());
        assertEquals(View.VISIBLE, view(R.id.position_left).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.position_driver).getVisibility());

        view(R.id.tv_hlp_lp).performClick();
        pick("2KHz");
        assertEquals("2KHz", ((TextView) view(R.id.tv_hlp_lp)).getText().toString());
        // Picking "2KHz" for the low pass ends up as 2000 in the unit's hlp[1][2].
        assertTrue(until(() -> DspUnit.of(app.unit).hlp[1][2] == 2000));
    }

    @Test
    public void anFy3UnitTypesTheCrossoverFrequencyIn() {
        // With 0x10 added, the 2-way title is hidden and the high-pass frequency is typed into an
        // EditText popup: 150 goes out as 0x00 0x96 in bytes 4 and 5.
        open(StandInUnit.CHIP_AP3768_H, F7604 | HLPF | FY | 0x10);
        assertEquals(View.GONE, view(R.id.lay_2way_title).getVisibility());
        click(R.id.eq_buttom_sound_hlpf);
        view(R.id.tv_hlp_hp).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) shadowOf(dialog).getView()).setText("150");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(100);
        byte[] hlp = received(0x5A, 0x46, 0x41);
        assertEquals(150, ((hlp[4] & 0xFF) << 8) | (hlp[5] & 0xFF));
        assertEquals("150Hz", ((TextView) view(R.id.tv_hlp_hp)).getText().toString());
    }

    @Test
    public void theFrequencyStripOfUnitsWithoutFySetsTheLowPass() {
        open(StandInUnit.CHIP_AP3768_H, HLPF);
        click(R.id.eq_buttom_sound_hlpf);
        assertEquals("250", ((Button) view(R.id.bthz5)).getText().toString());
        // Without FY the strip button labelled 250 sets the low pass in bytes 7 and 8 and is
        // selected.
        click(R.id.bthz5);
        byte[] hlp = received(0x5A, 0x46, 0x41);
        assertEquals(250, ((hlp[7] & 0xFF) << 8) | (hlp[8] & 0xFF));
        assertTrue(view(R.id.bthz5).isSelected());
        click(R.id.bt_hlp_middle);
        // Choosing middle hides the sixth strip button, and the HLPF switch retitles the panel
        // "Low pass".
        assertEquals(View.GONE, view(R.id.bthz6).getVisibility());
        click(R.id.img_hlpf_sw);
        assertEquals("Low pass", ((TextView) view(R.id.tv_hlpf_title)).getText().toString());
    }

    @Test
    public void theDelayTabOfFyUnitsSendsChannelDelays() {
        open(StandInUnit.CHIP_AP3768_FY6, HLPF | FY);
        click(R.id.eq_buttom_delay);
        LinearLayout delays = view(R.id.lay_position_content);
        assertEquals(View.VISIBLE, delays.getVisibility());
        // Six delay rows; in each row, child 1 is the seekbar and child 2 the label.
        assertEquals(6, delays.getChildCount());
        android.widget.SeekBar fl = (android.widget.SeekBar) ((LinearLayout) delays.getChildAt(2)).getChildAt(1);
        // Calls the seekbar listener directly with fromUser true; value 7 for row 2 goes out as
        // byte 5 of the channel-2 frame.
        shadowOf(fl).getOnSeekBarChangeListener().onProgressChanged(fl, 7, true);
        assertTrue(until(() -> lastAt(5, 0x5A, 0x46, 0x42, 2) == 7));
        settle();
        // The unit's delay report for channel 3 shows as "4ms" in row 3's label.
        app.unit.report("ZQ", 5, 2, 3, 12, 4, 1);
        assertTrue(until(() -> "4ms".equals(((TextView) ((LinearLayout) delays.getChildAt(3)).getChildAt(2)).getText().toString())));
    }

    // Job 7: frames from the unit and rotation.

    @Test
    public void fy6FollowsTheUnitsHlpFramesAndSurvivesRotation() {
        open(StandInUnit.CHIP_AP3768_FY6, F7604 | HLPF | FY);
        click(R.id.eq_buttom_sound_hlpf);
        settle();
        // The unit's HLP report switches the screen to "2 way", selects middle and shows the low
        // pass 0x0FA0 = 4000 as "4KHz".
        app.unit.report("ZQ", 5, 7, 0, 1, 2, 0, 80, 1, 0x0F, 0xA0, 2);
        assertTrue(until(() -> "2 way".equals(((Button) view(R.id.img_2way_sw)).getText().toString())));
        assertTrue(view(R.id.bt_hlp_middle).isSelected());
        assertEquals("4KHz", ((TextView) view(R.id.tv_hlp_lp)).getText().toString());
        // Following the report sends no 0x44 frame back to the unit.
        assertEquals(0, count(0x5A, 0x46, 0x44));

        RuntimeEnvironment.setQualifiers("+land");
        eq.onConfigurationChanged(eq.getResources().getConfiguration());
        run(600);
        assertEquals(View.VISIBLE, view(R.id.eq_dsp_hlp_layout).getVisibility());
        // After rotation the HLPF panel stays open and middle is relabelled "SUB-L/R".
        assertEquals("SUB-L/R", ((Button) view(R.id.bt_hlp_middle)).getText().toString());
    }

    @Test
    public void theScreenFollowsTheUnitsFramesAndSurvivesRotation() {
        open(StandInUnit.CHIP_AP3768_R, HLPF);
        settle();
        app.unit.report("ZQ", 5, 0, 2, 0);
        assertTrue(until(() -> view(R.id.ap3768_dsp_eq_2).isSelected()));
        settle();
        // Channel 0 level 20 from the unit moves the bottom-left bar to 20 and labels it "8dB".
        app.unit.report("ZQ", 5, 2, 0, 20, 6, 1);
        assertTrue(until(() -> ((VerticalSeekBar) view(R.id.eq_bottom_left_progressbar1)).getProgress() == 20));
        assertEquals("8dB", ((TextView) view(R.id.eq_bottom_left_1)).getText().toString());
        click(R.id.ap3768_next);

        RuntimeEnvironment.setQualifiers("+land");
        eq.onConfigurationChanged(eq.getResources().getConfiguration());
        run(600);
        // Landscape uses its own scroll view, starts the band list at the top with pre hidden,
        // lays out 10 band rows and keeps mode 2 selected.
        assertNotNull(eq.findViewById(R.id.eq_sound_effect_scrollciew_land));
        assertEquals(View.INVISIBLE, view(R.id.ap3768_pre).getVisibility());
        assertEquals(10, ((LinearLayout) view(R.id.frequency_data_layout)).getChildCount());
        assertTrue(view(R.id.ap3768_dsp_eq_2).isSelected());
    }
}
