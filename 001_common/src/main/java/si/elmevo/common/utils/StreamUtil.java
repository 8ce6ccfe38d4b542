/*
 * Reads the remainder of a stream into a byte array without closing the stream.
 */
package si.elmevo.common.utils;

import java.io.IOException;
import java.io.InputStream;

public final class StreamUtil {

    private StreamUtil() {
    }

    public static byte[] readData(InputStream in) throws IOException {
        return in.readAllBytes();
    }
}
