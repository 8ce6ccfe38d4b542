/*
 * Tests hex and Base64 conversion: round trips of two bytes, upper-case hex output with hex input
 * accepted in either case, and rejection of malformed text.
 */
package si.elmevo.common.utils;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ByteUtilTest {

    private static final byte[] DATA = new byte[] { -1, 10 };

    @Test
    void hexAndBase64RoundTrip() {
        // -1 is the byte 0xFF and 10 is 0x0A; each byte becomes two hex digits.
        assertEquals("FF0A", ByteUtil.toHexString(DATA));
        assertArrayEquals(DATA, ByteUtil.fromHexString("ff0a"));
        // 11111111 00001010 -> 111111 110000 1010(00) -> '/', 'w', 'o', '='
        assertEquals("/wo=", ByteUtil.toBase64String(DATA));
        assertArrayEquals(DATA, ByteUtil.fromBase64String("/wo="));
        assertTrue(ByteUtil.isHexString("FF0A"));
        assertTrue(ByteUtil.isBase64String("/wo="));
    }

    @Test
    void invalidInputIsRejected() {
        RuntimeException e = assertThrows(RuntimeException.class, () -> ByteUtil.fromHexString("ZZ"));
        // A bad hex digit appears as a RuntimeException whose cause is a NumberFormatException.
        assertInstanceOf(NumberFormatException.class, e.getCause());
        assertThrows(RuntimeException.class, () -> ByteUtil.fromBase64String("@@@@"));
        // An odd number of digits is not hex, because each byte needs a pair of digits.
        assertFalse(ByteUtil.isHexString("FF0"));
        assertFalse(ByteUtil.isHexString("FG"));
        // Padding is accepted only at the end, so an '=' inside the text fails the check.
        assertFalse(ByteUtil.isBase64String("/w=o/wo="));
    }
}
