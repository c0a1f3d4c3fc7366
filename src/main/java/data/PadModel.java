package data;

import device.DeviceManager;
import device.DspSettings;

/**
 * The balance pad: the listening point (x, y), the listening position, the channel mode and six
 * channels (0 bottom-left, 1 bottom-right, 2 top-left, 3 top-right, 4 and 5). The coordinate is
 * clamped to ±7 on 7900 and HLPF units and ±25 on the others; y grows toward the front.
 */
public class PadModel {

    /** Coordinate of each listening position: all, driver, back left, driver 2, back right. */
    private static final float[][] POSITIONS = {{0, 0}, {-6, -6}, {-6, 6}, {6, -6}, {6, 6}};

    private final int fixedRange;
    private float x;
    private float y;
    private int position;
    private int reportedPosition;
    private int channelMode;
    private final Channel[] channels = new Channel[6];

    public PadModel() {
        this(0);
    }

    /** A pad of a fixed half-size; 0 follows the unit (±7 or ±25). */
    public PadModel(int range) {
        fixedRange = range;
        for (int i = 0; i < channels.length; i++) {
            channels[i] = new Channel(i);
        }
        reset();
    }

    public int range() {
        if (fixedRange > 0) {
            return fixedRange;
        }
        return DeviceManager.is7900() || DeviceManager.hasHlpf() ? 7 : 25;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }

    public float thumbX() {
        return getX();
    }

    public float thumbY() {
        return getY();
    }

    public float getBalance() {
        return getX();
    }

    public float getFader() {
        return getY();
    }

    public float getPosX() {
        return getX();
    }

    public float getPosY() {
        return getY();
    }

    public int getPadWidth() {
        return range() * 2;
    }

    public int getPadHeight() {
        return range() * 2;
    }

    /** Stores the point, clamped to the range; the position becomes the one at that point, or -1. */
    public void setCoordinate(float newX, float newY) {
        int r = range();
        x = Math.max(-r, Math.min(r, newX));
        y = Math.max(-r, Math.min(r, newY));
        position = -1;
        for (int i = 0; i < POSITIONS.length; i++) {
            if (POSITIONS[i][0] == x && POSITIONS[i][1] == y) {
                position = i;
            }
        }
    }

    public void setCoordinate(int newX, int newY) {
        setCoordinate((float) newX, (float) newY);
    }

    public void setThumbPos(float newX, float newY) {
        setCoordinate(newX, newY);
    }

    public void setThumbPos(int newX, int newY) {
        setCoordinate(newX, newY);
    }

    public void setCoordinates(float newX, float newY) {
        setCoordinate(newX, newY);
    }

    public void setCoordinates(int newX, int newY) {
        setCoordinate(newX, newY);
    }

    public void setPosition(float newX, float newY) {
        setCoordinate(newX, newY);
    }

    public int getPosition() {
        return position;
    }

    public int position() {
        return getPosition();
    }

    public int getReportedPosition() {
        return reportedPosition;
    }

    public int selectedPos() {
        return getReportedPosition();
    }

    public int getReceivedPosition() {
        return getReportedPosition();
    }

    public void setReportedPosition(int value) {
        reportedPosition = value;
        if (value >= 0 && value < POSITIONS.length) {
            movePoint(value);
        }
        position = value;
    }

    /**
     * Selects a listening position and, with move, puts the point on it. Outside 4.2-way mode the
     * pad is one axis: 0 is the centre, 1 the left and 2 the right end.
     */
    public void setPosition(int value, boolean move) {
        if (move && value >= 0 && value < POSITIONS.length) {
            movePoint(value);
        }
        position = value;
    }

    private void movePoint(int value) {
        if (is42Way()) {
            x = POSITIONS[value][0];
            y = POSITIONS[value][1];
        } else {
            x = value == 1 ? -6 : value == 2 ? 6 : 0;
            y = 0;
        }
    }

    /** 0 = 4.2-way, 1 = 2-way, 2 = 3-way. */
    public int getChannelMode() {
        return channelMode;
    }

    public int channelMode() {
        return getChannelMode();
    }

    public void setChannelMode(int mode) {
        channelMode = mode >= 0 && mode <= 2 ? mode : 0;
    }

    public boolean is42Way() {
        return channelMode == 0;
    }

    public boolean isSingleRow() {
        return is42Way();
    }

    public Channel[] getChannels() {
        return channels;
    }

    public Channel[] channels() {
        return getChannels();
    }

