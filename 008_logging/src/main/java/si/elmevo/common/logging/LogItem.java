/*
 * Serializable bean carrying one log event between the appenders.
 * AbstractBackgroundAppender.append fills the event fields on the logging thread. Its background
 * thread then adds the machine and process fields and hands the item to a subclass's logItem,
 * which reads the getters to build a row, document or message.
 */
package si.elmevo.common.logging;

import java.io.Serializable;

import org.apache.log4j.spi.LoggingEvent;

/**
 * Bean containing single log event from Log4j.
 * 
 */
public class LogItem implements Serializable {
	/**
	 * A fixed serialVersionUID makes deserialization check against this value instead of one
	 * computed from the class shape.
	 */
	private static final long serialVersionUID = -64411418072347278L;

	/**
	 * The raw event is kept so layout-based appenders can format it and read its throwable lines;
	 * toString leaves it out.
	 */
	private LoggingEvent loggingEvent;
	/**
	 * Boxed milliseconds; the database and MongoDB appenders unbox it into Timestamp or Date, so
	 * it must be set before logItem runs.
	 */
	private Long timeStamp;
	private String threadName;
	private String category;
	private String level;
	private String message;
	/**
	 * Stack lines, each non-empty one preceded by a newline, so ["a","b"] becomes "\na\nb"; an
	 * event without a throwable gives the empty string.
	 */
	private String throwable;
	private String locationClassName;
	private String locationMethodName;
	/**
	 * Kept as text, as log4j location information reports it.
	 */
	private String locationLineNumber;
	/**
	 * This and the four machine fields stay null until the background thread sets them; each IP
	 * field holds the last matching address found across interfaces.
	 */
	private String processName;
	private String machineIp4;
	private String machineIp6;
	private String machineHostname;
	private String machineName;

	public LoggingEvent getLoggingEvent() {
		return loggingEvent;
	}

	public void setLoggingEvent(LoggingEvent loggingEvent) {
		this.loggingEvent = loggingEvent;
	}

	public Long getTimeStamp() {
		return timeStamp;
	}

	public void setTimeStamp(Long timeStamp) {
		this.timeStamp = timeStamp;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public String getCategory() {
		return category;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getThrowable() {
		return throwable;
	}

	public void setThrowable(String throwable) {
		this.throwable = throwable;
	}

	public String getLocationClassName() {
		return locationClassName;
	}

	public void setLocationClassName(String locationClassName) {
		this.locationClassName = locationClassName;
	}

	public String getLocationMethodName() {
		return locationMethodName;
	}

	public void setLocationMethodName(String locationMethodName) {
		this.locationMethodName = locationMethodName;
	}

	public String getLocationLineNumber() {
		return locationLineNumber;
	}

	public void setLocationLineNumber(String locationLineNumber) {
		this.locationLineNumber = locationLineNumber;
	}

	public String getProcessName() {
		return processName;
	}

	public void setProcessName(String processName) {
		this.processName = processName;
	}

	public String getMachineIp4() {
		return machineIp4;
	}

	public void setMachineIp4(String machineIp4) {
		this.machineIp4 = machineIp4;
	}

	public String getMachineIp6() {
		return machineIp6;
	}

	public void setMachineIp6(String machineIp6) {
		this.machineIp6 = machineIp6;
	}

	public String getMachineHostname() {
		return machineHostname;
	}

	public void setMachineHostname(String machineHostname) {
		this.machineHostname = machineHostname;
	}

	public String getMachineName() {
		return machineName;
	}

	public void setMachineName(String machineName) {
		this.machineName = machineName;
	}

	@Override
	public String toString() {
		return "LogItem [timeStamp=" + timeStamp + ", threadName="
				+ threadName + ", category=" + category + ", level=" + level
				+ ", message=" + message + ", throwable=" + throwable
				+ ", locationClassName=" + locationClassName
				+ ", locationMethodName=" + locationMethodName
				+ ", locationLineNumber=" + locationLineNumber
				+ ", processName=" + processName + ", machineIp4=" + machineIp4
				+ ", machineIp6=" + machineIp6 + ", machineHostname="
				+ machineHostname + ", machineName=" + machineName + "]";
	}
}
