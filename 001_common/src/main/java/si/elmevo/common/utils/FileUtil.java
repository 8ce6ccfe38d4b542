/*
 * Returns the JVM's temporary directory, read from the java.io.tmpdir system property.
 */
package si.elmevo.common.utils;

import java.io.File;

public final class FileUtil {

    private FileUtil() {
    }

    public static File getTempDirectory() {
        return new File(System.getProperty("java.io.tmpdir"));
    }
}
