/*
 * Drives DspSettings through DeviceManager by feeding it raw frames, then checks the decoded
 * settings and the command frames the models build. Every test first injects an identity frame
 * whose chip and DSP flag bytes select the unit's variant. That frame yields a fresh DspSettings,
 * and later ZQ frames update that instance, so tests keep the object returned after the last
 * identity frame. Outgoing commands are compared byte for byte, and each starts with 0x5A 0x46 and
 * a command byte.
 */
package device;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import data.HlpData;
import data.PadModel;
import model.EqBands;

@RunWith(RobolectricTestRunner.class)
public class DspSettingsTest {
    /**
     * Sender ids written into the identity frame. ZQ frames whose first payload byte is 5 or MCU
     * are decoded, frames from 77 are dropped, and ALT frames are decoded in the coordinate and
     * loud-switch tests.
     */
    private static final int MCU = 1;
    private static final int ALT = 2;
    /**
     * Bits of the DSP flag byte, combined with | to pick the variant. With HLPF the pad is clamped
     * to ±7 and channels are numbered from 0; with REDUCED a reported mode 6 becomes 8.
     */
    private static final int F7900 = 0x01, F7604 = 0x02, HLPF = 0x04, FY = 0x08, REDUCED = 0x40;

    /** The unit reports its identity: chip FY6 with these DSP flags. */
    private static DspSettings unit(int chip, int dspFlags) {
        // Command id 9. Byte 0 counts the bytes after it (11), byte 3 is the chip, byte 5 the
        // flags, and bytes 10 and 11 are the MCU and ALT sender ids.
        DeviceManager.get().onFrame(9, new byte[]{11, 'Z', 'I', (byte) chip, 0, (byte) dspFlags, 0, 0, 0, 0, MCU, ALT});
        return DeviceManager.settings();
    }

    /**
     * Wraps the payload in a ZQ frame and feeds it under command id 6. The length byte is 2 +
     * payload length, so zq(5, 0, 4, 0) yields {6, 'Z', 'Q', 5, 0, 4, 0}.
     */
    private static void zq(int... payload) {
        byte[] f = new byte[3 + payload.length];
        f[0] = (byte) (2 + payload.length);
        f[1] = 'Z';
        f[2] = 'Q';
        for (int i = 0; i < payload.length; i++) {
            f[3 + i] = (byte) payload[i];
        }
        DeviceManager.get().onFrame(6, f);
    }

    @Test
    public void eachIdentityFrameStartsFromNewSettings() {
        DspSettings first = unit(6, HLPF);
        first.setEqMode(3);
        assertEquals(3, DeviceManager.getData().getEqMode());
        // A second, identical identity frame must replace the settings object, which drops mode 3.
        DspSettings second = unit(6, HLPF);
        assertTrue(first != second);
        assertEquals(0, second.currentMode());
    }

    @Test
    public void modeFramesFromTheDspOrItsMcuAreDecodedAndOthersIgnored() {
        DspSettings s = unit(6, HLPF);
        // The payload is source, subtype 0, mode and user preset. Source 5 and MCU both apply, and
        // the MCU frame's preset 1 leaves no preset active.
        zq(5, 0, 4, 0);
        assertEquals(4, s.getEqMode());
        zq(MCU, 0, 9, 1);
        assertEquals(9, s.getEqMode());
        assertEquals(1, s.getUserPreset());
        assertFalse(s.isPresetActive());
        // 77 is not a known sender, so the mode stays 9.
        zq(77, 0, 2, 0);
        assertEquals(9, s.getEqMode());
    }

    @Test
    public void aReducedUnitsMode6IsTheUserMode() {
        DspSettings s = unit(6, REDUCED);
        // On a REDUCED unit a reported mode 6 is stored as 8.
        zq(5, 0, 6, 0);
        assertEquals(8, s.getEqMode());
    }

    @Test
    public void presetModesLoadTheirCurveAndUserCurvesAreKept() {
        DspSettings s = unit(6, HLPF);
        EqBands.Band[] bands = DeviceManager.get().bands();
        // Mode 5 loads its preset curve into the shared bands. Mode 9 keeps the user's edits, so
        // gain 20 on band 2 survives a trip through preset 0, and going back to 9 reports user
        // preset 1.
        s.setEqMode(5);
        assertEquals("5", bands[0].getGainText());
        s.setEqMode(9);
        bands[2].setGain(20);
        s.setEqMode(0);
        assertEquals("0", bands[2].gainText());
        s.setEqMode(9);
        assertEquals(20, bands[2].getGain());
        assertEquals(1, s.getUserPreset());
    }

