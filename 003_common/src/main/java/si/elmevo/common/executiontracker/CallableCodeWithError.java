/*
 * Result-returning block for callWithError; any Throwable it throws reaches the caller.
 */
package si.elmevo.common.executiontracker;

public interface CallableCodeWithError<T>
{
	T call() throws Throwable;
}
