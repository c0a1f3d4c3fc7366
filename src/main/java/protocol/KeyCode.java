package protocol;

/**
 * Key codes of the remote-control keys. The screens send the same code space through
 * CommandSender's key frame: prev 8, play/pause 9, next 10, band 11.
 */
public class KeyCode {
    public static final int POWER = 1;
    public static final int MUTE = 3;
    public static final int MODE = 4;
    public static final int EQ = 5;
    public static final int LOUD = 6;
    public static final int PREV = 8;
    public static final int PLAY = 9;
    public static final int NEXT = 10;
    public static final int BAND = 11;
}
