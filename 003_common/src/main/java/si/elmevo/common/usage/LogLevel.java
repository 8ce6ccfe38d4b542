/*
 * Severity levels from finest to most severe; the chosen one decides which logger method
 * LogUsageRecorder calls.
 */
package si.elmevo.common.usage;

public enum LogLevel {

  TRACE, DEBUG, INFO, WARN, ERROR

}
