/*
 * Declares a single-flag annotation, readable at runtime, that may sit on fields, parameters or
 * methods; the flag defaults to true.
 */
package si.elmevo.common.logging.requestlog;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.FIELD, ElementType.PARAMETER, ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterLoggerConfig {
	boolean value() default true;
}
