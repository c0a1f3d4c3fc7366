package standin;

import com.ixvotix.treo.CommandSender;

/**
 * The stand-in unit's equalizer for the EQ, EQ2 and EQ3 chips, for tests only. It keeps its own
 * sound state and updates it from the frames the app sends. It reports its state after the
 * handshake, on a status request, after a reset and when a mode, a preset or the 3D switch is
 * chosen; values the app drags (bands, bars, pad) it keeps without echoing them back. Layouts as
 * device.DeviceManager decodes them:
 * - EQ chip, ZQ frames (payload: device 5, kind, values): kind 0 [5] mode 0..5; kind 1 [5] band,
 *   [6][7] frequency high/low, [8] gain + 12, [9] filter type, [10] Q; kind 2 [5..8] DSP
 *   parameters, [9] DSP on/off; kind 3 [5..16] gain, delay, switch of channels 0..3; kind 5 [5] 3D.
 *   Each mode has its own bands; choosing a mode reports the mode and its bands.
 * - EQ3 chips, ZE frames: [3] pad x, [4] pad y, [5] loudness, [6] cut-off, [7..10] bands,
 *   [11] preset, [12..15] band maxima, [16] bottom mode. Each preset has its own bands.
 * - EQ2 chip: keeps preset, bands, loudness and balance; that screen reads nothing back.
 * Reset (EQ: resetCommand; EQ2/EQ3: key 36) returns every value to the unit's defaults.
 */
public class EqUnit implements StandInUnit.Domain {

    /** Registered with StandInUnit: each unit gets an equalizer of its own. */
    public static final StandInUnit.PerUnit<EqUnit> DOMAIN = new StandInUnit.PerUnit<>(EqUnit::new);

    public static EqUnit of(StandInUnit unit) {
        return DOMAIN.of(unit);
    }

    static final int RESET_KEY = 36;
    private static final int DEVICE = 5;
    private static final int[] FREQUENCIES = {31, 50, 80, 125, 200, 315, 500, 800, 1250, 2000, 3150, 5000, 8000, 12500};
    /** Chart gain per band of the EQ chip's modes: user, soft, classical, dance, live, pop. */
    private static final int[][] MODE_GAINS = {
            {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0},
            {-2, -2, -1, 0, 0, 1, 1, 1, 0, 0, -1, -1, -2, -2},
            {4, 4, 3, 2, 0, 0, 0, 0, 0, 1, 2, 3, 4, 4},
            {8, 7, 6, 4, 2, 0, -1, -1, 0, 1, 2, 3, 3, 2},
            {-2, 0, 2, 3, 3, 2, 1, 1, 2, 3, 3, 2, 1, 0},
            {-1, 0, 1, 3, 4, 4, 3, 1, 0, -1, -1, -1, -1, -1}};
    /** Band values of the EQ3 presets (standard, pop, classical, rock, jazz, club), centre 7. */
    private static final int[][] EQ3_PRESETS = {
            {7, 7, 7, 7}, {8, 9, 9, 8}, {9, 7, 6, 8}, {10, 8, 7, 9}, {8, 8, 9, 9}, {10, 9, 8, 7}};

    // EQ chip.
    public int mode;
    /** Per mode and band: frequency, gain + 12, filter type, Q. */
    public final int[][][] bands = new int[6][14][4];
    public final int[] dsp = new int[4];
    public int dspOn;
    /** Per channel (top left, top right, bottom left, bottom right): gain, delay, switch. */
    public final int[][] channels = new int[4][3];
    public int state3d;

    // EQ2 and EQ3.
    public int preset;
    /** Per preset: band values (EQ2 treble, mid, bass; EQ3 150 Hz, 250 Hz, 500 Hz, 1 kHz). */
    public final int[][] presetBands = new int[10][4];
    public int loudness;
    public int cutOff;
    public final int[] bandMaxes = {14, 14, 14, 14};
    public int bottomMode;
    public int padX;
    public int padY;
    /** Pad size of the EQ3 chips: x and y run 0..PAD, centre PAD / 2. */
    public static final int PAD = 20;
    /** EQ2 balance and fader, 0..20 with the centre at 10. */
    public int balance = 10;
    public int fader = 10;

    private EqUnit() {
        reset();
    }

    private static boolean isEq3(int chip) {
        return chip >= StandInUnit.CHIP_EQ3_R && chip <= StandInUnit.CHIP_EQ3_N;
    }

    /** Every value back to the unit's defaults. */
    public synchronized void reset() {
        mode = 0;
        for (int m = 0; m < bands.length; m++) {
            for (int b = 0; b < 14; b++) {
                bands[m][b] = new int[]{FREQUENCIES[b], MODE_GAINS[m][b] + 12, 1, 20};
            }
        }
        dsp[0] = 80;
        dsp[1] = 0;
        dsp[2] = 10;
        dsp[3] = 50;
        dspOn = 0;
        for (int[] c : channels) {
            c[0] = 10;
            c[1] = 0;
            c[2] = 1;
        }
        state3d = 0;
        preset = 0;
        for (int p = 0; p < presetBands.length; p++) {
            for (int b = 0; b < 4; b++) {
                presetBands[p][b] = p < EQ3_PRESETS.length ? EQ3_PRESETS[p][b] : 7;
            }
        }
        loudness = 0;
        cutOff = 0;
        padX = PAD / 2;
        padY = PAD / 2;
        balance = 10;
        fader = 10;
    }

