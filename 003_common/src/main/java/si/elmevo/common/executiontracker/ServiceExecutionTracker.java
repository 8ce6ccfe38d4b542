/*
 * Wraps an intercepted method call and decides from its annotations whether to log the execution,
 * count usage, do both or do neither. When either is on, it reads the id, attributes and request
 * parameters from the arguments and times the call with a CodeExecution. After the call it passes
 * the result or exception to ServiceExecutionStorage and a success flag to ServiceUsageStorage.
 * Each storage is set through a setter and is skipped while null. The reflection helpers pair each
 * Method parameter with the argument at the same index.
 */
package si.elmevo.common.executiontracker;

import java.lang.annotation.Annotation;
import java.lang.reflect.Parameter;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import si.elmevo.common.utils.StringUtil;

public class ServiceExecutionTracker {
	private static final Logger LOGGER = LoggerFactory.getLogger(ServiceExecutionTracker.class);

	private ServiceExecutionStorage serviceExecutionStorage;
	private ServiceUsageStorage serviceUsageStorage;

	public ServiceExecutionTracker() {
	}

	public ServiceExecutionStorage getServiceExecutionStorage() {
		return serviceExecutionStorage;
	}

	public void setServiceExecutionStorage(ServiceExecutionStorage serviceExecutionStorage) {
		this.serviceExecutionStorage = serviceExecutionStorage;
	}

	public ServiceUsageStorage getServiceUsageStorage() {
		return serviceUsageStorage;
	}

	public void setServiceUsageStorage(ServiceUsageStorage serviceUsageStorage) {
		this.serviceUsageStorage = serviceUsageStorage;
	}

	/**
	 * Returns the target's result or rethrows its exception unchanged. MethodTrackConfig enables
	 * execution logging and UsageTrackConfig enables usage counting.
	 */
	public Object processRequest(ProceedingJoinPoint point) throws Throwable {
		boolean logExecution = isLogExecution(point);
		boolean trackUsage = isTrackUsage(point);

		// With neither annotation, no CodeExecution is created and nothing is stored.
		if (!logExecution && !trackUsage) {
			// nima nobene anotacije, izvedi klic
			return point.proceed();
		}

		String name = getExecutionName(point);

		Map<String, Object> requestParameters = null;
		// Captured before proceed, but the map holds argument references, so objects the call
		// mutates are printed in their later state.
		if (logExecution && isLogRequestParameters(point)) {
			requestParameters = getRequestParameters(point);
		}

		Object result = null;
		Throwable error = null;

		CodeExecution codeExecution = null;
		if (logExecution) {
			String id = getExecutionId(point);
			Map<String, String> executionAttributes = getExecutionAttributes(point);

			// Only a logged execution carries an id and attributes; usage counting needs just the
			// name and timing.
			codeExecution = new CodeExecution(name, id, executionAttributes);
		} else {
			codeExecution = new CodeExecution(name);
		}

		// close runs on both the normal path and the exception path before the finally block
		// stores anything.
		try {
			result = point.proceed();
			codeExecution.close();
		} catch (Throwable e) {
			codeExecution.close();
			error = e;
			throw e;
		} finally {
			ServiceExecutionStorage serviceExecutionStorage = getServiceExecutionStorage();
			if (serviceExecutionStorage != null && logExecution) {
				// A suppressed response or error reaches the storage as null. With logError false,
				// a failed call arrives with both values null.
				Object r = result;
				if (!isLogResponse(point)) {
					r = null;
				}
				Throwable e = error;
				if (!isLogError(point)) {
					e = null;
				}

				// Storage failures are logged and swallowed so they cannot replace the method's
				// result or the exception being rethrown.
				try {
					serviceExecutionStorage.storeServiceExecution(codeExecution, requestParameters, r, e);
				} catch (Throwable ex) {
					LOGGER.error("Error storing service execution", ex);
				}
			}

			ServiceUsageStorage serviceUsageStorage = getServiceUsageStorage();
			if (serviceUsageStorage != null && trackUsage) {
				try {
					// Success means no exception escaped the target, whatever logError says.
					serviceUsageStorage.storeServiceUsage(codeExecution, error == null);
				} catch (Throwable e) {
					LOGGER.error("Error storing service usage", e);
				}
			}
		}

		return result;
	}

	/**
	 * The annotation's presence alone enables logging; its flags only choose what is included.
	 */
	protected boolean isLogExecution(ProceedingJoinPoint point) {
		MethodTrackConfig methodTrackConfig = extractMethodTrackConfig(point);
		return methodTrackConfig != null;
	}

	protected boolean isTrackUsage(ProceedingJoinPoint point) {
		UsageTrackConfig usageTrackConfig = extractUsageTrackConfig(point);
		return usageTrackConfig != null;
	}

	protected boolean isLogRequestParameters(ProceedingJoinPoint point) {
		MethodTrackConfig methodTrackConfig = extractMethodTrackConfig(point);
		if (methodTrackConfig != null) {
			return methodTrackConfig.logRequestParameters();
		}
		return false;
	}

	protected boolean isLogResponse(ProceedingJoinPoint point) {
		MethodTrackConfig methodTrackConfig = extractMethodTrackConfig(point);
		if (methodTrackConfig != null) {
			return methodTrackConfig.logResponse();
		}
		return false;
	}

