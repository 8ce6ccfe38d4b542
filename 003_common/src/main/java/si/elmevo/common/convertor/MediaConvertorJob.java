/*
 * A handle on a started conversion that can be cancelled or checked for success.
 */
package si.elmevo.common.convertor;

public interface MediaConvertorJob {

	void cancel();
	
	boolean isSuccessful();

}
