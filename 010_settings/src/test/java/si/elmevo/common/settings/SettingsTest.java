/*
 * Tests the Settings store in a temporary directory. Values of every supported type are written to
 * nested sections and read back after destroy and reopen. It also checks recovery from a corrupt
 * main file through its backup, window bounds saved and restored through WindowUtil, and rejection
 * when no path is set. Saves run later on a background thread, so awaitSaves interrupts and joins
 * that thread after each test; a test may also call it directly to force a save.
 */
package si.elmevo.common.settings;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Rectangle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JFrame;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import si.elmevo.common.settings.util.WindowUtil;

class SettingsTest {

	/**
	 * Sets only the path; afterPropertiesSet then prepares the store from whatever file is already
	 * in dir.
	 */
	private static Settings open(Path dir) throws Exception {
		Settings settings = new Settings();
		settings.setPath(dir.toString());
		settings.afterPropertiesSet();
		return settings;
	}

	/** Runs the pending deferred save now (an interrupt ends its 5 s wait) and waits for it. */
	@AfterEach
	void awaitSaves() throws InterruptedException {
		// Matches the saver thread by its exact name and leaves threads with any other name alone.
		for (Thread thread : Thread.getAllStackTraces().keySet())
			if (thread.getName().equals("Save settings file thread")) {
				thread.interrupt();
				thread.join();
			}
	}

	@Test
	void valuesOfEveryTypeAreReadBackFromTheFile(@TempDir Path dir) throws Exception {
		// Calendar months are zero-based, so MARCH is needed rather than 3; only the millisecond
		// instant is compared later.
		Calendar date = new GregorianCalendar(2026, Calendar.MARCH, 14, 15, 9, 26);
		Settings settings = open(dir);
		Section section = settings.getRootSection().createSection("a").createSection("b");
		section.setValue("string", "text");
		section.setValue("byte", (byte) -7);
		section.setValue("int", 42);
		// 1L << 40 is 1099511627776, beyond int range, so it has to come back as a Long.
		section.setValue("long", 1L << 40);
		section.setValue("float", 1.5F);
		section.setValue("double", 2.25D);
		section.setValue("boolean", true);
		section.setValue("char", 'x');
		section.setValue("date", date);
		section.setValue("bytes", new byte[] { 1, 2, 3 });
		// destroy ends this instance before a second one reads the same directory.
		settings.destroy();

		Section read = open(dir).getRootSection().getSection("a").getSection("b");
		Map<String, Object> values = new HashMap<>();
		for (String name : read.getValues())
			values.put(name, read.getValue(name));
		// Calendar and byte[] are removed and compared by instant and by contents, because their
		// equals does not compare that way. Map.of also checks boxed types, so -7 must return as a
		// Byte, not an Integer.
		assertEquals(date.getTimeInMillis(), ((Calendar) values.remove("date")).getTimeInMillis());
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) values.remove("bytes"));
		assertEquals(Map.of("string", "text", "byte", (byte) -7, "int", 42, "long", 1L << 40, "float", 1.5F,
				"double", 2.25D, "boolean", true, "char", 'x'), values);
	}

	@Test
	void corruptMainFileFallsBackToBackup(@TempDir Path dir) throws Exception {
		Settings settings = open(dir);
		settings.getRootSection().setValue("kept", "yes");
		// Forces the first save now so a file exists before destroy.
		awaitSaves();
		settings.destroy(); // the first file becomes settings.dat.old
		// Three bytes replace the main file so it no longer parses; "kept" can then only come from
		// the backup.
		Files.write(dir.resolve("settings.dat"), new byte[] { 1, 2, 3 });

		assertEquals("yes", open(dir).getRootSection().getValue("kept"));
	}

	@Test
	void windowBoundsAreRestoredFromTheFile(@TempDir Path dir) throws Exception {
		Settings settings = open(dir);
		JFrame frame = new JFrame();
		frame.setBounds(40, 30, 300, 200);
		WindowUtil.saveWindowPosition(settings, "main", frame);
		settings.destroy();
		frame.dispose();

		JFrame restored = new JFrame();
		// true means stored bounds were found and applied to the new frame.
		assertTrue(WindowUtil.restoreWindowPosition(open(dir), "main", restored));
		assertEquals(new Rectangle(40, 30, 300, 200), restored.getBounds());
		restored.dispose();
	}

	@Test
	void neitherApplicationNameNorPathIsRejected() {
		assertThrows(IllegalArgumentException.class, () -> new Settings().afterPropertiesSet());
	}

}
