/*
 * Block without a result for BlockTrack.execute; only unchecked exceptions can escape it.
 */
package si.elmevo.common.executiontracker;

public interface ExecutableCode
{
	void execute();
}
