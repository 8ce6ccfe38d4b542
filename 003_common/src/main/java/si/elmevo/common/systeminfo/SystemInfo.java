/*
 * Static helpers that read JVM system properties, environment variables and the runtime MXBean to
 * report the OS family, CPU architecture, user home directory and process id. Values that cannot
 * be recognised or read come back as null rather than as an exception.
 */
package si.elmevo.common.systeminfo;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SystemInfo {

    private static final Logger log = LoggerFactory.getLogger(SystemInfo.class);

    public static OperatingSystem getSystemOS() {

        // Substring tests in a fixed order: "Windows 10" gives WINDOWS and "Mac OS X" gives
        // MACOSX. Any other name yields null.
        if (System.getProperty("os.name").contains("Windows")) {
            return OperatingSystem.WINDOWS;
        } else if (System.getProperty("os.name").contains("Linux")) {
            return OperatingSystem.LINUX;
        } else if (System.getProperty("os.name").contains("Mac")) {
            return OperatingSystem.MACOSX;
        } else {
            return null;
        }
    }

    public static Architecture getArchitecture() {

        // Exact, case-sensitive matches only, so a value such as "aarch64" returns null.
        if (System.getProperty("os.arch").compareTo("x86") == 0) {
            return Architecture.X86;
        } else if (System.getProperty("os.arch").compareTo("amd64") == 0) {
            return Architecture.AMD64;
        } else if (System.getProperty("os.arch").compareTo("x86_64") == 0) {
            return Architecture.X86_64;
        } else {
            return null;
        }
    }

    public static File getUserHomeDir() {

        // Tries HOME first, then HOMEDRIVE plus HOMEPATH, e.g. "C:" + "\Users\me" gives
        // "C:\Users\me". A null is returned when nothing is found or the path is not an existing
        // directory.
        String homedir = System.getenv("HOME");
        if (homedir == null) {
            homedir = System.getenv("HOMEPATH");
            if (homedir != null) {
                String homeDrive = System.getenv("HOMEDRIVE");
                homedir = homeDrive + homedir;
            }
        }
        if (homedir != null) {
            File dir = new File(homedir);
            if (dir.isDirectory()) {
                return dir;
            } else {
                return null;
            }
        }

        return null;

    }

    public static Integer getPid() {

        try {

            String processName = ManagementFactory.getRuntimeMXBean().getName();
            // Expects a name like "1234@host", which yields 1234. Without an '@', indexOf returns
            // -1, substring throws, and the catch returns null.
            int n = processName.indexOf('@');

            Integer pid = Integer.parseInt(processName.substring(0, n));

            return pid;

        } catch (Exception e) {
            log.warn("Error fetching pid", e);
            return null;
        }
    }

    public static String getProcessName() {

        return ManagementFactory.getRuntimeMXBean().getName();

    }
}
