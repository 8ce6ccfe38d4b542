/*
 * Result-returning block for BlockTrack.call; only unchecked exceptions can escape it.
 */
package si.elmevo.common.executiontracker;

public interface CallableCode<T>
{
	T call();
}
