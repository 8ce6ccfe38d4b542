/*
 * Holds one log event in GELF 1.1 shape for Jackson to write as JSON. Callers fill it only through
 * the setters and there are no getters, so Jackson finds the values through the @JsonProperty
 * annotations on the private fields themselves. A field that was never set stays null and is
 * omitted from the output. A caller can therefore send a partial message, but whatever the
 * receiver requires must be set explicitly.
 */
package si.elmevo.common.logging.gelf;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One GELF 1.1 message as Jackson writes it: the GELF fields by their own names, the others as
 * additional fields with a leading underscore; null fields are left out.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GelfMessage {
	@JsonProperty("version")
	private String version;
	@JsonProperty("host")
	private String host;
	@JsonProperty("short_message")
	private String shortMessage;
	@JsonProperty("full_message")
	private String fullMessage;
	/**
	 * An Integer rather than an int, so an unset level stays null and is dropped under NON_NULL
	 * instead of being written as 0.
	 */
	@JsonProperty("level")
	private Integer level;

	/**
	 * From here on, every property name starts with an underscore, so GELF readers take these as
	 * additional fields rather than standard ones.
	 */
	@JsonProperty("_date_time")
	private String dateTime;
	@JsonProperty("_log_level")
	private String logLevel;
	@JsonProperty("_thread_name")
	private String threadName;
	@JsonProperty("_category")
	private String category;
	@JsonProperty("_throwable")
	private String throwable;
	@JsonProperty("_location_class_name")
	private String locationClassName;
	@JsonProperty("_location_method_name")
	private String locationMethodName;
	/**
	 * The line number is kept as a String, so it is written as JSON text, not as a JSON number.
	 */
	@JsonProperty("_location_line_number")
	private String locationLineNumber;

	/**
	 * The machine and process fields describe the sending host and process rather than the event
	 * itself.
	 */
	@JsonProperty("_machine_ip4")
	private String machineIp4;
	@JsonProperty("_machine_ip6")
	private String machineIp6;
	@JsonProperty("_machine_name")
	private String machineName;
	@JsonProperty("_process_name")
	private String processName;

	/**
	 * The application name is also an additional field, written as _application.
	 */
	@JsonProperty("_application")
	private String application;

	public void setVersion(String version) {
		this.version = version;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setShortMessage(String shortMessage) {
		this.shortMessage = shortMessage;
	}

	public void setFullMessage(String fullMessage) {
		this.fullMessage = fullMessage;
	}

	public void setLevel(Integer level) {
		this.level = level;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public void setLogLevel(String logLevel) {
		this.logLevel = logLevel;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setThrowable(String throwable) {
		this.throwable = throwable;
	}

	public void setLocationClassName(String locationClassName) {
		this.locationClassName = locationClassName;
	}

	public void setLocationMethodName(String locationMethodName) {
		this.locationMethodName = locationMethodName;
	}

	public void setLocationLineNumber(String locationLineNumber) {
		this.locationLineNumber = locationLineNumber;
	}

	public void setMachineIp4(String machineIp4) {
		this.machineIp4 = machineIp4;
	}

	public void setMachineIp6(String machineIp6) {
		this.machineIp6 = machineIp6;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public void setApplication(String application) {
		this.application = application;
	}
}
