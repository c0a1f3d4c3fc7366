package device;

/**
 * What the unit's status frame (ZT, cmdId 11) reports: [3] bit0 power button shown, bit1
 * Bluetooth mode supported, bit2 microphone supported, bit3 SWC supported. The DSP flag comes
 * from bit 0 of byte 7 of the unit's EQ band frame (cmdId 4, part 3).
 */
public class DeviceState {

    private int status;
    private int dspFlags;

    public void handleStatusBytes(byte[] frame) {
        if (frame != null && frame.length > 3) {
            status = frame[3] & 0xFF;
        }
    }

    public boolean isPowerVisible() {
        return (status & 0x01) != 0;
    }

    public boolean isBtModeSupported() {
        return (status & 0x02) != 0;
    }

    public boolean isMicSupported() {
        return (status & 0x04) != 0;
    }

    public boolean isSwcSupported() {
        return (status & 0x08) != 0;
    }

    public void setDspFlags(int flags) {
        dspFlags = flags;
    }
}
