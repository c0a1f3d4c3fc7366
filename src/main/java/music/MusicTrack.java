package music;

import com.ixvotix.treo.CommandSender;

/**
 * One track of the unit's track list: its number on the unit and its title.
 */
public class MusicTrack {
    private final int index;
    private String title;

    public MusicTrack(int index, String title) {
        this.index = index;
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public byte[] getRequestBytes() {
        return new byte[]{0x5A, 0x46, CommandSender.SUB_TRACK, (byte) (index >> 8), (byte) index};
    }
}
