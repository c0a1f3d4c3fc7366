/*
 * Feeds radio frames through CommandSender.recordPacket under command id 4, then reads the results
 * from the PtyStore radio state and from DeviceManager's stereo, LOC and RDS values. Each frame is
 * 'Z', 'R' with a length byte, and the first payload byte picks the kind: 1 band, 2 frequency, 3
 * RDS flags, 4 stereo, 5 LOC. The band frame sets the band list and current band that the
 * frequency and seek mappings depend on, so those tests send one first.
 */
package model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvotix.treo.CommandSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import device.DeviceManager;

/** Radio frames (cmdId 4) as CommandSender.recordPacket hands them to the model. */
@RunWith(RobolectricTestRunner.class)
public class PtyStoreTest {

    /**
     * Shared through DeviceManager, so state from one frame is still there for the next frames in
     * a test.
     */
    private final PtyStore radio = DeviceManager.getInstance().getRadioState();

    static byte[] frame(int... payload) {
        byte[] f = new byte[3 + payload.length];
        // The length byte counts every byte after itself.
        f[0] = (byte) (f.length - 1);
        f[1] = 'Z';
        f[2] = 'R';
        for (int i = 0; i < payload.length; i++) {
            f[3 + i] = (byte) payload[i];
        }
        return f;
    }

    /** Band frame: count 5, band index, kind, number, frequency, six presets, tuned slot, AF, TA, PTY, ST, LOC. */
    static byte[] bandFrame(int index, int kind, int number, int frequency, int[] presets, int slot, int st, int loc) {
        // 25 payload bytes. The frequency and each preset go high byte first, and AF 1, TA 0 and
        // PTY 9 are fixed.
        int[] p = new int[25];
        p[0] = 1;
        p[1] = 5;
        p[2] = index;
        p[3] = kind;
        p[4] = number;
        p[5] = frequency >> 8;
        p[6] = frequency & 0xFF;
        for (int i = 0; i < 6; i++) {
            p[7 + i * 2] = presets[i] >> 8;
            p[8 + i * 2] = presets[i] & 0xFF;
        }
        p[19] = slot;
        p[20] = 1;
        p[21] = 0;
        p[22] = 9;
        p[23] = st;
        p[24] = loc;
        return frame(p);
    }

    @Test
    public void bandFrameFillsTheCurrentBandAndTheStereoAndLocModes() {
        int[] presets = {531, 603, 999, 1404, 1602, 531};
        // Tuned slot 3 raises the third flag (index 2). Band 3 of kind 1 reads as AM-1 and not FM,
        // and the AM frequency 999 formats without decimals.
        CommandSender.recordPacket(4, bandFrame(3, 1, 1, 999, presets, 3, 1, 1));

        assertEquals(5, radio.getBandList().size());
        assertEquals(3, radio.getBandIndex());
        StationInfo band = radio.getBandList().get(3);
        assertEquals("AM-1", band.getBandName() + "-" + band.getBandNumber());
        assertArrayEquals(presets, band.getPresets());
        assertArrayEquals(new int[]{0, 0, 1, 0, 0, 0}, band.getSelectedFlags());
        assertFalse(radio.isFm());
        assertEquals(999, radio.getFrequency());
        assertEquals(1, radio.getAf());
        assertEquals(0, radio.getTa());
        assertEquals(9, radio.getPty());
        assertEquals(1, DeviceManager.getInstance().stereoMode);
        assertEquals(1, DeviceManager.getInstance().locMode);
        assertEquals(1, radio.getStMode());
        assertEquals("999", CommandSender.formatFrequency(radio.getFrequency(), radio.isFm()));

        // Kinds 4 and 5 with value 0 clear stereo and LOC.
        CommandSender.recordPacket(4, frame(4, 0));
        CommandSender.recordPacket(4, frame(5, 0));
        assertEquals(0, DeviceManager.getInstance().stereoMode);
        assertEquals(0, DeviceManager.getInstance().locMode);
    }

    @Test
    public void aSmallerBandCountDropsBandsAndTheIndexStaysInTheList() {
        CommandSender.recordPacket(4, bandFrame(4, 1, 2, 603, new int[6], 0, 0, 0));
        byte[] two = bandFrame(4, 0, 2, 9000, new int[6], 0, 0, 0);
        // two[4] is the band count byte (payload index 1). Lowering it to 2 trims the list and
        // pulls index 4 down to 1, and kind 0 makes the band FM.
        two[4] = 2;
        CommandSender.recordPacket(4, two);

        assertEquals(2, radio.getBandList().size());
        assertEquals(1, radio.getBandIndex());
        assertTrue(radio.isFm());
    }

    @Test
    public void frequencyAndRdsFramesUpdateTheState() {
        CommandSender.recordPacket(4, bandFrame(0, 0, 1, 8750, new int[]{8750, 9150, 9550, 9950, 10350, 10750}, 1, 0, 0));
        // Kind 2 carries only the frequency, high byte first; FM 10110 formats as "101.10".
        CommandSender.recordPacket(4, frame(2, 10110 >> 8, 10110 & 0xFF));
        assertEquals(10110, radio.getFrequency());
        assertEquals("101.10", CommandSender.formatFrequency(radio.getFrequency(), radio.isFm()));

        // Kind 3 payload: AF, TA, selected PTY and RDS mode.
        CommandSender.recordPacket(4, frame(3, 0, 1, 17, 0));
        assertEquals(0, radio.getAf());
        assertEquals(1, radio.getTa());
        assertEquals(17, radio.getSelected());
        assertEquals(0, DeviceManager.getSettings().getRdsMode());
        CommandSender.recordPacket(4, frame(3, 1, 1, 17, 1));
        assertEquals(1, DeviceManager.getSettings().getRdsMode());
    }

    @Test
    public void seekPositionsMapToChannelsOfTheBandBothWays() {
        CommandSender.recordPacket(4, bandFrame(0, 0, 1, 8750, new int[6], 0, 0, 0));
        // FM 8750 to 10800 in 205 steps gives 10 per step, so (10000 - 8750) / 10 = 125. 10004
        // rounds down to 125, and out-of-range frequencies clamp to 0 or the max.
        assertEquals(205, radio.getProgressMax());
        assertEquals(8750, radio.progressToFrequency(0));
        assertEquals(10800, radio.progressToFrequency(radio.getProgressMax()));
        assertEquals(125, radio.frequencyToProgress(10000));
        assertEquals(125, radio.frequencyToProgress(10004));
        assertEquals(0, radio.frequencyToProgress(100));
        assertEquals(radio.getProgressMax(), radio.frequencyToProgress(20000));

        // The AM band has 122 steps. The current 1620 and the preset 531 both map to progress and
        // back unchanged.
        CommandSender.recordPacket(4, bandFrame(3, 1, 1, 1620, new int[6], 0, 0, 0));
        assertEquals(122, radio.getProgressMax());
        assertEquals(1620, radio.progressToFrequency(radio.getProgress()));
        assertEquals(531, radio.progressToFrequency(radio.frequencyToProgress(531)));
    }

    @Test
    public void thePtyPickCarriesTheCurrentTaAndAf() {
        // Sets AF 1, TA 0 and RDS 1. Picking PTY 24 then sets the radio's PTY and carries TA 0 as
        // the category and AF 1 as the region.
        CommandSender.recordPacket(4, frame(3, 1, 0, 0, 1));
        PtyStore store = DeviceManager.getInstance().getPtyStore();
        store.setSelected(24);
        assertEquals(0, store.getCategory());
        assertEquals(1, store.getRegion());
        assertEquals(24, radio.getPty());
    }
}
