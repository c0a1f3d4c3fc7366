/*
 * Checks that CommandParser.parseType maps each two-letter tag to a command id and every other
 * string to 0.
 */
package protocol;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CommandParserTest {

    @Test
    public void everyTagHasItsOwnCmdId() {
        String[] tags = {"ZU", "ZS", "ZE", "ZR", "ZV", "ZQ", "ZB", "ZL", "ZI", "ZM", "ZT", "ZD", "ZP", "ZK"};
        for (int i = 0; i < tags.length; i++) {
            // The tag is the failure message, so "ZU" at index 0 must give 1 and "ZK" at index 13
            // must give 14.
            assertEquals(tags[i], i + 1, CommandParser.parseType(tags[i]));
        }
    }

    @Test
    public void unknownTagsGiveZero() {
        assertEquals(0, CommandParser.parseType("ZA"));
        // Lower case gives 0, so matching is case-sensitive.
        assertEquals(0, CommandParser.parseType("zs"));
        assertEquals(0, CommandParser.parseType(""));
    }
}
