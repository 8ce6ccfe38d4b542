/*
 * Sends a message as UDP datagrams to each address in a list, serializing objects to bytes first.
 * When no addresses are set, afterPropertiesSet fills the list with the broadcast addresses of
 * active network interfaces, optionally limited to chosen devices. The send methods read that
 * list, so initialization must run before sending. All sends go through the inherited socket while
 * holding senderMonitor.
 */
package si.elmevo.common.network.udp;

import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.NetworkException;
import si.elmevo.common.utils.MachineInfoUtil;
import si.elmevo.common.utils.ObjectUtil;

public class UdpBroadcastMessageSenderAndReceiver extends UdpNetworkClient {
  private static final Logger log = LoggerFactory.getLogger(UdpBroadcastMessageSenderAndReceiver.class);

  /**
   * Device names or IP addresses, compared case-insensitively, that limit which interfaces supply
   * broadcast addresses; null means every active interface.
   */
  private String[] devices = null;
  private String[] addresses;

  @Override
  public void setAddress(String address) {
    // A single explicit address replaces any list, so afterPropertiesSet will not discover
    // broadcast addresses.
    this.addresses = new String[] { address };
  }

  public void setAddresses(String[] addresses) {
    this.addresses = addresses;
  }

  public String[] getAddresses() {
    return addresses;
  }

  public String[] getDevices() {
    return devices;
  }

  public void setDevices(String[] devices) {
    this.devices = devices;
  }

  @Override
  public void afterPropertiesSet() throws Exception {
    super.afterPropertiesSet();

    // Discovery only runs when no addresses were given; an explicit empty array is kept as is.
    if (getAddresses() == null) {
      List<String> addressList = new LinkedList<String>();
      for (NetworkInterface device : MachineInfoUtil.getActiveNetworkInterfaces()) {
        if (isDeviceOnList(device.getName(), device.getInterfaceAddresses())) {
          for (InterfaceAddress addr : device.getInterfaceAddresses()) {
            InetAddress brAddress = addr.getBroadcast();
            // Interfaces without broadcast support, such as loopback or IPv6 addresses, give null
            // and are skipped.
            if (brAddress != null) {
              addressList.add(brAddress.getHostAddress());
            }
          }
        }
      }

      // If no interface matches, the array is empty and later sends loop over nothing without
      // error.
      setAddresses(addressList.toArray(new String[addressList.size()]));
    }
  }

  @Override
  public void sendMessage(Object message) throws NetworkException {
    if (getPort() == null) {
      throw new IllegalArgumentException("Property 'port' is required");
    }

    sendMessage(getPort(), message);
  }

  @Override
  public void sendMessage(byte[] message) throws NetworkException {
    if (getPort() == null) {
      throw new IllegalArgumentException("Property 'port' is required");
    }

    sendMessage(getPort(), message);
  }

  @Override
  public void sendMessage(int port, Object message) throws NetworkException {
    try {
      // serialize
      byte[] data = ObjectUtil.serializeObject(message);

      // send
      sendMessage(port, data);
    }
    catch (NetworkException e) {
      // Rethrown unchanged so that a closed-socket error is not wrapped a second time.
      throw e;
    }
    catch (Exception e) {
      throw new NetworkException("Error sending message", e);
    }
  }

  @Override
  public void sendMessage(int port, byte[] message) throws NetworkException {
    if (socket == null) {
      throw new NetworkException("Socket is closed");
    }

    // Addresses are sent in order; the first failure throws, and the addresses after it receive
    // nothing.
    for (String address : getAddresses()) {
      try {
        // prepare datagram packet
        DatagramPacket packet = generateDatagramPacket(address, port, message);

        if (log.isTraceEnabled()) {
          log.trace("Sending message to [{}]:{}, message data: {}", new Object[] { address, port, message });
        }

        // send message
        synchronized (senderMonitor) {
          // Holding senderMonitor keeps concurrent senders from using the shared socket at the
          // same time.
          socket.send(packet);
        }
      }
      catch (Exception e) {
        throw new NetworkException("Error sending message", e);
      }
    }
  }

  // private methods

  private boolean isDeviceOnList(String deviceName, List<InterfaceAddress> interfaceAddrList) {
    // take all
    if (devices == null) {
      return true;
    }

    // take only certain devices
    for (String device : devices) {
      if (device.equalsIgnoreCase(deviceName)) {
        return true;
      }

      for (InterfaceAddress interfaceAddr : interfaceAddrList) {
        if (interfaceAddr.getAddress() != null && device.equalsIgnoreCase(interfaceAddr.getAddress().getHostAddress())) {
          return true;
        }
      }
    }

    return false;
  }
}
