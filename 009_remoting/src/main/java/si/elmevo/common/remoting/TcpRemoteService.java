/*
 * Connects the exporters to a TcpNetworkServer. afterPropertiesSet requires the server and
 * installs a connection handler that gives each accepted connection its own TcpRequestHandler. All
 * those handlers share the exporter map that is current when their connection is accepted.
 */
package si.elmevo.common.remoting;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.network.tcp.ConnectionEstablishedHandler;
import si.elmevo.common.network.tcp.TcpNetworkConnection;
import si.elmevo.common.network.tcp.TcpNetworkServer;

public class TcpRemoteService implements InitializingBean {

	private TcpNetworkServer tcpNetworkServer;
	private Map<String, ServiceExporter> serviceExporters;

	public void setTcpNetworkServer(TcpNetworkServer tcpNetworkServer) {
		this.tcpNetworkServer = tcpNetworkServer;
	}

	public TcpNetworkServer getTcpNetworkServer() {
		return tcpNetworkServer;
	}

	/**
	 * Replaces the map with a new one keyed by service name; when names repeat, the later exporter
	 * wins.
	 */
	public void setServiceExporters(List<ServiceExporter> serviceExporters) {
		this.serviceExporters = new HashMap<String, ServiceExporter>();
		for (ServiceExporter serviceExporter : serviceExporters)
			this.serviceExporters.put(serviceExporter.getServiceName(), serviceExporter);
	}

	public void setServiceExporters(ServiceExporter... serviceExporters) {
		this.serviceExporters = new HashMap<String, ServiceExporter>();
		for (ServiceExporter serviceExporter : serviceExporters)
			this.serviceExporters.put(serviceExporter.getServiceName(), serviceExporter);
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		// Fails at startup when the server is missing, rather than on the first connection.
		if (getTcpNetworkServer() == null)
			throw new IllegalArgumentException(String.format("Property '%s' is required", "tcpNetworkServer"));

		getTcpNetworkServer().setConnectionEstablishedHandler(new ConnectionEstablishedHandler() {
			@Override
			public void connectionAccepted(TcpNetworkConnection networkConnection) {
				// serviceExporters is read when a connection is accepted, not when
				// afterPropertiesSet runs, so a later setServiceExporters call changes the map
				// only for connections accepted after it.
				networkConnection.setNetworkMessageHandler(new TcpRequestHandler(networkConnection, serviceExporters));
			}
		});
	}

}
