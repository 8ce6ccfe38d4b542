/*
 * Stores and restores a window's placement in the application settings under windows/<name>.
 * Saving writes either a maximized flag or the four bounds keys, and deletes the other set so only
 * one survives. Restoring reads them back in that precedence and fits saved bounds onto the
 * toolkit's screen size. The JFrame and Frame overloads share keys, so either can restore what the
 * other saved.
 */
package si.elmevo.common.settings.util;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Toolkit;

import javax.swing.JFrame;

import si.elmevo.common.settings.Section;
import si.elmevo.common.settings.Settings;

public final class WindowUtil {

    private WindowUtil() {
    }

    // -----
    // JFrame
    // -----
    public static void saveWindowPosition(Settings settings, String name, JFrame window) {
        Section windowsSection = settings.getRootSection().createSection("windows");
        Section nameSection = windowsSection.createSection(name);

        // MAXIMIZED_BOTH combines the horizontal and vertical bits, so a window maximized in
        // either direction alone is also saved as maximized, and its bounds keys are dropped.
        if ((window.getExtendedState() & JFrame.MAXIMIZED_BOTH) > 0) {
            nameSection.setValue("maximized", true);
            nameSection.removeValue("locationX");
            nameSection.removeValue("locationY");
            nameSection.removeValue("sizeX");
            nameSection.removeValue("sizeY");
        } else {
            // Restore checks the flag first, so a stale true left here would win over the fresh
            // bounds.
            nameSection.removeValue("maximized");
            nameSection.setValue("locationX", window.getLocation().x);
            nameSection.setValue("locationY", window.getLocation().y);
            nameSection.setValue("sizeX", window.getSize().width);
            nameSection.setValue("sizeY", window.getSize().height);
        }
    }

    /**
     * Returns true when stored placement was applied and false when neither the flag nor all four
     * bounds keys exist, leaving the window untouched so the caller can choose a default.
     */
    public static boolean restoreWindowPosition(Settings settings, String name, JFrame window) {
        Section windowsSection = settings.getRootSection().createSection("windows");
        Section nameSection = windowsSection.createSection(name);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (nameSection.getValue("maximized", false)) {
            // OR-ing keeps any other state bits the window already has; location and size are not
            // touched in this branch.
            window.setExtendedState(window.getExtendedState() | JFrame.MAXIMIZED_BOTH);
            return true;
        } else if (nameSection.isValuePresent("locationX") && nameSection.isValuePresent("locationY") && nameSection.isValuePresent("sizeX") && nameSection.isValuePresent("sizeY")) {
            // Each value is unboxed through an Integer cast, so a key stored under another type
            // throws ClassCastException here.
            int locX = (Integer) nameSection.getValue("locationX");
            int locY = (Integer) nameSection.getValue("locationY");
            int width = (Integer) nameSection.getValue("sizeX");
            int height = (Integer) nameSection.getValue("sizeY");

            // A coordinate off the current screen, whether negative or past its width, is reset to
            // 0.
            if (locX < 0 || locX > screenSize.width) {
                locX = 0;
            }

            if (locY < 0 || locY > screenSize.height) {
                locY = 0;
            }

            // The limit is 95% of the screen, so 1920x1080 gives 1824x1026. Size is clamped first,
            // so the shift below can never push a coordinate negative.
            final int maxWidth = Math.round(screenSize.width * 0.95F);
            final int maxHeight = Math.round(screenSize.height * 0.95F);

            if (width > maxWidth) {
                width = maxWidth;
            }

            if (height > maxHeight) {
                height = maxHeight;
            }

            // Example: locX 1500 with width 800 ends at 2300, past 1824, so locX becomes 1024 and
            // the right edge lands on the limit.
            if (locX + width > maxWidth) {
                locX = maxWidth - width;
            }

            if (locY + height > maxHeight) {
                locY = maxHeight - height;
            }

            window.setLocation(locX, locY);
            window.setSize(width, height);

            return true;
        } else {
            return false;
        }
    }

    // -----
    // Frame
    // -----
    public static void saveWindowPosition(Settings settings, String name, Frame window) {
        Section windowsSection = settings.getRootSection().createSection("windows");
        Section nameSection = windowsSection.createSection(name);

        if ((window.getExtendedState() & JFrame.MAXIMIZED_BOTH) > 0) {
            nameSection.setValue("maximized", true);
            nameSection.removeValue("locationX");
            nameSection.removeValue("locationY");
            nameSection.removeValue("sizeX");
            nameSection.removeValue("sizeY");
        } else {
            nameSection.removeValue("maximized");
            nameSection.setValue("locationX", window.getLocation().x);
            nameSection.setValue("locationY", window.getLocation().y);
            nameSection.setValue("sizeX", window.getSize().width);
            nameSection.setValue("sizeY", window.getSize().height);
        }
    }

    /**
     * Mirrors the JFrame restore, including the 95% screen fit and the false result when no
     * placement is stored.
     */
    public static boolean restoreWindowPosition(Settings settings, String name, Frame window) {
        Section windowsSection = settings.getRootSection().createSection("windows");
        Section nameSection = windowsSection.createSection(name);

        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

        if (nameSection.getValue("maximized", false)) {
            window.setExtendedState(window.getExtendedState() | JFrame.MAXIMIZED_BOTH);
            return true;
        } else if (nameSection.isValuePresent("locationX") && nameSection.isValuePresent("locationY") && nameSection.isValuePresent("sizeX") && nameSection.isValuePresent("sizeY")) {
            int locX = (Integer) nameSection.getValue("locationX");
            int locY = (Integer) nameSection.getValue("locationY");
            int width = (Integer) nameSection.getValue("sizeX");
            int height = (Integer) nameSection.getValue("sizeY");

            if (locX < 0 || locX > screenSize.width) {
                locX = 0;
            }

            if (locY < 0 || locY > screenSize.height) {
                locY = 0;
            }

            final int maxWidth = Math.round(screenSize.width * 0.95F);
            final int maxHeight = Math.round(screenSize.height * 0.95F);

            if (width > maxWidth) {
                width = maxWidth;
            }

            if (height > maxHeight) {
                height = maxHeight;
            }

            if (locX + width > maxWidth) {
                locX = maxWidth - width;
            }

            if (locY + height > maxHeight) {
                locY = maxHeight - height;
            }

            window.setLocation(locX, locY);
            window.setSize(width, height);

            return true;
        } else {
            return false;
        }
    }

}
