package remote;

/**
 * The handshake. ModeActivity sends connectCmdEven and connectCmdOdd in turn ("ZF", sub-command
 * 1, attempt parity) until a chunk from the unit passes isHandshakeAck. The car-audio unit answers
 * with ACK, a framed packet (FF AA 03 'Z' 'A' 'K') that may come in the same chunk as the frames
 * that follow it; a remote-control unit answers with its name instead.
 */
public class RemoteCommand {
    public static final byte CONNECT = 0x01;
    public static byte[] connectCmdEven = {0x5A, 0x46, CONNECT, 0x00};
    public static byte[] connectCmdOdd = {0x5A, 0x46, CONNECT, 0x01};

    public static final byte[] ACK = {(byte) 0xFF, (byte) 0xAA, 0x03, 0x5A, 0x41, 0x4B};

    /** Names a remote-control unit sends in answer to the handshake. */
    public static final String[] REMOTE_NAMES = {"RC-UNIT-1", "RC-UNIT-2"};

    /** True when the chunk begins with ACK; whatever follows it is ordinary frames. */
    public static boolean isHandshakeAck(byte[] chunk) {
        if (chunk == null || chunk.length < ACK.length) {
            return false;
        }
        for (int i = 0; i < ACK.length; i++) {
            if (chunk[i] != ACK[i]) {
                return false;
            }
        }
        return true;
    }

    /** True when the text begins with one of the remote-control units' names. */
    public static boolean isSupportedDeviceName(String name) {
        if (name == null) {
            return false;
        }
        for (String remote : REMOTE_NAMES) {
            if (name.startsWith(remote)) {
                return true;
            }
        }
        return false;
    }
}
