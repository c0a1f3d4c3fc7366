package standin;

import com.ixvotix.treo.CommandSender;

import java.util.Arrays;

/**
 * The stand-in unit's DSP (AP3768, FY6 and FY5 chips), for tests only. It keeps its own EQ mode,
 * bands, channels, listening point, crossover, compensation, bass booster and loud switch, updates
 * them from the frames the app sends and reports them in ZQ frames (payload: device, kind,
 * values; layouts as device.DspSettings decodes them). Device 5 is the DSP itself; the loud switch
 * is reported by the alternative device. Other chips are not answered here.
 */
public class DspUnit implements StandInUnit.Domain {

    /** Registered with StandInUnit: each unit gets a DSP state of its own. */
    public static final StandInUnit.PerUnit<DspUnit> DOMAIN = new StandInUnit.PerUnit<>(DspUnit::new);
    private static final int[] FREQS = {31, 62, 125, 250, 500, 1000, 2000, 4000, 8000, 16000};

    /** The DSP state of a unit. */
    public static DspUnit of(StandInUnit unit) {
        return DOMAIN.of(unit);
    }

    static final int BAND = 0x40, HLP = 0x41, CHANNEL = 0x42, COORDINATE = 0x43, CHANNEL_MODE = 0x44,
            COMPRESS = 0x45, SOUND_BOOST = 0x46, DSP_TYPE = 0x47, BOOSTER = 0x48, LINK = 0x49;
    private static final int DSP_ID = 5;

    public int eqMode;
    public int userPreset;
    /** Per band: gain, EQ value, Hz, Q, type. */
    public final int[][] bands = new int[10][];
    /** Per channel: level, delay, switch. */
    public final int[][] channels = new int[6][3];
    public int position;
    public int x;
    public int y;
    public int channelMode;
    public int dspType;
    /** Per speak type: HP Hz, HP slope, LP Hz, LP slope. */
    public final int[][] hlp = new int[12][];
    public int speakType;
    /** Compress, loudness, surround, SB1, SB1 on, SB2, SB2 on. */
    public final int[] compensation = new int[7];
    public int boosterOn;
    public int boosterLevel;
    public int loud;

    private DspUnit() {
        reset(true);
    }

    private static boolean isDspChip(int chip) {
        return chip == StandInUnit.CHIP_AP3768_FY6 || chip == StandInUnit.CHIP_AP3768_H || chip == StandInUnit.CHIP_AP3768_R
                || chip == StandInUnit.CHIP_AP3768_C || chip == StandInUnit.CHIP_FY5;
    }

    private static boolean hlpf(StandInUnit unit) {
        return (unit.dspFlags & 0x04) != 0;
    }

    /** Pad half-size: 7 on 7900 and HLPF units, 25 on the others. */
    private static int range(StandInUnit unit) {
        return (unit.dspFlags & 0x05) != 0 ? 7 : 25;
    }

    private void reset(boolean all) {
        eqMode = 0;
        for (int i = 0; i < bands.length; i++) {
            bands[i] = new int[]{12, 59, FREQS[i], 14, 1};
        }
        if (all) {
            for (int[] c : channels) {
                c[0] = -1;
                c[1] = 0;
                c[2] = 1;
            }
            position = 0;
            x = 0;
            y = 0;
            for (int i = 0; i < hlp.length; i++) {
                hlp[i] = new int[]{20, 0, 20000, 0};
            }
            Arrays.fill(compensation, 0);
            boosterOn = 0;
            boosterLevel = 0;
        }
    }

