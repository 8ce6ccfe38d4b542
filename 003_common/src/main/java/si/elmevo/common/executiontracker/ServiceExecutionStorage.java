package si.elmevo.common.executiontracker;

import java.util.Map;

/**
 * Receives one completed call, with either a response or an error.
 */
public interface ServiceExecutionStorage {
	/**
	 * hrani izvajanje metode, requestParameters, response ali error
	 *
	 * @param codeExecution
	 * @param requestParameters
	 * @param response
	 * @param error
	 */
	public void storeServiceExecution(CodeExecution codeExecution, Map<String, Object> requestParameters, Object response, Throwable error);
}
