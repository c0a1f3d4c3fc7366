/*
 * Keeps the sound and source state that the screens read and write, and fills it from received
 * frames through the package-private decode methods. Some setters write into CommandSender's
 * shared frame buffers and send them at once: setBandValue on EQ2 chips, setPreset,
 * setEqualLoudness and Balance.setPosition. The EQ screen keeps a frequency, gain, filter type and
 * Q for each of six modes and fourteen bands. Its accessors index by appliedMode, while band
 * frames write into the static currentMode. currentMode, currentFilterType, balanceParams and
 * platformType are static, so every instance shares them.
 */
package device;

import chart.BandParams;
import com.ixvotix.treo.CommandSender;
import data.PadModel;
import player.PlayerController;

import java.util.Arrays;

/**
 * Sound and source settings of the unit, one object for the process (DeviceManager.getEqSettings()
 * and getSettings()). It holds the home screen's sources and tone levels, the EQ2 and EQ3 screens'
 * presets, bands, loudness and balance, and the EQ screen's modes, bands, DSP and balance values.
 * The EQ2 setters send their frame themselves, since that screen sends nothing.
 */
public class EqSettings {

    public static int platformType;

    /** EQ screen: current sound mode 0..5. */
    public static int currentMode;
    /**
     * Static like currentMode, so it is shared across instances rather than held per object.
     */
    public static int currentFilterType;
    /** EQ screen: channels top left, top right, bottom left, bottom right; gain, delay, switch. */
    public static int[][] balanceParams = {{10, 0, 1}, {10, 0, 1}, {10, 0, 1}, {10, 0, 1}};

    private static final int EQ_MODES = 6;
    private static final int EQ_BANDS = 14;
    /**
     * One default frequency per band, so it must have EQ_BANDS entries; the constructor copies it
     * into every mode.
     */
    private static final int[] DEFAULT_FREQUENCIES = {31, 50, 80, 125, 200, 315, 500, 800, 1250, 2000, 3150, 5000, 8000, 12500};

    private static final int PRESETS = 10;
    private static final int BANDS = 4;

    // Home screen.
    private int currentSource;
    /**
     * Holds at most eighteen flags, read from byte 4 onward of a sources frame; later bytes of a
     * longer frame are ignored.
     */
    private final int[] sourceFlags = new int[18];
    private int navState;
    private final UsbStatus usbStatus = new UsbStatus();
    private final EqBands eqBands = new EqBands();
    private int volume;
    private int volumeMax = 40;
    public int bassLevel;
    private int bassMax = 14;
    public int trebleLevel;
    private int trebleMax = 14;

    // Radio.
    private int rdsMode;

    // EQ2 and EQ3.
    private int preset;
    /**
     * Band values for each of the ten presets; reads and writes always go through the row of the
     * current preset.
     */
    private final int[][] presetBands = new int[PRESETS][BANDS];
    private final int[] bandMaxes = {14, 14, 14, 14};
    private int loudness;
    private int cutOff;
    private int bottomMode;
    private final Balance balance = new Balance();
    private final PadModel padModel = new PadModel(10);

    // EQ screen.
    private final int[][] modeFrequencies = new int[EQ_MODES][EQ_BANDS];
    private final float[][] modeGains = new float[EQ_MODES][EQ_BANDS];
    private final int[][] modeFilterTypes = new int[EQ_MODES][EQ_BANDS];
    private final int[][] modeQs = new int[EQ_MODES][EQ_BANDS];
    private int appliedMode;
    private final int[] dspParams = {80, 0, 0, 0};
    private int dspState;
    private int state3d;

    /**
     * Starts every preset band at 7, half the default maximum of 14. Every EQ mode starts with the
     * default frequencies, a stored gain of 12 (0 on the chart), filter type 1 and Q 10.
     */
    public EqSettings() {
        for (int[] bands : presetBands) {
            Arrays.fill(bands, 7);
        }
        for (int mode = 0; mode < EQ_MODES; mode++) {
            for (int band = 0; band < EQ_BANDS; band++) {
                modeFrequencies[mode][band] = DEFAULT_FREQUENCIES[band];
                modeGains[mode][band] = 12;
                modeFilterTypes[mode][band] = 1;
                modeQs[mode][band] = 10;
            }
        }
    }

