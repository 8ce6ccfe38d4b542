/*
 * Writes a whole table of rows, each a string array, to an output stream.
 */
package si.elmevo.common.dataexport;

import java.io.OutputStream;

public interface FileWriter {
	
	void writeFile(OutputStream outputStream, String[][] fileContent);
	
}
