/*
 * Holds the headers and data lines read from a file, and finds column positions by header text.
 */
package si.elmevo.common.dataimport;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileContent implements Serializable {

	private static final long serialVersionUID = -8307617678638944659L;
	
	private List<String> headers;
	private List<FileLine> lines;
	
	public FileContent(List<String> headers, List<FileLine> lines) {
		super();
		// Both lists are copied, so later changes to the caller's lists do not show here; the
		// getters return these internal lists directly.
		this.headers = new ArrayList<String>(headers);
		this.lines = new ArrayList<FileLine>(lines);
	}

	public List<String> getHeaders() {
		return headers;
	}
	/**
	 * Returns the position of the first header exactly equal to header, or -1 if there is none.
	 */
	public int getIndexOfHeader(String header){
		int n = 0;
		for(String h : headers){
			if(h.equals(header)){
				return n;
			}
			n++;
		}
		return -1;
	}
	/**
	 * Tries the candidates in the given order and returns the first one found, not the leftmost
	 * column: headers [id, name] with {"name", "id"} give 1.
	 */
	public int getIndexOfHeader(String[] headerList){
		for(String h : headerList){
			int n = getIndexOfHeader(h);
			if(n >= 0){
				return n;
			}
		}
		return -1;
	}
	
	/**
	 * Works like the exact lookup but compares with equalsIgnoreCase, so Name matches name.
	 */
	public int getIndexOfHeaderCaseInsensitive(String header){
		int n = 0;
		for(String h : headers){
			if(h.equalsIgnoreCase(header)){
				return n;
			}
			n++;
		}
		return -1;
	}
	public int getIndexOfHeaderCaseInsensitive(String[] headerList){
		for(String h : headerList){
			int n = getIndexOfHeaderCaseInsensitive(h);
			if(n >= 0){
				return n;
			}
		}
		return -1;
	}
	public String getHeader(int index){
		return headers.get(index);
	}
	public List<FileLine> getLines() {
		return lines;
	}
	public FileLine getLine(int index){
		return lines.get(index);
	}
	@Override
	public String toString() {
		return "FileContent [headers=" + headers + ", lines=" + lines + "]";
	}
}