    // ---- Home screen ----

    public int getCurrentSource() {
        return currentSource;
    }

    public void setSourceMode(int source) {
        currentSource = source;
    }

    /**
     * Returns the array itself, so a caller writing into it changes the stored flags.
     */
    public int[] getSourceFlags() {
        return sourceFlags;
    }

    public boolean hasSwcMode() {
        return DeviceManager.hasSwcFlag();
    }

    public int getNavState() {
        return navState;
    }

    void setNavState(int navState) {
        this.navState = navState;
    }

    public PlayerController getPlayerController() {
        return DeviceManager.getInstance().getPlayerController();
    }

    public UsbStatus getUsbStatus() {
        return usbStatus;
    }

    public EqBands getEqBands() {
        return eqBands;
    }

    public int getVolume() {
        return volume;
    }

    public int getVolumeMax() {
        return volumeMax;
    }

    public int getBass() {
        return bassLevel;
    }

    public int getBassMax() {
        return bassMax;
    }

    public int getTreble() {
        return trebleLevel;
    }

    public int getTrebleMax() {
        return trebleMax;
    }

    /**
     * Byte 3 is the source; flags are read from byte 4 up to the frame's end or eighteen entries,
     * whichever comes first. Flags past a short frame keep their old values.
     */
    void decodeSources(byte[] frame) {
        if (frame.length > 3) {
            currentSource = frame[3] & 0xFF;
        }
        for (int i = 0; i < sourceFlags.length && 4 + i < frame.length; i++) {
            sourceFlags[i] = frame[4 + i] & 0xFF;
        }
    }

    /** Tone frames of mode-switch units (cmdId 6): kind 2 volume, 3 bass, 0x0a treble. */
    void decodeTone(int kind, int value, int max) {
        // Each tone kind updates both its level and its maximum, so a screen scaling by the
        // maximum stays in step with the value; any other kind is ignored.
        switch (kind) {
            case 0x02:
                volumeMax = max;
                volume = value;
                break;
            case 0x03:
                bassMax = max;
                bassLevel = value;
                break;
            case 0x0a:
                trebleMax = max;
                trebleLevel = value;
                break;
            default:
                break;
        }
    }

    // ---- Radio ----

    public int getRdsMode() {
        return rdsMode;
    }

    /**
     * The byte is widened to int, so values above 127 are stored as negative numbers.
     */
    public void setRdsMode(byte rdsMode) {
        this.rdsMode = rdsMode;
    }

    // ---- EQ2 and EQ3 ----

    public int getBandValue(int band) {
        return presetBands[preset][band];
    }

    /**
     * The value is always stored under the current preset, but a frame is sent only on an EQ2
     * chip. The band and value go into bytes 3 and 4 of a buffer shared through CommandSender.
     */
    public void setBandValue(int band, int value) {
        presetBands[preset][band] = value;
        if (DeviceManager.isEq2Chip()) {
            CommandSender.eq2BandFrame[3] = (byte) band;
            CommandSender.eq2BandFrame[4] = (byte) value;
            CommandSender.send(CommandSender.eq2BandFrame);
        }
    }

    /** EQ2: picks one of the ten presets, whose band values the screen then shows, and sends it. */
    public void setPreset(int preset) {
        // The preset is stored before sending, so getBandValue already reads the new preset's row.
        this.preset = preset;
        CommandSender.presetFrame[3] = (byte) preset;
        CommandSender.send(CommandSender.presetFrame);
    }

    /** EQ3: the screen sends the preset itself. */
    public void selectSection(int preset) {
        this.preset = preset;
    }

    public int getPreset() {
        return preset;
    }

    public int getLoudness() {
        return loudness;
    }

    public void setLoud(int loudness) {
        this.loudness = loudness;
    }

