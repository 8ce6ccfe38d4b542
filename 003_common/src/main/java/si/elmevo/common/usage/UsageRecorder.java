/*
 * Sink receiving each checkpoint's sorted list of method statistics from UsageCollector.
 */
package si.elmevo.common.usage;

import java.util.List;

public interface UsageRecorder {

  public void logUsageRecords(List<MethodInfo> methodInfo);

}
