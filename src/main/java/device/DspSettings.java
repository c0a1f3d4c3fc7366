package device;

import com.ixvotix.treo.CommandSender;

import data.HlpData;
import data.PadModel;
import model.EqBands;
import model.HlpSettings;

/**
 * The DSP settings of an AP3768, FY6 or FY5 unit, behind DeviceManager.settings() and getData().
 * The three EQ screens name the same members differently; each name is kept here, the second and
 * third ones as one-line aliases.
 *
 * ZQ (cmdId 6) frames from the DSP ([3] = 5 or the MCU id) are decoded by decodeFrame:
 *   kind 0: [5] EQ mode 0..10 (a reduced unit numbers the user mode 6), [6] user preset 0..2
 *   kind 1: [5] band, [6] gain, [7] EQ value, [8][9] frequency high/low, [10] Q, [11] filter type
 *   kind 2: [5] panel 0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right (channel 0..3 on
 *           HLPF units, 2..5 on others), [6] level, [7] delay, [8] switch
 *   kind 3: [5] listening position
 *   kind 4, 5: [5] x, [6] y, each shifted by the pad range (x + range)
 *   kind 6: [5] compress, [6] loudness, [7] surround, [8] SB1, [9] SB1 on, [10] SB2, [11] SB2 on
 *   kind 7: [5] DSP type, [6] channel mode, [7] speak type, [8][9] HP Hz, [10] HP slope,
 *           [11][12] LP Hz, [13] LP slope
 *   kind 8: [5] bass booster on, [6] level
 * From the alternative device: kind 0 mode, 1 band (as above), 2 coordinate, 3 [5] loud switch,
 * 4 reload.
 * The bytes present are read; a shorter frame leaves the later values as they are.
 */
public class DspSettings {

    public static final int CMD_BAND = 0x40;
    public static final int CMD_HLP = 0x41;
    public static final int CMD_CHANNEL = 0x42;
    public static final int CMD_COORDINATE = 0x43;
    public static final int CMD_CHANNEL_MODE = 0x44;
    public static final int CMD_COMPRESS = 0x45;
    public static final int CMD_SOUND_BOOST = 0x46;
    public static final int CMD_DSP_TYPE = 0x47;
    public static final int CMD_BASS_BOOSTER = 0x48;
    public static final int CMD_LINK = 0x49;
    public static final int CMD_POSITION = 3;

    /** Selected band; -1 means no band is selected. */
    public int bandIndex = -1;
    public int selectedBand = -1;
    public int currentBand = -1;
    /** 0 shows the EQ value (1..120), 1 the gain (-24..24). */
    public int delayMode = 0;
    public int valueMode = 0;
    public int eqPage = 0;
    /** Scroll offset of the band list in pixels. */
    public int scrollPos = 0;
    public int scrollOffset = 0;

    public final Compensation compressor = new Compensation();
    public final Compensation compensation = compressor;
    public final Compensation effects = compressor;

    private final PadModel pad = new PadModel();
    private final HlpSettings hlp = new HlpSettings(pad);
    private final BassBooster booster = new BassBooster();
    private final EqBands bands = new EqBands();

    private int eqMode;
    private int userPreset;
    private int loudSwitch;
    private byte[] hlpFrame = hlp.toCommand();

    public PadModel pad() {
        return pad;
    }

    public PadModel getPad() {
        return pad;
    }

    public HlpSettings hlpSettings() {
        return hlp;
    }

    public HlpData getHlpData() {
        return hlp;
    }

    public Compensation dynamicComp() {
        return compressor;
    }

    public Compensation getCompensation() {
        return compressor;
    }

    public Compensation getEffects() {
        return compressor;
    }

    public BassBooster bassBooster() {
        return booster;
    }

    public BassBooster getBassBooster() {
        return booster;
    }

    public EqBands eqBands() {
        return bands;
    }

    /** A preset (modes 0..7) is active; modes 8..10 are the user settings. */
    public boolean isPresetActive() {
        return eqMode < 8;
    }

    public boolean isEqOn() {
        return isPresetActive();
    }

    public int getEqMode() {
        return eqMode;
    }

    public int currentMode() {
        return getEqMode();
    }

    /** Modes 0..7 load their preset curve into the bands; 8..10 load user preset 0..2. */
    public void setEqMode(int mode) {
        eqMode = mode;
        if (mode >= 8 && mode < 11) {
            userPreset = mode - 8;
        }
        bands.applyMode(mode);
    }

    public void setMode(int mode) {
        setEqMode(mode);
    }

    public int getUserPreset() {
        return userPreset;
    }

    public int eqModeIndex() {
        return getUserPreset();
    }

