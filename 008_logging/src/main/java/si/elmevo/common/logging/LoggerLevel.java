package si.elmevo.common.logging;

/**
 * Has no FATAL, though the appenders accept "fatal" as a level name and map it to 0.
 */
public enum LoggerLevel {
	TRACE,
	DEBUG,
	INFO,
	WARN,
	ERROR
}
