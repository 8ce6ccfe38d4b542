/*
 * Detects the host operating system and CPU architecture from JVM system properties, and finds the
 * user's home directory from environment variables; each lookup returns null when nothing matches.
 */
package si.elmevo.common.settings.util;

import java.io.File;

public class SystemInfo {
	
	public enum SystemOS { WINDOWS, LINUX, MACOSX }
	public static SystemOS getSystemOS() {
		// Substring checks run in order, so any os.name containing "Windows" wins before the Linux
		// and Mac tests.
		if ( System.getProperty( "os.name" ).contains( "Windows" ) ) { return SystemOS.WINDOWS; }
		else if ( System.getProperty( "os.name" ).contains( "Linux" ) ) { return SystemOS.LINUX; }
		else if ( System.getProperty( "os.name" ).contains( "Mac" ) ) { return SystemOS.MACOSX; }
		else return null;
	}
	
	public enum Arhitecture { x86, amd64, x86_64 }
	public static Arhitecture getArchitecture() {
		// Needs an exact match, so a value such as "aarch64" yields null.
		if (System.getProperty("os.arch").compareTo("x86") == 0) return Arhitecture.x86;
		else if (System.getProperty("os.arch").compareTo("amd64") == 0) return Arhitecture.amd64;
		else if (System.getProperty("os.arch").compareTo("x86_64") == 0) return Arhitecture.x86_64;
		else return null;
	}
	
	public static File getUserHomeDir() {
		// Uses HOME, or HOMEDRIVE + HOMEPATH when HOME is not set
        String homeDir = System.getenv("HOME");
        if (homeDir == null) {
            homeDir = System.getenv("HOMEPATH");
            if (homeDir != null) {
                String homeDrive = System.getenv("HOMEDRIVE");
                homeDir = homeDrive + homeDir;
            }
        }

        if (homeDir != null) {
        	File dirFile = new File(homeDir);
        	// A path that is missing or is a plain file yields null.
        	if (dirFile.isDirectory()) return dirFile;
        }
        return null;
	}

}
