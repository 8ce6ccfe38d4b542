package si.elmevo.common.remoting.hazelcast;

/**
 * Service exporter configuration class.
 * 
 */
public class ServiceExporter {

	/** Hazelcast service exporter. */
	private HazelcastInvokerServiceExporter hazelcastInvokerServiceExporter;

	/** Version. */
	private String version;

	/** Getter for service exporter. */
	public HazelcastInvokerServiceExporter getHazelcastInvokerServiceExporter() {
		return hazelcastInvokerServiceExporter;
	}

	/** Setter for service exporter. */
	public void setHazelcastInvokerServiceExporter(
			HazelcastInvokerServiceExporter hazelcastInvokerServiceExporter) {
		this.hazelcastInvokerServiceExporter = hazelcastInvokerServiceExporter;
	}

	/** Getter for version. */
	public String getVersion() {
		return version;
	}

	/** Setter for version. */
	public void setVersion(String version) {
		this.version = version;
	}

	/** Getter for service interface class. */
	public String getInterfaceClass() {
		// Throws NullPointerException until a service exporter is set; the ServiceExporterKey
		// constructor calls this, so set the exporter first.
		return hazelcastInvokerServiceExporter.getServiceInterface().getName();
	}

}
