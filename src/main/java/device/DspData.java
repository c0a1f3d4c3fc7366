package device;

/**
 * The volume panel's values, from the unit's volume frame (ZV, cmdId 5): [3] volume, [4] low
 * level, [5] high level, [6] source mode (0 muted, 1 volume), [7] max volume, [8] max low level,
 * [9] max high level. The unit's short form (length 5: [3] to [5]) tells of a volume change on the
 * unit itself. The panel writes the values it sends back here.
 */
public class DspData {

    private int volume;
    private int lowLevel = 7;
    private int highLevel = 7;
    private int sourceMode = 1;
    private int maxVolume = 40;
    private int maxMidLevel = 14;
    private int maxHighLevel = 14;

    void decode(byte[] frame) {
        if (frame.length > 5) {
            volume = frame[3] & 0xFF;
            lowLevel = frame[4] & 0xFF;
            highLevel = frame[5] & 0xFF;
        }
        if (frame.length > 6) {
            sourceMode = frame[6] & 0xFF;
        }
        if (frame.length > 9) {
            maxVolume = frame[7] & 0xFF;
            maxMidLevel = frame[8] & 0xFF;
            maxHighLevel = frame[9] & 0xFF;
        }
    }

    public int getVolume() {
        return volume;
    }

    public void setVolume(int volume) {
        this.volume = volume;
    }

    public int getLowLevel() {
        return lowLevel;
    }

    public void setLowLevel(int lowLevel) {
        this.lowLevel = lowLevel;
    }

    public int getHighLevel() {
        return highLevel;
    }

    public void setHighLevel(int highLevel) {
        this.highLevel = highLevel;
    }

    public int getSourceMode() {
        return sourceMode;
    }

    public void setSourceMode(int sourceMode) {
        this.sourceMode = sourceMode;
    }

    public int getMaxVolume() {
        return maxVolume;
    }

    public int getMaxMidLevel() {
        return maxMidLevel;
    }

    public int getMaxHighLevel() {
        return maxHighLevel;
    }
}
