/*
 * Checks SystemInfo against what the running JVM reports itself. The OS and architecture enums are
 * compared with system properties, the home directory with the HOME variable, and the pid and
 * process name with ProcessHandle. A null result is accepted wherever SystemInfo has no value for
 * the platform.
 */
package si.elmevo.common.systeminfo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;

class SystemInfoTest {

	@Test
	void reportsTheFactsOfThisJvm() {
		OperatingSystem os = SystemInfo.getSystemOS();
		String osName = System.getProperty("os.name").toLowerCase();
		// Only the first three letters of the enum name are compared, lower-cased, against the
		// lower-cased os.name.
		assertTrue(os == null || osName.contains(os.name().substring(0, 3).toLowerCase()), osName);

		// X86, AMD64 and X86_64 are the os.arch values it knows; any other gives null
		Architecture architecture = SystemInfo.getArchitecture();
		String arch = System.getProperty("os.arch");
		assertEquals(List.of("x86", "amd64", "x86_64").contains(arch), architecture != null);
		assertTrue(architecture == null || architecture.name().equalsIgnoreCase(arch));

		String home = System.getenv("HOME");
		// Skipped when HOME is unset or is not a directory, since there is then nothing to compare
		// against.
		if (home != null && new File(home).isDirectory()) {
			assertEquals(new File(home), SystemInfo.getUserHomeDir());
		}

		assertEquals(ProcessHandle.current().pid(), (long) SystemInfo.getPid());
		// The process name is expected in the form pid@something, for example 12345@host.
		assertTrue(SystemInfo.getProcessName().startsWith(SystemInfo.getPid() + "@"));
	}
}
