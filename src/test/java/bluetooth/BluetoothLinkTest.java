/*
 * Tests the app's Bluetooth link under Robolectric against a StandInUnit paired as CHIP_EQ2.
 * connect targets the unit's address and waits for the listener's state 3 to capture the
 * MusicPlayer. It then records a copy of each message the player posts and makes the player
 * CommandSender's active device; disconnect undoes these steps. The tests cover the handshake
 * round trip, a queued frame's bytes, the name request and the end of the link.
 */
package bluetooth;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixvotix.treo.CommandSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import remote.RemoteCommand;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class BluetoothLinkTest {
    private StandInUnit unit;
    private MusicPlayer player;
    private final List<Integer> states = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();
    /**
     * Records every state change; only state 3 hands over the device the tests then use.
     */
    private final ConnectStateListener listener = new ConnectStateListener() {
        @Override
        public void onDeviceAdded(MusicPlayer device) {
        }

        @Override
        public void onDeviceRemoved(MusicPlayer device) {
        }

        @Override
        public void onConnectStateChange(MusicPlayer device, int state) {
            states.add(state);
            if (state == 3) {
                player = device;
            }
        }
    };

    @Before
    public void connect() {
        unit = StandInUnit.pair(StandInUnit.CHIP_EQ2);
        BluetoothService.init(RuntimeEnvironment.getApplication());
        BluetoothService.getInstance().addConnectListener(listener);
        BluetoothService.getInstance().setTargetAddress(StandInUnit.ADDRESS);
        assertTrue(StandInUnit.await(() -> player != null, 5000));
        player.setHandler(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // Copied because the looper recycles the posted Message once handleMessage
                // returns.
                messages.add(Message.obtain(msg));
            }
        });
        CommandSender.setActiveDevice(player);
    }

    @After
    public void disconnect() {
        CommandSender.release();
        CommandSender.setActiveDevice(null);
        BluetoothService.getInstance().removeConnectListener(listener);
        player.release();
        unit.close();
    }

    @Test
    public void handshakeGoesOutAndTheAckComesBackAsMessage100() {
        assertEquals(3, player.getState());
        assertEquals(player, BluetoothService.getInstance().getConnectedDevice());
        assertTrue(BluetoothService.getInstance().getAdapter().getBondedDevices().contains(unit.device()));

        CommandSender.sendBytes(RemoteCommand.connectCmdEven);

        assertArrayEquals(RemoteCommand.connectCmdEven, unit.received().get(0));
        assertTrue(StandInUnit.await(() -> messages.stream().anyMatch(
                m -> m.what == 100 && RemoteCommand.isHandshakeAck((byte[]) m.obj)), 5000));
        // arg1 of the first posted message must equal the byte count of its chunk.
        Message first = messages.get(0);
        byte[] chunk = (byte[]) first.obj;
        assertEquals(first.arg1, chunk.length);
        assertTrue(unit.handshakeDone());
    }

    @Test
    public void aQueuedFrameArrivesAtTheUnitByteForByte() {
        CommandSender.initialize();
        // Frame bytes 4 and 5 carry 1000 high byte first: 1000 / 256 = 3 and 1000 % 256 = 232
        // (0xE8), as the expected array below shows.
        CommandSender.bandCommand[3] = 2;
        CommandSender.bandCommand[4] = (byte) (1000 / 256);
        CommandSender.bandCommand[5] = (byte) (1000 % 256);
        CommandSender.bandCommand[6] = 18;
        // Cloned before sending, so the comparison is against the bytes as set here.
        byte[] expected = CommandSender.bandCommand.clone();

        CommandSender.send(CommandSender.bandCommand);

        assertTrue(StandInUnit.await(() -> unit.received().stream().anyMatch(f -> Arrays.equals(f, expected)), 5000));
        assertArrayEquals(new byte[]{0x5A, 0x46, CommandSender.SUB_BAND, 2, 3, (byte) 0xE8, 18, 0, 0}, expected);
    }

    @Test
    public void nameRequestPostsMessage4WithTheName() {
        player.requestName();
        // The wait is not asserted; if nothing arrives within 1 s, messages.get(0) fails the test
        // instead.
        StandInUnit.await(() -> !messages.isEmpty(), 1000);
        Message msg = messages.get(0);
        assertEquals(4, msg.what);
        // Message 4 carries the name in its data bundle under device_name, and the player keeps it
        // as well.
        assertEquals(StandInUnit.NAME, msg.getData().getString("device_name"));
        assertEquals(StandInUnit.NAME, player.getDeviceName());
    }

    @Test
    public void theLinkEndingReportsState5() {
        // Closing the StandInUnit's end must bring state 5 to the listener; up to 10 s is allowed.
        unit.close();
        assertTrue(StandInUnit.await(() -> states.contains(5), 10000));
        assertNotNull(player);
        assertEquals(5, player.getState());
    }
}
