/*
 * Serializable description of a single method call: a message id, the method name, the declared
 * parameter types and the argument values. Plain getters and setters hold each field and do no
 * checks or copies.
 */
package si.elmevo.common.remoting.tcp;

import java.io.Serializable;

public class ExecuteMethodMessage implements Serializable {

	private static final long serialVersionUID = 1L;

	private Long messageId;
	private String methodName;
	/**
	 * Kept apart from the arguments because an argument value does not carry its declared
	 * parameter type, and a null argument has no runtime class at all.
	 */
	private Class<?>[] parameterTypes;
	private Object[] arguments;

	public Long getMessageId() {
		return messageId;
	}

	public void setMessageId(Long messageId) {
		this.messageId = messageId;
	}

	public String getMethodName() {
		return methodName;
	}

	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	public Class<?>[] getParameterTypes() {
		return parameterTypes;
	}

	public void setParameterTypes(Class<?>[] parameterTypes) {
		this.parameterTypes = parameterTypes;
	}

	public Object[] getArguments() {
		return arguments;
	}

	public void setArguments(Object[] arguments) {
		this.arguments = arguments;
	}

}
