/*
 * Parses delimited text with the opencsv reader, over the input decoded with charsetName. The
 * separator, quote and charset setters only take effect if they are called before init. The
 * default separator is a comma, while the CSV writer defaults to a semicolon.
 */
package si.elmevo.common.dataimport;

import au.com.bytecode.opencsv.CSVReader;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;

public class CsvFileReader extends AbstractFileReader {
	
	private char separator = ',';
	private char quotechar = '"';
	private String charsetName = "UTF-8";
	
	private Reader reader = null;
	private CSVReader csvReader = null;
	
	public void setSeparator(char separator) {
		this.separator = separator;
	}
	public void setQuotechar(char quotechar) {
		this.quotechar = quotechar;
	}
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}

	@Override
	public void init(InputStream inputStream) throws Exception {		
		reader = new BufferedReader(new InputStreamReader(inputStream, charsetName));
		csvReader = new CSVReader(reader, separator, quotechar);
	}
	
	@Override
	public void close() throws Exception {
		try {
			// Each close has its own try block, so a failure closing one reader still lets the
			// other close.
			csvReader.close();
		} catch(Exception e){ }
		try {
			reader.close();
		} catch(Exception e){ }
	}

	@Override
	public String[] readLine() throws Exception {
		// Returns null once the input is exhausted, which ends the reading loop in readFile.
		return csvReader.readNext();
	}

}
