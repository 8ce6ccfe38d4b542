/*
 * Writes rows as delimited text straight to the given stream, encoding every separator, quote and
 * field with charsetName as it goes. The setters must run before writeFile, since writeLine reads
 * these fields on each call. close does nothing, so the caller's stream is left open and is not
 * flushed.
 */
package si.elmevo.common.dataexport;

import java.io.OutputStream;
import java.util.regex.Pattern;

public class CsvFileWriter extends AbstractFileWriter {
	
	private String charsetName = "UTF-8";
	private char seperator = ';';
	private char quotechar = '"';
	private boolean alwaysUsequotechar = false;
	private boolean useWindowsEndLine = true;
	
	private OutputStream outputStream;
	
	public void setCharsetName(String charsetName) {
		this.charsetName = charsetName;
	}
	public void setSeperator(char seperator) {
		this.seperator = seperator;
	}
	public void setQuotechar(char quotechar) {
		this.quotechar = quotechar;
	}
	public void setAlwaysUsequotechar(boolean alwaysUsequotechar) {
		this.alwaysUsequotechar = alwaysUsequotechar;
	}
	public void setUseWindowsEndLine(boolean useWindowsEndLine) {
		this.useWindowsEndLine = useWindowsEndLine;
	}

	@Override
	public void init(OutputStream outputStream) throws Exception {		
		this.outputStream = outputStream;		
	}	
	
	@Override
	public void close() throws Exception {
		//do nothing
	}

	@Override
	public void writeLine(String[] line) throws Exception {
		for(int i = 0; i < line.length; i++){
			if(i > 0){
				outputStream.write(String.valueOf(seperator).getBytes(charsetName));
			}
			// A field is quoted when quoting is forced or when it holds the separator, the quote
			// character, LF or CR; a null field throws NullPointerException here, which writeFile
			// wraps.
			boolean useQuotes = alwaysUsequotechar || line[i].indexOf(seperator) >= 0
					|| line[i].indexOf(quotechar) >= 0 || line[i].indexOf('\n') >= 0 || line[i].indexOf('\r') >= 0;
			if(useQuotes){
				outputStream.write(String.valueOf(quotechar).getBytes(charsetName));
				// Inside quotes each quote character is doubled, so a"b is written as "a""b".
				outputStream.write(line[i]
						.replaceAll(Pattern.quote(String.valueOf(seperator)), 
								("\\" + seperator))
						.replace(String.valueOf(quotechar), String.valueOf(quotechar) + quotechar)
						.getBytes(charsetName));
				outputStream.write(String.valueOf(quotechar).getBytes(charsetName));
			} else {
				outputStream.write(line[i].getBytes(charsetName));
			}
		}
		// Rows end with CR LF (bytes 13 and 10) by default, or with LF alone when that option is
		// turned off.
		if(useWindowsEndLine){
			outputStream.write(13);
		}
		outputStream.write(10);

	}
}
