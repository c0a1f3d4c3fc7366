/*
 * Holds ten bands at fixed default frequencies. Their values come from the unit through decode,
 * from a mode through applyMode, or from the UI through the Band setters, and toCommand turns a
 * band into a command. Gain and EQ value use -1 for unset, which the getters read as the middle
 * (zeroGain and 59). applyMode tracks which user curve is shown, so its edited bands are copied
 * back before another mode replaces them.
 */
package model;

import device.DeviceManager;
import device.DspSettings;

/**
 * The EQ bands of an AP3768/FY6/FY5 unit. A band's gain is a bar progress 0..gainRange (0..48 on
 * wide-EQ units), the middle being 0 dB; wide-EQ units also keep an EQ value 0..119. Modes 0..7
 * load a preset curve; modes 8..10 are three user curves, kept while another mode is shown.
 */
public class EqBands {

    /** Gain bar range on HLPF, FY and 7900 units: progress - gainRange/2 dB. */
    public static int gainRange = 24;

    private static final int[] FREQS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};
    /**
     * Offsets in dB per band: added to zeroGain for the bar and doubled around 59 for the EQ
     * value.
     */
    private static final int[][] PRESETS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {3, 2, 1, 2, -1, -1, 0, 1, 2, 3},
            {-1, 0, 2, 3, 4, 3, 1, 0, -1, -1},
            {4, 3, 2, 1, -1, -1, 0, 2, 3, 4},
            {-2, -1, 0, 2, 4, 4, 3, 1, 0, -1},
            {5, 4, 2, 0, -1, 0, 2, 3, 4, 5},
            {6, 5, 3, 1, 0, 1, 3, 5, 6, 6},
            {5, 4, 1, 0, -2, 2, 1, 2, 4, 5}};

    private final Band[] bands = new Band[FREQS.length];
    /**
     * Saved user curves for modes 8..10 in rows 0..2; -1 entries were never set and read as the
     * middle.
     */
    private final int[][] userGains = new int[3][FREQS.length];
    private final int[][] userValues = new int[3][FREQS.length];
    /**
     * Row of the user curve now held in the bands, or -1 when a preset or nothing is shown.
     */
    private int activeUser = -1;

    public EqBands() {
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new Band(i);
        }
        reset();
        for (int u = 0; u < 3; u++) {
            for (int i = 0; i < bands.length; i++) {
                userGains[u][i] = -1;
                userValues[u][i] = -1;
            }
        }
    }

    /** Bar progress of 0 dB. */
    static int zeroGain() {
        // Wide-EQ units centre on 24 of 0..48; others on half of gainRange, which is 12 by
        // default.
        return DeviceManager.hasWideEq() ? 24 : gainRange / 2;
    }

    public Band[] items() {
        return bands;
    }

    public Band[] bands() {
        return bands;
    }

    public Band[] getItems() {
        return bands;
    }

    public Band band(int i) {
        return bands[i];
    }

    /**
     * Restores the default frequencies, Q 14 (shown as Q1.4) and type 1, and marks gain and EQ
     * value unset; the saved user curves are left alone.
     */
    public void reset() {
        for (int i = 0; i < bands.length; i++) {
            bands[i].freq = FREQS[i];
            bands[i].q = 14;
            bands[i].gain = -1;
            bands[i].eqValue = -1;
            bands[i].type = 1;
        }
    }

    /** Keeps the shown user curve, then loads the curve of mode. */
    public void applyMode(int mode) {
        // Copies the user curve being left back into its row before the bands are overwritten, so
        // edits made in modes 8..10 survive.
        if (activeUser >= 0) {
            for (int i = 0; i < bands.length; i++) {
                userGains[activeUser][i] = bands[i].gain;
                userValues[activeUser][i] = bands[i].eqValue;
            }
        }
        activeUser = -1;
        // Modes 0..7 load a preset and 8..10 a user curve; any other mode changes no band and
        // leaves no curve active.
        if (mode >= 0 && mode < PRESETS.length) {
            for (int i = 0; i < bands.length; i++) {
                // E.g. mode 6, band 0 (offset 6) on a non-wide unit: gain 12 + 6 = 18 and EQ value
                // 59 + 12 = 71; clamping keeps both inside their bar ranges.
                bands[i].gain = Math.max(0, Math.min(2 * zeroGain(), zeroGain() + PRESETS[mode][i]));
                bands[i].eqValue = Math.max(0, Math.min(119, 59 + 2 * PRESETS[mode][i]));
            }
        } else if (mode >= 8 && mode < 11) {
            activeUser = mode - 8;
            for (int i = 0; i < bands.length; i++) {
                bands[i].gain = userGains[activeUser][i];
                bands[i].eqValue = userValues[activeUser][i];
            }
        }
    }

    /** Kind 1: [5] band, [6] gain, [7] EQ value, [8][9] Hz, [10] Q, [11] type. */
    public void decode(byte[] f) {
        // The band index is a signed byte; a negative or over-range index drops the whole frame.
        int i = f[5];
        if (i < 0 || i >= bands.length) {
            return;
        }
        Band b = bands[i];
        // Each later field is taken only if the frame reaches it, so a short frame updates the
        // leading fields and keeps the rest.
        if (f.length > 6) {
            b.gain = f[6] & 0xFF;
        }
        if (f.length > 7) {
            b.eqValue = f[7] & 0xFF;
        }
        if (f.length > 9) {
            // Big-endian: bytes 0x03 0xE8 give 1000 Hz.
            b.freq = ((f[8] & 0xFF) << 8) | (f[9] & 0xFF);
        }
        if (f.length > 10) {
            b.q = f[10] & 0xFF;
        }
        if (f.length > 11) {
            b.type = f[11] & 0xFF;
        }
    }

    /** One band: centre frequency in Hz, Q in tenths, gain, EQ value and filter type 0..8. */
    public static class Band {
        final int index;
        int freq;
        int q;
        int gain = -1;
        int eqValue = -1;
        int type;

        Band(int index) {
            this.index = index;
        }

        public String getName() {
            // 1000 gives 1.0K and then 1K, 16000 gives 16K and 1500 gives 1.5K; below 1000 the
            // plain number is shown.
            if (freq >= 1000) {
                return (freq / 1000f + "K").replace(".0", "");
            }
            return freq + "";
        }

        /**
         * The alias methods from here on forward to the same few accessors under the names other
         * screens call.
         */
        public String name() {
            return getName();
        }

        public String getFrequencyText() {
            return getName();
        }

        public int getGain() {
            // An unset gain reads as 0 dB.
            return gain < 0 ? zeroGain() : gain;
        }

        public int gain() {
            return getGain();
        }

        public int getProgress() {
            return getGain();
        }

        public void setGain(int value) {
            gain = value;
        }

        public void setProgress(int value) {
            setGain(value);
        }

        public String getGainText() {
            // Shown in dB: e.g. gain 18 with a zero of 12 gives 6, and gain 6 gives -6.
            return "" + (getGain() - zeroGain());
        }

        public String gainText() {
            return getGainText();
        }

        public int getEqValue() {
            // 59 is the middle of the 0..119 range that applyMode uses.
            return eqValue < 0 ? 59 : eqValue;
        }

        public int level() {
            return getEqValue();
        }

        public void setEqValue(int value) {
            eqValue = value;
        }

        public void setProgressA(int value) {
            setEqValue(value);
        }

        public int getFreq() {
            return freq;
        }

        public int value() {
            return getFreq();
        }

        public int getFrequency() {
            return getFreq();
        }

        public void setFreq(int hz) {
            freq = hz;
        }

        public void setLevelA(int hz) {
            setFreq(hz);
        }

        public void setFrequency(int hz) {
            setFreq(hz);
        }

        public int getQ() {
            return q;
        }

        public int valueQ() {
            return getQ();
        }

        public void setQ(int value) {
            q = value;
        }

        public void setLevelB(int value) {
            setQ(value);
        }

        public String getQText() {
            // Q is kept in tenths: 14 shows as Q1.4.
            return "Q" + q / 10f;
        }

        public String qText() {
            return getQText();
        }

        public int getType() {
            return type;
        }

        public int dspIndex() {
            return getType();
        }

        public void setType(int value) {
            type = value;
        }

        public void setDspIndex(int value) {
            setType(value);
        }

        /** {Z, F, 0x40, band, gain, EQ value, Hz high, Hz low, Q, type}. */
        public byte[] toCommand() {
            // Unset gain and EQ value go out as their middle values. The frequency is split into
            // high byte then low, e.g. 1000 Hz as 0x03 and 0xE8, and each value is cut to its low
            // byte.
            return new byte[]{0x5A, 0x46, DspSettings.CMD_BAND, (byte) index, (byte) getGain(), (byte) getEqValue(),
                    (byte) (freq >> 8), (byte) freq, (byte) q, (byte) type};
        }

        public byte[] frame() {
            return toCommand();
        }

        public byte[] getCommand() {
            return toCommand();
        }

        public String toString() {
            return "band" + index + " " + freq + "Hz gain " + getGain() + " value " + getEqValue() + " q " + q + " type " + type;
        }
    }
}
