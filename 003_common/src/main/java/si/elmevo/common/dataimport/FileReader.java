/*
 * Reads a stream into headers and data lines, optionally capping the number of lines.
 */
package si.elmevo.common.dataimport;

import java.io.InputStream;

public interface FileReader {
	
	FileContent readFile(InputStream inputStream);
	FileContent readFile(InputStream inputStream, int maximumLines);

}
