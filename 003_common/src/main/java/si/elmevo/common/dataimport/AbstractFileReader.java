/*
 * Reads a file row by row through init, readLine and close, treating the first row as headers and
 * every later row as a data line. Any failure triggers close, ignores its error and rethrows the
 * original error wrapped in RuntimeException.
 */
package si.elmevo.common.dataimport;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public abstract class AbstractFileReader implements FileReader {
	
	@Override
	public FileContent readFile(InputStream inputStream){
		// Integer.MAX_VALUE leaves the number of data lines effectively unlimited.
		return readFile(inputStream, Integer.MAX_VALUE);
	}
	
	@Override
	public FileContent readFile(InputStream inputStream, int maximumLines){		
		try {
			init(inputStream);
			
			Map<Integer, String> headers = new LinkedHashMap<Integer, String>();
			List<FileLine> lines = new LinkedList<FileLine>();
			
			String[] line = readLine();
			// The header row does not count against maximumLines: with 2, rows 0 to 2 are kept,
			// giving two data lines, and the update step still reads one further row before the
			// check ends the loop.
			for(int lineNumber = 0; line != null && lineNumber <= maximumLines; lineNumber++, line = readLine()){
				if(lineNumber == 0){
					//headers
					for(int i = 0; i < line.length; i++){
						headers.put(i, line[i]);
					}
				} else {
					//data
					lines.add(new FileLine(line));
				}
			}
			close();
			// An empty input gives empty headers and no lines.
			return new FileContent(new LinkedList<String>(headers.values()), lines);
		} catch(Exception e){
			try {
				close();
			} catch(Exception e1){
				//nothing to do here
			}
			throw new RuntimeException("Error while reading file", e);
		}
	}
	
	public abstract void init(InputStream inputStream) throws Exception;
	public abstract void close() throws Exception;
	public abstract String[] readLine() throws Exception;
	
}
