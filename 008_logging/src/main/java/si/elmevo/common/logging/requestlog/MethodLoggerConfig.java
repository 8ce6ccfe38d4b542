/*
 * Declares an annotation for methods, kept at runtime so reflection can read it, which carries
 * three on/off flags that default to true and a minimum duration.
 */
package si.elmevo.common.logging.requestlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodLoggerConfig {
	boolean value() default true;

	boolean logWithoutError() default true;

	boolean logWithError() default true;

	/**
	 * The default is the smallest int, so no int duration can fall below it.
	 */
	int minDurationToLog() default Integer.MIN_VALUE;

}
