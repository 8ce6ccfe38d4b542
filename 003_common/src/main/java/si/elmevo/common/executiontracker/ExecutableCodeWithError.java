/*
 * Block without a result for executeWithError; any Throwable it throws reaches the caller.
 */
package si.elmevo.common.executiontracker;

public interface ExecutableCodeWithError
{
	void execute() throws Throwable;
}