    public boolean isEqualLoudness() {
        return loudness == 1;
    }

    public void setEqualLoudness(boolean on) {
        loudness = on ? 1 : 0;
        // Byte 2 is set to 3 on each call, before byte 3 takes the loudness, so the shared buffer
        // holds those bytes whatever it held before.
        CommandSender.loudFrame[2] = 3;
        CommandSender.loudFrame[3] = (byte) loudness;
        CommandSender.send(CommandSender.loudFrame);
    }

    public int getCutOff() {
        return cutOff;
    }

    public void setCutOff(int cutOff) {
        this.cutOff = cutOff;
    }

    public int[] getBandMaxes() {
        return bandMaxes;
    }

    public int getBottomMode() {
        return bottomMode;
    }

    public Balance getBalance() {
        return balance;
    }

    public PadModel getPadModel() {
        return padModel;
    }

    /** EQ3 settings frame (ZE, cmdId 3); the layout is in DeviceManager. */
    void decodeEq3(byte[] frame) {
        if (frame.length > 4) {
            // The raw bytes are centred by half the pad size, so a byte equal to half the pad
            // width puts the thumb at 0 on that axis.
            padModel.setPosition((frame[3] & 0xFF) - padModel.getPadWidth() / 2, (frame[4] & 0xFF) - padModel.getPadHeight() / 2);
        }
        if (frame.length > 15) {
            // The preset is read before the bands below, so band values land in the reported
            // preset's row. Values above 9 are clamped, for example 12 becomes 9.
            preset = Math.min(frame[11] & 0xFF, PRESETS - 1);
        }
        if (frame.length > 6) {
            loudness = frame[5] & 0xFF;
            cutOff = frame[6] & 0xFF;
        }
        for (int i = 0; i < BANDS; i++) {
            // A byte of 238 leaves that band's stored value unchanged. Maxima come from bytes 12
            // to 15 and are each read only if present.
            if (7 + i < frame.length && (frame[7 + i] & 0xFF) != 238) {
                presetBands[preset][i] = frame[7 + i] & 0xFF;
            }
            if (12 + i < frame.length) {
                bandMaxes[i] = frame[12 + i] & 0xFF;
            }
        }
        if (frame.length > 16) {
            bottomMode = frame[16] & 0xFF;
        }
    }

    // ---- EQ screen ----

    public void applyMode(int mode) {
        // Any mode outside 0..5 falls back to 0, so the per-band getters and setters never index
        // past the six modes.
        appliedMode = mode >= 0 && mode < EQ_MODES ? mode : 0;
    }

    public BandParams getPointValue(int band) {
        // Gain is shifted down by 12 for the chart; a stored 12 draws as 0 and a stored 20 as +8.
        return new BandParams(getFrequency(band), getGain(band) - 12, getFilterType(band), getQ(band));
    }

    public int getFilterType(int band) {
        return modeFilterTypes[appliedMode][band];
    }

    public void setFilterType(int band, int type) {
        modeFilterTypes[appliedMode][band] = type;
    }

    public int getQ(int band) {
        return modeQs[appliedMode][band];
    }

    public void setQ(int band, int q) {
        modeQs[appliedMode][band] = q;
    }

    public int getFrequency(int band) {
        return modeFrequencies[appliedMode][band];
    }

    public void setFrequency(int band, int frequency) {
        modeFrequencies[appliedMode][band] = frequency;
    }

    /** Stored 12 above the chart gain, as the band frame carries it. */
    public float getGain(int band) {
        return modeGains[appliedMode][band];
    }

    public void setGain(int band, float gain) {
        modeGains[appliedMode][band] = gain;
    }

    public int[] getDspParams() {
        return dspParams;
    }

    public int getDspState() {
        return dspState;
    }

    public void setDspState(int dspState) {
        this.dspState = dspState;
    }

    public int get3dState() {
        return state3d;
    }

    public void set3dState(int state3d) {
        this.state3d = state3d;
    }

