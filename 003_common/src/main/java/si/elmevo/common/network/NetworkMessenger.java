/*
 * Combines sending and receiving in one type, as TcpNetworkClient implements.
 */
package si.elmevo.common.network;

public interface NetworkMessenger extends NetworkMessageSender, NetworkMessageReceiver {
}
