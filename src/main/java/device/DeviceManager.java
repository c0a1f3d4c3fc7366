package device;

import lights.LightSettings;
import media.MusicLibrary;
import model.DabStatus;
import model.EqBands;
import model.PtyStore;
import player.PlayerController;

/**
 * The unit's model for the whole process: what the unit is, and the state its frames report.
 * CommandSender.recordPacket hands every framed packet to onFrame before any screen reads it.
 *
 * Frames in are {N, tag0, tag1, payload...}; the byte numbers below are indexes in that array.
 *
 * ZI (cmdId 9), the unit's identity, sent right after the handshake ack:
 *   [3]  chip: 1 EQ3 R, 2 EQ3 L, 3 EQ3 M, 4 EQ3 N, 5 EQ2, 6 AP3768 FY6, 7 AP3768 H, 8 AP3768 R,
 *        9 AP3768 C, 10 FY5, 11 EQ; anything else is an unknown chip (no EQ screen)
 *   [4]  home flags: bit0 mode switch, bit1 no built-in EQ, bit2 source locked, bit3 top layout
 *        hidden, bit4 fixed, bit5 no sound, bit6 subwoofer, bit7 sub mode
 *   [5]  DSP flags: bit0 7900, bit1 7604 (advanced), bit2 HLPF (pad), bit3 FY, bit4 FY3, bit5 wide
 *        EQ (preset bands), bit6 reduced (no electronic, legacy protocol), bit7 5301 layout
 *   [6]  label flags: bit0 band serial numbers, bit1 center/sub labels, bit2 soft label, bit3 HLP
 *        reset from MCU (special DSP), bit4 balance supported, bit5 balance disabled, bit6 light
 *        colour adjustable, bit7 full volume mode
 *   [7]  more flags: bit0 simple volume mode, bit1 SWC mode, bit2 DSP configured (full modes)
 *   [8]  device type (EQ3 shows its first row for 2 and 3)
 *   [9]  platform type
 *   [10] MCU device id: cmdId 6 frames from the DSP carry 5 or this id at [3]
 *   [11] alternative device id: cmdId 6 frames of the alternative device carry it at [3]
 *
 * ZU (cmdId 1): [3] USB in (1) or out (0).
 * ZT (cmdId 11): decoded by DeviceState (layout there), which ModeActivity calls.
 * ZS (cmdId 2): [3] current source id, [4..21] one flag per home tile position 0..17 (1 = shown).
 * ZB (cmdId 7): [3] current source id.
 * ZE (cmdId 3), EQ3 settings: [3] pad x and [4] pad y (0..pad width/height, centre = half),
 *   [5] loudness (0/1, 238 hides it), [6] cut-off 0..2, [7..10] band values 0..3 (238 leaves a band
 *   as it is), [11] preset 0..5, [12..15] band maxima 0..3 (238 hides a row), [16] bottom mode
 *   (0xEE hides it). The fields after the last byte present keep their values.
 * ZR (cmdId 4), radio: decoded by PtyStore (layout there).
 * ZL (cmdId 8), lights: decoded by LightSettings (layout there).
 * ZM (cmdId 10), music player: decoded by PlayerController (layout there).
 * ZD (cmdId 12), DAB: decoded by DabStatus (layout there).
 * ZK (cmdId 14), track list: decoded by MusicLibrary (layout there).
 * ZV (cmdId 5), volume: [3] volume, [4] low level, [5] high level, [6] source mode (0 muted,
 *   1 volume), [7] max volume, [8] max low level, [9] max high level, [10] navigation state.
 * ZQ (cmdId 6): [3] device id (5, the MCU id or the alternative id), [4] kind, [5..] values.
 *   From 5 or the MCU id: kind 0: [5] EQ mode 0..10, which is also the preset the source screens
 *   name (8..10 as 8). The DSP screens' kinds are decoded by DspSettings (layout there).
 *   On mode-switch units: kind 2: [5] volume, [6] max; kind 3: [5] bass, [6] max; kind 0x0a:
 *   [5] treble, [6] max.
 *   On the EQ chip: kind 0: [5] mode 0..5; kind 1: [5] band 0..13, [6][7] frequency high/low,
 *   [8] gain (chart gain + 12), [9] filter type, [10] Q; kind 2: [5..8] DSP level, proportion,
 *   start, release, [9] DSP on/off; kind 3: [5..16] balance gain, delay, switch of channels
 *   0..3; kind 5: [5] 3D on/off.
 */
public class DeviceManager {

    private static final DeviceManager INSTANCE = new DeviceManager();

    private static final EqSettings eqSettings = new EqSettings();
    private static final DeviceState deviceState = new DeviceState();
    private static final DspData dspData = new DspData();

    private static int chipType;
    private static int homeFlags;
    private static int dspFlags;
    private static int labelFlags;
    private static int moreFlags;
    private static int deviceType;
    private static int mcuId = -1;
    private static int altId = -1;

    public int stereoMode;
    public int locMode;
    private int eqPreset;
    private final PtyStore ptyStore = new PtyStore();
    private final DabStatus dabStatus = new DabStatus();
    private final LightSettings lightSettings = new LightSettings();
    private final PlayerController playerController = new PlayerController();