    /** EQ frames of the EQ chip (cmdId 6); the layout is in DeviceManager. */
    void decodeEqFrame(int kind, byte[] frame) {
        switch (kind) {
            case 0:
                // The byte is signed, so values of 128 and above read as negative and are rejected
                // along with those above 5. An accepted mode also becomes the applied one.
                if (frame[5] >= 0 && frame[5] < EQ_MODES) {
                    currentMode = frame[5];
                    applyMode(currentMode);
                }
                break;
            case 1:
                // The band data is written under currentMode, not appliedMode. It shows on screen
                // only while the two are the same.
                if (frame.length > 10 && (frame[5] & 0xFF) < EQ_BANDS) {
                    int band = frame[5] & 0xFF;
                    // The frequency is big-endian in bytes 6 and 7, for example 0x01 and 0xF4 give
                    // 500. The gain is kept raw, 12 above the chart value.
                    modeFrequencies[currentMode][band] = ((frame[6] & 0xFF) << 8) | (frame[7] & 0xFF);
                    modeGains[currentMode][band] = frame[8] & 0xFF;
                    modeFilterTypes[currentMode][band] = frame[9] & 0xFF;
                    modeQs[currentMode][band] = frame[10] & 0xFF;
                }
                break;
            case 2:
                // Bytes 5 to 8 fill the four DSP parameters and byte 9 the DSP state, so the frame
                // must reach byte 9.
                if (frame.length > 9) {
                    for (int i = 0; i < dspParams.length; i++) {
                        dspParams[i] = frame[5 + i] & 0xFF;
                    }
                    dspState = frame[9] & 0xFF;
                }
                break;
            case 3:
                // Four rows of three values take bytes 5 to 16, so the frame must reach byte 16. A
                // shorter frame changes nothing.
                if (frame.length > 16) {
                    for (int i = 0; i < balanceParams.length; i++) {
                        for (int j = 0; j < balanceParams[i].length; j++) {
                            balanceParams[i][j] = frame[5 + i * 3 + j] & 0xFF;
                        }
                    }
                }
                break;
            case 5:
                // Unlike the other kinds, this one reads byte 5 without checking the frame length
                // first.
                state3d = frame[5] & 0xFF;
                break;
            default:
                break;
        }
    }

    /**
     * Balance and fader of the EQ2 pad, -10..10 on both axes; every change is sent, at once while
     * the thumb is dragged (whole values) and queued when it is let go.
     */
    public static class Balance {
        private float x;
        private float y;

        public float getX() {
            return x;
        }

        public float getY() {
            return y;
        }

        /**
         * Used while dragging; the frame is sent immediately through sendNow.
         */
        public void setPosition(int x, int y) {
            this.x = x;
            this.y = y;
            CommandSender.sendNow(frame());
        }

        /**
         * Used on release; the frame goes through send, which queues it.
         */
        public void setPosition(float x, float y) {
            this.x = x;
            this.y = y;
            CommandSender.send(frame());
        }

        private byte[] frame() {
            // Each axis is rounded and offset by 10, so -10..10 maps to 0..20; x = -3.4 rounds to
            // -3 and is sent as 7. The shared buffer is returned, not a copy.
            CommandSender.balanceFrame[3] = (byte) (Math.round(x) + 10);
            CommandSender.balanceFrame[4] = (byte) (Math.round(y) + 10);
            return CommandSender.balanceFrame;
        }
    }

    /** USB state from the unit's ZU frame. */
    public static class UsbStatus {
        private boolean usbIn;

        public boolean isUsbIn() {
            return usbIn;
        }

        void setUsbIn(boolean usbIn) {
            this.usbIn = usbIn;
        }
    }

    /** The EQ band the unit reports in its band frame (cmdId 4, part 3). */
    public static class EqBands {
        private int bandGain;
        private int bandFreq;

        /**
         * The signed byte is stored as it is, so a gain byte of 0xFF reads back as -1.
         */
        public void setBandGain(byte gain) {
            bandGain = gain;
        }

        public void setBandFreq(byte freq) {
            bandFreq = freq;
        }
    }
}