    @Test
    public void bandFramesUpdateTheBandAndItsCommandCarriesIt() {
        unit(6, FY | HLPF);
        // Subtype 1 payload: band 3, gain 18 (shown as "6"), 70, frequency 0x03E8 = 1000 ("1K"), Q
        // 20 ("Q2.0") and DSP index 2. The band's 0x40 command replays this payload from the band
        // number on.
        zq(5, 1, 3, 18, 70, 0x03, 0xE8, 20, 2);
        EqBands.Band band = DeviceManager.get().band(3);
        assertEquals(18, band.gain());
        assertEquals("6", band.getGainText());
        assertEquals(1000, band.getFreq());
        assertEquals("1K", band.getName());
        assertEquals("Q2.0", band.getQText());
        assertEquals(2, band.dspIndex());
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x40, 3, 18, 70, 0x03, (byte) 0xE8, 20, 2}, band.frame());
    }

    @Test
    public void channelFramesNameThePanelWhichIsChannel0To3WithHlpfAnd2To5Otherwise() {
        DspSettings s = unit(6, HLPF);
        // Subtype 2 payload: channel 1, level 20 ("8dB"), delay 9 and switch 0. With HLPF, index 1
        // is channels[1].
        zq(5, 2, 1, 20, 9, 0);
        PadModel.Channel ch = s.getPad().getChannels()[1];
        assertEquals(20, ch.getLevel());
        assertEquals("8dB", ch.getLevelText());
        assertEquals(9, ch.getDelay());
        assertEquals(0, ch.getSwitch());

        // Without HLPF the same index lands two places higher. Index 1 fills channels[3] with 80
        // ("30dB"), and channels[1] keeps 50.
        s = unit(7, 0);
        zq(5, 2, 1, 80, 3, 1);
        assertEquals(80, s.pad().channels()[3].gainA());
        assertEquals("30dB", s.pad().channels()[3].label());
        assertEquals(50, s.pad().channels()[1].gainA());
    }

    @Test
    public void theChannelCommandCarriesEverySwitch() {
        DspSettings s = unit(7, 0);
        PadModel pad = s.pad();
        // channelFrame(4) carries channel 4's gains 77 and 5. Its last byte gathers the switches:
        // 0x3B is 0b111011, with bit 2 clear for channel 2 switched off.
        pad.channels()[2].setValueA(0);
        pad.channels()[4].setGainA(77);
        pad.channels()[4].setGainB(5);
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x42, 4, 77, 5, 1, 0x3B}, pad.channelFrame(4));
    }

    @Test
    public void positionAndCoordinateFramesMoveThePoint() {
        DspSettings s = unit(6, FY | HLPF);
        // Subtype 3 picks a stored position, and 2 puts the point at -6, 6. Subtype 4 sends raw
        // coordinates offset by 7, so 10, 5 gives 3, -2 and the position reads -1.
        zq(5, 3, 2);
        assertEquals(2, s.getPad().getReportedPosition());
        assertEquals(-6f, s.getPad().getX(), 0);
        assertEquals(6f, s.getPad().getY(), 0);
        zq(5, 4, 10, 5);
        assertEquals(3f, s.getPad().getX(), 0);
        assertEquals(-2f, s.getPad().getY(), 0);
        assertEquals(-1, s.getPad().getPosition());

        // On chip 7 with no flags the offset is 25. A balance frame of 35, 25 gives 10, 0, and an
        // ALT frame with subtype 2 and 0, 50 gives -25, 25.
        s = unit(7, 0);
        zq(5, 5, 35, 25);
        assertEquals(10f, s.getPad().getBalance(), 0);
        assertEquals(0f, s.getPad().getFader(), 0);
        zq(ALT, 2, 0, 50);
        assertEquals(-25f, s.getPad().getX(), 0);
        assertEquals(25f, s.getPad().getY(), 0);
    }

    @Test
    public void thePadIsClampedToPlusMinus7On7900AndHlpfUnitsAnd25Otherwise() {
        PadModel pad = unit(6, F7900).getPad();
        // F7900 clamps 30, -30 to 7, -7. The coordinate command adds the offset back: 7 + 7 = 14
        // and -7 + 7 = 0.
        pad.setCoordinate(30, -30);
        assertEquals(7f, pad.getX(), 0);
        assertEquals(-7f, pad.getY(), 0);
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x43, 14, 0}, pad.coordinateCmd());
        pad = unit(6, HLPF).getPad();
        // HLPF clamps the thumb too: -9.5 becomes -7, while 3.5 is kept.
        pad.setThumbPos(-9.5f, 3.5f);
        assertEquals(-7f, pad.thumbX(), 0);
        assertEquals(3.5f, pad.thumbY(), 0);
        pad = unit(7, 0).getPad();
        // Other units clamp to ±25 on a pad 50 wide.
        pad.setCoordinates(30, -20);
        assertEquals(25f, pad.getX(), 0);
        assertEquals(-20f, pad.getY(), 0);
        assertEquals(50, pad.getPadWidth());
    }

    @Test
    public void positionsPutThePointOnTheirSpotAndOneAxisOutside42Way() {
        PadModel pad = unit(6, F7604 | FY | HLPF).getPad();
        // Position 4 sits at 6, 6, and setting that coordinate maps back to 4. The position
        // command carries the position and then the channel mode, 0 here.
        pad.setPosition(4, true);
        assertEquals(6f, pad.getX(), 0);
        assertEquals(6f, pad.getY(), 0);
        assertArrayEquals(new byte[]{0x5A, 0x46, 3, 4, 0}, pad.positionCmd());
        pad.setCoordinate(6, 6);
        assertEquals(4, pad.position());
        pad.setChannelMode(2);
        assertFalse(pad.isSingleRow());
        // With channel mode 2 the pad is not single row. Position 1 then sets only X, giving -6,
        // 0, and the command's last byte becomes 2.
        pad.setPosition(1, true);
        assertEquals(-6f, pad.getX(), 0);
        assertEquals(0f, pad.getY(), 0);
        assertArrayEquals(new byte[]{0x5A, 0x46, 3, 1, 2}, pad.getPositionCommand());
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x44, 2}, pad.channelModeFrame());
    }

    @Test
    public void hlpFramesSetTypeChannelModeAndTheSpeakersFilters() {
        DspSettings s = unit(6, F7604 | FY | HLPF);
        // Subtype 7 payload: type 4, channel mode 1, then the speaker filters. These are speaker
        // type 0, a zero byte, HP 80 Hz with slope 2, LP 0x1388 = 5000 ("5KHz") and a final 1.
        // After applyHlp, the 0x41 command repeats the payload from the speaker type on.
        zq(5, 7, 4, 1, 0, 0, 80, 2, 0x13, 0x88, 1);
        assertEquals(4, s.getCompensation().getType());
        assertEquals(1, s.getPad().getChannelMode());
        HlpData hlp = s.getHlpData();
        assertEquals(0, hlp.getSpeakType());
        assertEquals(80, hlp.getHpFreq());
        assertEquals(2, hlp.getHpSlope());
        assertEquals("5KHz", hlp.getLpFreqText());
        assertFalse(hlp.hasLp());
        assertEquals(4, hlp.getType());
        s.applyHlp();
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x41, 0, 0, 80, 2, 0x13, (byte) 0x88, 1}, hlp.toCommand());
    }

    @Test
    public void steppersWalkTheFrequencyTableAndSlopesStayInTheirTable() {
        DspSettings s = unit(6, FY | HLPF);
        HlpData hlp = s.getHlpData();
        // 90 is not in the table, so stepping up lands on 100. Two steps down from 100 reach 63,
        // so one entry lies between them.
        hlp.setHpFreq(90);
        s.stepHpFreq(true);
        assertEquals(100, hlp.getHpFreq());
        s.stepHighPassFrequency(false);
        s.stepHighPassFrequency(false);
        assertEquals(63, hlp.getHpFreq());
        s.stepLpFreq(true);
        assertEquals(20000, hlp.getLpFreq());
        // Five upward LP slope steps end at 2, inside the slope table.
        for (int i = 0; i < 5; i++) {
            s.stepLpSlope(true);
        }
        assertEquals(2, hlp.getLpSlope());
        unit(7, 0);
        // On chip 7 a slope of 3 is kept and reported as filter index 3.
        DeviceManager.settings().getHlpData().setLpSlope(3);
        assertEquals(3, DeviceManager.settings().hlpSettings().filterIndex());
    }

    @Test
    public void compensationFramesUpdateTheEffects() {
        DspSettings s = unit(6, HLPF);
        // Subtype 6 payload: compression 7, loudness 1, surround 0, then four bytes (3, 1, 4, 0)
        // held by the compressor. Each group goes back out in its own command, 0x45 and 0x46.
        zq(5, 6, 7, 1, 0, 3, 1, 4, 0);
        Compensation c = s.getEffects();
        assertEquals(7, c.getCompress());
        assertTrue(c.isLoudness());
        assertFalse(c.isSurround());
        assertEquals(3, s.compressor.sb1Level());
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x45, 7, 1, 0}, c.compressFrame());
        assertArrayEquals(new byte[]{0x5A, 0x46, 0x46, 3, 1, 4, 0}, c.sbCmd());
    }

    @Test
    public void theAlternativeDeviceReportsTheLoudSwitch() {
        DspSettings s = unit(9, F7900);
        // On chip 9 an ALT frame with subtype 3 sets the loud switch, and a source 5 frame with
        // subtype 3 sets the loud display value.
        zq(ALT, 3, 1);
        assertEquals(1, s.loudSwitch());
        zq(5, 3, 1);
        assertEquals(1, s.getLoudShow());
    }
}
