/*
 * Receives a finished execution tree; BlockTrack calls it once per outermost block.
 */
package si.elmevo.common.executiontracker;

public interface CodeExecutionStorage
{
	void storeCodeExecution(CodeExecution codeExecution);
}
