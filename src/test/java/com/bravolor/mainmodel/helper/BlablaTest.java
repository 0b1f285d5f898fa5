/*
 * Round-trips longs through Blabla's erteblah and aopdblah, and checks that aopdblah throws
 * IllegalArgumentException for any text it did not produce for this package.
 */
package com.bravolor.mainmodel.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

/** The stored reward times: encoded per package, read back only from the app's own text. */
public class BlablaTest {

    private final Blabla blabla = new Blabla("com.bravolor.model");

    @Test
    public void valueComesBackFromItsText() {
        // Zero, a negative value and Long.MAX_VALUE are included, so the sign and the full 64-bit
        // range must come back unchanged.
        for (long value : new long[]{0L, 1L, 1_700_000_000_123L, -5L, Long.MAX_VALUE}) {
            assertEquals(value, blabla.aopdblah(blabla.erteblah(value)));
        }
    }

    @Test
    public void foreignOrGarbledTextIsRefused() {
        // The altered variants start from this valid text: the last character swapped between 0
        // and 1 (or set to 0), the first two characters cut off, and the first character replaced
        // by z wherever it occurs.
        String text = blabla.erteblah(1_700_000_000_123L);
        char last = text.charAt(text.length() - 1);
        String[] refused = {
                new Blabla("com.other.app").erteblah(1_700_000_000_123L),
                text.substring(0, text.length() - 1) + (last == '0' ? '1' : '0'),
                text.substring(2),
                text.replace(text.charAt(0), 'z'),
                "",
                null,
                "1700000000123",
        };
        for (String garbled : refused) {
            try {
                blabla.aopdblah(garbled);
                // fail throws AssertionError, which the catch below does not take, so any string
                // that decodes ends the test.
                fail("refused: " + garbled);
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
