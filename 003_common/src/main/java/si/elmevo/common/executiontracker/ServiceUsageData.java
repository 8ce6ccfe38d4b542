/*
 * Accumulates the call count, total duration and failures for one service in one minute;
 * addExecution and the derived figures synchronize on the instance.
 */
package si.elmevo.common.executiontracker;

public class ServiceUsageData {

	private int executionCount = 0;
	private long totalDuration = 0;
	private int failures = 0;

	public ServiceUsageData() {
	}

	public int getExecutionCount() {
		return executionCount;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public int getFailures() {
		return failures;
	}

	public synchronized void addExecution(long duration, boolean success) {
		executionCount++;
		totalDuration += duration;
		if (!success) {
			failures++;
		}
	}

	public synchronized long getAverageDuration() {
		if (executionCount == 0) {
			return 0;
		}

		// Integer division: 250 ms over 3 calls gives 83.
		return totalDuration / executionCount;
	}

	public synchronized double getFailureRate() {
		if (executionCount == 0) {
			return 0;
		}

		return (double) failures / (double) executionCount;
	}

	public synchronized double getSuccessRate() {
		// With no calls, both rates are 0, not 1.
		if (executionCount == 0) {
			return 0;
		}

		return (double) (executionCount - failures) / (double) executionCount;
	}
}
