/*
 * Drives any writer through init, one writeLine per row in array order, then close; on failure it
 * still tries close, ignores any error from it and rethrows the first error wrapped in
 * RuntimeException.
 */
package si.elmevo.common.dataexport;

import java.io.OutputStream;

public abstract class AbstractFileWriter implements FileWriter{

	public void writeFile(OutputStream outputStream, String[][] fileContent) {
		try {
			init(outputStream);
			for(String[] line : fileContent){
				writeLine(line);
			}
			close();
		} catch(Exception e){
			try {
				close();
			} catch(Exception e1){ }
			throw new RuntimeException("Error while writing file", e);		
		}
	}	
	
	public abstract void init(OutputStream outputStream) throws Exception;
	public abstract void close() throws Exception;
	public abstract void writeLine(String[] line) throws Exception;
}
