package com.ixvotix.treo;

import static com.ixvotix.treo.HomeDriver.until;
import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.lastKey;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.SourceUnit;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class USBandSDActivityTest {
    private HomeDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void theUsbScreenNamesItsSourceAndDrivesThePlayer() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        // Source 5 routes to this screen and labels it USB.
        app.unit.currentSource = 5;
        USBandSDActivity usb = SourceScreens.open(app, USBandSDActivity.class).get();
        assertEquals("USB", text(usb, R.id.tv_usb_mode_name));

        click(usb, R.id.music_buttom_play);
        // Play is expected to set playState to 1 with key 9; next and previous then move the track
        // to 1 and back to 0, the previous tap sending key 8.
        assertTrue(until(() -> SourceUnit.of(app.unit).playState == 1));
        assertEquals(9, lastKey(app));
        click(usb, R.id.music_buttom_next);
        assertTrue(until(() -> SourceUnit.of(app.unit).track == 1));
        click(usb, R.id.music_buttom_per);
        assertTrue(until(() -> SourceUnit.of(app.unit).track == 0));
        assertEquals(8, lastKey(app));

        click(usb, R.id.block_btn);
        assertTrue(usb.isFinishing());
        assertEquals(USBandSDActivity.RESULT_OK, shadowOf(usb).getResultCode());
    }

    @Test
    public void theSdScreenNamesItsSource() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        // Sources 1 and 6 are declared before 6 is made current; with source 6 the same screen
        // labels itself SD.
        app.unit.sources(1, 6);
        app.unit.currentSource = 6;
        USBandSDActivity sd = SourceScreens.open(app, USBandSDActivity.class).get();
        assertEquals("SD", text(sd, R.id.tv_usb_mode_name));
    }
}