    @Override
    public boolean answer(StandInUnit unit, byte[] f) {
        if (!isDspChip(unit.chip) || f.length < 3 || f[0] != 0x5A || f[1] != 0x46) {
            return false;
        }
        int sub = f[2] & 0xFF;
        if (StandInUnit.is(f, CommandSender.eqModeCommand)) {
            eqMode = f[3] & 0xFF;
            if (eqMode >= 8) {
                userPreset = eqMode - 8;
            }
            reportMode(unit);
        } else if (StandInUnit.is(f, CommandSender.balanceCommand)) {
            x = (f[3] & 0xFF) - 7;
            y = (f[4] & 0xFF) - 7;
            unit.report("ZQ", DSP_ID, 4, x + range(unit), y + range(unit));
        } else if (StandInUnit.is(f, CommandSender.frontFrame) || StandInUnit.is(f, CommandSender.rearFrame)) {
            int first = StandInUnit.is(f, CommandSender.frontFrame) ? 0 : 2;
            for (int i = 0; i < 4; i++) {
                channels[first + i][0] = f[3 + i] & 0xFF;
                reportChannel(unit, first + i);
            }
        } else if (StandInUnit.is(f, CommandSender.switchCommand) && sub == 3) {
            loud = f[3];
            unit.report("ZQ", unit.altId, 3, loud);
        } else if (sub == 3 && f.length == 5) {
            position = f[3];
            unit.report("ZQ", DSP_ID, 3, position);
        } else if (sub == 10 && f.length == 6) {
            reset(f[3] == 0);
            reportMode(unit);
        } else if (sub == 4 && f.length == 4) {
            reset(true);
            reportMode(unit);
        } else if (StandInUnit.is(f, CommandSender.keyFrame) && (f[3] & 0xFF) == 36) {
            reset(true);
            unit.report("ZQ", unit.altId, 4);
        } else if (sub == BAND && f.length >= 10) {
            int i = f[3];
            bands[i] = new int[]{f[4] & 0xFF, f[5] & 0xFF, ((f[6] & 0xFF) << 8) | (f[7] & 0xFF), f[8] & 0xFF, f[9] & 0xFF};
            int[] b = bands[i];
            unit.report("ZQ", DSP_ID, 1, i, b[0], b[1], b[2] >> 8, b[2] & 0xFF, b[3], b[4]);
        } else if (sub == CHANNEL && f.length >= 8) {
            int i = f[3];
            channels[i][0] = f[4] & 0xFF;
            channels[i][1] = f[5] & 0xFF;
            for (int c = 0; c < channels.length; c++) {
                channels[c][2] = (f[7] >> c) & 1;
            }
            reportChannel(unit, i);
        } else if (sub == COORDINATE && f.length == 5) {
            x = (f[3] & 0xFF) - range(unit);
            y = (f[4] & 0xFF) - range(unit);
            unit.report("ZQ", DSP_ID, 4, x + range(unit), y + range(unit));
        } else if (sub == HLP && f.length >= 10) {
            speakType = f[3];
            hlp[speakType] = new int[]{((f[4] & 0xFF) << 8) | (f[5] & 0xFF), f[6], ((f[7] & 0xFF) << 8) | (f[8] & 0xFF), f[9]};
            reportHlp(unit);
        } else if (sub == CHANNEL_MODE && f.length == 4) {
            channelMode = f[3];
            reportHlp(unit);
        } else if (sub == DSP_TYPE && f.length == 4) {
            dspType = f[3];
            reportHlp(unit);
        } else if (sub == COMPRESS && f.length == 6) {
            compensation[0] = f[3];
            compensation[1] = f[4];
            compensation[2] = f[5];
            reportCompensation(unit);
        } else if (sub == SOUND_BOOST && f.length == 7) {
            for (int i = 0; i < 4; i++) {
                compensation[3 + i] = f[3 + i];
            }
            reportCompensation(unit);
        } else if (sub == BOOSTER && f.length == 5) {
            boosterOn = f[3];
            boosterLevel = f[4];
            unit.report("ZQ", DSP_ID, 8, boosterOn, boosterLevel);
        } else {
            return sub == LINK;
        }
        return true;
    }

    @Override
    public void report(StandInUnit unit) {
        if (isDspChip(unit.chip)) {
            reportMode(unit);
        }
    }

    private void reportMode(StandInUnit unit) {
        unit.report("ZQ", DSP_ID, 0, eqMode, userPreset);
    }

    /** Kind 2 names the panel: channel 0..3 on HLPF units, 2..5 (panel = channel - 2) on others. */
    private void reportChannel(StandInUnit unit, int channel) {
        int panel = hlpf(unit) ? channel : channel - 2;
        if (panel < 0 || panel > 3) {
            return;
        }
        int[] c = channels[channel];
        unit.report("ZQ", DSP_ID, 2, panel, c[0] < 0 ? (hlpf(unit) ? 12 : 50) : c[0], c[1], c[2]);
    }

    private void reportHlp(StandInUnit unit) {
        int[] h = hlp[speakType];
        unit.report("ZQ", DSP_ID, 7, dspType, channelMode, speakType, h[0] >> 8, h[0] & 0xFF, h[1], h[2] >> 8, h[2] & 0xFF, h[3]);
    }

    private void reportCompensation(StandInUnit unit) {
        int[] v = compensation;
        unit.report("ZQ", DSP_ID, 6, v[0], v[1], v[2], v[3], v[4], v[5], v[6]);
    }
}
