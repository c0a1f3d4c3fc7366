/*
 * Checks RemoteCommand's static helpers for a remote unit's handshake: spotting the
 * acknowledgement bytes, recognising a supported unit by its name, and the even and odd connect
 * commands.
 */
package remote;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RemoteCommandTest {

    @Test
    public void ackMayBeFollowedByFramesInTheSameChunk() {
        byte[] chunk = new byte[RemoteCommand.ACK.length + 6];
        System.arraycopy(RemoteCommand.ACK, 0, chunk, 0, RemoteCommand.ACK.length);
        chunk[RemoteCommand.ACK.length] = (byte) 0xFF;
        assertTrue(RemoteCommand.isHandshakeAck(RemoteCommand.ACK));
        // Extra bytes after ACK still count, so only the start of the chunk is compared.
        assertTrue(RemoteCommand.isHandshakeAck(chunk));
    }

    @Test
    public void partialOrOtherChunksAreNoAck() {
        assertFalse(RemoteCommand.isHandshakeAck(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x03}));
        // Truncated or differing bytes are rejected, and null gives false.
        assertFalse(RemoteCommand.isHandshakeAck(new byte[]{(byte) 0xFF, (byte) 0xAA, 0x03, 0x5A, 0x53, 0x01}));
        assertFalse(RemoteCommand.isHandshakeAck(null));
    }

    @Test
    public void remoteUnitsAreKnownByTheStartOfTheirName() {
        // A name with a line ending after it still matches.
        assertTrue(RemoteCommand.isSupportedDeviceName(RemoteCommand.REMOTE_NAMES[0] + "\r\n"));
        // The ACK bytes read as text are not a supported name.
        assertFalse(RemoteCommand.isSupportedDeviceName(new String(RemoteCommand.ACK)));
    }

    @Test
    public void connectCommandsDifferOnlyInParity() {
        assertFalse(java.util.Arrays.equals(RemoteCommand.connectCmdEven, RemoteCommand.connectCmdOdd));
        // The first three bytes must match, yet the arrays differ somewhere.
        for (int i = 0; i < 3; i++) {
            assertTrue(RemoteCommand.connectCmdEven[i] == RemoteCommand.connectCmdOdd[i]);
        }
    }
}
