/*
 * Holds one logged call as a serializable bean: identifiers, start date, thread name, duration, an
 * error flag with its text, and two lists of RequestParameter. Each field is a reference type, so
 * it stays null until set, and the setters store the given objects as they are.
 */
package si.elmevo.common.logging.requestlog;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class Request implements Serializable {

	/**
	 * A fixed serialization id; changing it makes earlier serialized instances unreadable by this
	 * class.
	 */
	private static final long serialVersionUID = 7307565372305503566L;

	private Long requestId;
	private String methodId;
	private String beanName;
	private Date requestDate;
	private String threadName;

	/**
	 * A boxed Integer, so an unset duration is null rather than zero.
	 */
	private Integer duration;
	/**
	 * Has three states: true, false, or null when it was never set.
	 */
	private Boolean withoutError;
	private String errorData;

	/**
	 * Both lists are kept and returned by reference, so changes made through a getter's result
	 * alter this object.
	 */
	private List<RequestParameter> requestDatas;
	private List<RequestParameter> responseDatas;

	public Long getRequestId() {
		return requestId;
	}

	public void setRequestId(Long requestId) {
		this.requestId = requestId;
	}

	public String getMethodId() {
		return methodId;
	}

	public void setMethodId(String methodId) {
		this.methodId = methodId;
	}

	public String getBeanName() {
		return beanName;
	}

	public void setBeanName(String beanName) {
		this.beanName = beanName;
	}

	public Date getRequestDate() {
		return requestDate;
	}

	public void setRequestDate(Date requestDate) {
		this.requestDate = requestDate;
	}

	public String getThreadName() {
		return threadName;
	}

	public void setThreadName(String threadName) {
		this.threadName = threadName;
	}

	public Integer getDuration() {
		return duration;
	}

	public void setDuration(Integer duration) {
		this.duration = duration;
	}

	public Boolean getWithoutError() {
		return withoutError;
	}

	public void setWithoutError(Boolean withoutError) {
		this.withoutError = withoutError;
	}

	public String getErrorData() {
		return errorData;
	}

	public void setErrorData(String errorData) {
		this.errorData = errorData;
	}

	public List<RequestParameter> getRequestDatas() {
		return requestDatas;
	}

	public void setRequestDatas(List<RequestParameter> requestDatas) {
		this.requestDatas = requestDatas;
	}

	public List<RequestParameter> getResponseDatas() {
		return responseDatas;
	}

	public void setResponseDatas(List<RequestParameter> responseDatas) {
		this.responseDatas = responseDatas;
	}

	@Override
	public String toString() {
		// Unset fields print as null, and each list prints through its own toString, which calls
		// toString on every entry.
		return "Request [requestId=" + requestId + ", methodId=" + methodId + ", beanName=" + beanName
				+ ", requestDate=" + requestDate + ", threadName=" + threadName + ", duration=" + duration
				+ ", withoutError=" + withoutError + ", errorData=" + errorData + ", requestDatas=" + requestDatas
				+ ", responseDatas=" + responseDatas + "]";
	}

}