    public static DeviceManager getInstance() {
        return INSTANCE;
    }

    public static DeviceManager get() {
        return INSTANCE;
    }

    public static DeviceManager instance() {
        return INSTANCE;
    }

    public static void init() {
        getInstance();
    }

    public static EqSettings getEqSettings() {
        return eqSettings;
    }

    public static EqSettings getSettings() {
        return eqSettings;
    }

    public static DeviceState getDeviceState() {
        return deviceState;
    }

    public static DspData getDspData() {
        return dspData;
    }

    /** DspData is decoded as each volume frame arrives, so there is nothing to reload here. */
    public static void refreshDspData() {
    }

    public void onFrame(int cmdId, byte[] frame) {
        if (frame == null) {
            return;
        }
        switch (cmdId) {
            case 1:
                if (frame.length > 3) {
                    eqSettings.getUsbStatus().setUsbIn(frame[3] == 1);
                }
                break;
            case 2:
                eqSettings.decodeSources(frame);
                break;
            case 3:
                eqSettings.decodeEq3(frame);
                break;
            case 4:
                ptyStore.decode(frame);
                break;
            case 5:
                dspData.decode(frame);
                if (frame.length > 10) {
                    eqSettings.setNavState(frame[10] & 0xFF);
                }
                break;
            case 6:
                decodeEqFrame(frame);
                settings().decodeFrame(frame);
                break;
            case 7:
                if (frame.length > 3) {
                    eqSettings.setSourceMode(frame[3] & 0xFF);
                }
                break;
            case 8:
                lightSettings.decode(frame);
                break;
            case 9:
                decodeIdentity(frame);
                dspSettings = null;
                break;
            case 10:
                playerController.decode(frame);
                break;
            case 12:
                dabStatus.decode(frame);
                break;
            case 14:
                MusicLibrary.getInstance().decode(frame);
                break;
            default:
                break;
        }
    }

    private static void decodeIdentity(byte[] frame) {
        if (frame.length < 12) {
            return;
        }
        chipType = frame[3] & 0xFF;
        homeFlags = frame[4] & 0xFF;
        dspFlags = frame[5] & 0xFF;
        labelFlags = frame[6] & 0xFF;
        moreFlags = frame[7] & 0xFF;
        deviceType = frame[8] & 0xFF;
        EqSettings.platformType = frame[9] & 0xFF;
        mcuId = frame[10] & 0xFF;
        altId = frame[11] & 0xFF;
    }

    private void decodeEqFrame(byte[] frame) {
        if (frame.length < 6) {
            return;
        }
        int device = frame[3] & 0xFF;
        int kind = frame[4] & 0xFF;
        if (kind == 0 && isPlayerFrame(frame[3])) {
            // EQ modes 8..10 are the user modes U1..U3, which the source screens all name User (8).
            eqPreset = Math.min(frame[5] & 0xFF, 8);
        }
        if (supportsModeSwitch() && frame.length > 6) {
            eqSettings.decodeTone(kind, frame[5] & 0xFF, frame[6] & 0xFF);
        }
        if (isEqChip() && (device == 5 || isMcuType(device))) {
            eqSettings.decodeEqFrame(kind, frame);
        }
    }

    private static boolean bit(int flags, int bit) {
        return (flags & (1 << bit)) != 0;
    }

    // Chip, as the identity frame reports it.

    public static int getChipType() {
        return chipType;
    }

    public static boolean isEq3ChipR() {
        return chipType == 1;
    }

    public static boolean isEq3ChipL() {
        return chipType == 2;
    }

    public static boolean isEq3ChipM() {
        return chipType == 3;
    }

    public static boolean isEq3ChipN() {
        return chipType == 4;
    }

    public static boolean isEq2Chip() {
        return chipType == 5;
    }

    public static boolean isAp3768Fy6Chip() {
        return chipType == 6;
    }

    public static boolean isAp3768ChipH() {
        return chipType == 7;
    }

    public static boolean isAp3768ChipR() {
        return chipType == 8;
    }

    public static boolean isAp3768ChipC() {
        return chipType == 9;
    }

    public static boolean isFy5Chip() {
        return chipType == 10;
    }

    public static boolean isEqChip() {
        return chipType == 11;
    }

    public static int getDeviceType() {
        return deviceType;
    }

    // Home screen flags.

    public static boolean supportsModeSwitch() {
        return bit(homeFlags, 0);
    }

    public static boolean hasNoBuiltInEq() {
        return bit(homeFlags, 1);
    }

    public static boolean isSourceLocked() {
        return bit(homeFlags, 2);
    }

    public static boolean isTopLayoutHidden() {
        return bit(homeFlags, 3);
    }

    public static boolean isFixed() {
        return bit(homeFlags, 4);
    }

    public static boolean isNoSound() {
        return bit(homeFlags, 5);
    }

    public static boolean isSubwoofer() {
        return bit(homeFlags, 6);
    }

    public static boolean isSubMode() {
        return bit(homeFlags, 7);
    }

    // DSP family flags, under each screen's name.

    public static boolean is7900() {
        return bit(dspFlags, 0);
    }

