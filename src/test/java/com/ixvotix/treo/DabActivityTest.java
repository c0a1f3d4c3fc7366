/*
 * Drives the DAB screen on a unit that has sources 1, 4 and 9, with 9 current. @Before opens the
 * screen and waits until station 1's name shows. Channel buttons, next, previous and play each
 * send a key, which the test reads with lastKey. The screen then follows the unit's reply in
 * music_name and in the selected channel button. The preset list is an AlertDialog: the picked
 * item is sent as the unit's EQ mode and named on the button.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.lastKey;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.DspUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class DabActivityTest {
    private HomeDriver app;
    private DabActivity dab;

    @Before
    public void open() {
        app = new HomeDriver(StandInUnit.CHIP_AP3768_H);
        app.unit.sources(1, 4, 9);
        app.unit.currentSource = 9;
        dab = SourceScreens.open(app, DabActivity.class).get();
        // Waits for the unit's first report, so every test starts on station 1 with its button
        // selected.
        assertTrue(until(() -> "Station 1".equals(text(dab, R.id.music_name))));
    }

    @After
    public void close() {
        app.close();
    }

    /**
     * Reads the selected state that marks the current channel button.
     */
    private boolean selected(int id) {
        return dab.findViewById(id).isSelected();
    }

    @Test
    public void channelButtonsSelectTheUnitsChannel() {
        assertTrue(selected(R.id.radio_frequency_bottom_1));
        click(dab, R.id.radio_frequency_bottom_3);
        assertTrue(until(() -> "Station 3".equals(text(dab, R.id.music_name))));
        assertEquals(17, lastKey(app));
        assertTrue(selected(R.id.radio_frequency_bottom_3));
        assertFalse(selected(R.id.radio_frequency_bottom_1));

        // Next moves from channel 3 to 4; the two previous presses below then step back through 3
        // to station 2.
        click(dab, R.id.music_buttom_next);
        assertTrue(until(() -> selected(R.id.radio_frequency_bottom_4)));
        assertEquals(10, lastKey(app));
        click(dab, R.id.music_buttom_per);
        click(dab, R.id.music_buttom_per);
        assertTrue(until(() -> "Station 2".equals(text(dab, R.id.music_name))));
        assertEquals(8, lastKey(app));
    }

    @Test
    public void playScansAndTheStationLineShowsTheProgress() throws InterruptedException {
        click(dab, R.id.music_buttom_play);
        // While a scan runs, the station line shows a percentage; it returns to the station name
        // when the scan ends.
        assertTrue(until(() -> text(dab, R.id.music_name).endsWith("%")));
        assertEquals(12, lastKey(app));
        assertTrue(until(() -> "Station 1".equals(text(dab, R.id.music_name))));
        // The link outlives a quiet spell after the scan: the next key still reaches the unit.
        Thread.sleep(3000);
        click(dab, R.id.radio_frequency_bottom_2);
        assertTrue(until(() -> "Station 2".equals(text(dab, R.id.music_name))));
        assertEquals(16, lastKey(app));
    }

    @Test
    public void thePresetListSendsThePickAndNamesItOnTheButton() {
        assertEquals("Standard", text(dab, R.id.yx_btn_list));
        click(dab, R.id.yx_btn_list);
        AlertDialog list = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Item 5 of the list is Rock, and the unit's eqMode takes the same index, 5.
        shadowOf(list).clickOnItem(5);
        assertEquals("Rock", text(dab, R.id.yx_btn_list));
        assertTrue(until(() -> DspUnit.of(app.unit).eqMode == 5));
    }
}
