package com.ixvotix.treo.view;

import static com.ixvotix.treo.HomeDriver.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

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
        Activity host = Robolectric.buildActivity(screen).setup().get();
        View button = host.findViewById(R.id.fb_vol);
        assertTrue(until(() -> button.getVisibility() == View.VISIBLE));
        button.performClick();
        assertEquals(View.VISIBLE, host.findViewById(R.id.volume_lay_vol).getVisibility());
        VerticalSeekBar slider = host.findViewById(R.id.volume_progressbar);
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

        int volume = app.unit.volume;
        home.findViewById(R.id.btn_add).performClick();
        assertTrue(until(() -> app.unit.volume == volume + 1));
        assertTrue(StandInUnit.is(app.lastReceived(0x5A, 0x46), CommandSender.defaultPacket));
        VerticalSeekBar slider = home.findViewById(R.id.volume_progressbar);
        assertEquals(volume + 1, slider.getProgress());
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
