/*
 * Logs code executions, service executions and per-minute service usage through SLF4J at a
 * configurable level. The two execution methods format one text block per call and log it at once.
 * storeServiceUsage only adds counts to timeData, which maps minute starts to per-service
 * ServiceUsageData. The thread started in afterPropertiesSet reports each finished minute through
 * printUsage and drops buckets older than ten minutes. destroy stops that thread by clearing
 * active and waking it on timeData's monitor, the same lock that guards the outer map.
 */
package si.elmevo.common.executiontracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;

import si.elmevo.common.logging.LoggerLevel;
import si.elmevo.common.logging.util.LoggingUtil;
import si.elmevo.common.threads.ThreadUtil;
import si.elmevo.common.utils.CollectionUtil;
import si.elmevo.common.utils.MapUtil;
import si.elmevo.common.utils.StringUtil;

/**
 * Without afterPropertiesSet, usage is still counted but is printed only by explicit printUsage
 * calls and is never pruned.
 */
public class LoggerExecutionStorage implements CodeExecutionStorage, ServiceExecutionStorage, ServiceUsageStorage, InitializingBean, DisposableBean {
	private static final Logger LOGGER = LoggerFactory.getLogger(LoggerExecutionStorage.class);

	/**
	 * Bucket width in milliseconds; every time point is a multiple of it, e.g. 125000 floors to
	 * 120000.
	 */
	private static final long PERIOD = 60 * 1000L;

	private boolean active = true;

	/**
	 * Start of the next minute the reporter thread will print; it advances by PERIOD after each
	 * print.
	 */
	private long lastUsagePrintTime = 0;

	private LoggerLevel loggerLevel = LoggerLevel.INFO;

	/**
	 * One instance is shared by all formatTimeStamp calls. That method locks on whichever instance
	 * is set, because SimpleDateFormat is not thread-safe.
	 */
	private DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");

	/**
	 * Minute start to service name to counters; sorted keys let cleanup remove the oldest buckets
	 * from the front.
	 */
	private final TreeMap<Long, TreeMap<String, ServiceUsageData>> timeData = new TreeMap<Long, TreeMap<String, ServiceUsageData>>();

	public LoggerExecutionStorage() {
	}

	public LoggerLevel getLoggerLevel() {
		return loggerLevel;
	}

