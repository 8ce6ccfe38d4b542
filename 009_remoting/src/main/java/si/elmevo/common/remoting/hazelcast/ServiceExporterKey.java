/*
 * Identifies a service exporter by its interface class name and version. Equality and hash code
 * are computed from both values, so keys built separately for the same pair match in hash-based
 * collections.
 */
package si.elmevo.common.remoting.hazelcast;

import si.elmevo.common.objects.ObjectEquals;
import si.elmevo.common.objects.ObjectHash;

/**
 * Key of a service exporter: interface class name and version.
 */
public class ServiceExporterKey {

	private String className;
	private String version;

	public ServiceExporterKey(ServiceExporter serviceExporter) {
		// getInterfaceClass reads the exporter's Hazelcast exporter, so that has to be set before
		// a key is built.
		this(serviceExporter.getInterfaceClass(), serviceExporter.getVersion());
	}

	public ServiceExporterKey(String className, String version) {
		this.className = className;
		this.version = version;
	}

	@Override
	public boolean equals(Object obj) {
		// Instanceof also rejects null and other types.
		if (!(obj instanceof ServiceExporterKey)) {
			return false;
		}
		ServiceExporterKey other = (ServiceExporterKey) obj;
		return new ObjectEquals().addValue(className, other.className).addValue(version, other.version)
				.calculateEquals();
	}

	@Override
	public int hashCode() {
		return new ObjectHash().addValue(className).addValue(version).calculateHash();
	}

}
