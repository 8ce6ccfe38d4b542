/*
 * Starts converting an input media file into an output file and returns a job for it.
 */
package si.elmevo.common.convertor;

import java.io.File;

public interface MediaConvertor {

	MediaConvertorJob convertFile(File inputFile, File outputFile);

}
