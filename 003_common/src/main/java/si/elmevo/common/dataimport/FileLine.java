/*
 * One line of an imported file split into string values; getValues returns the very array it was
 * built with.
 */
package si.elmevo.common.dataimport;

import java.io.Serializable;

public class FileLine implements Serializable {

	private static final long serialVersionUID = 4417351092738452071L;

	private String[] values;

	public FileLine(String[] values) {
		super();
		this.values = values;
	}

	public String[] getValues() {
		return values;
	}
}
