/*
 * Checks how DeviceManager decodes frames into its chip and device predicates and into the
 * EqSettings, DspData and DeviceState it holds. frame builds a frame from a length byte, two type
 * letters and the payload bytes. identify sends an identity frame whose later bytes give device
 * type 2, platform type 7 and the ids 0x21 and 0x22 used by the frame predicates. Every test works
 * on the one shared instance and its static state, so each test sends the frames it asserts on
 * instead of relying on test order.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The identity frame decides every chip and device predicate; the other frames fill the model. */
public class DeviceManagerTest {

    private static final DeviceManager DM = DeviceManager.getInstance();

    static byte[] frame(char t0, char t1, int... payload) {
        byte[] f = new byte[3 + payload.length];
        // The length byte counts everything after itself: a payload of 9 bytes makes a 12-byte
        // frame with 11 here.
        f[0] = (byte) (f.length - 1);
        f[1] = (byte) t0;
        f[2] = (byte) t1;
        for (int i = 0; i < payload.length; i++) {
            // Values above 127, such as 238 or 0xEE, wrap to negative bytes; the asserts that read
            // 238 back show the decoder treats bytes as unsigned.
            f[3 + i] = (byte) payload[i];
        }
        return f;
    }

    static void identify(int chip, int home, int dsp, int labels, int more) {
        // The payload order is chip, home flags, DSP flags, label flags and more flags, then
        // device type, platform type and the two ids.
        DM.onFrame(9, frame('Z', 'I', chip, home, dsp, labels, more, 2, 7, 0x21, 0x22));
    }

