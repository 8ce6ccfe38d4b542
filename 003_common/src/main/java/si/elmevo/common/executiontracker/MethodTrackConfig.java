/*
 * Runtime method annotation that enables execution logging; its flags, all true by default,
 * suppress parameters, response or error.
 */
package si.elmevo.common.executiontracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD })
@Retention(RetentionPolicy.RUNTIME)
public @interface MethodTrackConfig {

	public boolean logRequestParameters() default true;

	public boolean logResponse() default true;

	public boolean logError() default true;
}
