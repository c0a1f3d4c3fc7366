package model;

/**
 * DAB state reported by the unit in its DAB frames: the selected channel (1-6, 0 = none), the
 * scan progress in percent (-1 when no scan runs) and the station name.
 */
public class DabStatus {
    private int channel;
    private int progress = -1;
    private String name = "";

    public int getChannel() {
        return channel;
    }

    public int getProgress() {
        return progress;
    }

    public String getName() {
        return name;
    }

    /**
     * frame[3] = channel, frame[4] = progress (signed, -1 = no scan), frame[5..] = station name.
     */
    public void decode(byte[] frame) {
        if (frame.length < 5) {
            return;
        }
        channel = frame[3] & 0xFF;
        progress = frame[4];
        name = new String(frame, 5, frame.length - 5, java.nio.charset.StandardCharsets.UTF_8).trim();
    }
}
