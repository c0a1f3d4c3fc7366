package media;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import music.MusicTrack;

/**
 * The unit's track list, filled from its track-list frames.
 */
public class MusicLibrary {
    private static final MusicLibrary INSTANCE = new MusicLibrary();

    public final List<MusicTrack> tracks = new ArrayList<>();

    public static MusicLibrary getInstance() {
        return INSTANCE;
    }

    public void reset() {
        tracks.clear();
    }

    /**
     * frame[3..4] = track count, [5..6] = track number, [7..] = title (UTF-8). The list is cut or
     * grown to the count, then the track's title is set.
     */
    public void decode(byte[] frame) {
        if (frame.length < 7) {
            return;
        }
        int count = ((frame[3] & 0xFF) << 8) | (frame[4] & 0xFF);
        int index = ((frame[5] & 0xFF) << 8) | (frame[6] & 0xFF);
        while (tracks.size() > count) {
            tracks.remove(tracks.size() - 1);
        }
        while (tracks.size() < count) {
            tracks.add(new MusicTrack(tracks.size(), ""));
        }
        if (index < count) {
            tracks.get(index).setTitle(new String(frame, 7, frame.length - 7, StandardCharsets.UTF_8));
        }
    }
}