    public static boolean is7604() {
        return bit(dspFlags, 1);
    }

    public static boolean isAdvanced() {
        return is7604();
    }

    public static boolean hasHlpf() {
        return bit(dspFlags, 2);
    }

    public static boolean isPad() {
        return hasHlpf();
    }

    public static boolean isFy() {
        return bit(dspFlags, 3);
    }

    public static boolean isFyType() {
        return isFy();
    }

    public static boolean isFy3() {
        return bit(dspFlags, 4);
    }

    public static boolean hasWideEq() {
        return bit(dspFlags, 5);
    }

    public static boolean usesPresetBands() {
        return hasWideEq();
    }

    public static boolean isReduced() {
        return bit(dspFlags, 6);
    }

    public static boolean hasNoElectronic() {
        return isReduced();
    }

    public static boolean isLegacyProtocol() {
        return isReduced();
    }

    public static boolean is5301() {
        return bit(dspFlags, 7);
    }

    public static boolean isDsp5301() {
        return is5301();
    }

    public static boolean useDsp5301Layout() {
        return is5301();
    }

    public static boolean showsSerial() {
        return bit(labelFlags, 0);
    }

    public static boolean showSerial() {
        return showsSerial();
    }

    public static boolean hasCenter() {
        return bit(labelFlags, 1);
    }

    public static boolean hasSubLabels() {
        return hasCenter();
    }

    public static boolean usesSoftMode() {
        return bit(labelFlags, 2);
    }

    public static boolean hasSoftLabel() {
        return usesSoftMode();
    }

    public static boolean resetsFromMcu() {
        return bit(labelFlags, 3);
    }

    public static boolean isSpecialDsp() {
        return resetsFromMcu();
    }

    public static boolean isBalanceSupported() {
        return bit(labelFlags, 4);
    }

    public static boolean isBalanceDisabled() {
        return bit(labelFlags, 5);
    }

    public static boolean isFullMode() {
        return bit(labelFlags, 7);
    }

    public static boolean isSimpleMode() {
        return bit(moreFlags, 0);
    }

    static boolean hasSwcFlag() {
        return bit(moreFlags, 1);
    }

    static boolean isDspConfiguredFlag() {
        return bit(moreFlags, 2);
    }

    // Frame predicates: byte 3 of a cmdId 6 frame names the device that sent it.

    public static boolean isMcuType(int id) {
        return id == mcuId;
    }

    public static boolean matchesDevice(int id) {
        return isMcuType(id);
    }

    public static boolean acceptsFrame(byte id) {
        return (id & 0xFF) == altId;
    }

    public static boolean matchesAltDevice(byte id) {
        return acceptsFrame(id);
    }

    public static boolean isPlayerFrame(byte id) {
        return (id & 0xFF) == 5 || isMcuType(id & 0xFF);
    }

    public static boolean isPresetCommand(byte id) {
        return isPlayerFrame(id);
    }

    public static String describe() {
        return "chip " + chipType + " flags " + Integer.toHexString(homeFlags) + " " + Integer.toHexString(dspFlags)
                + " " + Integer.toHexString(labelFlags) + " " + Integer.toHexString(moreFlags) + " type " + deviceType
                + " mcu " + mcuId + " alt " + altId;
    }

    public static String summary() {
        return describe();
    }

    public static String getInitState() {
        return describe();
    }

    // Instance state read by the source and light screens.

    public boolean isColorAdjustable() {
        return bit(labelFlags, 6);
    }

    public int getEqPreset() {
        return eqPreset;
    }

    public int getEqPresetIndex() {
        return eqPreset;
    }

    public int getSoundEffect() {
        return eqPreset;
    }

    public PtyStore getPtyStore() {
        return ptyStore;
    }

    public PtyStore getRadioState() {
        return ptyStore;
    }

    public LightSettings getLightSettings() {
        return lightSettings;
    }

    public PlayerController getPlayerController() {
        return playerController;
    }

    public DabStatus getDabStatus() {
        return dabStatus;
    }

    public int getStereoscopicState() {
        return dspData.getSourceMode();
    }

    // DSP model (AP3768/FY6/FY5).

    private static DspSettings dspSettings;

    /** The DSP settings of the connected unit; each identity frame starts them anew. */
    public static DspSettings settings() {
        if (dspSettings == null) {
            dspSettings = new DspSettings();
        }
        return dspSettings;
    }

    public static DspSettings getData() {
        return settings();
    }

    public EqBands bandSet() {
        return settings().eqBands();
    }

    public EqBands eqConfig() {
        return bandSet();
    }

    public EqBands getEq() {
        return bandSet();
    }

    public EqBands.Band[] bands() {
        return bandSet().bands();
    }

    public EqBands.Band[] currentBands() {
        return bands();
    }

    public EqBands.Band[] getBands() {
        return bands();
    }

    public EqBands.Band band(int i) {
        return bandSet().band(i);
    }

    public EqBands.Band getBand(int i) {
        return band(i);
    }

    public boolean isDspConfigured() {
        return isDspConfiguredFlag();
    }

    public boolean hasFullModes() {
        return isDspConfigured();
    }
}
