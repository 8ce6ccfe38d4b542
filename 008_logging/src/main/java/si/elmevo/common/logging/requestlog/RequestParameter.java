package si.elmevo.common.logging.requestlog;

import java.io.Serializable;

/**
 * One logged parameter, field or return value of a method call: its name, text value and class.
 */
public class RequestParameter implements Serializable {

	/**
	 * The class is Serializable, and this fixed id keeps the serialized form tied to this id.
	 */
	private static final long serialVersionUID = 1L;

	private String parameterName;
	private String parameterValue;
	/**
	 * This holds the class name as text. The tests show it null for the return of a call that
	 * failed.
	 */
	private String parameterClass;

	public String getParameterName() {
		return parameterName;
	}

	public void setParameterName(String parameterName) {
		this.parameterName = parameterName;
	}

	public String getParameterValue() {
		return parameterValue;
	}

	public void setParameterValue(String parameterValue) {
		this.parameterValue = parameterValue;
	}

	public String getParameterClass() {
		return parameterClass;
	}

	public void setParameterClass(String parameterClass) {
		this.parameterClass = parameterClass;
	}
}
