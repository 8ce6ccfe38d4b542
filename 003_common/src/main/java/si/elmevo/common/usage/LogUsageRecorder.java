/*
 * Writes each collected method's statistics as one SLF4J log line, at a level fixed when the
 * recorder is built. The no-argument constructor logs under this class's own logger at INFO. The
 * other constructors take a logger name and, optionally, a level.
 */
package si.elmevo.common.usage;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogUsageRecorder implements UsageRecorder {

  private Logger usageLogger;
  private LogLevel logLevel;

  public LogUsageRecorder() {
    usageLogger = LoggerFactory.getLogger(LogUsageRecorder.class);
    logLevel = LogLevel.INFO;
  }

  public LogUsageRecorder(String loggerName) {
    usageLogger = LoggerFactory.getLogger(loggerName);
    logLevel = LogLevel. INFO;
  }

  public LogUsageRecorder(String loggerName, LogLevel logLevel) {
    usageLogger = LoggerFactory.getLogger(loggerName);
    this.logLevel = logLevel;
  }

  /**
   * Emits one line per entry in list order, shaped like "[a.B->run()]: count 3, min 2ms, max 9ms,
   * average 5ms". An empty list logs nothing.
   */
  public void logUsageRecords(List<MethodInfo> methodInfos) {
    for (MethodInfo methodInfo : methodInfos) {
      Object[] data = new Object[] { methodInfo.getName(), methodInfo.getCount(), methodInfo.getMinDuration(),
          methodInfo.getMaxDuration(), methodInfo.getAverateDuration() };

      // A null level matches no branch, so nothing is logged for any entry.
      if (logLevel == LogLevel.TRACE) {
        usageLogger.trace("[{}]: count {}, min {}ms, max {}ms, average {}ms", data);

      } else if (logLevel == LogLevel.DEBUG) {
        usageLogger.debug("[{}]: count {}, min {}ms, max {}ms, average {}ms", data);

      } else if (logLevel == LogLevel.INFO) {
        usageLogger.info("[{}]: count {}, min {}ms, max {}ms, average {}ms", data);

      } else if (logLevel == LogLevel.WARN) {
        usageLogger.warn("[{}]: count {}, min {}ms, max {}ms, average {}ms", data);

      } else if (logLevel == LogLevel.ERROR) {
        usageLogger.error("[{}]: count {}, min {}ms, max {}ms, average {}ms", data);

      }
    }
  }

}