	protected boolean isLogError(ProceedingJoinPoint point) {
		MethodTrackConfig methodTrackConfig = extractMethodTrackConfig(point);
		if (methodTrackConfig != null) {
			return methodTrackConfig.logError();
		}
		return false;
	}

	/**
	 * Each isLog* call rescans the annotations; a non-method join point gives null, which makes
	 * every flag false.
	 */
	protected MethodTrackConfig extractMethodTrackConfig(ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();

			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodTrackConfig) {
					return (MethodTrackConfig) annotation;
				}
			}
		}
		return null;
	}

	protected UsageTrackConfig extractUsageTrackConfig(ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();

			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof UsageTrackConfig) {
					return (UsageTrackConfig) annotation;
				}
			}
		}
		return null;
	}

	protected String getExecutionName(ProceedingJoinPoint point) {
		StringBuilder text = new StringBuilder();

		// Example result: pkg.Foo -> bar(java.lang.String, int). Parameter types keep overloads
		// apart.
		text.append(point.getTarget().getClass().getName()).append(" -> ");

		MethodSignature methodSignature = (MethodSignature) point.getSignature();

		text.append(methodSignature.getMethod().getName()).append("(");

		boolean firstParameter = true;
		for (Parameter parameter : methodSignature.getMethod().getParameters()) {
			if (firstParameter) {
				firstParameter = false;
			} else {
				text.append(", ");
			}

			text.append(parameter.getType().getName());
		}

		text.append(")");

		return text.toString();
	}

	/**
	 * Kept in parameter order. Unannotated parameters are included, and two parameters with the
	 * same name keep only the later value.
	 */
	protected Map<String, Object> getRequestParameters(ProceedingJoinPoint point) {
		Map<String, Object> inputData = new LinkedHashMap<String, Object>();

		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			Parameter[] parameters = methodSignature.getMethod().getParameters();

			for (int i = 0; i < parameters.length; ++i) {
				Parameter parameter = parameters[i];

				if (isLogParameter(parameter)) {
					Object value = point.getArgs()[i];

					String parameterName = getParameterName(parameter);

					inputData.put(parameterName, value);
				}
			}
		}

		return inputData;
	}

	protected boolean isLogParameter(Parameter parameter) {
		ParameterTrackConfig parameterTrackConfig = extractParameterTrackConfig(parameter);
		if (parameterTrackConfig != null) {
			return parameterTrackConfig.log();
		}
		return true;
	}

	/**
	 * Falls back to the reflected name, which is argN unless the class was compiled with parameter
	 * names retained.
	 */
	protected String getParameterName(Parameter parameter) {
		ParameterTrackConfig parameterTrackConfig = extractParameterTrackConfig(parameter);
		if (parameterTrackConfig != null && StringUtil.isNotEmpty(parameterTrackConfig.name())) {
			return parameterTrackConfig.name();
		}
		// return real param name
		return parameter.getName();
	}

	protected ParameterTrackConfig extractParameterTrackConfig(Parameter parameter) {
		for (Annotation annotation : parameter.getAnnotations()) {
			if (annotation instanceof ParameterTrackConfig) {
				return (ParameterTrackConfig) annotation;
			}
		}

		return null;
	}

	protected boolean isExecutionIdParameter(Parameter parameter) {
		for (Annotation annotation : parameter.getAnnotations()) {
			if (annotation instanceof ExecutionTrackId) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only the first ExecutionTrackId parameter is used; a null argument there yields a null id
	 * and the search stops.
	 */
	protected String getExecutionId(ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			Parameter[] parameters = methodSignature.getMethod().getParameters();

			for (int i = 0; i < parameters.length; ++i) {
				Parameter parameter = parameters[i];

				if (isExecutionIdParameter(parameter)) {
					Object value = point.getArgs()[i];
					if (value == null) {
						return null;
					} else {
						return String.valueOf(value);
					}
				}
			}
		}

		return null;
	}

	protected ExecutionTrackAttribute extractExecutionTrackAttribute(Parameter parameter) {
		for (Annotation annotation : parameter.getAnnotations()) {
			if (annotation instanceof ExecutionTrackAttribute) {
				return (ExecutionTrackAttribute) annotation;
			}
		}

		return null;
	}

	/**
	 * Keys come from the annotation value and values are stringified arguments, with null kept; a
	 * repeated key keeps the later argument.
	 */
	protected Map<String, String> getExecutionAttributes(ProceedingJoinPoint point) {
		Map<String, String> attributes = new LinkedHashMap<String, String>();

		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			Parameter[] parameters = methodSignature.getMethod().getParameters();

			for (int i = 0; i < parameters.length; ++i) {
				Parameter parameter = parameters[i];

				ExecutionTrackAttribute executionTrackAttribute = extractExecutionTrackAttribute(parameter);
				if (executionTrackAttribute != null) {
					Object value = point.getArgs()[i];
					if (value == null) {
						attributes.put(executionTrackAttribute.value(), null);
					} else {
						attributes.put(executionTrackAttribute.value(), String.valueOf(value));
					}
				}
			}
		}

		return attributes;
	}
}
