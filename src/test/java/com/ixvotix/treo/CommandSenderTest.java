/*
 * Tests CommandSender's two paths on a paired unit: send queues a frame, and sendLive writes it at
 * once. Queued frames wait until initialize. @Before pairs a unit, connects ServiceLink, resets
 * CommandSender with release and points it at the connected device. @After releases the link and
 * closes the unit. arrives polls the unit's received frames for an exact byte match within a time
 * limit.
 */
package com.ixvotix.treo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import bluetooth.ServiceLink;
import protocol.KeyCode;
import standin.StandInUnit;

@RunWith(RobolectricTestRunner.class)
public class CommandSenderTest {
    private StandInUnit unit;

    @Before
    public void connect() {
        unit = StandInUnit.pair(StandInUnit.CHIP_EQ);
        assertTrue(ServiceLink.connect(unit.device()));
        // release comes before setActiveDevice, so this test's link is the one the sender uses.
        CommandSender.release();
        CommandSender.setActiveDevice(ServiceLink.connected());
    }

    @After
    public void disconnect() {
        ServiceLink.release();
        unit.close();
    }

    private boolean arrives(byte[] frame, long ms) {
        return StandInUnit.await(() -> unit.received().stream().anyMatch(f -> Arrays.equals(f, frame)), ms);
    }

    @Test
    public void immediateFramesGoOutAtOnceAndQueuedOnesKeepTheValueTheyWereSentWith() {
        CommandSender.dspCommand[3] = 10;
        CommandSender.send(CommandSender.dspCommand);
        // Cloned because dspCommand is a shared static array that the next line changes; the
        // queued frame must still hold 10 at byte 3.
        byte[] queued = CommandSender.dspCommand.clone();
        CommandSender.dspCommand[3] = 11;
        CommandSender.sendLive(CommandSender.dspCommand);

        // The immediate write has happened when sendLive returns; the queue waits for initialize.
        assertEquals(1, unit.received().size());
        assertEquals(11, unit.received().get(0)[3]);
        // 200 ms without the queued frame shows it is held back until initialize.
        assertFalse(arrives(queued, 200));

        CommandSender.initialize();
        assertTrue(arrives(queued, 5000));
    }

    @Test
    public void clearQueueDropsWhatWasNotWritten() {
        CommandSender.modeCommand[3] = 4;
        CommandSender.send(CommandSender.modeCommand);
        // The clone is taken before clearQueue, so the assertion below can prove this exact frame
        // never went out.
        byte[] dropped = CommandSender.modeCommand.clone();
        CommandSender.clearQueue();
        CommandSender.initialize();
        CommandSender.sendKey(36);

        // Key frames have five bytes: the two header bytes, SUB_KEY, the key code and 0. Here the
        // key code is the 36 just sent.
        assertTrue(arrives(new byte[]{0x5A, 0x46, CommandSender.SUB_KEY, 36, 0}, 5000));
        assertFalse(unit.received().stream().anyMatch(f -> Arrays.equals(f, dropped)));
    }

    @Test
    public void keysGoOutInTheKeyFrame() {
        CommandSender.initialize();
        CommandSender.sendMusicCommand(10);
        CommandSender.sendPower(0);

        assertTrue(arrives(new byte[]{0x5A, 0x46, CommandSender.SUB_KEY, 10, 0}, 5000));
        // sendPower(0) goes out in the same key frame shape, carrying the POWER key code.
        assertTrue(arrives(new byte[]{0x5A, 0x46, CommandSender.SUB_KEY, (byte) KeyCode.POWER, 0}, 5000));
    }
}
