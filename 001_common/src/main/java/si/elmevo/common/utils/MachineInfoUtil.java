/*
 * Lists the machine's network interfaces that are up and are neither loopback nor virtual
 * sub-interfaces, in the order the platform enumerates them.
 */
package si.elmevo.common.utils;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class MachineInfoUtil {

    private MachineInfoUtil() {
    }

    /** Interfaces that are up and neither loopback nor virtual. */
    public static List<NetworkInterface> getActiveNetworkInterfaces() throws SocketException {
        List<NetworkInterface> active = new ArrayList<>();
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Each of these checks can throw SocketException; it is not caught here and reaches
            // the caller.
            if (networkInterface.isUp() && !networkInterface.isLoopback() && !networkInterface.isVirtual()) {
                active.add(networkInterface);
            }
        }
        return active;
    }
}
