/*
 * Checks the filter settings in HlpData and the response that HLPView.levelAt computes from them.
 * unit(dspFlags) feeds DeviceManager a settings frame whose byte 5 holds the given flags, then
 * returns the HlpData that DeviceManager keeps. The setters on the view write into that same
 * object, and levelAt reads it.
 */
package com.ixvotix.treo.view;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import data.HlpData;
import device.DeviceManager;

@RunWith(RobolectricTestRunner.class)
public class HLPViewTest {

    private static HlpData unit(int dspFlags) {
        DeviceManager.get().onFrame(9, new byte[]{11, 'Z', 'I', 6, 0, (byte) dspFlags, 0, 0, 0, 0, 1, 2});
        return DeviceManager.settings().getHlpData();
    }

    @Test
    public void theSettersWriteTheCurrentSpeakersFiltersThatTheCurveFalls() {
        // With a 1000 Hz low pass at slope 3 and a 100 Hz high pass at slope 2, 500 Hz is flat. 50
        // Hz, one octave below, drops 12 dB, and 2000 Hz, one octave above, drops 24 dB; switching
        // the speaker type to 0 drops the low pass.
        HlpData hlp = unit(0x04);
        HLPView view = new HLPView(RuntimeEnvironment.getApplication());
        view.setSpeakType(1);
        view.setHlptype(3);
        view.setHlpHz(1000);
        hlp.setHpFreq(100);
        hlp.setHpSlope(2);
        assertEquals(1, hlp.getSpeakType());
        assertEquals(1000, hlp.getLpFreq());
        assertEquals(3, hlp.getLpSlope());
        assertEquals(0f, HLPView.levelAt(hlp, 500), 0.01);
        assertEquals(-12f, HLPView.levelAt(hlp, 50), 0.01);
        assertEquals(-24f, HLPView.levelAt(hlp, 2000), 0.01);
        assertEquals(-48f, HLPView.levelAt(hlp, 20000), 0.01);
        view.setSpeakType(0);
        assertEquals(0f, HLPView.levelAt(hlp, 20000), 0.01);
    }

    @Test
    public void onFyUnitsTheSlopesAre12And24AndA7604TweeterHasNoLowPass() {
        // With these flags and channel mode 1, a stored low-pass slope of 5 becomes 2, and speaker
        // type 0 keeps no low pass. For type 1, slope 1 drops 24 dB at 4000 Hz, two octaves above
        // 1000 Hz, which is 12 dB per octave.
        HlpData hlp = unit(0x02 | 0x04 | 0x08);
        DeviceManager.settings().getPad().setChannelMode(1);
        hlp.setSpeakType(0);
        hlp.setLpFreq(1000);
        hlp.setLpSlope(5);
        assertEquals(2, hlp.getLpSlope());
        assertEquals(0f, HLPView.levelAt(hlp, 4000), 0.01);
        hlp.setSpeakType(1);
        hlp.setLpFreq(1000);
        hlp.setLpSlope(1);
        assertEquals(-24f, HLPView.levelAt(hlp, 4000), 0.01);
    }
}
