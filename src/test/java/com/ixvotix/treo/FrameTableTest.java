/*
 * Reads every public static byte-array field of CommandSender by reflection and checks that each
 * template starts with 0x5A 0x46 and can be told apart from the others. A template in CALLER_SUB
 * must differ from the rest by its length; any other template must differ by its third byte. The
 * remaining tests pin the helper results: the minimum template lengths, frequency text, unsigned
 * byte reads and which frames count as a start packet.
 */
package com.ixvotix.treo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

/** The rules of CommandSender's one template table, and its byte helpers. */
@RunWith(RobolectricTestRunner.class)
public class FrameTableTest {
    /**
     * Templates named here are told apart by length, not by their third byte, so the first test
     * checks their lengths and skips their sub-command byte.
     */
    private static final Set<String> CALLER_SUB = Set.of("switchFrame", "switchCommand", "settingsFrame",
            "lightCommand", "channelPacket", "defaultPacket", "fullPacket");

    @Test
    public void everyTemplateIsToldApartByItsSubCommandOrItsLength() throws Exception {
        // Keys are compared by array identity, so two fields that share one array are counted
        // once, under the first name seen. Two distinct arrays with equal bytes are still both
        // checked.
        Map<byte[], String> templates = new IdentityHashMap<>();
        for (Field f : CommandSender.class.getFields()) {
            if (f.getType() == byte[].class && Modifier.isStatic(f.getModifiers())) {
                byte[] t = (byte[]) f.get(null);
                // A template shorter than two bytes fails here with an index exception rather than
                // an assertion message.
                assertEquals(f.getName(), 0x5A, t[0]);
                assertEquals(f.getName(), 0x46, t[1]);
                templates.putIfAbsent(t, f.getName());
            }
        }
        // The set is seeded with 1, 3, 4 and 10, so no template's third byte may take any of those
        // values. add returns false on a repeat, which makes the assertion below fail.
        Set<Integer> subs = new HashSet<>(Set.of(1, 3, 4, 10));
        // The set is seeded with 4, 5 and 6, so a CALLER_SUB template of one of those lengths
        // fails even if no other template has that length.
        Set<Integer> subLengths = new HashSet<>(Set.of(4, 5, 6));
        Map<Integer, String> callerLengths = new HashMap<>();
        for (Map.Entry<byte[], String> e : templates.entrySet()) {
            if (CALLER_SUB.contains(e.getValue())) {
                assertFalse(e.getValue(), callerLengths.containsKey(e.getKey().length));
                callerLengths.put(e.getKey().length, e.getValue());
            } else {
                // The byte is widened with its sign, so a third byte of 0xFF is recorded as -1.
                assertTrue(e.getValue(), subs.add((int) e.getKey()[2]));
                subLengths.add(e.getKey().length);
            }
        }
        // Checked only after the loop, once every sub-command length has been collected, because
        // the map's iteration order is not fixed.
        for (int length : callerLengths.keySet()) {
            assertFalse(callerLengths.get(length), subLengths.contains(length));
        }
    }

    @Test
    public void templatesHoldEveryIndexTheirCallersWrite() {
        // Each bound is one more than the highest index written into that template; for example,
        // length > 14 makes balanceCommand[14] valid.
        assertTrue(CommandSender.balanceCommand.length > 14);
        assertTrue(CommandSender.settingsFrame.length > 10);
        assertTrue(CommandSender.bandCommand.length > 8);
        assertTrue(CommandSender.frontLevelCmd.length > 6 && CommandSender.rearFrame.length > 6);
        assertTrue(CommandSender.fullPacket.length > 5 && CommandSender.commandBuffer.length > 5);
        // Indexed by an unsigned byte, so every value from 0 to 255 must fit.
        assertTrue(CommandSender.sourceEnabled.length > 255);
    }

    @Test
    public void fmIsShownInMhzAndOtherBandsInKhz() {
        // FM values are in hundredths of a MHz and shown with two decimals: 8750 gives "87.50",
        // and the midpoint (8750 + 10800) / 2 = 9775 gives "97.75".
        assertEquals("87.50", CommandSender.formatFrequency(8750, true));
        assertEquals("97.75", CommandSender.formatFrequency((8750 + 10800) / 2, true));
        assertEquals("108.00", CommandSender.formatFrequency(10800, true));
        assertEquals("1602", CommandSender.formatFrequency(1602, false));
    }

    @Test
    public void frameBytesReadUnsigned() {
        // (byte) 238 holds -18; toUnsigned must return 238, and parseByte must return 255 for -1.
        assertEquals(238, CommandSender.toUnsigned((byte) 238));
        assertEquals(255, CommandSender.parseByte((byte) -1));
        assertEquals(5, CommandSender.toSourceType((byte) 5));
    }

    @Test
    public void onlyTheIdentityFrameIsAStartPacket() {
        // A 'Z','I' frame is accepted, a 'Z','S' frame is not, and a two-byte frame is rejected.
        assertTrue(CommandSender.isStartPacket(new byte[]{11, 'Z', 'I', 5}));
        assertFalse(CommandSender.isStartPacket(new byte[]{4, 'Z', 'S', 1, 1}));
        assertFalse(CommandSender.isStartPacket(new byte[]{3, 'Z'}));
    }
}
