/*
 * Runtime annotation on methods, fields and parameters that chooses whether a duration has an
 * hours group and a millisecond fraction.
 */
package si.elmevo.common.web.formatter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
public @interface TimeFormatter
{
	boolean hour() default true;

	boolean millisecond() default false;
}
