package protocol;

/**
 * Maps the two-letter tag of a frame from the unit (frame[1..2]) to the cmdId the screens switch
 * on. One table for the whole app; an unknown tag gives 0.
 */
public class CommandParser {
    private static final String[] TAGS = {
            null, // 0: unknown
            "ZU", // 1: USB/SD status
            "ZS", // 2: source list and current source
            "ZE", // 3: EQ3 settings
            "ZR", // 4: radio
            "ZV", // 5: volume and source mode
            "ZQ", // 6: EQ/DSP frames
            "ZB", // 7: current source only
            "ZL", // 8: lights
            "ZI", // 9: unit identity (chip and flags), sent right after the handshake ack
            "ZM", // 10: music player
            "ZT", // 11: status
            "ZD", // 12: DAB
            "ZP", // 13: PTY/RDS
            "ZK", // 14: track list
    };

    public static int parseType(String tag) {
        for (int i = 1; i < TAGS.length; i++) {
            if (TAGS[i].equals(tag)) {
                return i;
            }
        }
        return 0;
    }
}