    /** The chip predicates that hold, in ModeActivity.openEqActivity's order. */
    private static String chipPredicates() {
        // Position i in this array is reported as i + 1, so a chip code matching its position
        // appears as its own number; for example chip 6 gives "6" through isAp3768Fy6Chip.
        boolean[] holds = {DeviceManager.isEq3ChipR(), DeviceManager.isEq3ChipL(), DeviceManager.isEq3ChipM(),
                DeviceManager.isEq3ChipN(), DeviceManager.isEq2Chip(), DeviceManager.isAp3768Fy6Chip(),
                DeviceManager.isAp3768ChipH(), DeviceManager.isAp3768ChipR(), DeviceManager.isAp3768ChipC(),
                DeviceManager.isFy5Chip(), DeviceManager.isEqChip()};
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < holds.length; i++) {
            if (holds[i]) {
                names.append(i + 1);
            }
        }
        // The string is empty when no predicate holds.
        return names.toString();
    }

    @Test
    public void eachChipCodeMakesExactlyItsPredicateTrue() {
        for (int chip = 0; chip <= 12; chip++) {
            identify(chip, 0, 0, 0, 0);
            // Codes 1 to 11 make only their own predicate true, and 0 and 12 make none true, yet
            // getChipType still returns the raw code.
            assertEquals("chip " + chip, chip >= 1 && chip <= 11 ? "" + chip : "", chipPredicates());
            assertEquals(chip, DeviceManager.getChipType());
        }
    }

    @Test
    public void identityKeepsTheFormerChipWhenTooShort() {
        identify(6, 0, 0, 0, 0);
        // This frame has only two payload bytes, too few for a full identity, so chip 6 stays.
        DM.onFrame(9, frame('Z', 'I', 1, 0));
        assertTrue(DeviceManager.isAp3768Fy6Chip());
    }

    @Test
    public void homeFlagsFollowTheirBits() {
        identify(1, 0x01, 0, 0, 0);
        assertTrue(DeviceManager.supportsModeSwitch());
        assertFalse(DeviceManager.hasNoBuiltInEq());
        // With 0x01 clear, mode switching turns off, while 0x02, 0x04 and 0x08 light the other
        // three home predicates.
        identify(1, 0x02 | 0x04 | 0x08, 0, 0, 0);
        assertFalse(DeviceManager.supportsModeSwitch());
        assertTrue(DeviceManager.hasNoBuiltInEq());
        assertTrue(DeviceManager.isSourceLocked());
        assertTrue(DeviceManager.isTopLayoutHidden());
        // 0x30 sets both fixed and no-sound, and the subwoofer pair comes from the top two bits,
        // 0xC0.
        identify(1, 0x30, 0, 0, 0);
        assertTrue(DeviceManager.isFixed() && DeviceManager.isNoSound());
        assertFalse(DeviceManager.isSubwoofer() || DeviceManager.isSubMode());
        identify(1, 0xC0, 0, 0, 0);
        assertTrue(DeviceManager.isSubwoofer() && DeviceManager.isSubMode());
        // These come from the identity's sixth and seventh payload bytes, not from the flags.
        assertEquals(2, DeviceManager.getDeviceType());
        assertEquals(7, EqSettings.platformType);
    }

    @Test
    public void dspFlagsAnswerUnderEveryScreensName() {
        identify(6, 0, 0x01, 0, 0);
        // DSP flag 0x01 alone gives 7900 and none of the other predicates checked here.
        assertTrue(DeviceManager.is7900());
        assertFalse(DeviceManager.is7604() || DeviceManager.isAdvanced() || DeviceManager.hasHlpf());
        // Several predicates answer to the same flags under different names, so they are checked
        // in groups.
        identify(6, 0, 0x02 | 0x08 | 0x40, 0, 0);
        assertTrue(DeviceManager.is7604() && DeviceManager.isAdvanced());
        assertTrue(DeviceManager.isFy() && DeviceManager.isFyType());
        assertTrue(DeviceManager.isReduced() && DeviceManager.hasNoElectronic() && DeviceManager.isLegacyProtocol());
        assertFalse(DeviceManager.is7900() || DeviceManager.isFy3() || DeviceManager.hasWideEq());
        identify(6, 0, 0x04 | 0x10 | 0x20 | 0x80, 0, 0);
        assertTrue(DeviceManager.hasHlpf() && DeviceManager.isPad());
        assertTrue(DeviceManager.isFy3());
        assertTrue(DeviceManager.hasWideEq() && DeviceManager.usesPresetBands());
        assertTrue(DeviceManager.is5301() && DeviceManager.isDsp5301() && DeviceManager.useDsp5301Layout());
        // Label flags 0x0F turn on the serial, sub-label, soft-label and special-DSP groups, but
        // not balance.
        identify(7, 0, 0, 0x0F, 0);
        assertTrue(DeviceManager.showSerial() && DeviceManager.showsSerial());
        assertTrue(DeviceManager.hasSubLabels() && DeviceManager.hasCenter());
        assertTrue(DeviceManager.hasSoftLabel() && DeviceManager.usesSoftMode());
        assertTrue(DeviceManager.isSpecialDsp() && DeviceManager.resetsFromMcu());
        assertFalse(DeviceManager.isBalanceSupported() || DeviceManager.isBalanceDisabled());
        identify(10, 0, 0, 0x30 | 0x40 | 0x80, 0x01);
        assertTrue(DeviceManager.isBalanceSupported() && DeviceManager.isBalanceDisabled());
        assertTrue(DM.isColorAdjustable());
        assertTrue(DeviceManager.isFullMode() && DeviceManager.isSimpleMode());
        // showSerial turns false because this frame sets only the high nibble of the label flags,
        // while 0x0F made it true.
        assertFalse(DeviceManager.showSerial());
    }

    @Test
    public void frameDevicePredicatesUseTheIdsOfTheIdentity() {
        identify(7, 0, 0, 0, 0);
        // 0x21 is the identity's first id and 0x22 its second.
        assertTrue(DeviceManager.isMcuType(0x21) && DeviceManager.matchesDevice(0x21));
        assertFalse(DeviceManager.isMcuType(5) || DeviceManager.isMcuType(0x22));
        assertTrue(DeviceManager.acceptsFrame((byte) 0x22) && DeviceManager.matchesAltDevice((byte) 0x22));
        assertFalse(DeviceManager.acceptsFrame((byte) 0x21));
        // Player frames come from 5 or from the first id; the second id is not accepted as one.
        assertTrue(DeviceManager.isPlayerFrame((byte) 5) && DeviceManager.isPlayerFrame((byte) 0x21));
        assertTrue(DeviceManager.isPresetCommand((byte) 0x21));
        assertFalse(DeviceManager.isPlayerFrame((byte) 0x22));
    }

    @Test
    public void sourceFramesSetTheCurrentSourceAndTiles() {
        int[] payload = new int[19];
        payload[0] = 4;
        // Payload byte 0 is the current source, and the next 18 bytes are one flag per tile.
        payload[1 + 0] = 1;
        payload[1 + 3] = 1;
        payload[1 + 17] = 1;
        DM.onFrame(2, frame('Z', 'S', payload));
        EqSettings eq = DeviceManager.getEqSettings();
        assertEquals(4, eq.getCurrentSource());
        assertEquals(1, eq.getSourceFlags()[0]);
        assertEquals(0, eq.getSourceFlags()[1]);
        assertEquals(1, eq.getSourceFlags()[3]);
        assertEquals(1, eq.getSourceFlags()[17]);
        // The short ZB frame changes only the current source; the tile flags stay as they were.
        DM.onFrame(7, frame('Z', 'B', 9));
        assertEquals(9, eq.getCurrentSource());
        assertEquals(1, eq.getSourceFlags()[3]);
    }

    @Test
    public void usbFrameSetsUsbIn() {
        DM.onFrame(1, frame('Z', 'U', 1));
        assertTrue(DeviceManager.getEqSettings().getUsbStatus().isUsbIn());
        DM.onFrame(1, frame('Z', 'U', 0));
        assertFalse(DeviceManager.getEqSettings().getUsbStatus().isUsbIn());
    }

    @Test
    public void volumeFrameFillsDspDataAndNavigation() {
        DM.onFrame(5, frame('Z', 'V', 12, 3, 11, 0, 30, 14, 14, 1));
        DspData d = DeviceManager.getDspData();
        assertEquals(12, d.getVolume());
        assertEquals(3, d.getLowLevel());
        assertEquals(11, d.getHighLevel());
        assertEquals(0, d.getSourceMode());
        assertEquals(0, DM.getStereoscopicState());
        assertEquals(30, d.getMaxVolume());
        assertEquals(1, DeviceManager.getEqSettings().getNavState());
        // In a shorter frame, fields past its end keep their values, so max volume stays 30 while
        // volume and stereoscopic state change.
        DM.onFrame(5, frame('Z', 'V', 13, 3, 11, 1));
        assertEquals(13, d.getVolume());
        assertEquals(1, DM.getStereoscopicState());
        assertEquals(30, d.getMaxVolume());
    }

    @Test
    public void eq3FrameFillsSettingsAndLeaves238BandsAlone() {
        EqSettings eq = DeviceManager.getSettings();
        // Pad position bytes 13 and 7 read back as 3 and -3, loudness is 1, band values 5 to 8
        // make band 3 equal 8, the band maxima end in 238, and bottom mode is 0.
        DM.onFrame(3, frame('Z', 'E', 13, 7, 1, 2, 5, 6, 7, 8, 2, 12, 12, 12, 238, 0));
        assertEquals(2, eq.getPreset());
        assertEquals(1, eq.getLoudness());
        assertEquals(2, eq.getCutOff());
        assertEquals(3.0f, eq.getPadModel().getPosX(), 0);
        assertEquals(-3.0f, eq.getPadModel().getPosY(), 0);
        assertEquals(8, eq.getBandValue(3));
        assertEquals(238, eq.getBandMaxes()[3]);
        assertEquals(0, eq.getBottomMode());
        // Band values of 238 are skipped, so band 1 keeps 6 while band 0 takes 9; loudness and
        // bottom mode, by contrast, store 238 as it is.
        DM.onFrame(3, frame('Z', 'E', 10, 10, 238, 0, 9, 238, 238, 238, 2, 12, 12, 12, 12, 0xEE));
        assertEquals(9, eq.getBandValue(0));
        assertEquals(6, eq.getBandValue(1));
        assertEquals(238, eq.getLoudness());
        assertEquals(0xEE, eq.getBottomMode());
    }

    @Test
    public void toneFramesReachTheHomeSlidersOnlyOnModeSwitchUnits() {
        EqSettings eq = DeviceManager.getEqSettings();
        identify(7, 0, 0, 0, 0);
        // Read first because the earlier value is whatever a previous test left behind.
        int bassMax = eq.getBassMax();
        // Without home flag 0x01 the tone frame is ignored, and bassMax keeps its value.
        DM.onFrame(6, frame('Z', 'Q', 5, 0x03, 9, 99));
        assertEquals(bassMax, eq.getBassMax());
        identify(7, 0x01, 0, 0, 0);
        // Byte 1 picks the slider (0x02 volume, 0x03 bass, 0x0a treble), and the next two bytes
        // give its value and maximum.
        DM.onFrame(6, frame('Z', 'Q', 5, 0x02, 25, 40));
        DM.onFrame(6, frame('Z', 'Q', 5, 0x03, 9, 20));
        DM.onFrame(6, frame('Z', 'Q', 5, 0x0a, 4, 14));
        assertEquals(25, eq.getVolume());
        assertEquals(40, eq.getVolumeMax());
        assertEquals(9, eq.getBass());
        assertEquals(20, eq.getBassMax());
        assertEquals(4, eq.getTreble());
        assertEquals(14, eq.getTrebleMax());
    }

    @Test
    public void presetFramesCountOnlyFromTheDspOrTheMcu() {
        identify(7, 0, 0, 0, 0);
        // Sub-command 0 from source 5 sets preset, preset index and sound effect together, all to
        // 3.
        DM.onFrame(6, frame('Z', 'Q', 5, 0, 3, 0));
        assertEquals(3, DM.getEqPreset());
        assertEquals(3, DM.getEqPresetIndex());
        assertEquals(3, DM.getSoundEffect());
        // From the second id the frame is ignored; from the first id it counts.
        DM.onFrame(6, frame('Z', 'Q', 0x22, 0, 4, 0));
        assertEquals(3, DM.getEqPreset());
        DM.onFrame(6, frame('Z', 'Q', 0x21, 0, 4, 0));
        assertEquals(4, DM.getEqPreset());
        // Sub-command 1 does not touch the preset.
        DM.onFrame(6, frame('Z', 'Q', 5, 1, 6, 0));
        assertEquals(4, DM.getEqPreset());
        // A value of 10 is stored as 8.
        DM.onFrame(6, frame('Z', 'Q', 5, 0, 10, 0));
        assertEquals(8, DM.getEqPreset());
    }

    @Test
    public void eqChipFramesFillModeBandDspBalanceAnd3d() {
        identify(11, 0, 0, 0, 0);
        EqSettings eq = DeviceManager.getSettings();
        // On the EQ chip, sub-command 0 sets the current mode.
        DM.onFrame(6, frame('Z', 'Q', 5, 0, 3, 0));
        assertEquals(3, EqSettings.currentMode);
        // Band 2 of mode 3: frequency 1000 sent as high byte then low byte, raw gain 18 (point
        // gain 6), filter type 4 and Q 25.
        DM.onFrame(6, frame('Z', 'Q', 5, 1, 2, 1000 >> 8, 1000 & 0xFF, 18, 4, 25));
        // Band data is kept per mode, so mode 3 is applied before reading it, and mode 0 still
        // shows its own filter type.
        eq.applyMode(3);
        assertEquals(1000, eq.getFrequency(2));
        assertEquals(18f, eq.getGain(2), 0);
        assertEquals(6f, eq.getPointValue(2).gain, 0);
        assertEquals(4, eq.getFilterType(2));
        assertEquals(25, eq.getQ(2));
        eq.applyMode(0);
        assertEquals(1, eq.getFilterType(2));
        // Sub-command 2 carries four DSP parameters followed by the DSP state.
        DM.onFrame(6, frame('Z', 'Q', 5, 2, 60, 3, 10, 20, 1));
        assertEquals(60, eq.getDspParams()[0]);
        assertEquals(20, eq.getDspParams()[3]);
        assertEquals(1, eq.getDspState());
        // Sub-command 3 carries twelve bytes read as four rows of three balance values.
        DM.onFrame(6, frame('Z', 'Q', 5, 3, 1, 2, 0, 3, 4, 1, 5, 6, 0, 7, 8, 1));
        assertEquals(1, EqSettings.balanceParams[0][0]);
        assertEquals(4, EqSettings.balanceParams[1][1]);
        assertEquals(8, EqSettings.balanceParams[3][1]);
        assertEquals(1, EqSettings.balanceParams[3][2]);
        DM.onFrame(6, frame('Z', 'Q', 5, 5, 1));
        assertEquals(1, eq.get3dState());
        // From the second id the 3D state is not changed.
        DM.onFrame(6, frame('Z', 'Q', 0x22, 5, 0));
        assertEquals(1, eq.get3dState());
    }

    @Test
    public void statusFrameTellsPowerBluetoothMicAndSwc() {
        DeviceState state = DeviceManager.getDeviceState();
        // Bit 0x01 shows power and 0x08 gives SWC, while 0x02 and 0x04 together give Bluetooth
        // mode and mic. Each status frame sets all four from its own bits, so the second frame
        // clears power and SWC.
        state.handleStatusBytes(frame('Z', 'T', 0x01 | 0x08));
        assertTrue(state.isPowerVisible());
        assertFalse(state.isBtModeSupported() || state.isMicSupported());
        assertTrue(state.isSwcSupported());
        state.handleStatusBytes(frame('Z', 'T', 0x06));
        assertFalse(state.isPowerVisible() || state.isSwcSupported());
        assertTrue(state.isBtModeSupported() && state.isMicSupported());
    }
}
