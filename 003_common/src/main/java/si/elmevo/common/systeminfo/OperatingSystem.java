/*
 * Operating system families that SystemInfo.getSystemOS recognises from the os.name property.
 */
package si.elmevo.common.systeminfo;

public enum OperatingSystem {

    WINDOWS,
    LINUX,
    MACOSX

}
