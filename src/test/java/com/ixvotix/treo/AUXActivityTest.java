/*
 * Checks the AUX source screen on a unit driven through HomeDriver. With the unit's current source
 * set, the screen opened through SourceScreens shows the matching name and input picture, and its
 * back block finishes with an OK result carrying a fixed extra.
 */
package com.ixvotix.treo;

import static com.ixvotix.treo.SourceScreens.click;
import static com.ixvotix.treo.SourceScreens.same;
import static com.ixvotix.treo.SourceScreens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.ixvotix.atomic.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class AUXActivityTest {
    /**
     * Assigned at the start of each test, and released after each one by close().
     */
    private HomeDriver app;

    @After
    public void close() {
        app.close();
    }

    @Test
    public void theAuxScreenShowsItsSourcesNameAndPicture() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        // Source 3 is the one this test expects the screen to label "AUX".
        app.unit.currentSource = 3;
        AUXActivity aux = SourceScreens.open(app, AUXActivity.class).get();
        assertEquals("AUX", text(aux, R.id.tv_aux_mode_name));
        assertTrue(same(((ImageView) aux.findViewById(R.id.img_aux_input)).getDrawable(), aux, R.drawable.avin2));

        // block_btn acts as back: the screen finishes and hands back RESULT_OK with the result_key
        // extra.
        click(aux, R.id.block_btn);
        assertTrue(aux.isFinishing());
        assertEquals(AUXActivity.RESULT_OK, shadowOf(aux).getResultCode());
        assertEquals("result_value", shadowOf(aux).getResultIntent().getStringExtra("result_key"));
    }

    @Test
    public void theMicScreenShowsTheMicrophone() {
        app = new HomeDriver(StandInUnit.CHIP_EQ2);
        // Gives the unit sources 1 and 14 before selecting 14, so the same AUXActivity must switch
        // to the MIC name and picture.
        app.unit.sources(1, 14);
        app.unit.currentSource = 14;
        AUXActivity mic = SourceScreens.open(app, AUXActivity.class).get();
        assertEquals("MIC", text(mic, R.id.tv_aux_mode_name));
        assertTrue(same(((ImageView) mic.findViewById(R.id.img_aux_input)).getDrawable(), mic, R.mipmap.input_mic));
    }
}
