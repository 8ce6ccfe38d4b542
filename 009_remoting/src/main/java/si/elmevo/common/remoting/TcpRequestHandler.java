/*
 * Handles one decoded message on a TCP connection. The message object is cast to a
 * RemoteMethodInvocation and dispatched to the exporter named in it. A
 * RemoteMethodInvocationResult carrying the same id is then sent back on the same connection.
 * TcpRemoteService creates one instance per accepted connection.
 */
package si.elmevo.common.remoting;

import java.lang.reflect.InvocationTargetException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.network.NetworkMessage;
import si.elmevo.common.network.NetworkMessageHandler;
import si.elmevo.common.network.tcp.TcpNetworkConnection;

public class TcpRequestHandler implements NetworkMessageHandler {

	private static final Logger LOGGER = LoggerFactory.getLogger(TcpRequestHandler.class);

	private TcpNetworkConnection networkConnection;

	private Map<String, ServiceExporter> serviceExporters;

	public TcpRequestHandler(TcpNetworkConnection networkConnection, Map<String, ServiceExporter> serviceExporters) {
		super();
		this.networkConnection = networkConnection;
		this.serviceExporters = serviceExporters;
	}

	@Override
	public void handleMessage(NetworkMessage networkMessage) throws Exception {
		// Created before the try, so a failure before the id is read still produces a reply, just
		// with no id set.
		RemoteMethodInvocationResult tcpMethodInvocationResult = new RemoteMethodInvocationResult();
		try {
			RemoteMethodInvocation tcpMethodInvocation = (RemoteMethodInvocation) networkMessage.getObject();
			tcpMethodInvocationResult.setId(tcpMethodInvocation.getId());

			ServiceExporter serviceExporter = serviceExporters.get(tcpMethodInvocation.getServiceName());
			if (serviceExporter == null)
				throw new RemoteExecutionException("Service '" + tcpMethodInvocation.getServiceName() + "' not found");
			Object result = serviceExporter.invoke(tcpMethodInvocation.getMethodName(),
					tcpMethodInvocation.getParameterTypes(), tcpMethodInvocation.getArguments());
			tcpMethodInvocationResult.setResult(result);
		} catch (InvocationTargetException e) {
			// The cause is what the service method threw, returned so the caller can rethrow the
			// original exception.
			tcpMethodInvocationResult.setException(e.getCause());
		} catch (RemoteExecutionException e) {
			tcpMethodInvocationResult.setException(e);
		} catch (Throwable t) {
			LOGGER.debug("Error executing remove service call", t);
			// Other failures, such as a failed cast, an unknown method or a missing service, are
			// reduced to their message.
			tcpMethodInvocationResult.setException(new RemoteExecutionException(t.getMessage()));
		}
		// Sent outside the try, so every message gets a reply whether the call succeeded or
		// failed; an exception from sendMessage itself propagates out of handleMessage.
		networkConnection.sendMessage(tcpMethodInvocationResult);
	}

}
