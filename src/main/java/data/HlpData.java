package data;

import device.DeviceManager;
import device.DspSettings;

/**
 * Crossover (high/low pass) settings: one HP and one LP filter (frequency in Hz and slope index)
 * for each speak type, and the speak type being edited. Slope index i stands for
 * getSlopeValues()[i] dB/octave, 0 = through.
 */
public class HlpData {

    /** Frequencies the steppers and pickers walk through, in Hz. */
    public static final int[] FREQS = {20, 25, 32, 40, 50, 63, 80, 100, 125, 160, 200, 250, 315, 400, 500, 630, 800,
            1000, 1250, 1600, 2000, 2500, 3150, 4000, 5000, 6300, 8000, 10000, 12500, 16000, 20000};
    public static final int MIN_FREQ = 20;
    public static final int MAX_FREQ = 20000;
    private static final int TYPES = 12;

    private final PadModel pad;
    private int speakType;
    private final int[] hpFreq = new int[TYPES];
    private final int[] lpFreq = new int[TYPES];
    private final int[] hpSlope = new int[TYPES];
    private final int[] lpSlope = new int[TYPES];

    public HlpData(PadModel pad) {
        this.pad = pad;
        reset();
    }

    /** The next frequency of FREQS above (up) or below hz, kept within the table. */
    public static int step(int hz, boolean up) {
        if (up) {
            for (int f : FREQS) {
                if (f > hz) {
                    return f;
                }
            }
            return MAX_FREQ;
        }
        for (int i = FREQS.length - 1; i >= 0; i--) {
            if (FREQS[i] < hz) {
                return FREQS[i];
            }
        }
        return MIN_FREQ;
    }

    /** 20 → "20Hz", 1500 → "1.5KHz". */
    public static String freqText(int hz) {
        if (hz >= 1000) {
            return (hz / 1000f + "K").replace(".0", "") + "Hz";
        }
        return hz + "Hz";
    }

    public void reset() {
        for (int i = 0; i < TYPES; i++) {
            hpFreq[i] = MIN_FREQ;
            lpFreq[i] = MAX_FREQ;
            hpSlope[i] = 0;
            lpSlope[i] = 0;
        }
    }

    public int getSpeakType() {
        return speakType;
    }

    public void setSpeakType(int type) {
        speakType = type >= 0 && type < TYPES ? type : 0;
    }

    /** FY5 numbering: channel mode × 4 + speak type. */
    public int getType() {
        return pad.getChannelMode() * 4 + speakType;
    }

    /** On FY units the -12/-24 dB slopes; elsewhere 6, 12 and 24 dB as well. */
    public int[] getSlopeValues() {
        return DeviceManager.isFy() ? new int[]{0, 12, 24} : new int[]{0, 6, 12, 24};
    }

    public int[] getSlopes() {
        return getSlopeValues();
    }

    /**
     * On 7604 outside 4.2-way mode the tweeter (speak type 0) has no low pass, and the subwoofer
     * (speak type 2 in 4.2-way and 2-way mode) has no high pass.
     */
    public boolean hasHp() {
        return !(DeviceManager.is7604() && speakType == 2 && pad.getChannelMode() < 2);
    }

    public boolean hasLp() {
        return !(DeviceManager.is7604() && speakType == 0 && pad.getChannelMode() > 0);
    }

    public boolean hasHighPass() {
        return hasHp();
    }

    public boolean hasLowPass() {
        return hasLp();
    }

    public int getHpFreq() {
        return hpFreq[speakType];
    }

    public int getLpFreq() {
        return lpFreq[speakType];
    }

    public void setHpFreq(int hz) {
        hpFreq[speakType] = Math.max(MIN_FREQ, Math.min(MAX_FREQ, hz));
    }

    public void setLpFreq(int hz) {
        lpFreq[speakType] = Math.max(MIN_FREQ, Math.min(MAX_FREQ, hz));
    }

    public void setHighPassFrequency(int hz) {
        setHpFreq(hz);
    }

    public void setLowPassFrequency(int hz) {
        setLpFreq(hz);
    }

    public int getHpSlope() {
        return hpSlope[speakType];
    }

    public int getLpSlope() {
        return lpSlope[speakType];
    }

    public int getHighPassSlope() {
        return getHpSlope();
    }

    public int getLowPassSlope() {
        return getLpSlope();
    }

    public void setHpSlope(int index) {
        hpSlope[speakType] = Math.max(0, Math.min(getSlopeValues().length - 1, index));
    }

    public void setLpSlope(int index) {
        lpSlope[speakType] = Math.max(0, Math.min(getSlopeValues().length - 1, index));
    }

    public String getHpFreqText() {
        return freqText(getHpFreq());
    }

    public String getLpFreqText() {
        return freqText(getLpFreq());
    }

    public String getHighPassText() {
        return getHpFreqText();
    }

    public String getLowPassText() {
        return getLpFreqText();
    }

    public int getHpMin() {
        return MIN_FREQ;
    }

    public int getHpMax() {
        return MAX_FREQ;
    }

    public int getLpMin() {
        return MIN_FREQ;
    }

    public int getLpMax() {
        return MAX_FREQ;
    }

    /** {Z, F, 0x41, speak type, HP Hz high, low, HP slope, LP Hz high, low, LP slope}. */
    public byte[] toCommand() {
        int hp = getHpFreq();
        int lp = getLpFreq();
        return new byte[]{0x5A, 0x46, DspSettings.CMD_HLP, (byte) speakType, (byte) (hp >> 8), (byte) hp, (byte) getHpSlope(),
                (byte) (lp >> 8), (byte) lp, (byte) getLpSlope()};
    }

    /** Speak type, HP Hz (2 bytes), HP slope, LP Hz (2 bytes), LP slope from f[offset] on. */
    public void decode(byte[] f, int offset) {
        if (f.length > offset) {
            setSpeakType(f[offset]);
        }
        if (f.length > offset + 2) {
            setHpFreq(((f[offset + 1] & 0xFF) << 8) | (f[offset + 2] & 0xFF));
        }
        if (f.length > offset + 3) {
            setHpSlope(f[offset + 3]);
        }
        if (f.length > offset + 5) {
            setLpFreq(((f[offset + 4] & 0xFF) << 8) | (f[offset + 5] & 0xFF));
        }
        if (f.length > offset + 6) {
            setLpSlope(f[offset + 6]);
        }
    }

    public String toString() {
        return "type " + speakType + " hp " + getHpFreq() + "/" + getHpSlope() + " lp " + getLpFreq() + "/" + getLpSlope();
    }
}