    /** Level, delay and switch of one channel; [7] carries the switches of all six, bit i = channel i. */
    public byte[] channelCmd(int i) {
        int flags = 0;
        for (int c = 0; c < channels.length; c++) {
            flags |= (channels[c].sw & 1) << c;
        }
        Channel ch = channels[i];
        return new byte[]{0x5A, 0x46, DspSettings.CMD_CHANNEL, (byte) i, (byte) ch.level, (byte) ch.delay, (byte) ch.sw, (byte) flags};
    }

    public byte[] channelFrame(int i) {
        return channelCmd(i);
    }

    public byte[] getChannelCommand(int i) {
        return channelCmd(i);
    }

    public byte[] channelModeCmd() {
        return new byte[]{0x5A, 0x46, DspSettings.CMD_CHANNEL_MODE, (byte) channelMode};
    }

    public byte[] channelModeFrame() {
        return channelModeCmd();
    }

    public byte[] getChannelModeCommand() {
        return channelModeCmd();
    }

    public byte[] positionCmd() {
        return new byte[]{0x5A, 0x46, DspSettings.CMD_POSITION, (byte) position, (byte) channelMode};
    }

    public byte[] positionFrame() {
        return positionCmd();
    }

    public byte[] getPositionCommand() {
        return positionCmd();
    }

    /** The point, rounded to whole units and shifted by the range, so 0..2·range. */
    public byte[] coordinateCmd() {
        int r = range();
        return new byte[]{0x5A, 0x46, DspSettings.CMD_COORDINATE, (byte) (Math.round(x) + r), (byte) (Math.round(y) + r)};
    }

    public byte[] coordFrame() {
        return coordinateCmd();
    }

    /** Centre point, position "all", levels at 0 dB, no delay, every channel on. */
    public void reset() {
        x = 0;
        y = 0;
        position = 0;
        for (Channel channel : channels) {
            channel.level = -1;
            channel.delay = 0;
            channel.sw = 1;
        }
    }

    public void resetPad() {
        reset();
    }

    /** Kind 2: [5] panel 0..3, which is channel 0..3 on HLPF units and 2..5 on others. */
    public void decodeChannel(byte[] f) {
        int i = DeviceManager.hasHlpf() ? f[5] : f[5] + 2;
        if (i < 0 || i >= channels.length) {
            return;
        }
        if (f.length > 6) {
            channels[i].level = f[6] & 0xFF;
        }
        if (f.length > 7) {
            channels[i].delay = f[7] & 0xFF;
        }
        if (f.length > 8) {
            channels[i].sw = f[8];
        }
    }

    public void decodeCoordinate(byte[] f) {
        if (f.length > 6) {
            int r = range();
            setCoordinate((float) ((f[5] & 0xFF) - r), (float) ((f[6] & 0xFF) - r));
        }
    }

    public String toString() {
        return x + "," + y + " pos " + position + " mode " + channelMode;
    }

    /** One channel. Its level runs 0..24 on HLPF units (12 = 0 dB) and 0..100 on others (50 = 0 dB). */
    public static class PadPoint {
        final int index;
        int level = -1;
        int delay;
        int sw = 1;

        PadPoint(int index) {
            this.index = index;
        }

        private static int zero() {
            return DeviceManager.hasHlpf() ? 12 : 50;
        }

        public int getLevel() {
            return level < 0 ? zero() : level;
        }

        public int gainA() {
            return getLevel();
        }

        public int getGain() {
            return getLevel();
        }

        public void setLevel(int value) {
            level = value;
        }

        public void setGainA(int value) {
            setLevel(value);
        }

        public void setGain(int value) {
            setLevel(value);
        }

        public String getLevelText() {
            return (getLevel() - zero()) + "dB";
        }

        public String label() {
            return getLevelText();
        }

        public String getGainText() {
            return getLevelText();
        }

        /** Delay in ms; the bar's progress is the same number. */
        public int getDelay() {
            return delay;
        }

        public int getDelayProgress() {
            return getDelay();
        }

        public int gainB() {
            return getDelay();
        }

        public int valueA() {
            return getDelay();
        }

        public int getDelayValue() {
            return getDelay();
        }

        public void setDelay(int value) {
            delay = value;
        }

        public void setGainB(int value) {
            setDelay(value);
        }

        public int getSwitch() {
            return sw;
        }

        public int flag() {
            return getSwitch();
        }

        public void setSwitch(int value) {
            sw = value;
        }

        public void setValueA(int value) {
            setSwitch(value);
        }

        public void setFlag(int value) {
            setSwitch(value);
        }

        public String toString() {
            return "ch" + index + " " + getLevel() + "/" + delay + "/" + sw;
        }
    }

    public static class Channel extends PadPoint {
        Channel(int index) {
            super(index);
        }
    }
}
