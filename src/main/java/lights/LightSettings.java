package lights;

/**
 * Light state shared by the lights screen and the unit's lights frames: preset 0-6 (red, green,
 * blue, yellow, purple, cyan, white), the RGB colour (0-255 each), auto mode (0 manual, 1 auto)
 * and the adjustment mode (0 presets and light shows, otherwise free RGB).
 */
public class LightSettings {
    private int red = 255;
    private int green;
    private int blue;
    private int preset;
    private int autoMode;
    private int adjustmentMode;

    public int getRed() {
        return red;
    }

    public void setRed(int red) {
        this.red = red;
    }

    public int getGreen() {
        return green;
    }

    public void setGreen(int green) {
        this.green = green;
    }

    public int getBlue() {
        return blue;
    }

    public void setBlue(int blue) {
        this.blue = blue;
    }

    public int getPreset() {
        return preset;
    }

    public void setPreset(int preset) {
        this.preset = preset;
    }

    public int getAutoMode() {
        return autoMode;
    }

    public void setAutoMode(int autoMode) {
        this.autoMode = autoMode;
    }

    public int getAdjustmentMode() {
        return adjustmentMode;
    }

    /**
     * frame[3] = adjustment mode, [4] = preset, [5] = auto mode, [6..8] = red, green, blue.
     */
    public void decode(byte[] frame) {
        if (frame.length < 9) {
            return;
        }
        adjustmentMode = frame[3];
        preset = frame[4];
        autoMode = frame[5];
        red = frame[6] & 0xFF;
        green = frame[7] & 0xFF;
        blue = frame[8] & 0xFF;
    }
}
