package si.elmevo.common.service;

import java.lang.annotation.Annotation;
import java.util.LinkedHashMap;
import java.util.Map;

import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.reflect.MethodSignature;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of AspectJ around pointcut implementation for wrapping service
 * method execution.
 */
public class ServiceWrapper {

	/** Slf4j logger */
	private static final Logger log = LoggerFactory.getLogger(ServiceWrapper.class);

	/**
	 * Exception generator for error, thrown while executing service method.
	 * Default is set to null, so error will be simple rethrown outside of
	 * wrapper.
	 */
	private ExceptionGenerator exceptionGenerator = null;

	/**
	 * Default is set to true, will log duration of executed service method.
	 */
	private boolean logDuration = true;

	/**
	 * Default is set to true, will log all errors, caught while executing
	 * service method.
	 */
	private boolean logError = true;

	/**
	 * Default is set to false, will log all method input and output data.
	 */
	private boolean logInputAndOutputData = false;

	/**
	 * Sets {@link #exceptionGenerator}.
	 * 
	 * @param exceptionGenerator
	 *            {@link #exceptionGenerator}
	 */
	public void setExceptionGenerator(ExceptionGenerator exceptionGenerator) {
		this.exceptionGenerator = exceptionGenerator;
	}

	/**
	 * Sets {@link #logDuration}.
	 * 
	 * @param logDuration
	 *            {@link #logDuration}
	 */
	public void setLogDuration(boolean logDuration) {
		this.logDuration = logDuration;
	}

	/**
	 * Sets {@link #logError}.
	 * 
	 * @param logError
	 *            {@link #logError}
	 */
	public void setLogError(boolean logError) {
		this.logError = logError;
	}

	/**
	 * Sets {@link #logInputAndOutputData}.
	 * 
	 * @param logInputAndOutputData
	 *            {@link #logInputAndOutputData}
	 */
	public void setLogInputAndOutputData(boolean logInputAndOutputData) {
		this.logInputAndOutputData = logInputAndOutputData;
	}

	/**
	 * Main method that is associated with around pointcut. Method is invoked
	 * before original service method execution, and after it is executed.
	 * 
	 * @param point
	 *            Current executed method.
	 * @return Result of service method executed.
	 * @throws Throwable
	 *             If error ocured while executing service method.
	 */
	public Object processRequest(ProceedingJoinPoint point) throws Throwable {

		// When the annotation disables wrapping, the call goes straight through with no logging
		// and no exception translation, so exceptions reach the caller unchanged.
		if (!isTrack(point)) {
			return point.proceed();
		}

		Object result = null;
		Throwable error = null;
		// The name uses the target's toString, so the text in every log line depends on how the
		// service class formats itself.
		String name = point.getTarget() + "->" + point.getSignature().getName();

		// Input data is collected only when trace is enabled, which avoids building the parameter
		// map on every call; the result log at the end has no such check.
		if (logInputAndOutputData && log.isTraceEnabled()) {
			Map<String, Object> inputData = generateInputData(point);
			log.trace("Service [{}] called with input data: {}", name, inputData);
		}

		long startTime = System.currentTimeMillis();

		try {
			// Throwable is caught so that errors as well as exceptions are timed, logged and
			// passed to the exception generator before leaving the wrapper.
			result = point.proceed();
		} catch (Throwable e) {
			error = e;

			// Both the global flag and the method's annotation must allow it; either one set to
			// false silences the error log for this method.
			if (logError && isLogError(point)) {
				log.trace("Service [" + name + "] terminated with error", e);
			}
		}

		// The duration is taken after the catch, so failed calls are timed as well as successful
		// ones.
		long duration = System.currentTimeMillis() - startTime;

		if (logDuration) {
			log.trace("Method [{}] execution time: {} millis", name, duration);
		}

		if (error != null) {
			if (exceptionGenerator != null) {
				// Whatever the generator returns is thrown in place of the original error, so it
				// must not return null; otherwise the throw itself fails with a
				// NullPointerException.
				throw exceptionGenerator.generateException(error);
			}

			throw error;
		}

		if (logInputAndOutputData) {
			log.trace("Service [{}] executed with result: {}", name, result);
		}

		return result;
	}

	/**
	 * Checks if current executed method should be traced.Returns true if method
	 * does not have {@link MethodWrapperConfig} or
	 * {@link MethodWrapperConfig#value()} of annotation on method is set to
	 * true.
	 * 
	 * @param point
	 *            Current executed method.
	 * @return If current executed method should be traced.
	 */
	private boolean isTrack(ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			// Only annotations on the resolved method are checked, so the first
			// MethodWrapperConfig found decides, and a method without one is always tracked.
			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodWrapperConfig) {
					MethodWrapperConfig methodWrapperConfig = (MethodWrapperConfig) annotation;
					return methodWrapperConfig.value();
				}
			}
		}

		return true;
	}

	/**
	 * Checks if error, that is received by calling given method, should be
	 * logged. Returns true if method does not have
	 * {@link MethodWrapperConfig} or {@link MethodWrapperConfig#logError()} of
	 * annotation on method is set to true.
	 * 
	 * @param point
	 *            Current executed method.
	 * @return If error, thrown by calling this method, should be logged.
	 */
	private boolean isLogError(ProceedingJoinPoint point) {
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			for (Annotation annotation : methodSignature.getMethod().getAnnotations()) {
				if (annotation instanceof MethodWrapperConfig) {
					MethodWrapperConfig methodWrapperConfig = (MethodWrapperConfig) annotation;
					return methodWrapperConfig.logError();
				}
			}
		}

		return true;
	}

	/**
	 * Generates map of parameter names and its values for current executed
	 * method.
	 * 
	 * @param point
	 *            Current executed method.
	 * @return Map of parameter names and its values for current executed
	 *         method.
	 */
	private Map<String, Object> generateInputData(ProceedingJoinPoint point) {
		Map<String, Object> inputData = new LinkedHashMap<String, Object>();
		if (point.getSignature() instanceof MethodSignature) {
			MethodSignature methodSignature = (MethodSignature) point.getSignature();
			String[] names = methodSignature.getParameterNames();
			// Parameter names line up by index with the arguments; when names are not available
			// the returned map stays empty.
			for (int i = 0; i < names.length; i++) {
				Object value = point.getArgs()[i];

				inputData.put(names[i], value);
			}
		}
		return inputData;
	}
}