    /** User preset 0..2 is EQ mode 8..10. */
    public void selectUserPreset(int preset) {
        setEqMode(8 + preset);
    }

    /** On 7604 the speak type is the index of its button (head 0, tail 1, middle 2). */
    public int getSpeakTypeIndex() {
        return hlp.getSpeakType();
    }

    public int speakTypeIndex() {
        return getSpeakTypeIndex();
    }

    public int getLoudShow() {
        return loudSwitch;
    }

    public int loudSwitch() {
        return getLoudShow();
    }

    public int getLoudness() {
        return getLoudShow();
    }

    public void setLoudShow(int value) {
        loudSwitch = value;
    }

    public void setLoudSwitch(int value) {
        setLoudShow(value);
    }

    public void setLoudness(int value) {
        setLoudShow(value);
    }

    public void stepHpFreq(boolean up) {
        hlp.setHpFreq(HlpData.step(hlp.getHpFreq(), up));
    }

    public void stepLpFreq(boolean up) {
        hlp.setLpFreq(HlpData.step(hlp.getLpFreq(), up));
    }

    public void stepHpSlope(boolean up) {
        hlp.setHpSlope(hlp.getHpSlope() + (up ? 1 : -1));
    }

    public void stepLpSlope(boolean up) {
        hlp.setLpSlope(hlp.getLpSlope() + (up ? 1 : -1));
    }

    public void stepHighPassFrequency(boolean up) {
        stepHpFreq(up);
    }

    public void stepLowPassFrequency(boolean up) {
        stepLpFreq(up);
    }

    public void stepHighPassSlope(boolean up) {
        stepHpSlope(up);
    }

    public void stepLowPassSlope(boolean up) {
        stepLpSlope(up);
    }

    /** Builds the HLP command from the current speak type's values. */
    public void applyHlp() {
        hlpFrame = hlp.toCommand();
    }

    /** Sends the command built by applyHlp. */
    public void sendHlp() {
        CommandSender.send(hlpFrame);
    }

    public void refreshBands() {
        applyHlp();
    }

    public void saveCurrent() {
        sendHlp();
    }

    public void prepareHlpCommand() {
        applyHlp();
    }

    public void sendHlpCommand() {
        sendHlp();
    }

    public void resetDelay() {
        for (PadModel.Channel channel : pad.getChannels()) {
            channel.setDelay(0);
        }
    }

    /** Puts the bands back to their defaults (flat gain, default frequency, Q and type). */
    public void resetDsp() {
        bands.reset();
    }

    public void resetEq() {
        resetDsp();
    }

    public void loadDefaults() {
        resetDsp();
    }

    public void resetHlp() {
        hlp.reset();
    }

    /** Decodes a ZQ frame {N, 'Z', 'Q', device, kind, values...}. */
    public void decodeFrame(byte[] f) {
        if (f.length < 6) {
            return;
        }
        int device = f[3] & 0xFF;
        int kind = f[4] & 0xFF;
        if (device == 5 || DeviceManager.isMcuType(device)) {
            switch (kind) {
                case 0:
                    decodeMode(f);
                    break;
                case 1:
                    bands.decode(f);
                    break;
                case 2:
                    pad.decodeChannel(f);
                    break;
                case 3:
                    pad.setReportedPosition(f[5]);
                    break;
                case 4:
                case 5:
                    pad.decodeCoordinate(f);
                    break;
                case 6:
                    compressor.decode(f);
                    break;
                case 7:
                    decodeHlp(f);
                    break;
                case 8:
                    booster.decode(f);
                    break;
                default:
                    break;
            }
        } else if (DeviceManager.acceptsFrame(f[3])) {
            switch (kind) {
                case 0:
                    decodeMode(f);
                    break;
                case 1:
                    bands.decode(f);
                    break;
                case 2:
                    pad.decodeCoordinate(f);
                    break;
                case 3:
                    loudSwitch = f[5];
                    break;
                default:
                    break;
            }
        }
    }

    private void decodeMode(byte[] f) {
        if (f.length > 6) {
            userPreset = f[6];
        }
        eqMode = f[5] & 0xFF;
        if (DeviceManager.isReduced() && eqMode == 6) {
            eqMode = 8;
        }
        bands.applyMode(eqMode < 8 ? eqMode : 8 + userPreset);
    }

    private void decodeHlp(byte[] f) {
        compressor.setType(f[5] & 0xFF);
        if (f.length > 6) {
            pad.setChannelMode(f[6]);
        }
        hlp.decode(f, 7);
    }

    public String toString() {
        return "mode " + eqMode + " user " + userPreset + " pad " + pad + " hlp " + hlp + " comp " + compressor;
    }
}
