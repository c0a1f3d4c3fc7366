/*
 * Tests PtyListActivity opened from the radio screen's PTY button once the radio screen shows
 * 95.50. Picking a row closes the list and sends a PTY frame through CommandSender.commandBuffer.
 * That frame also carries the AF setting held by DeviceManager's radio state. The test then checks
 * what the unit received and the radio state that follows its reply.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.last;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.widget.ListView;
import android.widget.TextView;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import device.DeviceManager;
import standin.SourceUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class PtyListActivityTest {
    private HomeDriver app;

    @After
    public void close() {
        app.close();
    }

    private PtyListActivity openFromRadio() {
        RadioActivity radio = SourceScreens.open(app, RadioActivity.class).get();
        // Waits for the tuner's frequency report, so the radio screen is filled in before the
        // button is clicked.
        assertTrue(until(() -> "95.50".equals(text(radio, R.id.radio_frequency_show_3))));
        click(radio, R.id.radio_rds_pty);
        Intent intent = shadowOf(radio).getNextStartedActivity();
        return Robolectric.buildActivity(PtyListActivity.class, intent).setup().get();
    }

    private static int rowColor(ListView list, int row) {
        TextView item = list.getAdapter().getView(row, null, list).findViewById(R.id.pty_item);
        return ((ColorDrawable) item.getBackground()).getColor();
    }

    @Test
    public void pickingAPtySendsItWithTheRdsSwitchesAndCloses() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        PtyListActivity pty = openFromRadio();
        SourceUnit tuner = SourceUnit.of(app.unit);
        ListView list = pty.findViewById(R.id.pty_list);
        // The list has 32 PTY rows, and row 11 is "ROCK M".
        assertEquals(32, list.getAdapter().getCount());
        assertEquals("ROCK M", ((TextView) list.getAdapter().getView(11, null, list).findViewById(R.id.pty_item)).getText().toString());
        // Row 11 starts in color_ap3768 and the others in colorBlue; once row 11 is clicked it
        // turns colorBlue.
        assertEquals(pty.getColor(R.color.colorBlue), rowColor(list, 0));
        assertEquals(pty.getColor(R.color.color_ap3768), rowColor(list, 11));

        // Set before the click so the sent frame carries AF 1, which the unit then holds.
        DeviceManager.getInstance().getRadioState().setAf(1);
        list.performItemClick(list.getAdapter().getView(11, null, list), 11, 11);

        assertTrue(pty.isFinishing());
        assertEquals(pty.getColor(R.color.colorBlue), rowColor(list, 11));
        assertTrue(until(() -> tuner.pty == 11));
        // The last commandBuffer frame sent ends with the AF value, 1, and the picked PTY, 11.
        assertArrayEquals(new byte[]{0x5A, 0x46, CommandSender.SUB_PTY, 0, 1, 11}, last(app, CommandSender.commandBuffer));
        assertEquals(1, tuner.af);
        // The shared radio state shows PTY 11 only after the unit's reply is processed, hence the
        // wait.
        assertTrue(until(() -> DeviceManager.getInstance().getRadioState().getPty() == 11));
    }
}
