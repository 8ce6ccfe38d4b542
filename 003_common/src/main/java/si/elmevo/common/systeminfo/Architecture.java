/*
 * Processor architectures that SystemInfo.getArchitecture recognises from the os.arch property.
 */
package si.elmevo.common.systeminfo;

public enum Architecture {

    X86,
    AMD64,
    X86_64

}