	public void setLoggerLevel(LoggerLevel loggerLevel) {
		this.loggerLevel = loggerLevel;
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	public void setDateFormat(DateFormat dateFormat) {
		this.dateFormat = dateFormat;
	}

	@Override
	public void afterPropertiesSet() throws Exception {
		ThreadUtil.runInBackground(new Runnable() {
			@Override
			public void run() {
				// Begin at the last completed minute, so it is the first one reported.
				lastUsagePrintTime = getPreviousTimePoint(System.currentTimeMillis()) - PERIOD;
				while (active) {
					long time = System.currentTimeMillis();

					// preveri, ce je naslednji cas za sporocanje
					long sleepTime = (lastUsagePrintTime + Math.round(PERIOD * 1.3f)) - time;
					if (sleepTime > 0) {
						synchronized (timeData) {
							try {
								// Timed wait on the shared monitor so destroy can wake the thread
								// early; an early wakeup prints at most minutes that have already
								// ended.
								timeData.wait(sleepTime);
							} catch (InterruptedException e) {
							}
							if (!active) {
								break;
							}
						}
					}

					long timePoint = getPreviousTimePoint(System.currentTimeMillis());
					// Catches up on every whole minute skipped by a late wakeup, in order; the
					// current minute is never printed here.
					while (lastUsagePrintTime < timePoint) {
						printUsage(lastUsagePrintTime);
						lastUsagePrintTime += PERIOD;
					}

					// delete old data
					synchronized (timeData) {
						// Uses the time sampled before sleeping; buckets starting more than ten
						// minutes before it are removed.
						long deadline = time - 10 * 60 * 1000L;
						while (!timeData.isEmpty()) {
							Long entryTime = timeData.firstKey();
							if (entryTime.longValue() >= deadline) {
								break;
							}
							timeData.remove(entryTime);
						}
					}
				}
			}
		}, true);
	}

	@Override
	public void destroy() throws Exception {
		// Setting the flag and notifying under the monitor the thread waits on lets it see active
		// false as soon as it reacquires the lock.
		synchronized (timeData) {
			active = false;
			timeData.notifyAll();
		}
	}

	@Override
	public void storeCodeExecution(CodeExecution codeExecution) {
		if (codeExecution == null) {
			return;
		}

		String text = generateText(codeExecution, "");

		// Chooses the SLF4J method for the configured level; any other level value logs nothing.
		switch (getLoggerLevel()) {
			case TRACE:
				LOGGER.trace("Code execution {} info:\n{}", codeExecution.getName(), text);
				break;
			case DEBUG:
				LOGGER.debug("Code execution {} info:\n{}", codeExecution.getName(), text);
				break;
			case INFO:
				LOGGER.info("Code execution {} info:\n{}", codeExecution.getName(), text);
				break;
			case WARN:
				LOGGER.warn("Code execution {} info:\n{}", codeExecution.getName(), text);
				break;
			case ERROR:
				LOGGER.error("Code execution {} info:\n{}", codeExecution.getName(), text);
				break;
			default:
				// NOP
				break;
		}
	}

	@Override
	public void storeServiceExecution(CodeExecution codeExecution, Map<String, Object> requestParameters, Object response, Throwable error) {
		if (codeExecution == null) {
			return;
		}

		StringBuilder text = new StringBuilder();

		text.append("Method: ").append(codeExecution.getName());
		if (StringUtil.isNotEmpty(codeExecution.getId())) {
			text.append("\n");
			text.append("ID: ").append(codeExecution.getId());
		}
		text.append("\n");
		text.append("Started at: ").append(formatTimeStamp(codeExecution.getStartTime()));
		text.append("\n");
		text.append("Finished at: ").append(formatTimeStamp(codeExecution.getEndTime()));
		text.append("\n");
		text.append("Duration: ").append(codeExecution.getDuration()).append("ms");

		// A CharSequence is quoted, null shows as <null>, and other values get their runtime class
		// first, e.g. [java.lang.Integer] 5.
		if (MapUtil.isNotEmpty(requestParameters)) {
			text.append("\n");
			text.append("Request parameters:");

			for (Map.Entry<String, Object> parameterEntry : requestParameters.entrySet()) {
				text.append("\n");
				text.append("  ").append(parameterEntry.getKey()).append(" = ");
				Object value = parameterEntry.getValue();
				if (value == null) {
					text.append("<null>");
				} else {
					if (value instanceof CharSequence) {
						text.append("'").append(value).append("'");
					} else {
						text.append("[").append(value.getClass().getName()).append("] ").append(value);
					}
				}
			}
		}

		// A non-null error replaces the response line with the full stack trace.
		if (error != null) {
			text.append("\n");
			text.append("Error: ").append(LoggingUtil.getStackTrace(error));
		} else {
			text.append("\n");
			text.append("Response: ");

			if (response == null) {
				text.append("<null>");
			} else {
				if (response instanceof CharSequence) {
					text.append("'").append(response).append("'");
				} else {
					text.append("[").append(response.getClass().getName()).append("] ").append(response);
				}
			}
		}

		switch (getLoggerLevel()) {
			case TRACE:
				LOGGER.trace("Service execution [{}] info:\n{}", codeExecution.getName(), text);
				break;
			case DEBUG:
				LOGGER.debug("Service execution [{}] info:\n{}", codeExecution.getName(), text);
				break;
			case INFO:
				LOGGER.info("Service execution [{}] info:\n{}", codeExecution.getName(), text);
				break;
			case WARN:
				LOGGER.warn("Service execution [{}] info:\n{}", codeExecution.getName(), text);
				break;
			case ERROR:
				LOGGER.error("Service execution [{}] info:\n{}", codeExecution.getName(), text);
				break;
			default:
				// NOP
				break;
		}
	}

	@Override
	public void storeServiceUsage(CodeExecution codeExecution, boolean success) {

		// codeExecution must be non-null here.
		String name = codeExecution.getName();
		// Bucketed by start time: a call starting at 119999 ms and ending at 121000 ms counts in
		// the 60000 bucket.
		Long minute = (codeExecution.getStartTime() / PERIOD) * PERIOD;

		TreeMap<String, ServiceUsageData> serviceUsageDatas;
		// Creation happens under the outer lock so concurrent callers for a new minute share one
		// inner map.
		synchronized (timeData) {
			serviceUsageDatas = timeData.get(minute);
			if (serviceUsageDatas == null) {
				serviceUsageDatas = new TreeMap<String, ServiceUsageData>();
				timeData.put(minute, serviceUsageDatas);
			}
		}

		ServiceUsageData serviceUsageData;
		synchronized (serviceUsageDatas) {
			serviceUsageData = serviceUsageDatas.get(name);
			if (serviceUsageData == null) {
				serviceUsageData = new ServiceUsageData();
				serviceUsageDatas.put(name, serviceUsageData);
			}
		}

		// Counting happens outside both map locks because addExecution synchronizes on the counter
		// itself.
		serviceUsageData.addExecution(codeExecution.getDuration(), success);
	}

	/**
	 * Reports the minute still in progress, which may keep receiving executions.
	 */
	public void printUsage() {
		printUsage(System.currentTimeMillis());
	}

	public void printUsage(long time) {
		// Any time within a minute selects that minute's bucket; a missing or empty bucket logs
		// nothing.
		long timePoint = getPreviousTimePoint(time);

		TreeMap<String, ServiceUsageData> serviceUsageDatas;
		synchronized (timeData) {
			serviceUsageDatas = timeData.get(timePoint);
		}

		if (MapUtil.isEmpty(serviceUsageDatas)) {
			return;
		}

		StringBuilder text = new StringBuilder();

		// Locking the inner map stops storeServiceUsage from inserting a service while this loop
		// iterates.
		synchronized (serviceUsageDatas) {
			for (Map.Entry<String, ServiceUsageData> entry : serviceUsageDatas.entrySet()) {
				if (text.length() > 0) {
					text.append("\n");
				}

				ServiceUsageData serviceUsageData = entry.getValue();
				// total calls, failures, average duration, success rate
				text.append(entry.getKey());
				text.append(": ");
				text.append("total calls = ");
				text.append(serviceUsageData.getExecutionCount());
				text.append(", failures = ");
				text.append(serviceUsageData.getFailures());
				text.append(", average duration = ");
				text.append(serviceUsageData.getAverageDuration());
				text.append(", success rate = ");
				// Services print in name order. Three calls with one failure give a rate of
				// 0.666..., printed as 67%.
				text.append(Math.round(serviceUsageData.getSuccessRate() * 100));
				text.append("%");
			}
		}

		switch (getLoggerLevel()) {
			case TRACE:
				LOGGER.trace("Service usage info for time {}:\n{}", formatTimeStamp(timePoint), text);
				break;
			case DEBUG:
				LOGGER.debug("Service usage info for time {}:\n{}", formatTimeStamp(timePoint), text);
				break;
			case INFO:
				LOGGER.info("Service usage info for time {}:\n{}", formatTimeStamp(timePoint), text);
				break;
			case WARN:
				LOGGER.warn("Service usage info for time {}:\n{}", formatTimeStamp(timePoint), text);
				break;
			case ERROR:
				LOGGER.error("Service usage info for time {}:\n{}", formatTimeStamp(timePoint), text);
				break;
			default:
				// NOP
				break;
		}
	}

	protected long getPreviousTimePoint(long time) {
		return (time / PERIOD) * PERIOD;
	}

	/**
	 * Recursive: each child is rendered with two more spaces of prefix, and a --- line separates
	 * sibling children.
	 */
	protected String generateText(CodeExecution codeExecution, String prefix) {
		StringBuilder text = new StringBuilder();

		text.append(prefix).append("Name: ").append(codeExecution.getName());
		if (StringUtil.isNotEmpty(codeExecution.getId())) {
			text.append("\n");
			text.append(prefix).append("ID: ").append(codeExecution.getId());
		}

		if (MapUtil.isNotEmpty(codeExecution.getAttributes())) {
			text.append("\n");
			text.append("Attributes:");

			for (Map.Entry<String, String> attributeEntry : codeExecution.getAttributes().entrySet()) {
				text.append("\n");
				text.append(prefix).append("  ").append(attributeEntry.getKey()).append(" = '").append(attributeEntry.getValue()).append("'");
			}
		}

		text.append("\n");
		text.append(prefix).append("Started at: ").append(formatTimeStamp(codeExecution.getStartTime()));
		text.append("\n");
		text.append(prefix).append("Finished at: ").append(formatTimeStamp(codeExecution.getEndTime()));
		text.append("\n");
		text.append(prefix).append("Duration: ").append(codeExecution.getDuration()).append("ms");

		if (CollectionUtil.isNotEmpty(codeExecution.getTimeMarks())) {
			text.append("\n");
			text.append(prefix).append("Time marks:");

			for (TimeMark timeMark : codeExecution.getTimeMarks()) {
				text.append("\n");
				text.append(prefix).append("  ").append(timeMark.getName());
				if (StringUtil.isNotEmpty(timeMark.getId())) {
					text.append(" [").append(timeMark.getId()).append("]");
				}
				// The offset from the start is clamped to 0, so a mark taken before the start
				// shows 0ms.
				text.append(": ")
						.append(formatTimeStamp(timeMark.getTime()))
						.append("; from start: ").append(Math.max((timeMark.getTime() - codeExecution.getStartTime()), 0)).append("ms");
			}
		}

		if (CollectionUtil.isNotEmpty(codeExecution.getChildren())) {
			text.append("\n");
			text.append(prefix).append("Child code executions:");

			boolean first = true;
			for (CodeExecution child : codeExecution.getChildren()) {
				if (first) {
					first = false;
				} else {
					text.append("\n");
					text.append("  ").append(prefix).append("---");
				}

				text.append("\n");
				text.append(generateText(child, prefix + "  "));
			}
		}

		return text.toString();
	}

	protected String formatTimeStamp(long time) {
		Date date = new Date(time);

		DateFormat df = getDateFormat();
		// Raw milliseconds are appended in parentheses so the exact value survives formatting.
		synchronized (df) {
			return df.format(date) + " (" + String.valueOf(time) + ")";
		}
	}
}
