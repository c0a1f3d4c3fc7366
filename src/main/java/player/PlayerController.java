package player;

import com.ixvotix.treo.CommandSender;

import java.nio.charset.StandardCharsets;

/**
 * Play state and track info of the unit's Bluetooth music source, as its music frames report
 * them. Play state 1 means playing; duration and position are in seconds.
 */
public class PlayerController {
    private int playState;
    private int duration;
    private int position;
    private String title = "";
    private String album = "";
    private String singer = "";

    public int getPlayState() {
        return playState;
    }

    public void setPlayState(int playState) {
        this.playState = playState;
    }

    public String getTitle() {
        return title;
    }

    public String getAlbum() {
        return album;
    }

    public String getSinger() {
        return singer;
    }

    public int getDuration() {
        return duration;
    }

    public int getPosition() {
        return position;
    }

    /**
     * frame[3] = play state, [4..5] duration, [6..7] position, [8..9] number of the track playing (0xFFFF none),
     * then title, album and singer, each as a length byte and that many UTF-8 bytes.
     */
    public void decode(byte[] frame) {
        if (frame.length < 10) {
            return;
        }
        playState = frame[3];
        duration = word(frame, 4);
        position = word(frame, 6);
        int index = word(frame, 8);
        if (index != 0xFFFF) {
            CommandSender.currentTrackIndex = index;
        }
        int at = 10;
        String[] texts = new String[3];
        for (int i = 0; i < 3; i++) {
            int length = at < frame.length ? Math.min(frame[at] & 0xFF, frame.length - at - 1) : 0;
            texts[i] = length > 0 ? new String(frame, at + 1, length, StandardCharsets.UTF_8) : "";
            at += length + 1;
        }
        title = texts[0];
        album = texts[1];
        singer = texts[2];
    }

    private static int word(byte[] frame, int index) {
        return ((frame[index] & 0xFF) << 8) | (frame[index + 1] & 0xFF);
    }
}
