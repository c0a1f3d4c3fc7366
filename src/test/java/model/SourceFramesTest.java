package model;

import static org.junit.Assert.assertEquals;

import com.ixvotix.treo.CommandSender;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import device.DeviceManager;
import lights.LightSettings;
import media.MusicLibrary;
import music.MusicTrack;
import player.PlayerController;

/** DAB (12), player (10), track list (14) and lights (8) frames as recordPacket hands them over. */
@RunWith(RobolectricTestRunner.class)
public class SourceFramesTest {

    static byte[] frame(String tag, int[] head, String text) {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] f = new byte[3 + head.length + bytes.length];
        f[0] = (byte) (f.length - 1);
        f[1] = (byte) tag.charAt(0);
        f[2] = (byte) tag.charAt(1);
        for (int i = 0; i < head.length; i++) {
            f[3 + i] = (byte) head[i];
        }
        System.arraycopy(bytes, 0, f, 3 + head.length, bytes.length);
        return f;
    }

    @Test
    public void dabFrameGivesChannelScanProgressAndName() {
        DabStatus dab = DeviceManager.get().getDabStatus();
        CommandSender.recordPacket(12, frame("ZD", new int[]{4, 0xFF}, "Radio Four"));
        assertEquals(4, dab.getChannel());
        assertEquals(-1, dab.getProgress());
        assertEquals("Radio Four", dab.getName());
        CommandSender.recordPacket(12, frame("ZD", new int[]{4, 42}, ""));
        assertEquals(42, dab.getProgress());
        assertEquals("", dab.getName());
    }

    @Test
    public void playerFrameGivesStateTimesTextsAndTheTrackPlaying() {
        PlayerController player = DeviceManager.getInstance().getPlayerController();
        CommandSender.currentTrackIndex = 0;
        byte[] f = frame("ZM", new int[]{1, 3600 >> 8, 3600 & 0xFF, 0, 75, 0, 3, 7}, "Título\u0005Album\u0006Artist");
        CommandSender.recordPacket(10, f);
        assertEquals(1, player.getPlayState());
        assertEquals(3600, player.getDuration());
        assertEquals(75, player.getPosition());
        assertEquals("Título", player.getTitle());
        assertEquals("Album", player.getAlbum());
        assertEquals("Artist", player.getSinger());
        assertEquals(3, CommandSender.currentTrackIndex);
        assertEquals(player, DeviceManager.getEqSettings().getPlayerController());

        CommandSender.recordPacket(10, frame("ZM", new int[]{0, 0, 10, 0, 0, 0xFF, 0xFF, 0, 0, 0}, ""));
        assertEquals(0, player.getPlayState());
        assertEquals("", player.getTitle());
        assertEquals(3, CommandSender.currentTrackIndex);
    }

    @Test
    public void trackListFramesSizeTheListNameTracksAndTellTheListener() {
        MusicLibrary library = MusicLibrary.getInstance();
        int[] updates = new int[1];
        CommandSender.registerTrackListener(() -> updates[0]++);
        library.reset();
        CommandSender.recordPacket(14, frame("ZK", new int[]{0, 3, 0, 1}, "Second"));
        CommandSender.recordPacket(14, frame("ZK", new int[]{0, 3, 0, 0}, "First"));
        assertEquals(3, library.tracks.size());
        assertEquals("First", library.tracks.get(0).getTitle());
        assertEquals("Second", library.tracks.get(1).getTitle());
        assertEquals(2, updates[0]);

        CommandSender.recordPacket(14, frame("ZK", new int[]{0, 2, 0, 5}, "Gone"));
        assertEquals(2, library.tracks.size());
        MusicTrack second = library.tracks.get(1);
        assertEquals(5, second.getRequestBytes().length);
        assertEquals(CommandSender.SUB_TRACK, second.getRequestBytes()[2]);
        assertEquals(1, second.getRequestBytes()[4]);
        CommandSender.registerTrackListener(null);
    }

    @Test
    public void lightsFrameGivesModesPresetAndColour() {
        LightSettings lights = DeviceManager.get().getLightSettings();
        CommandSender.recordPacket(8, frame("ZL", new int[]{1, 4, 1, 200, 0, 255}, ""));
        assertEquals(1, lights.getAdjustmentMode());
        assertEquals(4, lights.getPreset());
        assertEquals(1, lights.getAutoMode());
        assertEquals(200, lights.getRed());
        assertEquals(0, lights.getGreen());
        assertEquals(255, lights.getBlue());
    }
}
