package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixvotix.treo.CommandSender;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bluetooth.ServiceLink;
import standin.StandInUnit;

/** The EQ2 screen sends nothing itself: the EqSettings setters it calls send the frames. */
@RunWith(RobolectricTestRunner.class)
public class EqSettingsTest {
    private StandInUnit unit;
    private EqSettings eq;

    @Before
    public void connect() {
        unit = StandInUnit.pair(StandInUnit.CHIP_EQ2);
        assertTrue(ServiceLink.connect(unit.device()));
        CommandSender.release();
        CommandSender.setActiveDevice(ServiceLink.connected());
        CommandSender.initialize();
        identify(StandInUnit.CHIP_EQ2);
        eq = DeviceManager.getEqSettings();
    }

    @After
    public void disconnect() {
        ServiceLink.release();
        unit.close();
    }

    private static void identify(int chip) {
        DeviceManager.getInstance().onFrame(9, DeviceManagerTest.frame('Z', 'I', chip, 0, 0, 0, 0, 0, 0, 1, 2));
    }

    private boolean arrives(byte[] template, int... args) {
        // Polls for up to 5000 ms until any received frame matches.
        return StandInUnit.await(() -> unit.received().stream().anyMatch(f -> matches(f, template, args)), 5000);
    }

    /**
     * A match needs the template's length, the 0x5A 0x46 header, and args equal to the bytes from
     * index 2 on. Bytes past the args are not checked.
     */
    private static boolean matches(byte[] f, byte[] template, int[] args) {
        if (f.length != template.length || f[0] != 0x5A || f[1] != 0x46) {
            return false;
        }
        for (int i = 0; i < args.length; i++) {
            if (f[2 + i] != (byte) args[i]) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void eachPresetKeepsItsOwnBandsAndEveryChangeIsSent() {
        eq.setPreset(3);
        assertTrue(arrives(CommandSender.presetFrame, CommandSender.SUB_PRESET, 3));
        eq.setBandValue(2, 11);
        assertTrue(arrives(CommandSender.eq2BandFrame, CommandSender.SUB_EQ2_BAND, 2, 11));

        // Preset 0 still shows its own value 7 for band 2, and switching back to preset 3 restores
        // 11.
        eq.setPreset(0);
        assertEquals(7, eq.getBandValue(2));
        eq.setPreset(3);
        assertEquals(11, eq.getBandValue(2));
    }

    @Test
    public void equalLoudnessGoesOutInTheLoudnessFrame() {
        eq.setEqualLoudness(true);
        assertTrue(eq.isEqualLoudness());
        assertTrue(arrives(CommandSender.loudFrame, 3, 1));
        eq.setEqualLoudness(false);
        assertTrue(arrives(CommandSender.loudFrame, 3, 0));
    }

    @Test
    public void balanceIsSentAtOnceWhileDraggedAndQueuedOnRelease() {
        // With the sender released, the balance frame must already be the last frame received.
        // Adding 10 to 3, -2 gives 13, 8.
        CommandSender.release();
        eq.getBalance().setPosition(3, -2);
        assertTrue(matches(unit.received().get(unit.received().size() - 1), CommandSender.balanceFrame,
                new int[]{CommandSender.SUB_BALANCE, 13, 8}));

        CommandSender.initialize();
        // After initialize the frame arrives later. 2.4, -2.6 are sent as 12, 7, while the model
        // keeps 2.4.
        eq.getBalance().setPosition(2.4f, -2.6f);
        assertTrue(arrives(CommandSender.balanceFrame, CommandSender.SUB_BALANCE, 12, 7));
        assertEquals(2.4f, eq.getBalance().getX(), 0);
    }

    @Test
    public void eq3BandsAreLeftToItsOwnSettingsFrame() {
        // Once an EQ3 unit is identified, band changes update the value but send nothing within
        // 300 ms.
        identify(StandInUnit.CHIP_EQ3_R);
        int before = unit.received().size();
        eq.selectSection(1);
        eq.setBandValue(0, 9);
        assertEquals(9, eq.getBandValue(0));
        assertFalse(StandInUnit.await(() -> unit.received().size() > before, 300));
    }
}
