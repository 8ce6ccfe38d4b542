/*
 * Serializable reply to a call: a message id plus a result or a throwable, held in plain fields
 * that any caller may set.
 */
package si.elmevo.common.remoting.tcp;

import java.io.Serializable;

public class MethodExecutedResponse implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long messageId;
	private Object result;
	/**
	 * Java serialization writes the throwable as part of the reply, so any throwable stored here
	 * must be serializable too.
	 */
	private Throwable throwable;

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public Object getResult() {
		return result;
	}

	public void setResult(Object result) {
		this.result = result;
	}

	public Throwable getThrowable() {
		return throwable;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

}
