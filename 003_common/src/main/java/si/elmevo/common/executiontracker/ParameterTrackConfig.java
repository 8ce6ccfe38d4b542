/*
 * Runtime parameter annotation: log false omits the argument from logged parameters; a non-empty
 * name replaces the reflected name.
 */
package si.elmevo.common.executiontracker;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface ParameterTrackConfig {

	public boolean log() default true;

	public String name() default "";
}
