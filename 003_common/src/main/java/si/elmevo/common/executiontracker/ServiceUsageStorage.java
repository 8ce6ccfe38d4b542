/*
 * Contract for recording one code execution together with whether it succeeded.
 */
package si.elmevo.common.executiontracker;

public interface ServiceUsageStorage {

    public void storeServiceUsage(CodeExecution codeExecution, boolean success);

}
