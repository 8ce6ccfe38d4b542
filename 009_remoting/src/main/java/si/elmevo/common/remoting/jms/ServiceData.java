package si.elmevo.common.remoting.jms;

import java.io.Serializable;

import si.elmevo.common.objects.ObjectToString;

/**
 * Published service: interface class name, version and the queue it is called on.
 * 
 */
public class ServiceData implements Serializable {

	private static final long serialVersionUID = 1L;

	/** Service interface class name. */
	private String className;

	/** Version. */
	private String version;

	/** Queue name. */
	private String queue;

	/**
	 * Values are stored as given, nulls included; with no setters an instance does not change
	 * after construction.
	 */
	public ServiceData(String className, String version, String queue) {
		this.className = className;
		this.version = version;
		this.queue = queue;
	}

	/** Getter for service interface class name. */
	public String getClassName() {
		return className;
	}

	/** Getter for version. */
	public String getVersion() {
		return version;
	}

	/** Getter for queue name. */
	public String getQueue() {
		return queue;
	}

	@Override
	public String toString() {
		// All three fields appear in the text, so a logged instance shows which queue a service
		// was found on.
		return new ObjectToString(ServiceData.class).addProperty("className", className)
				.addProperty("version", version).addProperty("queue", queue).generateString();
	}

}