    @Override
    public synchronized boolean answer(StandInUnit unit, byte[] f) {
        if (unit.chip == StandInUnit.CHIP_EQ) {
            return answerEq(unit, f);
        }
        if (unit.chip == StandInUnit.CHIP_EQ2) {
            return answerEq2(f);
        }
        if (isEq3(unit.chip)) {
            return answerEq3(unit, f);
        }
        return false;
    }

    private boolean answerEq(StandInUnit unit, byte[] f) {
        if (StandInUnit.is(f, CommandSender.modeCommand)) {
            if (f[3] >= 0 && f[3] < bands.length) {
                mode = f[3];
            }
            reportMode(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.bandCommand)) {
            int band = f[3] & 0xFF;
            if (band < 14) {
                int[] b = bands[mode][band];
                b[0] = ((f[4] & 0xFF) << 8) | (f[5] & 0xFF);
                b[1] = f[6] & 0xFF;
                b[2] = f[7] & 0xFF;
                b[3] = f[8] & 0xFF;
            }
            return true;
        }
        if (StandInUnit.is(f, CommandSender.dspCommand)) {
            for (int i = 0; i < 4; i++) {
                dsp[i] = f[3 + i] & 0xFF;
            }
            dspOn = f[7] & 0xFF;
            return true;
        }
        if (StandInUnit.is(f, CommandSender.balanceCommand)) {
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 3; j++) {
                    channels[i][j] = f[3 + i * 3 + j] & 0xFF;
                }
            }
            return true;
        }
        if (StandInUnit.is(f, CommandSender.switchCommand) && f[2] == 5) {
            state3d = f[3] & 0xFF;
            report3d(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.resetCommand)) {
            reset();
            report(unit);
            return true;
        }
        return false;
    }

    private boolean answerEq2(byte[] f) {
        if (StandInUnit.is(f, CommandSender.presetFrame)) {
            if ((f[3] & 0xFF) < presetBands.length) {
                preset = f[3] & 0xFF;
            }
            return true;
        }
        if (StandInUnit.is(f, CommandSender.eq2BandFrame)) {
            if ((f[3] & 0xFF) < 3) {
                presetBands[preset][f[3] & 0xFF] = f[4] & 0xFF;
            }
            return true;
        }
        if (StandInUnit.is(f, CommandSender.switchCommand) && f[2] == 3) {
            loudness = f[3] & 0xFF;
            return true;
        }
        if (StandInUnit.is(f, CommandSender.balanceFrame)) {
            balance = f[3] & 0xFF;
            fader = f[4] & 0xFF;
            return true;
        }
        if (StandInUnit.is(f, CommandSender.keyFrame) && (f[3] & 0xFF) == RESET_KEY) {
            reset();
            return true;
        }
        return false;
    }

    private boolean answerEq3(StandInUnit unit, byte[] f) {
        if (StandInUnit.is(f, CommandSender.presetFrame)) {
            if ((f[3] & 0xFF) < EQ3_PRESETS.length) {
                preset = f[3] & 0xFF;
            }
            reportEq3(unit);
            return true;
        }
        if (StandInUnit.is(f, CommandSender.settingsFrame)) {
            padX = Math.min(f[2] & 0xFF, PAD);
            padY = Math.min(f[3] & 0xFF, PAD);
            loudness = (f[4] & 0xFF) == 1 ? 1 : 0;
            if ((f[5] & 0xFF) < 3) {
                cutOff = f[5] & 0xFF;
            }
            if ((f[10] & 0xFF) < EQ3_PRESETS.length) {
                preset = f[10] & 0xFF;
            }
            for (int i = 0; i < 4; i++) {
                presetBands[preset][i] = Math.min(f[6 + i] & 0xFF, bandMaxes[i]);
            }
            return true;
        }
        if (StandInUnit.is(f, CommandSender.keyFrame) && (f[3] & 0xFF) == RESET_KEY) {
            reset();
            reportEq3(unit);
            return true;
        }
        return false;
    }

    @Override
    public synchronized void report(StandInUnit unit) {
        if (unit.chip == StandInUnit.CHIP_EQ) {
            reportMode(unit);
            reportDsp(unit);
            reportChannels(unit);
            report3d(unit);
        } else if (isEq3(unit.chip)) {
            reportEq3(unit);
        }
    }

    /** The mode, then each of its bands. */
    private void reportMode(StandInUnit unit) {
        unit.report("ZQ", DEVICE, 0, mode);
        for (int band = 0; band < 14; band++) {
            reportBand(unit, band);
        }
    }

    private void reportBand(StandInUnit unit, int band) {
        int[] b = bands[mode][band];
        unit.report("ZQ", DEVICE, 1, band, b[0] >> 8, b[0] & 0xFF, b[1], b[2], b[3]);
    }

    private void reportDsp(StandInUnit unit) {
        unit.report("ZQ", DEVICE, 2, dsp[0], dsp[1], dsp[2], dsp[3], dspOn);
    }

    private void reportChannels(StandInUnit unit) {
        int[] payload = new int[14];
        payload[0] = DEVICE;
        payload[1] = 3;
        for (int i = 0; i < 4; i++) {
            System.arraycopy(channels[i], 0, payload, 2 + i * 3, 3);
        }
        unit.report("ZQ", payload);
    }

    private void report3d(StandInUnit unit) {
        unit.report("ZQ", DEVICE, 5, state3d);
    }

    private void reportEq3(StandInUnit unit) {
        int[] b = presetBands[preset];
        unit.report("ZE", padX, padY, loudness, cutOff, b[0], b[1], b[2], b[3], preset,
                bandMaxes[0], bandMaxes[1], bandMaxes[2], bandMaxes[3], bottomMode);
    }
}
