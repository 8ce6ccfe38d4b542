/*
 * Makes copies of whole byte, char and float arrays, where null gives null, and copies of a range
 * given as an offset plus a length.
 */
package si.elmevo.common.utils;

import java.util.Arrays;

public final class ArrayUtil {

    private ArrayUtil() {
    }

    public static byte[] copyArray(byte[] array) {
        return array == null ? null : array.clone();
    }

    public static char[] copyArray(char[] array) {
        return array == null ? null : array.clone();
    }

    public static float[] copyArray(float[] array) {
        return array == null ? null : array.clone();
    }

    public static byte[] subArray(byte[] array, int offset, int length) {
        // offset + length is the exclusive end, so offset 2 with length 3 copies indices 2 to 4.
        // An end past the array is padded with zeros by Arrays.copyOfRange.
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    public static char[] subArray(char[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }

    public static float[] subArray(float[] array, int offset, int length) {
        return Arrays.copyOfRange(array, offset, offset + length);
    }
}
